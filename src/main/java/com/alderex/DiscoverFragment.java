/*
 * Fills a grid with Pik items loaded page by page from a remote discover endpoint, and lets the
 * user narrow them with a keyword, four distance toggles, an ordering choice, a
 * friends-or-everyone switch and four category icons. Filter and category clicks only edit the
 * shared filtersJson object and categoriesSelected list. Nothing is sent until the Done button,
 * the search button, the keyboard search action or scrolling to the bottom starts a
 * GetPiksForDiscover task. That task reads the shared state and GPS position on a worker thread,
 * makes a GET call, then parses the products array on the UI thread. The isRefreshing flag and
 * currentPage decide whether the result replaces the grid with a fresh adapter at page 1 or is
 * appended as the next page, and tapping a cell opens ProductsActivity with the tapped image's
 * screen bounds.
 */
package com.alderex;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.adapters.DiscoverAdapter;
import com.alderex.adapters.GPSTracker;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all list, filter and paging state in instance fields shared by its listeners and by the
 * inner task, so every path that changes a filter or starts a load goes through these same fields.
 */
public class DiscoverFragment extends Fragment {

    /**
     * Tag used for every log line written from this class and its inner task.
     */
    private static final String LOG_TAG = DiscoverFragment.class.getSimpleName();

    /**
     * Each constant is both a key inside filtersJson and a query parameter name in doInBackground,
     * so renaming one changes the request the server receives.
     */
    private static final String DISTANCE_NEAR = "distance_near", DISTANCE_CLOSE = "distance_close", DISTANCE_AWAY = "distance_away",
            DISTANCE_FAR_AWAY = "distance_far_away", ORDER_BY = "order_by", ONLY_FRIENDS = "only_friends", LAT = "lat", LNG = "lng", KEYWORD = "keyword",
            CAT_IDS = "category_ids";

    /**
     * ORDER_BY_DISTANCE and ORDER_BY_RATING are the two values stored under ORDER_BY and sent as
     * order_by; PIKS_PER_PAGE is the per_page size of every request.
     */
    private static final int ORDER_BY_DISTANCE = 0, ORDER_BY_RATING = 1, PIKS_PER_PAGE = 30;

    /**
     * Overlay made visible with a translucent background while the filters panel is open, and
     * hidden again only when the panel's exit animation ends.
     */
    private ImageView blurLayout;
    /**
     * Page number sent with the next request; it starts at 1, rises by one for each load-more, and
     * is forced back to 1 by onPreExecute whenever isRefreshing is true.
     */
    private int currentPage = 1;
    /**
     * Item count at which the last load-more started; the scroll listener compares it with
     * totalItemCount so repeated callbacks at the same bottom start only one request, and it
     * returns to 0 whenever a fresh adapter is installed.
     */
    private int m_PreviousTotalCount = 0;
    /**
     * True while a full reload is pending: onPreExecute then requests page 1, onPostExecute
     * installs a new adapter instead of appending, and the scroll listener starts no load-more
     * until it is cleared.
     */
    boolean isRefreshing = false;

    GridView discoverGrid;
    TextView discoverEmptyTextview;
    DiscoverAdapter discoverAdapter;
    Button filtersButton, searchButton;
    EditText filterEdittext;
    LinearLayout header;
    RelativeLayout filtersLayout;
    TextView filterDistanceNear, filterDistanceClose, filterDistanceAway,
            filterDistanceFarAway, filterOrderDistance, filterOrderRating,
            filterShowFriends, filterShowWorld;

    // Filters
    ImageView foodAndDrinks_iv, shooping_iv, moments_iv, lifeStyle_iv;
    /**
     * Category ids currently chosen, each of 1 to 4 present at most once; rebuilt into filtersJson
     * after every change and sent as a comma-separated string.
     */
    ArrayList<Integer> categoriesSelected;
    /**
     * Filter state written by click listeners on the UI thread and read by doInBackground on the
     * worker thread; the distance keys and ONLY_FRIENDS hold booleans and ORDER_BY holds an int.
     */
    JSONObject filtersJson;
    /**
     * Whether the filters panel is open; it decides what the filters button does and whether a
     * search closes the panel first.
     */
    boolean isFiltersActive = false;
    /**
     * Bitmap of the last tapped grid image, set just before ProductsActivity starts; being static
     * it is reachable through the class without a reference to this fragment.
     */
    static Bitmap bitmapDiscover;
    /**
     * Created once per view; its position is read when filtersJson is seeded and read again for
     * every request.
     */
    GPSTracker gpsTracker;
    ProgressBar pBar;

