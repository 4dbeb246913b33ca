// Stand-in for the map service's Marker: the map service cannot be had here; remove() takes it off
// its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final List<Marker> map;
	private final LatLng position;
	private final String title;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public void remove() {
		map.remove(this);
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}
}
