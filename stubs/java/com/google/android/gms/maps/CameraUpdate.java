// Stand-in for the map service's CameraUpdate: the map service cannot be had here; it holds the
// position asked for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
