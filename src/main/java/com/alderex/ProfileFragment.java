/*
 * Shows one user's profile as a header (name, level, counts and picture) above a paged,
 * pull-to-refresh list of that user's piks, all fetched with AsyncTasks whose onPostExecute writes
 * into the views and into shared fields. onViewCreated reads userId from the preferences file,
 * then either rebuilds header and list from the saved Bundle or starts GetProfiles and
 * GetCheckins. The scroll listener asks GetCheckins for the next page when the last row shows, and
 * a pull asks for page 1 instead; isRefreshing decides whether rows are appended or the adapter is
 * replaced. A row tap opens CommentsActivity, and onActivityResult copies the returned counters
 * back into that row. A long press opens a per-row menu over a blurred copy of the row image; its
 * delete runs DeletePik, and every way out goes through hideMenu, which restores the image.
 */
package com.alderex;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.adapters.FriendsAdapter;
import com.alderex.adapters.HomeAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ProfileFragment extends Fragment {
    /**
     * Serves as the saved-state key for the profile JSON and as the name of the object GetProfiles
     * reads from the response, so changing it affects both.
     */
    public static final String USER = "user";

    /**
     * Bundle key for the piks, each stored as its own Gson JSON string.
     */
    private static final String PIKS = "piks";
    public static final String CURRENT_PAGE = "currentPage";
    public static final String PREVIOUS_COUNT = "previousTotalCount";
    /**
     * Preferences file that onViewCreated reads userId and uid from.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Request code given to startActivityForResult on a row tap; onActivityResult acts only on
     * results that carry it.
     */
    public static final int COMMENTS = 3;
    /**
     * Extra key sent to CommentsActivity with the tapped row index and read back from its result
     * to find the row to update.
     */
    public static final String POSITION = "position";
    /**
     * Result extras read in onActivityResult; a missing counter arrives as -1 and a missing liked
     * flag as false.
     */
    public static final String LIKES_COUNTER = "likes_counter";
    public static final String COMMENTS_COUNTER = "comments_counter";
    public static final String LIKED = "liked";
    TextView text;
    RelativeLayout layoutMenu;
    TextView editPik;
    TextView deletePik;
    TextView reportPik;
    TextView cancelPik;
    LinearLayout followersLayout;
    LinearLayout followingLayout;
    /**
     * Row index of the last long-pressed pik, read later by the delete dialog and by hideMenu.
     */
    int positionSelected;
    private static final String TAG_PIKS = "check_ins_count";
    private static final String TAG_FOLLOWING = "followees_count";
    private static final String TAG_FOLLOWERS = "followers_count";
    private static final String TAG_USER = "user";

    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_UID = "uid";
    private static final String TAG_LEVEL = "level";
    private static final String TAG_IMAGE = "image";

    // JSONArray
    private JSONArray checkIns = null;

    // picks list
    private ArrayList<Pik> checkInList = new ArrayList<Pik>();

    // Number of piks per page
    private static final int piksPerPage = 5;

    // current page to display
    private int currentPage = 0;
    /**
     * Id from the preferences, placed into every service URL, and parsed with Integer.valueOf in
     * the long-press owner check, so it must hold a decimal integer by then.
     */
    private String userId;
    private String uid;
    /**
     * Set from the saved Bundle or by GetProfiles; it stays null until one of them runs, and Gson
     * writes a null user as "null", which the restore test checks for.
     */
    private User user;
    /**
     * Replaced on every refresh and restore, so listeners read this field at event time rather
     * than capturing an adapter.
     */
    private HomeAdapter homeAdapter;

    // previous total count set to 0
    private int m_PreviousTotalCount = 0;
    /**
     * Shared with the scroll and click listeners and reassigned in both branches of onViewCreated.
     */
    private ListView list;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Adapter of the followers or following dialog, rebuilt by each GetFollowers or GetFollowing
     * result.
     */
    FriendsAdapter adapter;
    /**
     * Progress bar of the dialog that showDialog built last; the follower tasks show and hide it,
     * so showDialog must run before they start.
     */
    ProgressBar pBar;
    /**
     * True from the pull gesture until the GetCheckins result is handled; it makes GetCheckins
     * request page 1 and replace the rows, and it stops the scroll listener from paging meanwhile.
     */
    boolean isRefreshing = false;
    /**
     * Static, so every GetProfiles shares it: the background thread writes the response here and
     * onPostExecute reads it back.
     */
    private static String jsonStr = "";

    /**
     * List inside the newest dialog, filled by GetFollowers or GetFollowing.
     */
    ListView friendsDialogList;
    /**
     * Class-wide copy of the tapped row's image bitmap, set just before CommentsActivity is
     * started.
     */
    static Bitmap bitmapComment;
    /**
     * Set when the long-press menu opens and cleared when hideMenu's exit animation ends.
     */
    boolean isMenuActive = false;
    /**
     * Unblurred bitmap of the last long-pressed row, stored by getBlurredBitmapFromImageView so
     * hideMenu can put it back.
     */
    private Bitmap bitmapPlaceHolder;

    /**
     * Inflates the profile layout and wires the follower and followee counts to their dialogs; the
     * rest of the setup waits for onViewCreated, where getView() is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_profile, container, false);
        followersLayout = (LinearLayout) rootView.findViewById(R.id.followers_layout);
        followingLayout = (LinearLayout) rootView.findViewById(R.id.following_layout);
        followersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built first because it sets pBar and friendsDialogList, which the
                // task's onPreExecute and onPostExecute use.
                showDialog(getString(R.string.followers));
                new GetFollowers().execute();
            }
        });
        followingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.following));
                new GetFollowing().execute();
            }
        });
        return rootView;
    }

    /**
     * Each call builds and shows a new dialog with the search field hidden, and points
     * friendsDialogList and pBar at this dialog's views, replacing those of any earlier dialog.
     */
    private void showDialog(String title) {
        // Dialog that lists followers or followees
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(title);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_friend_dialog, null);
        builder.setView(view);
        friendsDialogList = (ListView) view.findViewById(R.id.friend_list);
        EditText search = ((EditText) view.findViewById(R.id.search_friend));
        search.setVisibility(View.GONE);
        pBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        builder.show();
    }

    /**
     * Loads the stored ids, fills the header from saved state or starts GetProfiles, hooks up
     * scroll paging and pull-to-refresh, then either restores the saved piks or loads the first
     * page.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.title_fragment_profile));
        final SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both default to an empty string when the preferences hold no value.
        userId = settings.getString("userId", "");
        uid = settings.getString("uid", "");
        text = ((TextView) getView().findViewById(R.id.empty_text));
        // After a recreation the header is rebuilt from the saved user without a network call.
        // Otherwise, or when the user was saved before its request answered (as JSON "null"),
        // GetProfiles fetches it.
        if(savedInstanceState != null && !"null".equals(savedInstanceState.getString(USER))){
            list = (ListView) view.findViewById(R.id.ptr_listviewUser_act);
            Gson gson = new Gson();
            // Rebuilds the User from the JSON that onSaveInstanceState wrote, so no profile
            // request is made on this path.
            user = gson.fromJson(savedInstanceState.getString(USER),User.class);
            TextView temp = ((TextView) getView().findViewById(R.id.user_name));
            temp.setText(user.getName());
            temp = ((TextView) getView().findViewById(R.id.user_level));
            String levelStr = getString(R.string.level_label);
            // Swaps the ":level" placeholder in the label for the number; a label "Level :level"
            // with level 3 would read "Level 3".
            levelStr = levelStr.replace(":level", ""+ user.getLevel());
            temp.setText(levelStr);
            temp = ((TextView) getView().findViewById(R.id.followers_act));
            temp.setText(""+ user.getFollowers_count());
            temp = ((TextView) getView().findViewById(R.id.following_act));
            temp.setText(""+ user.getFollowees_count());
            temp = ((TextView) getView().findViewById(R.id.piks_act));
            temp.setText(""+ user.getCheck_ins_count());
            ImageView imageView = ((ImageView)getView().findViewById(R.id.profile_image));
            // Picture URL template; ":uid" is replaced with the user's uid, and the same
            // placeholder drawable is shown while it loads and if it fails.
            String url = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
            url = url.replace(":uid", user.getUid());
            Picasso.with(getActivity())
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder_fb)
                    .error(R.drawable.ic_placeholder_fb)
                    .into(imageView);
        }else{
            // Started before the list is set up; its result only touches the header views.
            new GetProfiles().execute();

            list = (ListView) view.findViewById(R.id.ptr_listviewUser_act);
            // Built over the still-empty checkInList; the list fills when GetCheckins' first page
            // arrives.
            homeAdapter = new HomeAdapter(getActivity(), checkInList, getActivity().getFragmentManager());
            // setting list adapter
            list.setAdapter(homeAdapter);
        }

        // Must be set before the scroll and refresh listeners run, since GetCheckins drives its
        // spinner.
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {

            }

            // Fires a page load once per distinct item count: for example, first visible 3,
            // visible 5 and total 8 give 3 + 5 = 8 >= 8, so page loading starts, and scrolling
            // again with a total of 8 does nothing.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // if total number of items are 0, previous table count is
                // equal to total count, then return
                if (!isRefreshing && totalItemCount != 0 && homeAdapter != null
                        && m_PreviousTotalCount != totalItemCount) {
                    // True when the last row is on screen.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                    // now check if we need to load more
                    if (loadMore) {
                        // here loadMore with total count is set to previous
                        // count
                        m_PreviousTotalCount = totalItemCount;
                        // The count was stored before this check, so an offline attempt is not
                        // retried at this total; only a change in the item count re-arms paging.
                        if (Utils.isConnectionActive(getActivity())) {
                            new GetCheckins().execute();
                        } else {
                            final DialogManager dialog = new DialogManager();
                            dialog.show(getFragmentManager(), "");
                        }
                    }
                }
            }
        });
        // Lets a pull anywhere on the list start a refresh of page 1.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {

                    @Override
                    public void onRefreshStarted(View view) {
                        if (Utils.isConnectionActive(getActivity())) {
                            // A fresh empty list; the adapter keeps showing the old rows until the
                            // result replaces it or, on failure, checkInList is pointed back at
                            // the adapter's rows.
                            checkInList = new ArrayList<Pik>();
                            // Read by GetCheckins in both onPreExecute and onPostExecute, so it
                            // must be set before execute.
                            isRefreshing = true;
                            list.setSelected(false);
                            new GetCheckins().execute();

                        } else {
                            // Offline, the spinner is stopped at once because no task will stop
                            // it.
                            mPullToRefreshLayout.setRefreshComplete();
                            final DialogManager dialog = new DialogManager();
                            dialog.show(getFragmentManager(), "");
                        }
                    }
                })
                .setup(mPullToRefreshLayout);
        // Restores the piks and the paging counters written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore the saved piks and paging state
            Gson gson = new Gson();
            // Keeps the page count, so the next scroll asks for the page after the last one loaded
            // before recreation.
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            m_PreviousTotalCount = savedInstanceState.getInt(PREVIOUS_COUNT);
            ArrayList<String> stPik = savedInstanceState.getStringArrayList(PIKS);
            checkInList = new ArrayList<Pik>();
            // Each string holds one Pik serialized by Gson.
            for (String json : stPik
                    ) {
                checkInList.add((gson.fromJson(json, Pik.class)));
            }

            list = (ListView) getView().findViewById(R.id.ptr_listviewUser_act);
            // A new adapter over the restored rows, which replaces the one from the other branch.
            homeAdapter = new HomeAdapter(getActivity(), checkInList, getActivity().getFragmentManager());
            // setting list adapter
            list.setAdapter(homeAdapter);
            // A refresh in flight when the state was saved is not resumed.
            isRefreshing = false;
            // The row click handlers are set by GetCheckins after a load, so the restored rows go
            // through the same step, which adds no rows here.
            new GetCheckins().onPostExecute(null);
            // The empty-state text is only toggled on this path.
            if (checkInList.isEmpty()) {
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

        } else {
            // On a first load isRefreshing is false, so onPreExecute raises currentPage from 0 to
            // 1.
            new GetCheckins().execute();
        }
    }
    /**
     * Needs the view to hold a BitmapDrawable, because of the cast. It copies the bitmap, runs
     * RenderScript's intrinsic Gaussian blur from input to output allocation, copies the result
     * into the copy and returns it. The intrinsic accepts radii above 0 and up to 25. As a side
     * effect, it stores the unblurred bitmap in bitmapPlaceHolder for hideMenu.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap getBlurredBitmapFromImageView(ImageView imageView, float radius) {
        Bitmap inBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        // Create another bitmap that will hold the results of the filter.
        Bitmap outBitmap = inBitmap.copy(inBitmap.getConfig(), true);

        // Create the Renderscript instance that will do the work.
        RenderScript rs = RenderScript.create(getActivity());

        // Allocate memory for Renderscript to work with
        Allocation input = Allocation.createFromBitmap(
                rs,
                inBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT
        );
        // Same size and element type as the input, so the blurred pixels fit the copy made above.
        Allocation output = Allocation.createTyped(rs, input.getType());

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // Created for four 8-bit channels per pixel, as in ARGB_8888 bitmaps.
        script.setRadius(radius);
        script.setInput(input);

        // Run the script over the input and put the result in outputAllocation.
        script.forEach(output);

        // Copy script result into bitmap
        output.copyTo(outBitmap);

        // Destroyed only after copyTo has moved the result into outBitmap.
        rs.destroy();
        // hideMenu restores this bitmap into the row when the menu closes.
        bitmapPlaceHolder = inBitmap;
        return outBitmap;

    }

    /**
     * GETs the followers list and fills the open dialog with it. A response shaped as an object
     * with a "users" array becomes one User per element.
     */
    class GetFollowers extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // pBar belongs to the dialog showDialog just built.
            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {


            String url = "https://api.service.example/api/friends/followers";
            ServiceHandler sh = new ServiceHandler(getActivity());
            String response = null;
            try {
                // Protocol and I/O failures are only printed; they leave response null, so
                // onPostExecute just hides the bar.
                response = sh.makeServiceCall(url, ServiceHandler.GET);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pBar.setVisibility(View.GONE);
            // A null result leaves the dialog list empty.
            if (result != null) {

                ArrayList<User> friendsList = new ArrayList<User>();
                JSONArray friends = null;
                try {
                    // A JSON error stops the loop, but the users parsed before it are still shown.
                    friends = new JSONObject(result).getJSONArray("users");
                    Gson gson = new Gson();
                    // looping through all users
                    for (int i = 0; i < friends.length(); i++) {
                        // get data
                        User user = gson.fromJson(friends.getJSONObject(i).toString(), User.class);
                        // adding user to list
                        friendsList.add(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Created even after a JSON error, with whatever was parsed.
                adapter = new FriendsAdapter(getActivity(), friendsList, false);
                friendsDialogList.setAdapter(adapter);

            }
            super.onPostExecute(result);
        }
    }


    /**
     * Same flow as GetFollowers for the followees endpoint, filling the same dialog fields.
     */
    class GetFollowing extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Uses the bar of the dialog opened just before this task started.
            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {


            String url = "https://api.service.example/api/friends/following";
            ServiceHandler sh = new ServiceHandler(getActivity());
            String response = null;
            try {
                // Failures are printed and yield null, which skips the list update.
                response = sh.makeServiceCall(url, ServiceHandler.GET);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pBar.setVisibility(View.GONE);
            if (result != null) {

                ArrayList<User> friendsList = new ArrayList<User>();
                JSONArray friends = null;
                try {
                    // Expects the same "users" array shape as the followers response.
                    friends = new JSONObject(result).getJSONArray("users");
                    Gson gson = new Gson();
                    // looping through all users
                    for (int i = 0; i < friends.length(); i++) {
                        // get data
                        User user = gson.fromJson(friends.getJSONObject(i).toString(), User.class);
                        // adding user to list
                        friendsList.add(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Replaces the adapter on the dialog list that showDialog stored last.
                adapter = new FriendsAdapter(getActivity(), friendsList, false);
                friendsDialogList.setAdapter(adapter);

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the profile of userId and writes it into the header views. The response passes from
     * the background thread to onPostExecute through the static jsonStr.
     */
    private class GetProfiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // getActivity() is called here on the background thread and can be null if the section
            // was left before the task ran.
            ServiceHandler sh = new ServiceHandler(getActivity());

            // Making a request to url and getting response
            String url = "https://api.service.example/api/users/:userId";
            // For userId "42", the URL becomes ".../api/users/42".
            url = url.replace(":userId", userId);
            try {
                // Any exception is caught, not just protocol or I/O failures.
                jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
            }catch (Exception e){
                // Drops an earlier fetch's response, so it isn't shown as this profile.
                jsonStr = null;
                // Error UI must run on the main thread, so it is posted from the background
                // thread.
                // The section may have been left meanwhile, and then no one is told.
                final Activity activity = getActivity();
                // Posted only when an Activity is still attached.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.HandleServiceError(activity);
                    }
                });
                e.printStackTrace();
                return null;
            }

            // Logs the raw body, which may be null if ServiceHandler returned no body.
            Log.d("Response: ", "> " + jsonStr);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The section was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            // Null after a failed request or a missing body; the header then keeps its current
            // text.
            if (jsonStr != null) {
                try {

                    JSONObject responseObj = new JSONObject(jsonStr);
                    // The profile sits under a "user" object, the same key used for the saved
                    // state.
                    responseObj = responseObj.getJSONObject(USER);
                    Gson gson = new Gson();
                    // Assigned before the views are filled, so a later onSaveInstanceState saves
                    // this user instead of "null".
                    user = gson.fromJson(responseObj.toString(), User.class);
                    TextView temp = ((TextView) getView().findViewById(R.id.user_name));
                    temp.setText(user.getName());
                    temp = ((TextView) getView().findViewById(R.id.user_level));
                    String levelStr = getString(R.string.level_label);
                    levelStr = levelStr.replace(":level", ""+user.getLevel());
                    temp.setText(levelStr);
                    temp = ((TextView) getView().findViewById(R.id.followers_act));
                    temp.setText(""+user.getFollowers_count());
                    temp = ((TextView) getView().findViewById(R.id.following_act));
                    temp.setText(""+user.getFollowees_count());
                    temp = ((TextView) getView().findViewById(R.id.piks_act));
                    temp.setText(""+user.getCheck_ins_count());
                    ImageView imageView = ((ImageView)getView().findViewById(R.id.profile_image));
                    String url = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
                    // Same picture URL and placeholders as on the restore path.
                    url = url.replace(":uid", user.getUid());
                    Picasso.with(getActivity())
                            .load(url)
                            .placeholder(R.drawable.ic_placeholder_fb)
                            .error(R.drawable.ic_placeholder_fb)
                            .into(imageView);
                } catch (JSONException e) {
                    // A malformed body leaves the header as it was.
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }

    }

    /**
     * Loads one page of the user's piks, either appending it or, when isRefreshing is set,
     * replacing every row. The outcome is passed through the piks field: a list to show, or null
     * for a failed request.
     */
    private class GetCheckins extends AsyncTask<Void, Void, Void> {
        /**
         * Starts as an empty list because the restore path calls onPostExecute directly, skipping
         * doInBackground, and must find a non-null list.
         */
        ArrayList<Pik> piks = new ArrayList<Pik>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh always asks for page 1; otherwise the page number advances, from 0 to 1 on
            // the first load and 1 to 2 on the first scroll load.
            if (isRefreshing) {
                currentPage = 1;
            } else {
                currentPage++;
                // Shows the spinner for scroll and first-page loads; onPostExecute stops it in
                // every branch.
                mPullToRefreshLayout.setRefreshing(true);
            }


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler(getActivity());

            // Making a request to url and getting response
            String url = "https://api.service.example/api/users/:userId/check_ins";
            // For userId "42", the URL becomes ".../api/users/42/check_ins".
            url = url.replace(":userId", userId);
            // Starts empty, so a failed call adds nothing; a failed one ends as null, so a refresh
            // keeps the shown rows.
            piks = new ArrayList<Pik>();
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sent as the page and per_page parameters; the third scroll load sends page 3 and
            // per_page 5.
            params.add(new BasicNameValuePair("page", String
                    .valueOf(currentPage)));
            params.add(new BasicNameValuePair("per_page", String
                    .valueOf(piksPerPage)));
            String jsonSrt = null;

            try {
                jsonSrt = sh.makeServiceCall(url, ServiceHandler.GET, params);
                // A null body leaves piks as the empty list, so onPostExecute treats it as an
                // empty page: a refresh then shows no rows, and a page load adds none.
                if(jsonSrt == null){
                    return null;
                }
            } catch (final Exception e) {
                // The section may have been left meanwhile, and then no one is told.
                final Activity activity = getActivity();
                // Posted only when an Activity is still attached.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.HandleServiceError(activity);

                    }
                });
                e.printStackTrace();
                // Null marks a failed request for onPostExecute.
                piks = null;
                return null;
            }

            // Getting JSON Array node
            try {
                JSONObject jsonObj = new JSONObject(jsonSrt);
                // A missing "check_ins" key throws before piks is reset, so piks stays the empty
                // list from above.
                checkIns = jsonObj.getJSONArray("check_ins");

                // looping through all piks

                piks = new ArrayList<Pik>();
                Gson gson = new Gson();
                for (int i = 0; i < checkIns.length(); i++) {


                    Pik pik = gson.fromJson(checkIns.getJSONObject(i).toString(), Pik.class);

                    piks.add(pik);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The section was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            // After a failed refresh, checkInList points at the fresh empty list from the pull;
            // pointing it back at the adapter's rows keeps the saved state equal to what is shown.
            if (piks == null) {
                // A failed request ends the refresh or page load and keeps the shown rows.
                checkInList = homeAdapter.getPiks();
                mPullToRefreshLayout.setRefreshComplete();
            } else if (isRefreshing) {
                checkInList = piks;
                mPullToRefreshLayout.setRefreshComplete();
                // setting previous item count to 0
                m_PreviousTotalCount = 0;
                homeAdapter = new HomeAdapter(getActivity(), piks, getActivity().getFragmentManager());

                // setting list adapter
                list.setAdapter(homeAdapter);
                isRefreshing = false;

            } else {
                mPullToRefreshLayout.setRefreshComplete();
                homeAdapter.addRows(piks);
                homeAdapter.notifyDataSetChanged();
                list.setSelected(true);
            }
            // Set after each load. The listener reads the homeAdapter field when clicked, so it
            // follows adapter replacements.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The row's on-screen top and height, pik id, image URL and a flag are passed
                    // to CommentsActivity, with no window transition animation.
                    int[] screenLocation = new int[2];
                    //Get the bitmap's location on the screen
                    view.getLocationOnScreen(screenLocation);

                    Pik pik = homeAdapter.getItem(position);
                    ImageView iv = (ImageView) view.findViewById(R.id.image);
                    // Requires the row image to be a BitmapDrawable when tapped.
                    BitmapDrawable draw = (BitmapDrawable) iv.getDrawable();
                    bitmapComment = draw.getBitmap();
                    Intent comments = new Intent(getActivity(), CommentsActivity.class);
                    comments.putExtra("id", pik.getId())
                            .putExtra(POSITION, position)
                            .putExtra(".top",screenLocation[1])
                            .putExtra(".height", view.getHeight())
                            .putExtra(".proFra", true)
                            .putExtra(".imgUrl", pik.getImage_url());
                    // Requested with COMMENTS, so onActivityResult can write the returned counters
                    // into row position.
                    startActivityForResult(comments, COMMENTS);
                    getActivity().overridePendingTransition(0, 0);
                }
            });
            list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                    Log.w("TOP",view.getY()+"");
                    // Opens the menu only if the row is no more than a third of its height above
                    // the list's top. With a height of 300 the limit is -100 (integer division),
                    // so Y -150 is refused and Y -50 accepted. Returning true in every case
                    // consumes the long press.
                    if(!(view.getY()<-(view.getHeight()/3))) {

                        // Kept for the delete dialog and hideMenu, which run later.
                        positionSelected = position;

                        layoutMenu = (RelativeLayout) view.findViewById(R.id.options);
                        editPik = ((TextView) view.findViewById(R.id.edit_pik));
                        reportPik = ((TextView) view.findViewById(R.id.report_pik));
                        deletePik = ((TextView) view.findViewById(R.id.delete_pik));
                        cancelPik = ((TextView) view.findViewById(R.id.cancel));

                        // Both cases show report and cancel and hide edit; only the owner of the
                        // pik also gets delete.
                        if (homeAdapter.getItem(positionSelected).getUser().getId() == (Integer.valueOf(userId))) {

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

                        // Edit and report only close the menu.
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
                                // The confirm dialog starts DeletePik with the current adapter and
                                // positionSelected. The task closes the menu after the service
                                // answers, whatever the result, and "No" closes it at once.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getResources().getString(R.string.delete_pik));
                                builder.setMessage(getResources().getString(R.string.delete_question));
                                builder.setPositiveButton(getResources().getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new DeletePik(getActivity(), homeAdapter, positionSelected, userId, new Runnable() {
                                            public void run() {
                                                hideMenu();
                                            }
                                        }).execute();
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(getResources().getString(R.string.no_label), new DialogInterface.OnClickListener() {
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
                            public void onClick(final View v) {

                                hideMenu();
                            }
                        });
                        // Opens the menu over a blurred row image, then disables the list so no
                        // other row reacts until hideMenu's animation ends.
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_right);
                        layoutMenu.setVisibility(View.VISIBLE);
                        ImageView imageView = (ImageView)view.findViewById(R.id.image);
                        // The radius of 20 lies within the blur's 25 limit; the call also stores
                        // the original bitmap for hideMenu.
                        imageView.setImageBitmap(getBlurredBitmapFromImageView(imageView,20));
                        layoutMenu.startAnimation(animation);
                        list.setEnabled(false);
                        isMenuActive = true;

                    }
                    return true;
                }
            });
            // Cleared after every result, including failures, so scroll paging can resume.
            isRefreshing = false;
        }
    }
    /**
     * Saves the user, each pik as its own JSON string, the page number and the last paged item
     * count, which the restore path in onViewCreated reads back. A user not yet loaded is written
     * as "null".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pass the ArrayList to the bundle
        Gson gson = new Gson();
        // Gson writes a null user as the string "null", which onViewCreated tests for before
        // restoring the header.
        outState.putString(USER, gson.toJson(user));
        ArrayList<String> piksSt = new ArrayList<String>();
        for (Pik pik: checkInList
                ) {
            piksSt.add(gson.toJson(pik));

        }
        // Saves checkInList, which after a failed or successful refresh points at the rows being
        // shown.
        outState.putStringArrayList(PIKS, piksSt);
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putInt(PREVIOUS_COUNT, m_PreviousTotalCount);
// Store the bundle
        super.onSaveInstanceState(outState);
    }
    /**
     * Deletes the pik at positionSelected of its owner userId, for this section and
     * ProfileActivity. The row is dropped locally only when the body is exactly "OK".
     */
    static class DeletePik extends AsyncTask<Void, Void, String> {

        /**
         * Holds everything it needs in fields, since a static nested class has no reference to the
         * fragment.
         */
        private final Context context;
        private final HomeAdapter homeAdapter;
        private final int positionSelected;
        private final String userId;
        private final Runnable hideMenu;

        DeletePik(Context context, HomeAdapter homeAdapter, int positionSelected, String userId, Runnable hideMenu) {
            this.context = context;
            this.homeAdapter = homeAdapter;
            this.positionSelected = positionSelected;
            this.userId = userId;
            this.hideMenu = hideMenu;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Reads the pik at the index captured when the task was built.
            Pik pikSelected = homeAdapter.getItem(positionSelected);
            String url = "https://api.service.example/api/users/:user_id/check_ins/:id";
            url = url.replace(":user_id", userId);
            // For userId "42" and pik id 7, the URL becomes ".../api/users/42/check_ins/7".
            url = url.replace(":id", "" + pikSelected.getId());
            ServiceHandler sh = new ServiceHandler(context);
            String response = null;
            try {
                // Protocol and I/O failures leave response null, which counts as not deleted.
                response = sh.makeServiceCall(url, ServiceHandler.DELETE);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a body equal to "OK" counts as success; anything else leaves the row in place.
            if (response == null || !response.equals("OK")) {
                return null;
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {


            if (result != null) {

                // Removes the row locally only after the service confirmed the delete.
                homeAdapter.removeItem(positionSelected);
                homeAdapter.notifyDataSetChanged();
                Log.w("HTTP", "deleted");

            }
            // Runs on both outcomes, after any removal.
            hideMenu.run();
            super.onPostExecute(result);
        }
    }
    /**
     * Puts the unblurred bitmap back into the row at positionSelected right away, then slides the
     * menu out. Only when the animation ends does it hide the menu, clear isMenuActive and
     * re-enable the list. It needs layoutMenu and bitmapPlaceHolder from a prior long press.
     */
    public void hideMenu(){
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Done at the end of the animation so the menu stays visible while sliding out.
                layoutMenu.setVisibility(View.GONE);
                isMenuActive = false;
                list.setEnabled(true);
            }
        });
        // bitmapPlaceHolder was stored when the menu opened.
        homeAdapter.setBitmapToPosition(positionSelected,bitmapPlaceHolder);
        layoutMenu.startAnimation(animation);
    }

    /**
     * Copies the like and comment counters and the liked flag that CommentsActivity returns into
     * the pik at the returned position, then redraws the list. For example, position 2 with likes
     * 5 sets row 2's like counter to 5.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results leave the rows unchanged.
        if (requestCode == COMMENTS && resultCode == Activity.RESULT_OK) {
            int pos = data.getIntExtra(POSITION, -1);
            int likes_counter = data.getIntExtra(LIKES_COUNTER, -1);
            int comments_counter = data.getIntExtra(COMMENTS_COUNTER, -1);
            boolean liked = data.getBooleanExtra(LIKED, false);
            homeAdapter.getItem(pos).setLikes_counter(likes_counter);
            homeAdapter.getItem(pos).setNotes_counter(comments_counter);
            homeAdapter.getItem(pos).setLiked(liked);
            // Redraws so the updated counters show without reloading the page.
            homeAdapter.notifyDataSetChanged();

        }
    }
}
