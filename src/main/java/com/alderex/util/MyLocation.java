/*
 * Gives the device's last known position, asking the GPS provider before the network one, and can
 * show a dialog that opens the system location settings. The constructor reads a fix at once and
 * getLocation reads it again. The latitude and longitude getters read whatever fix is stored, so
 * both return 0 when neither provider had one.
 */
package com.alderex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The last known fix of the GPS provider, else of the network provider.
 */
public class MyLocation {

	private final Context context;
	private final LocationManager locationManager;
	private Location location;

	public MyLocation(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}

	public Location getLocation() {
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	/**
	 * True when a fix is already stored or either provider is enabled, so it can be true before
	 * any fix exists.
	 */
	public boolean canGetLocation() {
		return location != null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
				.setTitle("GPS settings")
				.setMessage("Location is not enabled. Open the settings?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system screen where location sources are switched on.
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
