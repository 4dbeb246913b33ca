/*
 * Adds nothing to MyLocation and only passes the context to its constructor.
 */
package com.alderex.adapters;

import android.content.Context;

import com.alderex.util.MyLocation;

/**
 * MyLocation under the name some screens use.
 */
public class GPSTracker extends MyLocation {

	public GPSTracker(Context context) {
		super(context);
	}
}