    /**
     * The platform re-creates fragments through a public no-argument constructor, so all state is
     * set up in the lifecycle methods rather than passed in here.
     */
    public DiscoverFragment() {
    }

    /**
     * Looks up every view, seeds the filter state and wires all listeners before installing an
     * empty adapter; the first request is started from onViewCreated, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        // Every view field is assigned before any listener is wired, since the listeners and later
        // tasks use these fields.
        filterEdittext = (EditText) view.findViewById(R.id.search_edittext);
        discoverGrid = (GridView) view.findViewById(R.id.discover_grid);
        filtersButton = (Button) view.findViewById(R.id.button_filter);
        searchButton = (Button) view.findViewById(R.id.button_search);
        filtersLayout = (RelativeLayout) view.findViewById(R.id.filter_layout);
        header = (LinearLayout) view.findViewById(R.id.header);
        filterDistanceNear = (TextView) view.findViewById(R.id.distance_near);
        filterDistanceClose = (TextView) view.findViewById(R.id.distance_close);
        filterDistanceAway = (TextView) view.findViewById(R.id.distance_away);
        filterDistanceFarAway = (TextView) view
                .findViewById(R.id.distance_far_away);
        filterOrderDistance = (TextView) view.findViewById(R.id.distance_order);
        filterOrderRating = (TextView) view.findViewById(R.id.rating_order);
        filterShowFriends = (TextView) view
                .findViewById(R.id.only_friend_switch);
        filterShowWorld = (TextView) view.findViewById(R.id.world_switch);
        blurLayout = (ImageView) view.findViewById(R.id.blured_layout);
        discoverEmptyTextview = (TextView) view.findViewById(R.id.discover_empty);

        foodAndDrinks_iv = (ImageView) view
                .findViewById(R.id.ic_foodanddrinks);
        shooping_iv = (ImageView) view.findViewById(R.id.ic_shooping);
        moments_iv = (ImageView) view
                .findViewById(R.id.ic_moments);
        lifeStyle_iv = (ImageView) view
                .findViewById(R.id.ic_lifestyle);
        pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Get gps connection
        gpsTracker = new GPSTracker(getActivity());

        // Set Filters Json
        try {
            // Every key that doInBackground reads with getBoolean or getInt gets a default here; a
            // key left out would make that getter throw. LAT and LNG are stored, but each request
            // takes the position straight from gpsTracker.
            filtersJson = new JSONObject();
            filtersJson.put(DISTANCE_NEAR, false);
            filtersJson.put(DISTANCE_CLOSE, false);
            filtersJson.put(DISTANCE_AWAY, false);
            filtersJson.put(DISTANCE_FAR_AWAY, false);
            filtersJson.put(ORDER_BY, ORDER_BY_DISTANCE);
            filtersJson.put(ONLY_FRIENDS, false);
            filtersJson.put(LAT, gpsTracker.getLatitude());
            filtersJson.put(LNG, gpsTracker.getLongitude());

            // The list starts empty, so CAT_IDS begins as an empty array and the request sends an
            // empty category string until an icon is tapped.
            categoriesSelected = new ArrayList<Integer>();
            JSONArray json = new JSONArray(categoriesSelected);
            filtersJson.put(CAT_IDS, json);
        } catch (Exception e) {
            // A failure while seeding leaves filtersJson partly filled; it is logged and view
            // creation continues.
            Log.e(LOG_TAG, e.getMessage(), e);

            e.printStackTrace();
        }

        // Moves the header to the top of its parent's drawing order so siblings shown later are
        // drawn beneath it.
        header.bringToFront();

        // The same button opens the panel or, when it is already open, acts as Done: it closes the
        // panel and reloads with the chosen filters.
        filtersButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFiltersActive) {
                    showMenuFilters();
                } else {
                    // Here we hide the filters and we refresh the data
                    hideMenuFilters();
                    // The flag must be set before execute: onPreExecute reads it and resets
                    // currentPage to 1, so the increment on the next line is overwritten and page
                    // 1 is requested.
                    isRefreshing = true;
                    currentPage = currentPage+1;
                    new GetPiksForDiscover().execute();
                }

            }
        });

        // Reloads with the current keyword and filters, closing the panel first if it is open so
        // the new results are visible.
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the filters menu is showing
                // we close it so it is smoother
                // Doing that we can see searches made
                if(isFiltersActive){
                    hideMenuFilters();
                }

                // Same order as the Done path: the flag is set before the task starts so
                // onPreExecute sees it and requests page 1.
                isRefreshing = true;
                currentPage = currentPage+1;
                new GetPiksForDiscover().execute();
            }
        });

        // Call listeners for filter and category
        setFiltersListeners();
        setCategoriesListeners();

        // Set a square Grid
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        // Each cell is given half the display width in pixels as its height; a display 1080 pixels
        // wide gives 540.
        int height = size.x / 2;

        // Starts with an empty list; rows arrive later through addRows in onPostExecute.
        discoverAdapter = new DiscoverAdapter(getActivity(), new ArrayList<Pik>(), height);
        discoverGrid.setAdapter(discoverAdapter);
        // Matches the empty adapter, so the first time the list reaches its bottom the count
        // differs and load-more can fire.
        m_PreviousTotalCount = 0;

        // Starts a load-more when the user scrolls to the last row of the grid.
        discoverGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Remembers the last scroll state so that onScroll, which can also fire when the list
            // is laid out or its data changes, acts only while the user is scrolling or flinging.
            int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Nothing happens while idle, while a full reload is pending, or while the grid
                // has no rows.
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isRefreshing && totalItemCount != 0) {
                    // A changed total means rows were added since the last load-more; an equal
                    // total means a request at this length was already started.
                    if (discoverAdapter != null && m_PreviousTotalCount != totalItemCount)  {
                        // Worked example: with 30 rows, first visible index 24 and 6 visible, 24 +
                        // 6 = 30 >= 30, so the next page is requested and 30 is remembered.
                        final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                        if (loadMore) {
                            // Recorded before the request so further callbacks at the same bottom
                            // do not queue another task.
                            m_PreviousTotalCount = totalItemCount;

                            // If internet is available we load more
                            // If not show the corresponding dialog
                            if (Utils.isConnectionActive(getActivity())) {
                                // isRefreshing is false on this path, so onPreExecute keeps this
                                // page number and the result is appended below the current rows.
                                currentPage = currentPage+1;
                                new GetPiksForDiscover().execute();
                            } else {
                                // Without a connection only a dialog is shown;
                                // m_PreviousTotalCount was already set, so staying at this same
                                // row count starts no retry until the count changes.
                                DialogManager dialog = new DialogManager();
                                dialog.show(getFragmentManager(), "");
                            }
                        }
                    }

                }
            }
        });

        // The keyboard search action behaves like the search button; any other action returns
        // false and is left to the default handling.
        filterEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // If the filters menu is showing
                    // we close it so it is smoother
                    // Doing that we can see searches made
                    if(isFiltersActive){
                        hideMenuFilters();
                    }

                    isRefreshing = true;
                    currentPage = currentPage+1;
                    new GetPiksForDiscover().execute();
                    // Returning true marks the search action as handled.
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Shows the translucent overlay, disables the grid, slides the panel in and relabels the
     * button as Done.
     */
    private void showMenuFilters() {
        discoverGrid.setDrawingCacheEnabled(true);
        Bitmap bitmap = discoverGrid.getDrawingCache();

        blurLayout.setVisibility(View.VISIBLE);
        blurLayout.setBackgroundResource(R.color.alderex_black_transparent);

        discoverGrid.setEnabled(false);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left);
        filtersLayout.setVisibility(View.VISIBLE);
        filtersLayout.startAnimation(animation);

