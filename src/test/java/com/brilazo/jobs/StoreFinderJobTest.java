/*
 * Drives the store finder screen under Robolectric. The first test grants permissions, puts the
 * phone in Seville and opens the screen with an explicit intent. It then waits for five stores to
 * fill both the list and the map, runs two searches, and checks that list rows and map markers
 * agree in content and order. The second test opens the screen without granting anything and only
 * requires the same five stores to load.
 */
package com.brilazo.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brilazo.device.Phone;
import com.brilazo.mitsubishi.Fragment_EncontrarTienda;
import com.brilazo.mitsubishi.R;
import com.brilazo.pack.Tienda;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store finder, with the phone's location in Seville. */
@RunWith(RobolectricTestRunner.class)
public class StoreFinderJobTest {

	@After
	public void end() {
		Screens.end();
	}

	private static List<String> listed(ListView list) {
		List<String> names = new ArrayList<>();
		// Reads names in adapter order, so the result can be compared with an ordered expected
		// list; every item is cast to Tienda, so an adapter holding anything else fails with
		// ClassCastException.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Tienda) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private static List<String> marked(GoogleMap map) {
		List<String> names = new ArrayList<>();
		// Titles come in the order getMarkers returns them, and the tests compare them to the list
		// rows, so markers must be added in the same order as the rows.
		for (Marker m : map.getMarkers()) names.add(m.getTitle());
		return names;
	}

	/** Types the text in the search box and taps the search button; waits for the search's progress dialog to go. */
	private static void search(Fragment_EncontrarTienda a, String text) {
		((EditText) a.findViewById(R.id.editbuscar)).setText(text);
		Screens.click(a, R.id.btn_buscar);
		// The check is only that no dialog is showing, so it passes at once if a search never
		// shows one.
		Screens.waitUntil("search done", 10, () -> Screens.dialog() == null);
	}

	@Test
	public void nearestFirstAndSearchByTown() {
		Phone.grantPermissions();
		// The nearest-first order asserted below is measured from this point.
		Phone.location(37.39, -5.99);
		// MainActivity's stores button (hidden) starts the finder with this intent
		Fragment_EncontrarTienda a = Screens.open(Fragment_EncontrarTienda.class, new Intent(RuntimeEnvironment.getApplication(), Fragment_EncontrarTienda.class));
		ListView list = a.findViewById(R.id.listviewTiendas);
		// A one-element array lets the getMapAsync callback store the map from inside a lambda;
		// map[0] stays null until that callback runs.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// The wait covers both the five rows and the dialog closing; map[0] is first read after
		// it, which relies on the map callback having run by then.
		Screens.waitUntil("stores loaded", 10, () -> list.getAdapter().getCount() == 5 && Screens.dialog() == null);
		assertEquals(5, map[0].getMarkers().size());

		search(a, "tienda");
		// All five names contain the text regardless of case, so this search keeps every store and
		// only the order is checked.
		List<String> nearestFirst = Arrays.asList("Tienda Triana", "Tienda Centro", "Tienda Ruzafa", "Tienda Casco Viejo", "Tienda Eixample");
		assertEquals(nearestFirst, listed(list));
		assertEquals(nearestFirst, marked(map[0]));

		// No listed name contains Barcelona, so the search must match another store field; only
		// the Eixample store is expected in the list and on the map.
		search(a, "Barcelona");
		assertEquals(Collections.singletonList("Tienda Eixample"), listed(list));
		assertEquals(Collections.singletonList("Tienda Eixample"), marked(map[0]));
	}

	@Test
	public void opensBeforeLocationIsAllowed() {
		Fragment_EncontrarTienda a = Screens.open(Fragment_EncontrarTienda.class, new Intent(RuntimeEnvironment.getApplication(), Fragment_EncontrarTienda.class));
		ListView list = a.findViewById(R.id.listviewTiendas);
		// Nothing is granted and no location is set, so this passes only if the finder fills its
		// list without waiting for location access.
		Screens.waitUntil("stores loaded", 10, () -> list.getAdapter().getCount() == 5 && Screens.dialog() == null);
	}
}
