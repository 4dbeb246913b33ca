// Stand-in for the map service's MapFragment: the map service and its renderer cannot be had here.
// Its view is plain and empty; getMap() gives one GoogleMap that keeps what it is told.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	/**
	 * Never null here, even before onCreateView, whereas the SDK's gives null until the map is
	 * ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
