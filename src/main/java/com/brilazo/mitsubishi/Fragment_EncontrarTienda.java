/*
 * Shows a list of stores and a map of their markers, with a text filter and an option to get
 * directions to each store. onCreate connects the location client, asks for the map
 * asynchronously, wires the widgets and starts InitTaskLoadInfo, which parses the stores from a
 * JSON asset and sorts them by distance once a location is known. A search runs InitTaskSearch,
 * which re-sorts the full list and narrows listTiendasFilter by name, locality or zipcode. Both
 * tasks end in updateDatos, which refreshes the adapter and redraws the markers. The adapter, the
 * markers and the search all read the shared fields listTiendas, listTiendasFilter, lastlocation
 * and mapa.
 */
package com.brilazo.mitsubishi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brilazo.pack.Tienda;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Activity that acts as both the map-ready callback and the location client's connection listener,
 * so those callbacks arrive here and write mapa and lastlocation, which the list, the map and the
 * sorting read.
 */
public class Fragment_EncontrarTienda extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener,
												  					GoogleApiClient.ConnectionCallbacks {
    // Api Client para obtener los datos de localización.
    public GoogleApiClient apiClient;

    /**
     * Two sibling panels, list and map; btn_change shows one and hides the other.
     */
    RelativeLayout relTotal, relllistat, relmapa;
    Context c;
    Button btn_change;
    /**
     * True while the list panel is visible; btn_change flips it.
     */
    boolean inLista = true;
    Typeface tipografiaBold, tipografiaGotham;

	/**
	 * formatKm always shows two decimals, while formatMetres shows at most two, so whole metre
	 * values have none.
	 */
	DecimalFormat formatKm, formatMetres;

    /**
     * Every store parsed from the asset; the load and search tasks sort it in place by distance.
     */
    List<Tienda> listTiendas = new ArrayList<>();
	/**
	 * The stores that are shown. It either points at listTiendas itself or holds a new list built
	 * by searchTask.
	 */
	List<Tienda> listTiendasFilter = new ArrayList<>();
	/**
	 * Positions of the markers now on the map, in the same order as listTiendasFilter;
	 * centerMarkersOnMap reads it.
	 */
	List<LatLng> listLocationsTemporals = new ArrayList<>();
    ListView listviewTiendas;
	MiAdapterTiendas adapterTiendas;

	boolean filterText = false;
	EditText editbuscar;
	/**
	 * Last text submitted for a search; searchTask reads it from the background thread.
	 */
	String textoBuscar = "";
	/**
	 * Set when a search starts and cleared in InitTaskSearch.onPostExecute, so only one search
	 * task runs at a time and extra taps are ignored.
	 */
	boolean searching = false;

	/**
	 * Set by onConnected from the fused last location and by the map's first location change; it
	 * stays null until one of them gives a value, and distances, sorting and the directions origin
	 * all depend on it.
	 */
	public Location lastlocation;
	/**
	 * Null until onMapReady, so every use outside the map callbacks checks it first.
	 */
	private GoogleMap mapa;

	protected InitTaskLoadInfo loadinfoTask;

	protected InitTaskSearch searchingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.fragment_encontrar_tienda);

		// Kept as the Context for the adapter, the tasks and the dialogs.
		c = this;

		//Inicializar el api client.
		apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addConnectionCallbacks(this)
				.addApi(LocationServices.API)
				.build();

		//Conectar el api client con Google Play Services.
		apiClient.connect();
		
		// Both typefaces are loaded once here and reused by the adapter rows.
		tipografiaBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_Bold.otf");
		tipografiaGotham = Typeface.createFromAsset(getAssets(), "fonts/GOTHAM-LIGHT_0.OTF");

		// The cast to DecimalFormat relies on the default-locale NumberFormat being a
		// DecimalFormat; the decimal separator follows the default locale, e.g. 12.3456 km prints
		// as "12,35 km" where the separator is a comma.
		formatKm = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		formatKm.setMaximumFractionDigits(2);
		formatKm.setMinimumFractionDigits(2);

		formatMetres = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
		formatMetres.setMaximumFractionDigits(2);

		relTotal = (RelativeLayout) findViewById(R.id.reltotalencontrartienda);
		relllistat = (RelativeLayout) findViewById(R.id.relllistat);
		relmapa = (RelativeLayout) findViewById(R.id.relmapa);
		
        //  Creación del mapa.
		if(mapa==null){
			// mapa is always null at this point, so the map is always requested; getMapAsync
			// answers later through onMapReady.
			SupportMapFragment workmap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			workmap.getMapAsync(this);
		}

		//Get widgets
		TextView texttit = (TextView) findViewById(R.id.texttit);
		texttit.setTypeface(tipografiaBold);

		ImageView btn_buscar = (ImageView) findViewById(R.id.btn_buscar);
		btn_buscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// editbuscar is assigned further down in onCreate; this listener only reads it
				// when tapped, after onCreate has finished.
				InputMethodManager imm = (InputMethodManager)editbuscar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editbuscar.getWindowToken(), 0);

				// Non-empty text starts a background search; empty text restores the full list at
				// once, without a task.
				if(!TextUtils.isEmpty(editbuscar.getText().toString())){
					// A tap during a running search is dropped rather than queued.
					if(!searching){
						searching = true;
						textoBuscar = editbuscar.getText().toString();
						searchingTask = new InitTaskSearch();
						//Condiciones sobre la versión del SDK de Android para ejecutar de un modo u otro la tarea.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// The thread pool executor lets the search run alongside the load task
							// instead of waiting behind it.
							searchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
						} else {
							searchingTask.execute(c);
						}
					}
				} else {
					// The filter becomes the same list object as listTiendas, not a copy.
					listTiendasFilter = listTiendas;

					updateDatos();
				}
			}
		});

		editbuscar = (EditText) findViewById(R.id.editbuscar);
		editbuscar.setTypeface(tipografiaBold);
		editbuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's Done action is handled; returning false for other actions
				// leaves them to the default behaviour.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)editbuscar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editbuscar.getWindowToken(), 0);

					if(TextUtils.isEmpty(editbuscar.getText().toString())){
						// Unlike the search button, this path also clears textoBuscar when the
						// field is empty.
						textoBuscar = "";

						listTiendasFilter = listTiendas;

						updateDatos();
					} else {
						if(!searching){
							searching = true;
							textoBuscar = editbuscar.getText().toString();
							searchingTask = new InitTaskSearch();
							//Condiciones sobre la versión del SDK de Android para ejecutar de un modo u otro la tarea.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								searchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
							} else {
								searchingTask.execute(c);
							}
						}
					}
					return true;
				}
				return false;
			}
		});

		btn_change = (Button) findViewById(R.id.btn_change);
		btn_change.setTypeface(tipografiaBold);
        btn_change.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Switching to the map needs the map to be ready; while mapa is null a tap on the
                // list view does nothing, but going back from the map to the list is always
                // allowed.
                if (inLista && mapa!=null) {
					relllistat.setVisibility(View.INVISIBLE);
					relmapa.setVisibility(View.VISIBLE);
                    inLista = false;
                    btn_change.setText(getString(R.string.kiosk_localizador_btn_iralista));
                } else if(!inLista){
					relllistat.setVisibility(View.VISIBLE);
					relmapa.setVisibility(View.INVISIBLE);
                    inLista = true;
                    btn_change.setText(getString(R.string.kiosk_localizador_btn_iramapa));
                }
			}
		});
		
		listviewTiendas = (ListView)findViewById(R.id.listviewTiendas);
		
		// The adapter reads listTiendasFilter on each call, so replacing that field and calling
		// updateDatos is enough to change the rows.
		adapterTiendas = new MiAdapterTiendas(c);

		RelativeLayout atras = (RelativeLayout) findViewById(R.id.atras);
		atras.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listviewTiendas.setAdapter(adapterTiendas);
		
		//Tarea de búsqueda de la información y de los elementos.
		loadinfoTask = new InitTaskLoadInfo();

		//Condiciones sobre la versión del SDK de Android para ejecutar de un modo u otro la tarea.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadinfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
		} else {
			loadinfoTask.execute(c);
		}
		
	}

	/**
	 * Moves the camera to the smallest box holding the first 11 points, or all points when there
	 * are fewer. As the stores are sorted by distance when a location is known, these are then the
	 * nearest ones. Example: points (40.0, -3.0) and (41.0, 2.0) give north-east (41.0, 2.0) and
	 * south-west (40.0, -3.0). Callers pass a non-empty list; with no points the sentinel bounds
	 * would be used as they stand.
	 */
	public void centerMarkersOnMap(List<LatLng> copiedPoints){

		// Start values sit outside every valid latitude and longitude, so the first point always
		// replaces them.
		double northEastLatitude = Integer.MIN_VALUE, northEastLongitude = Integer.MIN_VALUE;
		double southWestLatitude = Integer.MAX_VALUE, southWestLongitude = Integer.MAX_VALUE;

		// Solo se tienen en cuenta los 11 primeros puntos.
		if(copiedPoints.size() < 11){
			for (LatLng point : copiedPoints) {
				northEastLatitude = Math.max(point.latitude, northEastLatitude);
				southWestLatitude = Math.min(point.latitude, southWestLatitude);
				northEastLongitude = Math.max(point.longitude, northEastLongitude);
				southWestLongitude = Math.min(point.longitude, southWestLongitude);
			}
		} else {
			for (int i = 0; i < 11; i++) {
				northEastLatitude = Math.max(copiedPoints.get(i).latitude, northEastLatitude);
				southWestLatitude = Math.min(copiedPoints.get(i).latitude, southWestLatitude);
				northEastLongitude = Math.max(copiedPoints.get(i).longitude, northEastLongitude);
				southWestLongitude = Math.min(copiedPoints.get(i).longitude, southWestLongitude);
			}
		}

		// The box is built from its two corners and framed with 50 pixels of padding.
		CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(new LatLng(northEastLatitude, northEastLongitude)).include(new LatLng(southWestLatitude, southWestLongitude)).build(), 50);

		mapa.moveCamera(cameraPosition);
		mapa.animateCamera(cameraPosition);

	}

	/**
	 * Refreshes everything that shows listTiendasFilter: the list rows and, if the map is ready,
	 * the markers and the camera. It must run on the UI thread; both task callbacks that call it
	 * do so from onPostExecute.
	 */
	public void updateDatos(){
		try{
			// Any exception from the refresh is caught and ignored, so the marker step still runs.
			adapterTiendas.notifyDataSetChanged();
		} catch (Exception e) {

		}

		if(mapa!=null){
			// Clearing removes all old markers before the new set is drawn, so markers never build
			// up across searches.
			mapa.clear();
			listLocationsTemporals.clear();
			for (Tienda tienda : listTiendasFilter) {
				MarkerOptions markerOptions = new MarkerOptions();
				// Each store needs a location with latitude and longitude for its marker.
				LatLng latLng = new LatLng(tienda.getLocation().getLatitude(), tienda.getLocation().getLongitude());
				markerOptions.position(latLng);
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
				markerOptions.title(tienda.getName());
				mapa.addMarker(markerOptions);
				listLocationsTemporals.add(latLng);
			}
			// The markers and points are those of the list shown. Without a map, no points are added.
			if(listLocationsTemporals!=null && listLocationsTemporals.size()>0) centerMarkersOnMap(listLocationsTemporals);
		}
	}

	/**
	 * Builds a new list of the stores whose name, locality or zipcode contains textoBuscar,
	 * ignoring case. The else-if chain adds a store at most once even if several fields match.
	 * Example: "28" matches zipcode "28001". With empty text the filter is left unchanged. It
	 * keeps the order of listTiendas, so the results stay sorted by distance when they were
	 * sorted.
	 */
	private void searchTask(){
		if(!TextUtils.isEmpty(textoBuscar)){
			List<Tienda> listTemporal = new ArrayList<>();
			for (Tienda tienda : listTiendas) {
				Log.v("Tienda", "tienda.getName()= " + tienda.getName());
				Log.v("Tienda", "tienda.getLocation().getLocation()= " + tienda.getLocation().getLocation());
				Log.v("Tienda", "tienda.getLocation().getZipcode()= " + tienda.getLocation().getZipcode());
				if(tienda.getName()!=null && tienda.getName().toLowerCase(Locale.getDefault()).contains(textoBuscar.toLowerCase(Locale.getDefault()))){
					listTemporal.add(tienda);
				} else if (tienda.getLocation().getLocation()!=null && tienda.getLocation().getLocation().toLowerCase(Locale.getDefault()).contains(textoBuscar.toLowerCase(Locale.getDefault()))){
					listTemporal.add(tienda);
				} else if (tienda.getLocation().getZipcode()!=null && tienda.getLocation().getZipcode().toLowerCase(Locale.getDefault()).contains(textoBuscar.toLowerCase(Locale.getDefault()))){
					listTemporal.add(tienda);
				}
			}
			// The filter is replaced from the background thread; the adapter only sees it after
			// updateDatos in onPostExecute.
			listTiendasFilter = listTemporal;
		}
	}

	/**
	 * Reads the store JSON asset into a string and parses it with Gson into a list of Tienda that
	 * replaces listTiendas. Runs on the load task's background thread.
	 */
	private void loadAllTiendas(){
        String jsonText = "";
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = getAssets().open("Mitsubishi-WebAPI-Clarel.json");
            if (json == null) Log.v("Tienda", "json= " + jsonText);

			// The buffer is sized from available() and filled by a single read call.
			int size = json.available();
			byte[] buffer = new byte[size];
			json.read(buffer);
			json.close();
			// The bytes are decoded with the platform default charset.
			jsonText = new String(buffer);

        } catch (IOException e) {
			// A read failure is logged and swallowed; the method then behaves as if the file were
			// empty.
			Log.v("Tienda", "IOException e= " + e.getMessage());
            e.printStackTrace();
        }

		Log.v("Tienda", "jsonText= " + jsonText);

		// If the asset cannot be read, jsonText stays empty and listTiendas keeps its initial empty
		// list.
		if(!TextUtils.isEmpty(jsonText)){
			Gson gson = new Gson();
			// The TypeToken keeps the generic element type, so Gson builds Tienda objects rather
			// than maps.
			listTiendas = gson.fromJson(jsonText, new TypeToken<List<Tienda>>(){}.getType());

			for (Tienda tienda : listTiendas) {
				Log.v("Tienda", "Tienda name=" + tienda.getName());
				Log.v("Tienda", "Tienda tienda.getLocation().getAddress()=" + tienda.getLocation().getAddress());
			}

		}

	}

	/**
	 * Converts degrees to radians, e.g. 180 gives about 3.1415926.
	 */
	public Double toRadians(Double degree) {

		return degree * 3.1415926 / 180;
	}

	// Distancia en km entre dos coordenadas (fórmula del haversine).
	public Double calculateDistance(Double lat1, Double lon1, Double lat2, Double lon2) {

		// Mean Earth radius in km, so the result is in km. Example: two points one degree of
		// latitude apart give c of about 0.017453 and a distance of about 111.19 km.
		Double Radius = 6371.0;

		Double dLat = toRadians(lat2 - lat1);
		Double dLon = toRadians(lon2 - lon1);

		Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);

		// c is the central angle in radians; this local c hides the Context field of the same
		// name.
		Double c = 2 * Math.asin(Math.sqrt(a));

		return Radius * c;

	}

	/**
	 * Stores the map, turns on the my-location layer when either location permission is granted,
	 * and installs the directions and first-fix listeners.
	 */
	@Override
	public void onMapReady(GoogleMap map) {

		mapa = map;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mapa.setMyLocationEnabled(true);
		}

		// Tapping a marker's info window opens directions from lastlocation to that marker;
		// without a location the origin is left empty.
		mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if(lastlocation!=null){
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?&saddr="+lastlocation.getLatitude()+","+lastlocation.getLongitude()+"&daddr="+marker.getPosition().latitude+","+marker.getPosition().longitude));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				} else {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?&saddr="+","+"&daddr="+marker.getPosition().latitude+","+marker.getPosition().longitude));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					startActivity(intent);
				}
			}
		});

		// Only the first location fix is kept: the listener stores it in lastlocation and then
		// unregisters itself, so later fixes never overwrite it.
		mapa.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				lastlocation = location;
				mapa.setOnMyLocationChangeListener(null);
			}
		});

	}

	/**
	 * Only logs; location then simply stays unavailable and distances are not shown.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Error grave de conexión a Google Play Services.
		Log.e("offer_detail", "Error grave al conectar con Google Play Services");
	}

	/**
	 * Connects on each start, matching the disconnect in onStop.
	 */
	@Override
	protected void onStart() {
		apiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e("maps", "Se ha interrumpido la conexión con Google Play Services");
	}

	/**
	 * Without either location permission it asks for both with request code 0; otherwise it reads
	 * the fused last location, which may be null.
	 */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					0);
		} else{
			lastlocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		}
	}

	/**
	 * Hides the keyboard so it does not stay open while the activity is in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)editbuscar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editbuscar.getWindowToken(), 0);
	}
	
	@Override
	public void onDestroy() {
		// Hides the keyboard and removes the location listener; any exception here is ignored.
		super.onDestroy();
		try{
			InputMethodManager imm = (InputMethodManager)editbuscar.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editbuscar.getWindowToken(), 0);
			if(mapa!=null) mapa.setOnMyLocationChangeListener(null);
		} catch (Exception e){

		}
	}
	
	/**
	 * Holds one row's views so getView looks them up only once per inflated row.
	 */
	class ViewHolderTiendas{
		RelativeLayout btn_ir;
		TextView nomtienda, direcciotienda, distancia;
	}
	
	/**
	 * Adapter over listTiendasFilter; each row shows name, address, distance and a directions
	 * button.
	 */
	private class MiAdapterTiendas extends BaseAdapter {
		private LayoutInflater mInflater;

		public MiAdapterTiendas(Context context) {
			mInflater = LayoutInflater.from(context);
		}

        @Override
		public int getCount() {
			return listTiendasFilter.size();
		}

        @Override
		public Object getItem(int position) {
			return listTiendasFilter.get(position);
		}

        @Override
		public long getItemId(int position) {
			// The id is the position, since stores carry no id here.
			return position;
		}
        
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
            ViewHolderTiendas holder;
			// A row view is inflated only when none is recycled; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_encontrar_tienda_inflate, null);
				holder = new ViewHolderTiendas();
				holder.nomtienda = (TextView) convertView.findViewById(R.id.nomtienda);
				holder.nomtienda.setTypeface(tipografiaBold);
				// Selected state lets a single-line TextView set up for marquee scroll a long
				// name.
				holder.nomtienda.setSelected(true);

				holder.direcciotienda = (TextView) convertView.findViewById(R.id.direcciotienda);
				holder.direcciotienda.setTypeface(tipografiaGotham);
				
				holder.distancia = (TextView) convertView.findViewById(R.id.distancia);
				holder.distancia.setTypeface(tipografiaBold);
				
				holder.btn_ir = (RelativeLayout) convertView.findViewById(R.id.btn_ir);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderTiendas) convertView.getTag();
			}

			holder.nomtienda.setText(listTiendasFilter.get(position).getName());

			// The locality is added after the zipcode only when it is non-null, e.g. "Main St
			// 1\n28001 Madrid".
			if(listTiendasFilter.get(position).getLocation().getLocation()!=null){
				holder.direcciotienda.setText(listTiendasFilter.get(position).getLocation().getAddress()+"\n"+listTiendasFilter.get(position).getLocation().getZipcode()+" "+listTiendasFilter.get(position).getLocation().getLocation());
			} else {
				holder.direcciotienda.setText(listTiendasFilter.get(position).getLocation().getAddress()+"\n"+listTiendasFilter.get(position).getLocation().getZipcode());
			}

			// A distance is shown only with a known location and full store coordinates; otherwise
			// the field is cleared, since recycled rows can hold an old value.
			if(lastlocation!=null && listTiendasFilter.get(position).getLocation().getLatitude() != null && listTiendasFilter.get(position).getLocation().getLongitude()!=null){
				Double distance = calculateDistance(lastlocation.getLatitude(), lastlocation.getLongitude(), listTiendasFilter.get(position).getLocation().getLatitude(), listTiendasFilter.get(position).getLocation().getLongitude());
				// Above 1 km it prints km with two decimals; at or below, metres, e.g. 0.35 km
				// becomes "350 m" and exactly 1.0 becomes "1000 m".
				if(distance > 1){
					holder.distancia.setText(formatKm.format(distance)+" km");
				} else {
					distance = distance*1000;
					holder.distancia.setText(formatMetres.format(distance)+" m");
				}
			} else {
				holder.distancia.setText("");
			}

			// A new listener is set on each bind so a recycled row opens directions for its
			// current position.
			holder.btn_ir.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(lastlocation!=null){
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?&saddr="+lastlocation.getLatitude()+","+lastlocation.getLongitude()+"&daddr="+listTiendasFilter.get(position).getLocation().getLatitude()+","+listTiendasFilter.get(position).getLocation().getLongitude()));
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
					} else {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?&saddr="+","+"&daddr="+listTiendasFilter.get(position).getLocation().getLatitude()+","+listTiendasFilter.get(position).getLocation().getLongitude()));
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
					}
				}
			});
			
	        return convertView;
		}
	}

	/**
	 * Orders stores nearest first by their haversine distance from lastlocation. Callers sort only
	 * when lastlocation is non-null, and each store needs coordinates.
	 */
	public class DistanceComparator implements Comparator<Tienda> {
		@Override
		public int compare(Tienda o1, Tienda o2) {
			// Distances are worked out again in each branch; equal distances give 0, so
			// Collections.sort, which is stable, keeps their earlier order.
			if(calculateDistance(lastlocation.getLatitude(), lastlocation.getLongitude(), o1.getLocation().getLatitude(), o1.getLocation().getLongitude()) > calculateDistance(lastlocation.getLatitude(), lastlocation.getLongitude(), o2.getLocation().getLatitude(), o2.getLocation().getLongitude())){
				return 1;
			} else if(calculateDistance(lastlocation.getLatitude(), lastlocation.getLongitude(), o1.getLocation().getLatitude(), o1.getLocation().getLongitude()) < calculateDistance(lastlocation.getLatitude(), lastlocation.getLongitude(), o2.getLocation().getLatitude(), o2.getLocation().getLongitude())){
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Background search: onPreExecute shows a blocking progress dialog and clears the map,
	 * doInBackground sorts and filters, and onPostExecute redraws and reports an empty result.
	 */
	protected class InitTaskSearch extends AsyncTask<Context, Integer, String> {

		ProgressDialog progres;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Get the ProgressDialog Model depending on the SDK version.

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progres = new ProgressDialog(c, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progres = new ProgressDialog(c);
			}

			progres.setTitle(getString(R.string.esperar));
			progres.setCancelable(false);
			progres.show();

			// Old markers and points are dropped before the search so the map stays empty until
			// the new results are drawn.
			if(mapa!=null) mapa.clear();
			listLocationsTemporals.clear();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Context... params) {

			//Ordena las tiendas por distancia y aplica el filtro de búsqueda.
			if(listTiendas!=null && listTiendas.size()>0 && lastlocation!=null) Collections.sort(listTiendas, new DistanceComparator());

			searchTask();

			return "Correcte";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Cleared before anything else so a new search can start even if the rest of this
			// callback throws.
			searching = false;

			updateDatos();

			try{
				progres.dismiss();
			} catch (Exception e){

			}

			// An empty filter means no store matched.
			if(listTiendasFilter!=null && listTiendasFilter.size()==0){
				AlertDialog.Builder adb;
				//Get the AlertDialog Model depending on the SDK version.

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adb = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					adb = new AlertDialog.Builder(c);
				}

				adb.setCancelable(false);
				adb.setMessage(c.getString(R.string.kiosk_localizador_noresultados));
				adb.setPositiveButton(c.getString(R.string.aceptar), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Accepting the dialog goes back to the full list so the screen is not
						// left empty.
						listTiendasFilter = listTiendas;
						updateDatos();
						dialog.dismiss();
					}
				});

				adb.show();
			}

		}
	}
	
	/**
	 * Background load: shows a blocking progress dialog, parses and sorts the stores, then shows
	 * them all.
	 */
	protected class InitTaskLoadInfo extends AsyncTask<Context, Integer, String> {

		ProgressDialog progres;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Get the ProgressDialog Model depending on the SDK version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progres = new ProgressDialog(c, ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progres = new ProgressDialog(c);
			}

			progres.setTitle(getString(R.string.esperar));
			progres.setCancelable(false);
			progres.show();
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Context... params) {

			//Carga las tiendas desde el fichero JSON de assets.
			loadAllTiendas();

			// Sorting works only if a location is already known; if it arrives later, the list
			// stays in file order until a search sorts it.
			if(listTiendas!=null && listTiendas.size()>0 && lastlocation!=null) Collections.sort(listTiendas, new DistanceComparator());

			return "Correcte";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// This runs on the UI thread, after the background load. From here on, listTiendasFilter
			// and listTiendas are the same list until a search replaces the filter.
			listTiendasFilter = listTiendas;
			updateDatos();

			// Dismiss errors are ignored, e.g. if the activity window is already gone.
			try{
				progres.dismiss();
			} catch (Exception e){

			}
		}
	}
}
