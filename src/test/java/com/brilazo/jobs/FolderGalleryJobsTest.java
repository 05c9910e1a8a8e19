/*
 * Robolectric tests that drive the folder list and gallery screens against a KioskServer and a
 * MediaStoreStub built over temporary files, using the Screens helpers. The @Before step creates a
 * Camera album of photos a, b and c plus video d, and a Trip album holding photo e, then prepares
 * KIOSK_OLD settings. Each test adjusts settings before calling kiosk(settings), and @After calls
 * end().
 */
package com.brilazo.jobs;

import static com.brilazo.jobs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.device.MediaStoreStub;
import com.brilazo.device.Phone;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.mitsubishi.Galeria_View;
import com.brilazo.mitsubishi.Galeria_View_Image;
import com.brilazo.mitsubishi.ListFolders;
import com.brilazo.mitsubishi.MainActivity;
import com.brilazo.mitsubishi.R;
import com.brilazo.pack.Directori;
import com.brilazo.pack.Session;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The folder list and the gallery in a kiosk session, and the kiosk vanishing while the list is shown. */
@RunWith(RobolectricTestRunner.class)
public class FolderGalleryJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KioskServer.Settings settings;
	private KioskServer kiosk;
	private MediaStoreStub store;
	private File photo, video;

	@Before
	public void phone() throws IOException {
		Phone.wifi();
		tutorial(false);
		File media = tmp.newFolder("media");
		photo = photo(new File(media, "Camera/a.jpg"));
		photo(new File(media, "Camera/b.jpg"));
		photo(new File(media, "Camera/c.jpg"));
		video = bytes(new File(media, "Camera/d.mp4"), 1000);
		photo(new File(media, "Trip/e.jpg"));
		store = MediaStoreStub.install(media);
		settings = settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk"));
	}

	@After
	public void close() {
		end();
	}

	@Test
	public void foldersListedWithCountsAndSessionClosedWithTheMinimumMet() throws IOException {
		kiosk = kiosk(settings);
		ListFolders folders = folders();
		String id = kiosk.currentSessionId();
		ListView list = (ListView) folders.findViewById(R.id.Listafolders);
		Map<String, String> shown = new TreeMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			shown.put(((TextView) row.findViewById(R.id.nomalbum)).getText().toString(), ((TextView) row.findViewById(R.id.numalbum)).getText().toString());
		}
		// Camera counts its three photos and the video, giving 4. The TreeMap sorts entries by
		// name, so the order of the rows does not matter.
		assertEquals("{Camera=(4), Trip=(1)}", shown.toString());

		click(folders, R.id.atras);
		assertEquals(string(R.string.quierescerrar), message());
		button(AlertDialog.BUTTON_POSITIVE);
		Intent back = started(10);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The session id is read before leaving, so this check ties the EndSession request to the
		// session this screen ran in.
		assertTrue(kiosk.requests().contains("EndSession?sessionId=" + id));
		assertTrue(folders.isFinishing());
	}

	@Test
	public void galleryShowsThumbnailsAndStopsSelectionAtTheMaximum() throws IOException {
		// Set before kiosk(settings) so the kiosk starts with this limit.
		settings.maxImages = 2;
		kiosk = kiosk(settings);
		Galeria_View gallery = album(folders(), "Camera");
		waitUntil("thumbnails set", 10, () -> {
			for (int i = 0; i < 3; i++) {
				if (!(((ImageView) item(gallery, i).getChildAt(0)).getDrawable() instanceof BitmapDrawable)) return false;
			}
			return true;
		});

		// Three taps against a limit of two: the third is refused with the maximum message and
		// left unchecked.
		tap(gallery, 0, 1, 2);
		assertEquals(string(R.string.selectmaximages), message());
		assertTrue(((CheckBox) item(gallery, 0).getChildAt(1)).isChecked());
		assertTrue(((CheckBox) item(gallery, 1).getChildAt(1)).isChecked());
		assertFalse(((CheckBox) item(gallery, 2).getChildAt(1)).isChecked());
	}

	@Test
	public void kioskVanishingWhileFoldersAreShownReturnsToStart() throws IOException {
		kiosk = kiosk(settings);
		ListFolders folders = folders();
		kiosk.stop();
		Intent back = started(10);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The defaults here and in the preference checks below are the opposite of the expected
		// values, so a missing extra or preference fails the assertion.
		assertFalse(back.getBooleanExtra("firstTime", true));
		assertTrue(folders.isFinishing());
		// Expects an empty Sessio string rather than a removed key, since the default null would
		// fail this check.
		assertEquals("", prefs().getString("Sessio", null));
		assertFalse(prefs().getBoolean("sesionIniciada", true));
	}

	/** A Camera album, with photo a and video d, as the folder list hands it to the gallery. */
	private Intent camera(Class<?> screen, String photoUri) {
		// One photo and one video, each entered through its uri, path and name adders, plus a 0
		// for the photo through addOriList.
		Directori d = new Directori();
		d.setNom("Camera");
		d.addUri(photoUri);
		d.addUrArrPath(photo.getPath());
		d.addNom(photo.getName());
		d.addOriList(0);
		// The video's uri comes from the store, while the photo's uri is passed in, so a test can
		// supply one the store does not list.
		d.addUriVideos(store.uriOf(video).toString());
		d.addUrArrPathVideos(video.getPath());
		d.addNomVideos(video.getName());
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Directori", d).putExtra("isSmartPrinter", false);
	}

	@Test
	public void galleryWithoutASessionStaysAndOneAllowingNoTypeKeepsItsTabs() {
		Intent i = camera(Galeria_View.class, store.uriOf(photo).toString());
		Galeria_View gallery = open(Galeria_View.class, i);
		// With no session in the preferences, the gallery neither starts another screen nor
		// closes.
		run(2500);
		assertNull(started());
		assertFalse(gallery.isFinishing());

		// A default Session serialised with Gson marks a session as started without allowing any
		// type.
		prefs().edit().putBoolean("sesionIniciada", true).putString("Sessio", new Gson().toJson(new Session())).commit();
		Galeria_View noType = open(Galeria_View.class, i);
		// Switching to the videos tab keeps the screen open even though the session allows no
		// type.
		click(noType, R.id.videos);
		assertFalse(noType.isFinishing());
	}

	@Test
	public void aPhotoTheMediaStoreNoLongerListsStillOpens() {
		Galeria_View_Image view = open(Galeria_View_Image.class, camera(Galeria_View_Image.class, "content://media/external/images/media/999"));
		assertFalse(view.isFinishing());
		// Uri 999 is not in the store, so the photo view stays hidden while the screen remains
		// open.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.photo).getVisibility());
	}

}
