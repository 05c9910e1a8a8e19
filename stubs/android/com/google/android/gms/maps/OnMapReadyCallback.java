package com.google.android.gms.maps;

// Stand-in for the map renderer's ready callback.
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
