// Stand-in for the pull-to-refresh library's layout: the library cannot be had here. A FrameLayout
// where a downward pull, while its children are scrolled to the top, sets refreshing and calls the
// listener once; there is no header view.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	OnRefreshListener listener;
	boolean refreshing;
	float startY = Float.NaN;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public void setRefreshComplete() {
		refreshing = false;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pull(ev);
		return true;
	}

	/**
	 * Unlike the library there is no pull distance or header: any move past the touch slop after
	 * ACTION_DOWN fires; startY is NaN before that and after firing, so the NaN difference
	 * compares false and one gesture fires at most once.
	 */
	private boolean pull(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null
				&& ev.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i).canScrollVertically(-1))
					return false;
			}
			startY = Float.NaN;
			refreshing = true;
			listener.onRefreshStarted(this);
			return true;
		}
		return false;
	}
}
