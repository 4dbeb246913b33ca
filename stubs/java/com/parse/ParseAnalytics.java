// Stand-in for Parse's analytics: the push service cannot be had here; tracking does nothing.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
	}
}
