// Stand-in for the map service's CameraPosition: the map service cannot be had here.
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;

	CameraPosition(LatLng target, float zoom, float tilt) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
	}

	public static class Builder {

		private LatLng target;
		private float zoom;
		private float tilt;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		/**
		 * A null target is accepted here; the SDK rejects it.
		 */
		public CameraPosition build() {
			return new CameraPosition(target, zoom, tilt);
		}
	}
}
