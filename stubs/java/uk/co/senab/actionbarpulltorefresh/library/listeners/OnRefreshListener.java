// Stand-in for the pull-to-refresh library's listener: the library cannot be had here.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	void onRefreshStarted(View view);
}
