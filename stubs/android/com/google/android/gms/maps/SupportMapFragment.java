package com.google.android.gms.maps;

// Stand-in for the map renderer's support-v4 fragment: a plain empty view, and one GoogleMap handed
// to getMapAsync's callbacks once that view exists.

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> pending = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		map.context = view.getContext();
		List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
		pending.clear();
		for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
	}

	// At once when the view exists, otherwise as soon as it is created.
	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) callback.onMapReady(map);
		else pending.add(callback);
	}
}
