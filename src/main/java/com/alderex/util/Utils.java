/*
 * Static helpers that check the network, show a server error toast, convert dp to pixels and
 * normalise whitespace.
 */
package com.alderex.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Utils {

	public static boolean isConnectionActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Shows a short error message. Callers run on background threads too, so it is posted to the
	 * main thread.
	 */
	public static void HandleServiceError(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "Server error!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static int dpToPx(int dp) {
		// Scales by the system display density and rounds to the nearest int, so 10 dp at density
		// 1.5 gives 15 px and 3 dp at 2.625 gives 8 (7.875 rounded).
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Trims the text and collapses each run of whitespace to one space.
	 */
	public static String alltrim(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}
}
