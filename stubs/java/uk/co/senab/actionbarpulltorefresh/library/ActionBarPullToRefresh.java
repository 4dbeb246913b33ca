// Stand-in for the pull-to-refresh library's setup entry: the library cannot be had here; setup
// gives the layout its listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {

		OnRefreshListener listener;

		/**
		 * No effect: the layout checks every child before a refresh anyway.
		 */
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener l) {
			listener = l;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.listener = listener;
		}
	}
}
