package com.google.android.gms.maps.model;

// Stand-in for the map renderer's marker image: the drawable resource it comes from.
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
