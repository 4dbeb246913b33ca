/*
 * Shows a paged feed of Pik rows fetched from a remote activities endpoint, with pull-to-refresh,
 * loading of the next page when the list is scrolled to its end, a radial menu over a blurred
 * snapshot of the list, and a per-row options menu on long press. onViewCreated wires the views
 * and then either rebuilds the list from the saved Bundle or starts GetCheckins for page 1.
 * GetCheckins fetches currentPage in pages of PIKS_PER_PAGE, then either swaps in a fresh adapter
 * after a pull-to-refresh or appends to the current one. The fields currentPage,
 * m_PreviousTotalCount, isRefreshing and checkInList are shared by the scroll listener, the
 * refresh listener and GetCheckins, and a failed load rolls them back through endFailedLoad.
 * Tapping a row opens CommentsActivity for a result, and onActivityResult copies the returned
 * counters into that row.
 */
package com.alderex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.alderex.adapters.HomeAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.alderex.util.DialogManager;
import com.alderex.util.MyLocation;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HomeFragment extends Fragment{
	
	private PullToRefreshLayout mPullToRefreshLayout;
	private final String LOG_TAG = HomeFragment.class.getSimpleName();

	/**
	 * Bundle key for the list, saved as one Gson JSON string per Pik by onSaveInstanceState and
	 * read back in onViewCreated.
	 */
	public static final String PIKS =  "piks";
	public static final String LIKED = "liked";
	/**
	 * Extra keys exchanged with CommentsActivity: POSITION goes out with the request and comes
	 * back with the result together with the counters and the liked flag.
	 */
	public static final String POSITION = "position";
	public static final String LIKES_COUNTER = "likes_counter";
	public static final String COMMENTS_COUNTER = "comments_counter";
	public static final String CURRENT_PAGE="currentPage";
	public static final String PREVIOUS_COUNT="previousTotalCount";
	public static final String PIKS_PE_PAGE="piksPerPage";
	
	/**
	 * Sent as per_page with every GetCheckins request, so each successful scroll load is expected
	 * to add up to this many rows.
	 */
	private static final int PIKS_PER_PAGE=5;
	/**
	 * One-based page sent with the next request: the scroll listener increments it before loading,
	 * a refresh resets it to 1 in onPreExecute, and endFailedLoad takes it back when a load fails.
	 */
	private int currentPage=1;
	/**
	 * List size at which the last scroll load fired; the scroll listener starts a new load only
	 * when totalItemCount differs from it, so repeated scroll events at the same size send one
	 * request. It is zeroed after a refresh and after a failed scroll page.
	 */
	private int m_PreviousTotalCount=0;
	
	private JSONArray checkIns=null;
	/**
	 * Backing list handed to each new HomeAdapter; pull-to-refresh replaces it with an empty list
	 * before the response arrives, and endFailedLoad points it back at the adapter's rows if that
	 * load fails.
	 */
	private ArrayList<Pik> checkInList = new ArrayList<Pik>();

	ImageView makePik,discover,share,pikImg;
	TextView text;
	private HomeAdapter homeAdapter;
	ListView piksListview;
	RelativeLayout layoutMenu;
	TextView editPik,deletePik,reportPik,cancelPik;
	/**
	 * Bitmap of the tapped row's image, set just before CommentsActivity starts; being static, it
	 * is shared by every instance of this class and stays set after this fragment is gone.
	 */
	static Bitmap bitmapComment;
	/**
	 * Unblurred source of the last successful blur; hideMenu puts it back on the long-pressed row
	 * to undo the blurred image shown under the options menu.
	 */
	private Bitmap bitmapPlaceHolder;
	/**
	 * True from the start of a pull-to-refresh until its response is handled; it blocks scroll
	 * loading and tells GetCheckins to reset the page and replace the adapter.
	 */
	boolean isRefreshing=false;
	boolean isMenuActive=false;
	/**
	 * isRadialMenuActive is the state the radial menu is moving to, set before its animation
	 * starts so onAnimationEnd knows whether to tear down; isRadialMenuAnimating blocks show and
	 * hide requests while the share-button animation runs.
	 */
	boolean isRadialMenuActive=false;
	boolean isRadialMenuAnimating=false;
	
	/**
	 * Read from MyPrefsFile with an empty-string default; used as the user segment of the delete
	 * URL and compared as an integer with a row owner's id on long press.
	 */
	String userId;
	/**
	 * Adapter position of the last long-pressed row, read later by hideMenu and DeletePik.
	 */
	int positionSelected;
	
	/**
	 * blurLayout shows the blurred list snapshot under the radial menu; shadowLayout fades in and
	 * out with that menu.
	 */
	private ImageView blurLayout;
	private View shadowLayout;

	public static final int COMMENTS = 3;

	/**
	 * Last notification_counter read from a response's meta object and forwarded to HomeActivity.
	 */
	int notificationCounter;
	
	TextView discoverText,rateText,shareText;
	
	
	/**
	 * Only inflates the layout; all view lookups and listeners are set up in onViewCreated, which
	 * runs after this returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.fragment_home, container, false);
		return view;
	}
	
	/**
	 * Records the app open with Parse analytics from the host activity's intent, loads userId and
	 * sets the action bar title; the host must already be attached and have an action bar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ParseAnalytics.trackAppOpened(getActivity().getIntent());		
		userId=getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("userId","");
		getActivity().getActionBar().setTitle(getResources().getString(R.string.title_fragment_home));
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Casts the host to HomeActivity, so this fragment can only live in that activity.
	 */
	@Override
	public void onResume() {
		((HomeActivity)getActivity()).updateNotifications();
		super.onResume();
	}
	
	/**
	 * Returns true when MyLocation reports it can get a location and getLocation completes;
	 * otherwise it shows the settings alert and returns false. An exception from getLocation is
	 * printed and leaves the result false, because located is set only after that call; the
	 * location itself is not kept here.
	 */
	private boolean getLocation(){
		boolean located=false;
		MyLocation gps = new MyLocation(getActivity());
		 
        try {
	        // check if GPS enabled     
	        if(gps.canGetLocation()){
	             
	            gps.getLocation();
	            
	            located=true;
	        }else{
	            // can't get location
	            // Ask user to enable GPS/network in settings
	            gps.showSettingsAlert();
	            
	             
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
		return located;
	}
	
	/**
	 * Does nothing while a show or hide is still running. Otherwise the create button rises 100
	 * dp, discover moves 70 dp up and left, share moves 70 dp up and right, each spinning one full
	 * turn, while the three labels fade in near them and the shadow fades in.
	 */
	public void animateShowMenu(){
		if(!isRadialMenuAnimating){
			isRadialMenuActive = true;
			PropertyValuesHolder pik_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(100));
			PropertyValuesHolder pik_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animPik = ObjectAnimator.ofPropertyValuesHolder(makePik, pik_Y, pik_ROTATE);
			 animPik.setInterpolator(new AccelerateInterpolator());
			 animPik.setDuration(350);
			 animPik.start();
			 
			// No duration is set for the discover animators, so they run at the ObjectAnimator
			// default of 300 ms.
			PropertyValuesHolder dis_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(70));
			PropertyValuesHolder dis_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, - Utils.dpToPx(70));
			PropertyValuesHolder dis_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animDiscover = ObjectAnimator.ofPropertyValuesHolder(discover, dis_Y,dis_X, dis_ROTATE);
			 animDiscover.setInterpolator(new AccelerateInterpolator());
			 animDiscover.start();
			 
			 PropertyValuesHolder share_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(70));
			 PropertyValuesHolder share_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, + Utils.dpToPx(70));
			PropertyValuesHolder share_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animShare = ObjectAnimator.ofPropertyValuesHolder(share, share_Y,share_X, share_ROTATE);
			 animShare.setInterpolator(new AccelerateInterpolator());
			 animShare.setDuration(400);
			 // Only the share animator carries the listener; at 400 ms it is among the longest of
			 // the set, so its end marks the end of the whole menu move.
			 animShare.addListener(animListener);
			 animShare.start();
			
			PropertyValuesHolder rateText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(90));
			 PropertyValuesHolder rateText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f,1f);
			 ObjectAnimator animRateText = ObjectAnimator.ofPropertyValuesHolder(rateText, rateText_Y, rateText_alpha);
			 animRateText.setInterpolator(new AccelerateInterpolator());
			 animRateText.setDuration(350);
			 animRateText.start();
			 
			 PropertyValuesHolder disText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(60));
			 PropertyValuesHolder disText_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, - Utils.dpToPx(70));
			 PropertyValuesHolder disText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f,1f);
			 ObjectAnimator animDiscoverText = ObjectAnimator.ofPropertyValuesHolder(discoverText, disText_Y ,disText_X, disText_alpha);
			animDiscoverText.setInterpolator(new AccelerateInterpolator());
			animDiscoverText.start();
			
			
			 PropertyValuesHolder shareText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, - Utils.dpToPx(60));
			 PropertyValuesHolder shareText_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, + Utils.dpToPx(70));
			 PropertyValuesHolder shareText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f,1f);
			 ObjectAnimator animShareText = ObjectAnimator.ofPropertyValuesHolder(shareText, shareText_Y ,shareText_X, shareText_alpha);
			 animShareText.setInterpolator(new AccelerateInterpolator());
			 animShareText.setDuration(400);
			animShareText.start();
			
			
			shadowLayout.animate().alpha(1.f).setDuration(400);
		}
	}
	
	/**
	 * Shared by the show and hide animations: its start reveals the three buttons, which begin
	 * GONE, and sets the animating flag; its end clears the flag and, after a hide, removes the
	 * blur, frees the list's drawing cache, re-enables the list and hides the buttons again.
	 */
	private Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			makePik.setVisibility(View.VISIBLE);
			discover.setVisibility(View.VISIBLE);
			share.setVisibility(View.VISIBLE);
			isRadialMenuAnimating=true;
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			
			isRadialMenuAnimating=false;
			
			if(!isRadialMenuActive){
				blurLayout.setVisibility(View.GONE);
				// Releases the drawing cache turned on in the pikImg click handler to take the
				// snapshot.
				piksListview.setDrawingCacheEnabled(false);
				piksListview.setEnabled(true);
				makePik.setVisibility(View.GONE);
				discover.setVisibility(View.GONE);
				share.setVisibility(View.GONE);
			}

		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
			
		}
	};
	
	/**
	 * Mirror of animateShowMenu: every translation goes back to 0 and every label fades to
	 * transparent from its current alpha. Rotation again runs from 0 to 360, so the buttons spin
	 * the same way when leaving.
	 */
	public void animateHideMenu(){
		if(!isRadialMenuAnimating){
			isRadialMenuActive=false;
			PropertyValuesHolder pik_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,0f);
			PropertyValuesHolder pik_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animPik = ObjectAnimator.ofPropertyValuesHolder(makePik, pik_Y, pik_ROTATE);
			 animPik.setInterpolator(new AccelerateInterpolator());
			 animPik.setDuration(350);
			 animPik.start();
			 
			PropertyValuesHolder dis_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
			PropertyValuesHolder dis_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
			PropertyValuesHolder dis_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animDiscover = ObjectAnimator.ofPropertyValuesHolder(discover, dis_Y, dis_X, dis_ROTATE);
			 animDiscover.setInterpolator(new AccelerateInterpolator());
			 animDiscover.start();
			 
			 PropertyValuesHolder share_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
			 PropertyValuesHolder share_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
			PropertyValuesHolder share_ROTATE = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 360f);
			 ObjectAnimator animShare = ObjectAnimator.ofPropertyValuesHolder(share, share_Y,share_X, share_ROTATE);
			 animShare.setInterpolator(new AccelerateInterpolator());
			 animShare.setDuration(400);
			 animShare.addListener(animListener);
			 animShare.start();
			 
			PropertyValuesHolder rateText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
			 PropertyValuesHolder rateText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
			 ObjectAnimator animRateText = ObjectAnimator.ofPropertyValuesHolder(rateText, rateText_Y, rateText_alpha);
			 animRateText.setInterpolator(new AccelerateInterpolator());
			 animRateText.setDuration(350);
			 animRateText.start();
			 
			 PropertyValuesHolder disText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
			 PropertyValuesHolder disText_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
			 PropertyValuesHolder disText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
			 ObjectAnimator animDiscoverText = ObjectAnimator.ofPropertyValuesHolder(discoverText, disText_Y ,disText_X, disText_alpha);
			animDiscoverText.setInterpolator(new AccelerateInterpolator());
			animDiscoverText.start();
			
			
			 PropertyValuesHolder shareText_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
			 PropertyValuesHolder shareText_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
			 PropertyValuesHolder shareText_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
			 ObjectAnimator animShareText = ObjectAnimator.ofPropertyValuesHolder(shareText, shareText_Y ,shareText_X, shareText_alpha);
			 animShareText.setInterpolator(new AccelerateInterpolator());
			 animShareText.setDuration(400);
			animShareText.start();
			
			
			shadowLayout.animate().alpha(0.f).setDuration(400);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		// A new list for each view creation, so a recreated view never shows rows held over from
		// an earlier one.
		checkInList = new ArrayList<Pik>();
		mPullToRefreshLayout=(PullToRefreshLayout) view.findViewById(R.id.ptr_layout);			
		piksListview= (ListView) view.findViewById(R.id.ptr_listview);
		text = (TextView) getView().findViewById(R.id.empty_text);
		blurLayout = (ImageView)view.findViewById(R.id.blured_layout);
		makePik = (ImageView)view.findViewById(R.id.pik);
		discover = (ImageView)view.findViewById(R.id.discover);
		share = (ImageView)view.findViewById(R.id.share);
		pikImg=(ImageView)view.findViewById(R.id.pik_img);
		shadowLayout=view.findViewById(R.id.shadow_layout);
		// The buttons start GONE and the labels and shadow fully transparent; the show animation
		// reveals them and fades them in from 0.
		makePik.setVisibility(View.GONE);
		discover.setVisibility(View.GONE);
		share.setVisibility(View.GONE);
		
		discoverText = (TextView)view.findViewById(R.id.discover_text);
		rateText = (TextView)view.findViewById(R.id.rate_text);
		shareText = (TextView)view.findViewById(R.id.share_text);
		
		discoverText.setAlpha(0f);
		rateText.setAlpha(0f);
		shareText.setAlpha(0f);
		shadowLayout.setAlpha(0f);

		
		// The upload screen opens only if getLocation returns true; otherwise getLocation has
		// already shown the settings alert.
		makePik.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getLocation()){
					Intent intent = new Intent(getActivity(),PreUploadActivity.class);
					startActivity(intent);
				}
			}
		});
		
		discover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).selectItem(3);
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).selectItem(2);
			}
		});
		
		// Three cases: an open options menu is closed first; a closed radial menu gets a snapshot
		// of the list from its drawing cache, blurred with radius 15 and laid over the disabled
		// list before the menu animates in; an open radial menu animates out and is torn down in
		// onAnimationEnd.
		pikImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isMenuActive) {
					hideMenu();
				} else {
					if(!isRadialMenuActive){
						piksListview.setDrawingCacheEnabled(true);
						Bitmap image=piksListview.getDrawingCache();
						
						blurLayout.setVisibility(View.VISIBLE);
						blurLayout.setImageBitmap(getBlurredBitmapFromImageView(image, 15f));
						piksListview.setEnabled(false);
						animateShowMenu();
					}
					else{
						animateHideMenu();
					}
				}
			}
		});
		// Built on the empty list from above; GetCheckins appends to this adapter or, after a
		// refresh, replaces it.
		homeAdapter= new HomeAdapter(getActivity(),checkInList,getFragmentManager());	
		piksListview.setAdapter(homeAdapter);
		m_PreviousTotalCount = 0;
		// Every child of the layout can start the pull. When connected, a refresh swaps in an
		// empty checkInList and sets isRefreshing, so GetCheckins loads page 1 into a new adapter
		// while the old rows stay shown until the response arrives; offline, the indicator stops
		// and DialogManager is shown.
		ActionBarPullToRefresh
		.from(getActivity())
		.allChildrenArePullable()		
		.listener(new OnRefreshListener() {
			
			@Override
			public void onRefreshStarted(View view) {
				if(Utils.isConnectionActive(getActivity())){
					checkInList = new ArrayList<>();
					isRefreshing=true;
					piksListview.setSelected(false);
					new GetCheckins().execute();
				}
				else{
					mPullToRefreshLayout.setRefreshComplete();
					DialogManager dialog = new DialogManager();
					dialog.show(getFragmentManager(), "");
				}
			}
		}).setup(mPullToRefreshLayout);
		
		
		
		piksListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Tracked so that onScroll ignores the calls it gets while the list is idle, including
			// those caused by layout changes.
			int mScrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState=scrollState;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For the first visible row whose top is above the list, the header's top margin
				// follows the scroll so the header stays at the list top, but it stops once only
				// the header and the bottom view still fit. Example: height 500, header 80, bottom
				// 60, top -200 gives 140 < 300, so margin 200; at top -400, 140 < 100 fails, so
				// margin 500 - 80 - 60 = 360.
				if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		            return;
				
				// keep the header of the top item pinned while it scrolls out
				for(int i=0;i<visibleItemCount;i++){
					View listItem = piksListview.getChildAt(i);
					if(listItem==null){
						break;
					}
					
					RelativeLayout title=(RelativeLayout) listItem.findViewById(R.id.view_top);
	                int minHeight = listItem.findViewById(R.id.view_bottom).getHeight();
	
	                int topMargin = 0;
	                if (i == 0)  {
	                    int top = listItem.getTop();
	                    int height = listItem.getHeight();
	                    if (top < 0) {
	                        if (title.getHeight() + minHeight < top + height) {
	                            topMargin = -top;
	                        }
	                        else {
	                            topMargin = height - title.getHeight() - minHeight;
	                        }
	                    }
	                }
	                ((ViewGroup.MarginLayoutParams)title.getLayoutParams()).topMargin = topMargin;
	                listItem.requestLayout();
				}
                // True once the last visible row is the last row; for example first 3, visible 2
                // and total 5 gives 5 >= 5.
                boolean loadMore =
                        firstVisibleItem + visibleItemCount >= totalItemCount;
 
               // Skipped while a refresh is in flight or the list is empty. The count check sends
               // one request per list size: at 5 rows the load fires and 5 is stored, and later
               // scroll events at 5 are ignored until the list grows to 10.
               if( !isRefreshing && totalItemCount!=0){
            	   if(homeAdapter!=null){
            		   if (loadMore && m_PreviousTotalCount!= totalItemCount) {
            			   m_PreviousTotalCount=totalItemCount;
                       if(Utils.isConnectionActive(getActivity())){
                       // The page is advanced before the request is sent; a failed request
                       // takes it back in onPostExecute, so the next scroll asks for it again.
                       currentPage++;
                       new GetCheckins().execute();
                       }
                       else{
	                       	DialogManager dialog = new DialogManager();
	        				dialog.show(getFragmentManager(), "");
                       }
            		   }
            	   }
               }
				
			}
		});
		
		// Rebuilds the list from the saved JSON strings and restores both paging counters, so no
		// request is sent. Any exception, such as the null a missing PIKS key gives to the loop,
		// falls back to a fresh load of page 1.
		if (savedInstanceState != null) {
			
			try {
				ArrayList<String> stPik =savedInstanceState.getStringArrayList(PIKS);
				Gson gson = new Gson();
				currentPage = savedInstanceState.getInt(CURRENT_PAGE);
				m_PreviousTotalCount = savedInstanceState.getInt(PREVIOUS_COUNT);
				checkInList = new ArrayList<Pik>();
				piksListview= (ListView) getView().findViewById(R.id.ptr_listview);
				for(String json:stPik){
					checkInList.add(gson.fromJson(json, Pik.class));
				}
				homeAdapter = new HomeAdapter(getActivity(), checkInList, getFragmentManager());
				piksListview.setAdapter(homeAdapter);
				isRefreshing=false;
				
				if (checkInList.isEmpty()) {
					text.setVisibility(View.VISIBLE);
				} else {
					text.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				if (Utils.isConnectionActive(getActivity())) {
					currentPage = 1;
					new GetCheckins().execute();
				} else {
					DialogManager dialog = new DialogManager();
					dialog.show(getFragmentManager(), "");
				}
			}

		} else {
			// First creation: page 1 is loaded when connected, otherwise DialogManager is shown
			// and the list stays empty.
			if (Utils.isConnectionActive(getActivity())) {
				currentPage = 1;
				new GetCheckins().execute();
			} else {
				DialogManager dialog = new DialogManager();
				dialog.show(getFragmentManager(), "");
			}
		}
	}

	/**
	 * Saves each Pik as a Gson JSON string together with the two paging counters, the three keys
	 * onViewCreated reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		ArrayList<String> piksSt = new ArrayList<String>();
		Gson gson=new Gson();
		for (Pik pik : checkInList) {
			piksSt.add(gson.toJson(pik));
		}
		outState.putStringArrayList(PIKS, piksSt);
		outState.putInt(CURRENT_PAGE, currentPage);
		outState.putInt(PREVIOUS_COUNT, m_PreviousTotalCount);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Copies the image into a mutable bitmap of the same config, runs RenderScript's intrinsic
	 * blur over it with the given radius and writes the result into the copy. On success the
	 * source is kept in bitmapPlaceHolder; on any exception the RenderScript context is destroyed
	 * and the unblurred input itself is returned. Callers pass 15 and 20, inside the intrinsic's
	 * accepted range of above 0 up to 25.
	 */
	private Bitmap getBlurredBitmapFromImageView(Bitmap image, float radius) {
		Bitmap blurredBitmap;
		RenderScript rs = null;
		try {
			blurredBitmap = image.copy(image.getConfig(), true);
			rs = RenderScript.create(getActivity());
			Allocation input = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(blurredBitmap);
			rs.destroy();
			bitmapPlaceHolder=image;
		}
		catch (Exception e) {
		  if (rs != null) {
			  rs.destroy();
		  }
		  blurredBitmap=image;
		}
		return blurredBitmap;
	}
	
	/**
	 * Registered only after a successful load. A tap while the options menu is open just closes
	 * it; otherwise the row's screen top, height and image bitmap plus the Pik's id, venue,
	 * product name and image URL go to CommentsActivity, which is started for a result under
	 * COMMENTS with the system transition turned off.
	 */
	private AdapterView.OnItemClickListener pikClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isMenuActive) {
				hideMenu();
			} else {
				int[] screenLocation = new int[2];
				view.getLocationOnScreen(screenLocation);
				Pik pik = homeAdapter.getItem(position);
				
				ImageView iv = (ImageView)view.findViewById(R.id.image);
				// The row image's drawable must be a BitmapDrawable for this cast to succeed.
				bitmapComment = ((BitmapDrawable)iv.getDrawable()).getBitmap();
				
				Intent comments= new Intent(getActivity(),CommentsActivity.class);
				comments.putExtra("id", pik.getId())
				.putExtra(POSITION, position)
				.putExtra(".top", screenLocation[1])
				.putExtra(".height", view.getHeight())
				.putExtra(".venueName", pik.getVenue_name())
				.putExtra(".productName", pik.getProduct().getName())
				.putExtra(".imgUrl", pik.getImage_url());
				startActivityForResult(comments, COMMENTS);
				getActivity().overridePendingTransition(0, 0);
			}
		}
	};
	
	/**
	 * The menu is hidden, the flag cleared and the list re-enabled only when the slide-out
	 * animation ends. The unblurred image is restored on the row before the animation starts, and
	 * layoutMenu must already have been set by a long press.
	 */
	public void hideMenu() {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation finishedAnimation) {
				layoutMenu.setVisibility(View.GONE);
				isMenuActive=false;
				piksListview.setEnabled(true);
			}
		});
		homeAdapter.setBitmapToPosition(positionSelected, bitmapPlaceHolder);
		layoutMenu.startAnimation(animation);
	}
	
	/**
	 * Copies the like count, comment count and liked flag returned by CommentsActivity into the
	 * row at the returned position; the counters default to -1 when absent. Null data or an
	 * exception from the adapter is caught and printed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == COMMENTS && resultCode == Activity.RESULT_OK) {
				int pos = data.getIntExtra(POSITION, -1);
				int likes_counter = data.getIntExtra(LIKES_COUNTER, -1);
				int comments_counter = data.getIntExtra(COMMENTS_COUNTER, -1);
				boolean liked = data.getBooleanExtra(LIKED, false);
				homeAdapter.getItem(pos).setLikes_counter(likes_counter);
				homeAdapter.getItem(pos).setNotes_counter(comments_counter);
				homeAdapter.getItem(pos).setLiked(liked);
				homeAdapter.notifyDataSetChanged(); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One page load. It is created on the UI thread, so pageBefore holds the page from before
	 * onPreExecute resets it for a refresh.
	 */
	private class GetCheckins extends AsyncTask<Void, Void, String> {

		ArrayList<Pik> piks=new ArrayList<Pik>();
		// The page before a refresh, given back when the refresh fails while the old rows stay.
		int pageBefore=currentPage;
		
		/**
		 * During a refresh the pull library already shows its indicator, so only the page is
		 * reset; a scroll or first load shows the indicator here.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isRefreshing){
				currentPage=1;
			}
			else{
				mPullToRefreshLayout.setRefreshing(true);
			}
		}

		/**
		 * Sends a GET with the current page and PIKS_PER_PAGE and returns the raw response or
		 * null.
		 */
		@Override
		protected String doInBackground(Void... voids) {

			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler(getActivity());

			// Making a request to url and getting response
			String url = "https://api.photo-service.example/api/activities";
			List<NameValuePair> params= new ArrayList<>();
			piks = new ArrayList<Pik>();
			

			params.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
			params.add(new BasicNameValuePair("per_page", String.valueOf(PIKS_PER_PAGE)));
			
			String jsonStr = null;
			
			try {
				// Any failure becomes a null result, which onPostExecute handles by stopping the
				// indicator, ending a refresh while the shown rows stay and taking back the page.
				jsonStr = sh.makeServiceCall(url, ServiceHandler.GET,params);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				e.printStackTrace();
			}

			return jsonStr;

		}

		/**
		 * Ends a failed load while the shown rows stay: a failed refresh keeps its old page; a
		 * failed scroll page is asked for again by the next scroll to the end.
		 */
		private void endFailedLoad() {
			if (isRefreshing) {
				// A failed refresh keeps the page already shown, which may be beyond 1.
				currentPage=pageBefore;
			} else if (currentPage>1) {
				currentPage--;
				m_PreviousTotalCount=0;
			}
			isRefreshing=false;
			// After a refresh, checkInList is an empty list the adapter never saw, so it is
			// pointed back at the rows the adapter still shows.
			checkInList=homeAdapter.getPiks();
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			// Another section or a rotation may have replaced this fragment meanwhile; its views
			// and activity are gone then.
			if (!isAdded()) {
				return;
			}

			if (jsonStr == null) {
				mPullToRefreshLayout.setRefreshComplete();
				endFailedLoad();
			} else {
				JSONObject jsonObj;
				try {
					// Each element of the activities array becomes a Pik through Gson, and
					// meta.notification_counter is forwarded to HomeActivity; a missing key raises
					// JSONException and goes to the failed-load path.
					jsonObj = new JSONObject(jsonStr);
					
					Gson gson = new Gson();
					checkIns = jsonObj.getJSONArray("activities");
					piks = new ArrayList<Pik>();
					for (int i = 0; i < checkIns.length(); i++) {

						JSONObject jsonPik = checkIns.getJSONObject(i);

						Pik pik = gson.fromJson(jsonPik.toString(), Pik.class);
						piks.add(pik);
						
					}
					
					
					JSONObject meta = jsonObj.getJSONObject("meta");
					notificationCounter=meta.getInt("notification_counter");
					((HomeActivity)getActivity()).setNotificationCount(notificationCounter);
					
										
				} catch (JSONException e) {
					if (isRefreshing) {
						mPullToRefreshLayout.setRefreshComplete();
					}
					mPullToRefreshLayout.setRefreshComplete();
					endFailedLoad();
					Log.e(LOG_TAG, e.getMessage(), e);
					e.printStackTrace();
					return;
				}
				// A refresh starts a new adapter on an empty list, so the page appended below
				// becomes the whole list, and the scroll guard is reset for the new rows.
				if(isRefreshing){
					checkInList=new ArrayList<Pik>();
					mPullToRefreshLayout.setRefreshComplete();
					m_PreviousTotalCount=0;
					piksListview= (ListView) getView().findViewById(R.id.ptr_listview);
					
					homeAdapter = new HomeAdapter(getActivity(),checkInList, getFragmentManager());
					piksListview.setAdapter(homeAdapter);
					isRefreshing=false;
				}
				
				// Appends the parsed page to whichever adapter is current.
				homeAdapter.addRows(piks);
				homeAdapter.notifyDataSetChanged(); 
				piksListview.setSelected(true);

				if (checkInList.isEmpty()) {
					text.setVisibility(View.VISIBLE);
				} else {
					text.setVisibility(View.GONE);
				}

				isRefreshing=false;
				// The click and long-press listeners are set again after each successful load,
				// never before the first.
				piksListview.setOnItemClickListener(pikClickListener );
				
				
				piksListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// ignore items scrolled mostly out of view
						if (!(view.getY() < -(view.getHeight() / 3))) {
							positionSelected = position;

							layoutMenu = (RelativeLayout) view.findViewById(R.id.options);
							editPik = (TextView) view.findViewById(R.id.edit_pik);
							reportPik = (TextView) view.findViewById(R.id.report_pik);
							deletePik = (TextView) view.findViewById(R.id.delete_pik);
							cancelPik = (TextView) view.findViewById(R.id.cancel);
							
							// The owner of the row sees report, delete and cancel; anyone else
							// sees report and cancel; edit is hidden in both cases.
							if (homeAdapter.getItem(positionSelected).getUser().getId()==Integer.valueOf(userId).intValue()) {
								reportPik.setVisibility(View.VISIBLE);
								deletePik.setVisibility(View.VISIBLE);
								cancelPik.setVisibility(View.VISIBLE);
								editPik.setVisibility(View.GONE);
							} else {
								reportPik.setVisibility(View.VISIBLE);
								deletePik.setVisibility(View.GONE);
								cancelPik.setVisibility(View.VISIBLE);
								editPik.setVisibility(View.GONE);
							}

							// Edit, report and cancel only close the menu; delete asks for
							// confirmation first.
							editPik.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									hideMenu();
								}
							});

							reportPik.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									hideMenu();
								}
							});
							
							deletePik.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getResources().getString(R.string.delete_pik));
									builder.setMessage(getResources().getString(R.string.delete_question));
									builder.setPositiveButton(getResources().getString(R.string.yes_label), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// DeletePik closes the menu itself once its request
											// finishes, so only the dialog is dismissed here.
											new DeletePik().execute();
											dialog.dismiss();
										}
									});

									builder.setNegativeButton(getResources().getString(R.string.no_label), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											hideMenu();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							});

							cancelPik.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									hideMenu();
								}
							});

							
							Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_right);
							layoutMenu.setVisibility(View.VISIBLE);
							ImageView imageView = (ImageView)view.findViewById(R.id.image);
							// Blurs the row image with radius 20; the blur keeps the original in
							// bitmapPlaceHolder, which hideMenu puts back.
							imageView.setImageBitmap(getBlurredBitmapFromImageView(((BitmapDrawable)imageView.getDrawable()).getBitmap(), 20));
							layoutMenu.startAnimation(animation);
							// The list is disabled while the menu is open; hideMenu re-enables it
							// when its animation ends.
							piksListview.setEnabled(false);
							isMenuActive = true;
						}
						return true;
					}
				});
				mPullToRefreshLayout.setRefreshComplete();
				// Shows the tutorial that points at the radial menu button until home_radial_first
				// is set, which the listener below does when the tutorial is hidden; any exception
				// skips the tutorial.
				try {
					SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
					boolean homeFirstTime = prefs.getBoolean("home_radial_first", false);

					if (!homeFirstTime) {
						ViewTarget target = new ViewTarget(R.id.pik_img, getActivity());
						new ShowcaseView.Builder(getActivity()).
								 setTarget(target).
								 setContentTitle(getString(R.string.showcase_home_title)).
								 setContentText(getString(R.string.showcase_home_desc)).
								 setStyle(R.style.CustomShowcaseTheme).
								 setShowcaseEventListener(listener).
								 build();
					}
				} catch (Exception e) {
					
				}
				super.onPostExecute(jsonStr);
			}
		}
	}
	
	/**
	 * Writes home_radial_first on hide with commit, which stores it before returning, so the
	 * tutorial is not shown after later loads.
	 */
	OnShowcaseEventListener listener = new OnShowcaseEventListener() {

			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putBoolean("home_radial_first",true);
				editor.commit();
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				
			}
	};		

	/**
	 * Deletes the long-pressed row on the server, filling the user and id placeholders of the URL.
	 * It returns "OK" only when the response equals "OK", otherwise null, including when the call
	 * throws.
	 */
	class DeletePik extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... v) {
			String status = null;
			Pik pikSelected = homeAdapter.getItem(positionSelected);
			
			String url = "https://api.photo-service.example/api/users/:user_id/check_ins/:id";
			url = url.replace(":user_id", userId);
			url = url.replace(":id", pikSelected.getId()+"");
			
			ServiceHandler sh = new ServiceHandler(getActivity());
			String response;
			try {
				response = sh.makeServiceCall(url, ServiceHandler.DELETE);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				e.printStackTrace();
				return status;
			}
			if (response.equals("OK")) {
				status = "OK";
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The section may have been left meanwhile; its views and activity are gone then.
			if (!isAdded()) {
				return;
			}
			// The row is removed only after a confirmed delete, while the menu closes in every
			// case.
			if(result!=null){
				homeAdapter.removeItem(positionSelected);
				homeAdapter.notifyDataSetChanged();
			}
			hideMenu();
			super.onPostExecute(result);
		}
		
	}
}