        discoverGrid.setEnabled(false);
        // Read by the filters button, the search button and the keyboard action to decide whether
        // the panel must be closed.
        isFiltersActive = true;

        filtersButton.setText(getString(R.string.done_label));
    }

    /**
     * Starts the slide-out; the overlay, the grid's enabled state and the button label are
     * restored only when the exit animation ends, while isFiltersActive is cleared at once.
     */
    public void hideMenuFilters() {

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_left);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Runs once the slide-out finishes, so the panel and overlay stay on screen while
                // it animates.
                blurLayout.setVisibility(View.GONE);
                discoverGrid.setDrawingCacheEnabled(false);
                discoverGrid.setEnabled(true);

                filtersLayout.setVisibility(View.GONE);
                discoverGrid.setEnabled(true);

                filtersButton.setText(getString(R.string.filters_label));
            }
        });

        filtersLayout.startAnimation(animation);
        isFiltersActive = false;
    }

    private Bitmap getBlurredBitmapFromImageView(Bitmap bitmap, float radius) {
        // Let's create a mutable copy of the bitmap we want to blur
        // Copied with mutable set to true so there is a writable target to copy the blur result
        // into; the input bitmap is left as it was.
        final Bitmap outputBitmap = bitmap.copy(bitmap.getConfig(),
                true);

        // Instantiate a new Renderscript
        final RenderScript rs = RenderScript.create(getActivity());

        // Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
        final Allocation allIn = Allocation.createFromBitmap(rs, bitmap,
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation allOut = Allocation.createTyped(rs, allIn.getType());

        // Create an Intrinsic Blur Script using the Renderscript
        final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));

        // Set the radius of the blur
        blurScript.setRadius(radius);

        // Perform the Renderscript
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);

        // Copy the final bitmap created by the out Allocation to the outBitmap
        allOut.copyTo(outputBitmap);

        // After finishing everything, we destroy the Renderscript.
        rs.destroy();

        return outputBitmap;

    }

    /**
     * Runs after onCreateView has returned the view, so every view field is set before the first
     * task's onPreExecute uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(getResources().getString(R.string.title_discover));

        // The first load runs with currentPage 1 and isRefreshing false, so page 1 is appended to
        // the empty adapter created in onCreateView. A view made again starts at page 1 as well.
        currentPage = 1;
        new GetPiksForDiscover().execute();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * We assign an on click listener for every category and add or take it from the array of categories
     */
    public void setCategoriesListeners() {

        // Food and Drinks Category
        foodAndDrinks_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap toggles category 1: the icon background shows whether it is chosen,
                    // and the JSON copy is rebuilt from the list so both stay in step.
                    if (!categoriesSelected.contains(1)) {
                        foodAndDrinks_iv.setBackgroundResource(R.color.blue);
                        // contains and add autobox the int, so the list holds Integer values and
                        // compares them by value.
                        categoriesSelected.add(1);

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        // The array is rebuilt from the whole list each time; with [1, 3] chosen,
                        // adding 4 stores [1, 3, 4].
                        filtersJson.put(CAT_IDS, array);
                    } else {
                        foodAndDrinks_iv.setBackgroundResource(R.color.transparent);
                        // An Integer object makes this remove the value 1; a plain int would call
                        // List.remove(int index) and remove by position instead.
                        categoriesSelected.remove(new Integer(1));

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Shooping Category
        shooping_iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Same toggle as the first icon, for category id 2.
                    if (!categoriesSelected.contains(2)) {
                        shooping_iv.setBackgroundResource(R.color.blue);
                        categoriesSelected.add(2);

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    } else {
                        shooping_iv.setBackgroundResource(R.color.transparent);
                        // Removes the value 2, not the element at index 2, for the same overload
                        // reason as above.
                        categoriesSelected.remove(new Integer(2));

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Moments Category
        moments_iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Same toggle as the first icon, for category id 3.
                    if (!categoriesSelected.contains(3)) {
                        moments_iv.setBackgroundResource(R.color.blue);
                        categoriesSelected.add(3);

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    } else {
                        moments_iv.setBackgroundResource(R.color.transparent);
                        categoriesSelected.remove(new Integer(3));

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Lifestyle Category
        lifeStyle_iv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Same toggle as the first icon, for category id 4.
                    if (!categoriesSelected.contains(4)) {
                        lifeStyle_iv.setBackgroundResource(R.color.blue);
                        categoriesSelected.add(4);

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    } else {
                        lifeStyle_iv.setBackgroundResource(R.color.transparent);
                        categoriesSelected.remove(new Integer(4));

                        // Set the array of categories in the json
                        JSONArray array = new JSONArray(categoriesSelected);
                        filtersJson.put(CAT_IDS, array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * We assign an on click listener for every filter
     */
    public void setFiltersListeners() {

        // Distance near you filter
        filterDistanceNear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If the filter is NOT checked
                    if (!filtersJson.getBoolean(DISTANCE_NEAR)) {
                        // The four distance toggles are independent: any combination, including
                        // none or all four, can be on, and each is sent as its own true or false
                        // parameter.
                        filtersJson.put(DISTANCE_NEAR, true);
                        // A filled background with white text marks the on state; off returns to
                        // the stroked outline with blue text.
                        filterDistanceNear
                                .setBackgroundResource(R.color.blue_light);

                        // Here we change the appeareance of the text also
                        filterDistanceNear
                                .setTextAppearance(getActivity(),
                                        R.style.white_small_bold);
                    } else {
                        // getBoolean throws JSONException if the key is missing or not a boolean;
                        // onCreateView seeds all four distance keys with false.
                        filtersJson.put(DISTANCE_NEAR, false);
                        filterDistanceNear
                                .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                        // Here we change the appeareance of the text also
                        filterDistanceNear
                                .setTextAppearance(getActivity(),
                                        R.style.blue_small_bold);
                    }

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Distance close filter
        filterDistanceClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If the filter is NOT checked
                    if (!filtersJson.getBoolean(DISTANCE_CLOSE)) {
                        // Same toggle pattern as the near filter, on the DISTANCE_CLOSE key.
                        filtersJson.put(DISTANCE_CLOSE, true);
                        filterDistanceClose
                                .setBackgroundResource(R.color.blue_light);

                        // Here we change the appeareance of the text also
                        filterDistanceClose
                                .setTextAppearance(getActivity(),
                                        R.style.white_small_bold);
                    } else {
                        filtersJson.put(DISTANCE_CLOSE, false);
                        filterDistanceClose
                                .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                        // Here we change the appeareance of the text also
                        filterDistanceClose
                                .setTextAppearance(getActivity(),
                                        R.style.blue_small_bold);
                    }

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Distance away filter
        filterDistanceAway.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If the filter is NOT checked
                    if (!filtersJson.getBoolean(DISTANCE_AWAY)) {
                        // Same toggle pattern as the near filter, on the DISTANCE_AWAY key.
                        filtersJson.put(DISTANCE_AWAY, true);
                        filterDistanceAway
                                .setBackgroundResource(R.color.blue_light);

                        // Here we change the appeareance of the text also
                        filterDistanceAway
                                .setTextAppearance(getActivity(),
                                        R.style.white_small_bold);
                    } else {
                        filtersJson.put(DISTANCE_AWAY, false);
                        filterDistanceAway
                                .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                        // Here we change the appeareance of the text also
                        filterDistanceAway
                                .setTextAppearance(getActivity(),
                                        R.style.blue_small_bold);
                    }

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Distance far away filter
        filterDistanceFarAway.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // If the filter is NOT checked
                    if (!filtersJson.getBoolean(DISTANCE_FAR_AWAY)) {
                        // Same toggle pattern as the near filter, on the DISTANCE_FAR_AWAY key.
                        filtersJson.put(DISTANCE_FAR_AWAY, true);
                        filterDistanceFarAway
                                .setBackgroundResource(R.color.blue_light);

                        // Here we change the appeareance of the text also
                        filterDistanceFarAway
                                .setTextAppearance(getActivity(),
                                        R.style.white_small_bold);
                    } else {
                        filtersJson.put(DISTANCE_FAR_AWAY, false);
                        filterDistanceFarAway
                                .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                        // Here we change the appeareance of the text also
                        filterDistanceFarAway
                                .setTextAppearance(getActivity(),
                                        R.style.blue_small_bold);
                    }

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Order by distance filter
        filterOrderDistance.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The two order buttons work as a pair: the tapped one stores its constant and
                    // is drawn on while the other is drawn off; tapping the active one again
                    // leaves the value unchanged.
                    filtersJson.put(ORDER_BY, ORDER_BY_DISTANCE);
                    filterOrderDistance
                            .setBackgroundResource(R.color.blue_light);

                    // Here we change the appeareance of the text also
                    filterOrderDistance
                            .setTextAppearance(getActivity(),
                                    R.style.white_small_bold);

                    filterOrderRating
                            .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                    // Here we change the appeareance of the text also
                    filterOrderRating
                            .setTextAppearance(getActivity(),
                                    R.style.blue_small_bold);

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Order by rating filter
        filterOrderRating.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Stores 1, so the next request sends order_by=1.
                    filtersJson.put(ORDER_BY, ORDER_BY_RATING);
                    filterOrderRating
                            .setBackgroundResource(R.color.blue_light);

                    // Here we change the appeareance of the text also
                    filterOrderRating
                            .setTextAppearance(getActivity(),
                                    R.style.white_small_bold);

                    filterOrderDistance
                            .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                    // Here we change the appeareance of the text also
                    filterOrderDistance
                            .setTextAppearance(getActivity(),
                                    R.style.blue_small_bold);

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // ONLY FRIENDS filter
        filterShowFriends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Friends and world form a second pair: friends writes true to ONLY_FRIENDS,
                    // world writes false, and each draws the other as off.
                    filtersJson.put(ONLY_FRIENDS, true);
                    filterShowFriends
                            .setBackgroundResource(R.color.blue_light);

                    // Here we change the appeareance of the text also
                    filterShowFriends
                            .setTextAppearance(getActivity(),
                                    R.style.white_small_bold);

                    filterShowWorld
                            .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                    // Here we change the appeareance of the text also
                    filterShowWorld
                            .setTextAppearance(getActivity(),
                                    R.style.blue_small_bold);

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // ALL ALDEREX WORLD filter
        filterShowWorld.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Writes false, so the next request sends only_friends=false.
                    filtersJson.put(ONLY_FRIENDS, false);
                    filterShowWorld.setBackgroundResource(R.color.blue_light);

                    // Here we change the appeareance of the text also
                    filterShowWorld.setTextAppearance(getActivity(),
                            R.style.white_small_bold);

                    filterShowFriends
                            .setBackgroundResource(R.drawable.transp_container_stroke_blue);

                    // Here we change the appeareance of the text also
                    filterShowFriends
                            .setTextAppearance(getActivity(),
                                    R.style.blue_small_bold);

                    Log.d(LOG_TAG, "FILTERS: " + filtersJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An AsyncTask instance runs only once, so every trigger creates a new one. onPreExecute and
     * onPostExecute run on the UI thread and doInBackground on a worker thread, and all three
     * reach the fragment's fields through the inner-class reference.
     */
    class GetPiksForDiscover extends AsyncTask<Void, Void, String> {
        /**
         * Replaced in doInBackground and again in onPostExecute, so it only ever holds the page
         * being parsed.
         */
        ArrayList<Pik> piks = new ArrayList<Pik>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show spinner
            pBar.setVisibility(View.VISIBLE);
            // The search button is hidden while the spinner shows; every path after the isAdded
            // check in onPostExecute makes it visible again.
            searchButton.setVisibility(View.GONE);

            //Hide Keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard opened by the search field, whichever trigger started the
            // task.
            imm.hideSoftInputFromWindow(filterEdittext.getWindowToken(), 0);

            // Resetting here, on the UI thread before doInBackground reads currentPage, makes a
            // reload fetch page 1 whatever value the caller left.
            if(isRefreshing){
                currentPage = 1;
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler(getActivity());

            // Making a request to url and getting response
            String url = "https://api.discover-app.example/api/products/discover";
            // Parameters are added in this order: page, per_page, the four distance flags,
            // order_by, only_friends, lat, lng, keyword and category_ids.
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            String jsonStr = null;

            piks = new ArrayList<Pik>();
            // currentPage is copied once, so the page that is logged and the page that is sent are
            // the same value.
            int page = currentPage, per_page = PIKS_PER_PAGE;

            // Prepare params
            paramsList.add(new BasicNameValuePair("page", String.valueOf(page)));
            paramsList.add(new BasicNameValuePair("per_page", String.valueOf(per_page)));

            // If a getter below throws, the remaining parameters are not added, and the request is
            // still made with those already in the list.
            try {

                String keyword;

                // Distance filters
                paramsList.add(new BasicNameValuePair(DISTANCE_NEAR, String.valueOf(filtersJson.getBoolean(DISTANCE_NEAR))));

                paramsList.add(new BasicNameValuePair(DISTANCE_CLOSE, String.valueOf(filtersJson.getBoolean(DISTANCE_CLOSE))));

                paramsList.add(new BasicNameValuePair(DISTANCE_AWAY, String.valueOf(filtersJson.getBoolean(DISTANCE_AWAY))));

                paramsList.add(new BasicNameValuePair(DISTANCE_FAR_AWAY, String.valueOf(filtersJson.getBoolean(DISTANCE_FAR_AWAY))));

                // order_by
                paramsList.add(new BasicNameValuePair(ORDER_BY, String.valueOf(filtersJson.getInt(ORDER_BY))));

                // only_friends
                paramsList.add(new BasicNameValuePair(ONLY_FRIENDS, String.valueOf(filtersJson.getBoolean(ONLY_FRIENDS))));

                // Latitude
                paramsList.add(new BasicNameValuePair(LAT, String.valueOf(gpsTracker.getLatitude())));

                // Longitude
                paramsList.add(new BasicNameValuePair(LNG, String.valueOf(gpsTracker.getLongitude())));

                // Keyword
                keyword = filterEdittext.getText().toString();

                if(keyword.trim().equals("") && keyword.isEmpty()){
                    // If the keyword is empty we put this
                    paramsList.add(new BasicNameValuePair(KEYWORD, ""));
                }else {
                    paramsList.add(new BasicNameValuePair(KEYWORD, keyword));
                }


                //Category ids
                String catString = categoriesSelected.toString().trim();
                // ArrayList.toString gives a bracketed list, so [1, 3] becomes "1, 3" with its
                // comma and space, and an empty list becomes an empty string.
                catString = catString.replace("[", "");
                catString = catString.replace("]", "");
                paramsList.add(new BasicNameValuePair(CAT_IDS, catString));

                Log.w(LOG_TAG, "CURRENT PAGE: " + page);

            }catch(Exception e){
            }

            try {
                // jsonStr stays null if this call throws; onPostExecute then skips parsing and
                // only restores the spinner and button.
                jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, paramsList);

            }catch(Exception e){
                Log.e(LOG_TAG, e.getMessage(), e);

                e.printStackTrace();
            }
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // Another section or a rotation may have replaced this fragment meanwhile; its views
            // and activity are gone then.
            if (!isAdded()) {
                return;
            }

            // A null result skips parsing and leaves the grid, the page counter and isRefreshing
            // as they were.
            if (result != null) {
                // We catch the exceptions in case we dont have a json response
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    Gson gson = new Gson();
                    JSONObject pikJson;

                    // The response must be an object holding a products array; a missing key or
                    // wrong type throws JSONException and goes to the catch below.
                    JSONArray piksJsonArray = jsonObj.getJSONArray("products");

                    // Convert list of piks json to List<Pik> using Gson
                    piks = new ArrayList<Pik>();
                    // We add the new piks to the piks
                    for (int i = 0; i < piksJsonArray.length(); i++) {
                        pikJson = piksJsonArray.getJSONObject(i);
                        // Each element is turned back into a string and Gson maps its fields onto
                        // a new Pik.
                        Pik pik = gson.fromJson(pikJson.toString(), Pik.class);
                        piks.add(pik);
                    }

                    //Set a square grid
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Same half-width cell height as in onCreateView, recomputed for the adapter
                    // that may be created below.
                    int height = size.x / 2;

                    // On a reload a new empty adapter replaces the old one, so earlier pages are
                    // dropped and the load-more bookkeeping restarts at 0 before page 1 is added.
                    if (isRefreshing) {
                        m_PreviousTotalCount = 0;
                        // The grid is looked up again from the fragment's current root view before
                        // the new adapter is set on it.
                        discoverGrid = (GridView) getView().findViewById(R.id.discover_grid);
                        discoverAdapter = new DiscoverAdapter(getActivity(), new ArrayList<Pik>(), height);
                        discoverGrid.setAdapter(discoverAdapter);
                        isRefreshing = false;
                    }

                    // Appends this page to what the adapter already holds: nothing after a reload,
                    // the earlier pages after a load-more.
                    discoverAdapter.addRows(piks);
                    discoverAdapter.notifyDataSetChanged();
                    // Cleared on every successful parse, which lets the scroll listener start
                    // load-more again.
                    isRefreshing = false;

                    // Show empty layout if no results
                    if (discoverAdapter.getCount() == 0) {
                        discoverEmptyTextview.setVisibility(View.VISIBLE);
                    } else {
                        discoverEmptyTextview.setVisibility(View.GONE);
                    }

                    //Set a listener for the grid view
                    discoverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // Set again after each successful load, replacing the previous listener;
                        // it reads discoverAdapter when tapped, so it uses whichever adapter is
                        // current at that moment.
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            //Here we pick the image the user has tapped
                            //We want the image details to place it in postion when showing img details
                            ImageView imageView = (ImageView) view.findViewById(R.id.image);
                            // The tapped cell's bitmap is taken from its drawable and kept in
                            // bitmapDiscover before ProductsActivity starts.
                            bitmapDiscover = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                            //Here we obtain it's position in the screen
                            int[] screenLocation = new int[2];
                            // Fills the array with the view's left and top in screen pixels; with
                            // its width and height these give the starting bounds passed to
                            // ProductsActivity.
                            imageView.getLocationOnScreen(screenLocation);

                            //Creating the pik
                            Pik pik = discoverAdapter.getItem(position);

                            //Creating the intent
                            Intent showProduct = new Intent(getActivity(), ProductsActivity.class);

                            //Fill product details
                            showProduct.putExtra("id", pik.getProduct().getId());
                            // The venue name is put both here and under the .venueName key, so the
                            // extras carry the same value under two keys.
                            showProduct.putExtra("venueName", pik.getVenue_name());
                            showProduct.putExtra("fId", pik.getFoursquare_id());

                            showProduct
                                    .putExtra(
                                            ".left",
                                            screenLocation[0]);
                            showProduct.putExtra(
                                    ".top",
                                    screenLocation[1]);
                            showProduct.putExtra(
                                    ".width",
                                    imageView.getWidth());
                            showProduct.putExtra(
                                    ".height",
                                    imageView.getHeight());
                            showProduct.putExtra(".productName",
                                    pik.getProduct().getName());
                            showProduct.putExtra(".venueName", pik.getVenue_name());
                            // The image URL is passed under the .fromDiscover key.
                            showProduct
                                    .putExtra(".fromDiscover", pik.getImage_url());

                            //Opening the product details activity
                            getActivity().startActivity(showProduct);

                            // Override transitions: we don't want the normal window animation in addition
                            // to our custom one
                            getActivity().overridePendingTransition(0, 0);
                        }
                    });

                } catch (JSONException e) {

                    // A parse failure restores the spinner and button and returns early; the grid
                    // keeps its rows and isRefreshing keeps whatever value it had.
                    pBar.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);

                    Log.e(LOG_TAG, e.getMessage(), e);

                    e.printStackTrace();
                    return;
                }

                // Hide spinner
                pBar.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);

                super.onPostExecute(result);
            } else {
                // Hide spinner
                pBar.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
