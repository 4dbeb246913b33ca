/*
 * Shows the comments for one pik and can lay a likers list over them as a back-stack entry. When
 * the screen is left, it hands the pik's current like and comment counters back to the screen that
 * opened it. It reads the pik through CommentsFragment's static pik and getCurrentPik, so that
 * fragment must have loaded first. The animating flag marks a pending fragment switch until the
 * main thread reaches a runnable posted after it.
 */
package com.alderex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.widget.ImageView;

import com.alderex.beans.Pik;

import java.util.ArrayList;

/**
 * Hosts CommentsFragment and, over it, the likers list. Back from the comments returns the pik's
 * counters to the list that opened it.
 */
public class CommentsActivity extends Activity {

	/**
	 * True from the start of switchFragments until the runnable posted on the decor view runs, so
	 * callers can ignore taps while a switch is pending.
	 */
	private boolean animating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		// Only on a fresh start: after recreation the fragment manager restores the comments
		// fragment itself, and adding another would stack two.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.comments_content, new CommentsFragment()).commit();
	}

	/**
	 * Shows the likers (each a User as JSON) over the comments, or goes back to them on null.
	 * isAnimating stays true until the switch has run.
	 */
	public void switchFragments(ArrayList<String> likers) {
		animating = true;
		if (likers == null) {
			getFragmentManager().popBackStack();
		} else {
			Fragment fragment = new PeopleLikeFragment();
			Bundle args = new Bundle();
			args.putStringArrayList("likers", likers);
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(R.id.comments_content, fragment).addToBackStack(null).commit();
		}
		// The runnable is queued on the main thread after the transaction was committed, so the
		// flag clears only once the main thread gets past that point.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				animating = false;
			}
		});
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Called by CommentsFragment's "saturation" animators on the pik image.
	 */
	public void setSaturation(float saturation) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);
		((ImageView) findViewById(R.id.image)).setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	@Override
	public void onBackPressed() {
		// While the likers list is on the back stack, back closes it and stays on the comments.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			switchFragments(null);
			return;
		}
		Pik pik = CommentsFragment.pik;
		// Only a pik loaded by this screen is returned; without one the caller gets no result,
		// since it would store -1 counters.
		if (pik != null && pik.getId() == getIntent().getIntExtra("id", 0)) {
			// The opener gets position -1 when it passed no position extra.
			pik = CommentsFragment.getCurrentPik();
			setResult(RESULT_OK, new Intent()
					.putExtra(HomeFragment.POSITION, getIntent().getIntExtra(HomeFragment.POSITION, -1))
					.putExtra(HomeFragment.LIKES_COUNTER, pik.getLikes_counter())
					.putExtra(HomeFragment.COMMENTS_COUNTER, pik.getNotes_counter())
					.putExtra(HomeFragment.LIKED, pik.isLiked()));
		}
		finish();
	}
}
