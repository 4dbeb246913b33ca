/*
 * Shows one user's profile: name, level, follower, following and check-in counts, a follow button
 * when the profile is not the signed-in user's, and a paged, pull-to-refresh list of that user's
 * check-ins. onCreate reads the shown user's id from the launching intent and the signed-in user's
 * id from shared preferences. It then starts GetProfiles for the header and GetCheckinsByUser for
 * the list, or rebuilds both from the saved bundle. The AsyncTask inner classes fetch JSON in the
 * background, parse it with Gson, and update views and shared fields such as user, checkInList,
 * homeAdapter, currentPage and isRefreshing on the UI thread. A long press on a row opens an
 * options menu over a blurred copy of the row image, and hideMenu closes it again.
 */
package com.alderex;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.alderex.adapters.FriendsAdapter;
import com.alderex.adapters.HomeAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.alderex.beans.User;
import com.alderex.util.PushNotifications;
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

/**
 * Forwards onCreate, onResume, onPause, onDestroy, onSaveInstanceState and onActivityResult to
 * uiHelper so the Facebook session helper follows this activity's lifecycle.
 */
public class ProfileActivity extends ActionBarActivity {

    /**
     * Shared preferences file from which the signed-in user's userId, uid and userName are read.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Request code for CommentsActivity; onActivityResult copies counters back into a row only for
     * results that carry this code.
     */
    public static final int COMMENTS = 0x03;
    /**
     * Extra keys: the row position sent to CommentsActivity, and the position, like count, comment
     * count and liked flag read back in onActivityResult.
     */
    public static final String POSITION = "position";
    public static final String LIKES_COUNTER = "likes_counter";
    public static final String COMMENTS_COUNTER = "comments_counter";
    public static final String LIKED = "liked";
    /**
     * Bundle key for m_PreviousTotalCount, so a restored list keeps its scroll-load trigger point.
     */
    public static final String PREVIOUS_COUNT = "previousTotalCount";
    private static final String TAG = "ProfileActivity";
    /**
     * Bitmap of the last tapped row's image, set just before CommentsActivity starts.
     */
    static Bitmap bitmapComment;
    /**
     * Raw body of the last profile response, written by GetProfiles in the background and read in
     * its onPostExecute; being static, it is shared by every instance of this activity.
     */
    private static String jsonStr = "";
    private static final String TAG_LEVEL = "level";
    private static final String TAG_FOLLOWERS = "followers_count";
    private static final String TAG_FOLLOWING = "followees_count";
    private static final String TAG_PIKS = "check_ins_count";
    /**
     * Bundle key under which the shown user is saved as Gson JSON.
     */
    private static final String USER = "user";
    private static final String TAG_USER = "user";
    private static final String TAG_NAME = "name";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_UID = "uid";
    private static final String TAG_ID = "id";

    /**
     * Header blocks whose clicks open the followers or following dialog.
     */
    LinearLayout followersLayout;
    LinearLayout followingLayout;
    /**
     * Progress bar and list of the most recently opened friends dialog; GetFollowers and
     * GetFollowing write into these, so showDialog has to run before either task starts.
     */
    ProgressBar pBar;
    ListView friendsDialogList;
    FriendsAdapter adapter;

    private PullToRefreshLayout mPullToRefreshLayout;

    private ListView list;
    /**
     * Adapter behind the list. It is replaced on refresh and on restore, and the handlers read
     * this field at click time, so they always act on the current adapter.
     */
    private HomeAdapter homeAdapter;
    /**
     * Raw check_ins array of the last page parsed by GetCheckinsByUser.
     */
    private JSONArray checkIns = null;
    /**
     * Rows kept for saving: onSaveInstanceState writes each one as JSON, and onCreate rebuilds the
     * list from those strings.
     */
    private ArrayList<Pik> checkInList = new ArrayList<>();
    /**
     * Latest opened Facebook session, kept up to date by onSessionStateChange.
     */
    private Session mSession;
    private UiLifecycleHelper uiHelper;
    /**
     * Id of the user whose profile is shown, taken from the intent; it fills the id slot of the
     * profile, check-in, followers and following requests.
     */
    private String userId;
    /**
     * Signed-in user's id from preferences; it is compared with the shown user to decide on the
     * follow button and on which row menu entries appear.
     */
    private String currentUserId;
    private String uid;
    /**
     * Follow button, assigned only when GetProfiles shows it for a user other than the signed-in
     * one.
     */
    private Button button;
    /**
     * Shown user's profile, set by GetProfiles or restored from the bundle; FollowsCall reads its
     * id and onSaveInstanceState writes it out.
     */
    private User user;
    private TextView text;
    /**
     * Item count at which the last scroll load was started. onScroll loads again only once the
     * count differs, so reaching the bottom once starts one request.
     */
    private int m_PreviousTotalCount = 0;
    /**
     * True while a pull-to-refresh load runs. It makes GetCheckinsByUser fetch page 1 and replace
     * the rows instead of appending, and it blocks scroll-triggered loads.
     */
    boolean isRefreshing = false;
    private static final String PIKS = "piks";
    public static final String CURRENT_PAGE = "currentPage";

    /**
     * Last page requested; it starts at 0, so the increment in the first load asks for page 1.
     */
    private int currentPage = 0;
    /**
     * Page size sent as per_page; with 3, page 2 covers the fourth to sixth check-ins.
     */
    private int piksPerPage = 3;

    //Menu
    private TextView editPik;
    private TextView reportPik;
    private TextView deletePik;
    private TextView cancelPik;
    /**
     * Options overlay of the long-pressed row and that row's position; hideMenu slides this
     * overlay out and puts the unblurred image back at this position.
     */
    RelativeLayout layoutMenu;
    int positionSelected;
    /**
     * True while a row menu is showing; onBackPressed then closes the menu instead of leaving the
     * screen.
     */
    boolean isMenuActive = false;

    private boolean isLogin = false;


    // Blur
    private Bitmap bitmapPlaceHolder;

    /**
     * Sends every session state change reported by uiHelper to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };


    /**
     * Builds the screen in a fixed order: session helper, layout, header, header click handlers,
     * list with paging and pull-to-refresh, then rows from the bundle or page 1 from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the app open to Parse analytics, passing the launching intent.
        ParseAnalytics.trackAppOpened(getIntent());
        // The helper is created and given onCreate before the layout, so the session is ready for
        // later lifecycle calls.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Shows the up arrow, which onOptionsItemSelected treats as back.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Signed-in user's id from preferences; the shown user's userId and uid come from the
        // intent extras.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        currentUserId = settings.getString("userId", "");
        userId = getIntent().getStringExtra("userId");
        uid = getIntent().getStringExtra("uid");
        // Label shown in place of the list when a restored list has no rows.
        text = (TextView) findViewById(R.id.empty_text);

        // A user saved before its request answered is JSON "null", and is fetched again below.
        if (savedInstanceState != null && !"null".equals(savedInstanceState.getString(USER))) {

            Gson gson = new Gson();
            // Rebuilds the shown user from the JSON saved in onSaveInstanceState, so the header
            // fills before the request returns.
            user = gson.fromJson(savedInstanceState.getString(USER), User.class);
            // The follow button is set up only by GetProfiles, so the profile is fetched again.
            new GetProfiles().execute();

            TextView nameText = (TextView) findViewById(R.id.user_name);
            nameText.setText(user.getName());

            TextView levelText = (TextView) findViewById(R.id.user_level);
            String levelStr = getString(R.string.level_label);
            // The level label holds a :level placeholder; for level 4, the placeholder is replaced
            // by 4.
            levelStr = levelStr.replace(":level", "" + user.getLevel());
            levelText.setText(levelStr);

            TextView followersText = (TextView) findViewById(R.id.followers_act);
            followersText.setText("" + user.getFollowers_count());

            TextView followingText = (TextView) findViewById(R.id.following_act);
            followingText.setText("" + user.getFollowees_count());

            TextView piksText = (TextView) findViewById(R.id.piks_act);
            piksText.setText("" + user.getCheck_ins_count());

            ImageView imageView = (ImageView) findViewById(R.id.profile_image);
            String url = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
            // Puts the user's uid in place of :uid to ask the Graph API for a 100 by 100 picture.
            url = url.replace(":uid", user.getUid());

            // Picasso loads the picture off the UI thread and shows the placeholder drawable while
            // loading and when the load fails.
            Picasso.with(getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder_fb)
                    .error(R.drawable.ic_placeholder_fb)
                    .into(imageView);

        } else {

            // Without a saved user, the header is filled in only when GetProfiles finishes.
            new GetProfiles().execute();

            list = (ListView) findViewById(R.id.ptr_listviewUser_act);
            homeAdapter = new HomeAdapter(getApplicationContext(), checkInList, getFragmentManager());
            list.setAdapter(homeAdapter);
        }


        followersLayout = (LinearLayout) findViewById(R.id.followers_layout);
        followingLayout = (LinearLayout) findViewById(R.id.following_layout);

        // The dialog is opened first so that pBar and friendsDialogList point at its views before
        // the task touches them.
        followersLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showDialog(getString(R.string.followers));
                new GetFollowers().execute();
            }
        });

        followingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showDialog(getString(R.string.following));
                new GetFollowing().execute();
            }
        });

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        list = (ListView) findViewById(R.id.ptr_listviewUser_act);

        homeAdapter = new HomeAdapter(this, checkInList, getFragmentManager());
        list.setAdapter(homeAdapter);

        // Scroll listener that loads the next page when the last row comes into view.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }


            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // What is the bottom item that is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Is the bottom item visible & not loading more rows
                if (!isRefreshing && (totalItemCount != 0) && (homeAdapter != null) && (m_PreviousTotalCount != totalItemCount) && (lastInScreen >= totalItemCount)) {

                    // The count is recorded before the task starts, so further onScroll calls with
                    // the same rows on screen start nothing. Example: with 3 rows, rows 0 to 2
                    // visible give lastInScreen 3, which reaches 3 and differs from 0, so page 2
                    // loads once.
                    m_PreviousTotalCount = totalItemCount;
                    new GetCheckinsByUser().execute();
                }
            }
        });


        // Any child view can start a pull; a refresh drops the current rows and reloads from page
        // 1.
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {

                        // A fresh empty list, so the old rows are not kept; GetCheckinsByUser then
                        // swaps in a new adapter holding the fetched rows.
                        checkInList = new ArrayList<Pik>();
                        // Set before execute because onPreExecute reads it to choose page 1.
                        isRefreshing = true;
                        list.setSelected(false);

                        new GetCheckinsByUser().execute();
                    }
                })
                .setup(mPullToRefreshLayout);

        if (savedInstanceState != null) {

            Gson gson = new Gson();
            // Restores paging, so the next scroll load asks for the page after the saved one.
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            m_PreviousTotalCount = savedInstanceState.getInt(PREVIOUS_COUNT);

            // Each row was saved as a Gson JSON string; decoding them in order keeps row positions
            // the same as before.
            ArrayList<String> stPik = savedInstanceState.getStringArrayList(PIKS);
            checkInList = new ArrayList<>();

            for (String json : stPik) {
                checkInList.add(gson.fromJson(json, Pik.class));
            }

            list = (ListView) findViewById(R.id.ptr_listviewUser_act);
            homeAdapter = new HomeAdapter(getApplicationContext(), checkInList, getFragmentManager());
            list.setAdapter(homeAdapter);

            // Cleared first, so the direct onPostExecute call takes the append branch with its
            // empty list, not the refresh branch that would replace the adapter.
            isRefreshing = false;
            // The row click handlers are set by GetCheckinsByUser after a load, so the restored
            // rows go through the same step, which adds no rows here.
            new GetCheckinsByUser().onPostExecute(null);

            // The empty label is toggled only on this restore path.
            if (checkInList.isEmpty()) {
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }

        } else {

            // On a first launch, onPreExecute moves currentPage from 0 to 1 and shows the refresh
            // indicator.
            new GetCheckinsByUser().execute();
        }
    }


    /**
     * Shows a dialog with the friends list layout and hides its search field. It stores the
     * dialog's list and progress bar in fields for GetFollowers or GetFollowing to fill. Each call
     * replaces those fields with the new dialog's views.
     */
    private void showDialog(String title) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_friend_dialog, null);
        builder.setView(view);
        friendsDialogList = (ListView) view.findViewById(R.id.friend_list);
        EditText search = (EditText) view.findViewById(R.id.search_friend);
        // The search field is hidden because this dialog only lists users.
        search.setVisibility(View.GONE);

        pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        builder.show();
    }


    /**
     * Replays the active session's opened or closed state into onSessionStateChange, so a change
     * made while the activity was paused is picked up, then forwards onResume to the helper.
     */
    protected void onResume() {
        super.onResume();

        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from CommentsActivity carry a position and counters to copy into a row.
        if (requestCode == COMMENTS) {
            if (resultCode == RESULT_OK) {

                // A missing extra falls back to -1; pos has to be a valid adapter position for
                // getItem.
                int pos = data.getIntExtra(POSITION, -1);
                int likes_counter = data.getIntExtra(LIKES_COUNTER, -1);
                int comments_counter = data.getIntExtra(COMMENTS_COUNTER, -1);
                boolean liked = data.getBooleanExtra(LIKED, false);

                homeAdapter.getItem(pos).setLikes_counter(likes_counter);
                homeAdapter.getItem(pos).setNotes_counter(comments_counter);
                homeAdapter.getItem(pos).setLiked(liked);
                // Redraws the rows so the new like and comment counts show.
                homeAdapter.notifyDataSetChanged();
            }
        }

        // Every result is also passed to the helper, whatever its request code.
        uiHelper.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");

    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * Saves the user and each row as Gson JSON, plus the page and the trigger count, so onCreate
     * can rebuild the screen without fetching rows again. The helper saves its state before super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Gson gson = new Gson();
        outState.putString(USER, gson.toJson(user));

        ArrayList<String> piksSt = new ArrayList<>();
        for (Pik pik : checkInList) {
            piksSt.add(gson.toJson(pik));
        }
        outState.putStringArrayList(PIKS, piksSt);
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putInt(PREVIOUS_COUNT, m_PreviousTotalCount);

        uiHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The up arrow acts like back, so an open row menu closes before the screen is left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean response;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                response = true;
                break;

            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    /**
     * Back first closes an open row menu and leaves the activity only when no menu is showing.
     */
    @Override
    public void onBackPressed() {

        if (isMenuActive) {
            hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Blurs the bitmap shown in image with RenderScript's intrinsic blur at the given radius,
     * which ScriptIntrinsicBlur accepts above 0 up to 25. The result is written into a mutable
     * copy. The source bitmap is kept in bitmapPlaceHolder so hideMenu can restore it. The
     * drawable must be a BitmapDrawable whose pixels match U8_4, four 8-bit channels per pixel.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap getBlurredBitmapFromImageView(ImageView image, float radius) {

        Bitmap inBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A writable copy with the same config receives the blurred pixels.
        Bitmap outBitmap = inBitmap.copy(inBitmap.getConfig(), true);

        RenderScript rs = RenderScript.create(this);
        final Allocation input = Allocation.createFromBitmap(rs, inBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The output allocation takes the input's type, so it has the same size and element.
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(outBitmap);

        // Frees the RenderScript context once the pixels have been copied out.
        rs.destroy();

        bitmapPlaceHolder = inBitmap;
        return outBitmap;
    }

    /**
     * Slides the row menu out to the right and puts the unblurred image back at positionSelected
     * at once. Only when the animation ends does it hide the overlay, clear isMenuActive and
     * enable the list again. It needs layoutMenu and bitmapPlaceHolder from an earlier long press.
     */
    public void hideMenu() {

        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                layoutMenu.setVisibility(View.GONE);
                isMenuActive = false;
                list.setEnabled(true);
            }
        });

        homeAdapter.setBitmapToPosition(positionSelected, bitmapPlaceHolder);
        layoutMenu.startAnimation(animation);

    }


    /**
     * Compares the stored session with the given one by state and then by access token; a null
     * token on both sides counts as unchanged. mSession must be non-null here.
     */
    private boolean isSessionChanged(Session session) {

        // Check if session state changed
        if (mSession.getState() != session.getState())
            return true;

        // Check if accessToken changed
        if (mSession.getAccessToken() != null) {
            if (!mSession.getAccessToken().equals(session.getAccessToken()))
                return true;
        } else if (session.getAccessToken() != null) {
            return true;
        }

        // Nothing changed
        return false;
    }

    /**
     * Keeps mSession pointing at the latest opened session and replaces it only when the state or
     * token differ.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (state.isOpened()) {

            if (mSession == null || isSessionChanged(session)) {
                mSession = session;
            }

        } else if (state.isClosed()) {
        }
    }


    /**
     * Posts a follow request from the signed-in user for the shown user, with a progress dialog
     * that blocks the screen meanwhile. Afterwards it sets the button text from the following flag
     * of the returned user. When that flag is true, it also pushes a notification to the followed
     * user's channel with the signed-in user's id, uid and name.
     */
    public class FollowsCall extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog pDialog;
        /**
         * Raw POST response, set in the background and read in onPostExecute; it stays null when
         * the call throws.
         */
        String response;

        @Override
        protected Integer doInBackground(Integer... params) {
            String url = "http://api.checkins.example/api/users/:idUser/follows";
            // currentUserId fills :idUser, so the follow is made on behalf of the signed-in user.
            url = url.replace(":idUser", currentUserId);
            ServiceHandler sh = new ServiceHandler(getApplicationContext());

            List<JSONObject> paramList = new ArrayList<JSONObject>();
            JSONObject json = new JSONObject();

            try {
                // The body names the shown user by the id GetProfiles loaded; the button that
                // starts this task exists only after that load.
                json.put("user_to_follow_id", user.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            paramList.add(json);

            try {
                response = sh.makeServiceCallPost(url, null, null, paramList, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(ProfileActivity.this);
            pDialog.show();
            pDialog.setContentView(R.layout.custom_progresss_dialog);
            // Not cancelable, so the user waits for the request to end before touching the screen.
            pDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            boolean following = false;
            User followed = null;
            Gson gson = new Gson();

            // A failed request leaves the response null, and the button as it was.
            if (response == null) {
                return;
            }

            try {

                // The response's user object is the followed user as the server now sees them; its
                // following flag decides the button text.
                followed = gson.fromJson(new JSONObject(response).getJSONObject("user").toString(), User.class);
                following = followed.isFollowing();

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // A JSON error leaves following false, so the button then reads follow.
            if (following) {

                button.setText(getResources().getString(R.string.following));

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                // This local user shadows the field, so it holds the signed-in user built from
                // preferences, not the shown user.
                User user = new User();
                user.setId(Integer.valueOf(settings.getString("userId", "")));
                user.setUid(settings.getString("uid", ""));
                user.setName(settings.getString("userName", ""));

                JSONObject data = new JSONObject();

                try {
                    // Push payload: an action, a type code, the sender's id, uid and name, and a
                    // badge value.
                    data.put("action", "com.alderex.PUSH");
                    data.put("type", 3);
                    data.put("id", user.getId());
                    data.put("uid", user.getUid());
                    data.put("name", user.getName());
                    data.put("badge", "Increment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each user's channel is pik_ followed by their id; for id 42 the channel is
                // pik_42.
                String channel = "pik_" + followed.getId();
                PushNotifications push = new PushNotifications();
                push.sendNotification(channel, data);

            } else {
                button.setText(getResources().getString(R.string.follow));
            }
        }
    }

    // Loads the user's check-ins page by page
    private class GetCheckinsByUser extends AsyncTask<Void, Void, Void> {

        /**
         * Rows of the fetched page. It starts as an empty list so onPostExecute can run without a
         * fetch, and it is set to null only when the request throws.
         */
        ArrayList<Pik> piks = new ArrayList<Pik>();

        /**
         * A refresh restarts at page 1; otherwise the page advances by one and the indicator
         * shows. Example: after pages 1 and 2 a scroll load asks for page 3, and a refresh sets it
         * back to 1, so the next scroll asks for page 2.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isRefreshing) {
                currentPage = 1;
            } else {
                currentPage++;
                mPullToRefreshLayout.setRefreshing(true);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler(getApplicationContext());
            String url = "http://api.checkins.example/api/users/:userId/check_ins";
            url = url.replace(":userId", userId);
            piks = new ArrayList<Pik>();

            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            // Page and page size go with the GET request, for example page 2 and per_page 3.
            paramsList.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
            paramsList.add(new BasicNameValuePair("per_page", String.valueOf(piksPerPage)));

            String jsonSrt;

            try {
                jsonSrt = sh.makeServiceCall(url, ServiceHandler.GET, paramsList);

                // A null body ends the task with an empty page, which onPostExecute appends or
                // shows as an empty refreshed list.
                if (jsonSrt == null) {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utils.HandleServiceError(getApplicationContext());
                // Tells onPostExecute that the request failed.
                piks = null;
                return null;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonSrt);
                String CHECK_INS_BY_USER = "check_ins";
                // The check_ins array is also kept in the shared checkIns field.
                checkIns = jsonObj.getJSONArray(CHECK_INS_BY_USER);

                piks = new ArrayList<Pik>();
                Pik pik;

                Gson gson = new Gson();
                for (int i = 0; i < checkIns.length(); i++) {

                    pik = gson.fromJson(checkIns.getJSONObject(i).toString(), Pik.class);
                    piks.add(pik);
                }

            } catch (JSONException e) {
                // On a JSON error, the rows parsed so far stay in piks and are still shown.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Handles three cases: a failure keeps the adapter's rows, a refresh installs a new
         * adapter with page 1, and a page load appends. Every case ends the refresh indicator, and
         * then the click and long-click handlers are set on the list again.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (piks == null) {

                // A failed request ends the refresh or page load and keeps the shown rows.
                checkInList = homeAdapter.getPiks();
                mPullToRefreshLayout.setRefreshComplete();

            } else if (isRefreshing) {

                checkInList = piks;
                mPullToRefreshLayout.setRefreshComplete();
                // Reset to 0 so that a refreshed list with the same row count as before, say 6,
                // can still trigger the next page.
                m_PreviousTotalCount = 0;

                // A new adapter over the fetched rows replaces all rows in one step.
                homeAdapter = new HomeAdapter(ProfileActivity.this, piks, getFragmentManager());
                list.setAdapter(homeAdapter);
                isRefreshing = false;

            } else {

                mPullToRefreshLayout.setRefreshComplete();
                // Appends the page to the adapter's rows and redraws them.
                homeAdapter.addRows(piks);
                homeAdapter.notifyDataSetChanged();
                list.setSelected(true);
            }

            // A tap opens CommentsActivity for that check-in, passing the row's screen top, height
            // and image URL, and keeps the row bitmap in bitmapComment.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    // Screen location of the tapped row; index 1 is its top edge, sent as .top.
                    final int[] screenLocation = new int[2];
                    view.getLocationOnScreen(screenLocation);

                    Pik pik = homeAdapter.getItem(position);

                    ImageView iv = (ImageView) view.findViewById(R.id.image);
                    bitmapComment = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    Intent comments = new Intent(getApplicationContext(), CommentsActivity.class);

                    comments.putExtra("id", pik.getId())
                            .putExtra(POSITION, position)
                            .putExtra(".top", screenLocation[1])
                            .putExtra(".height", view.getHeight())
                            .putExtra(".proAct", true)
                            .putExtra(".imgUrl", pik.getImage_url());

                    // Request code COMMENTS brings the updated counters back to onActivityResult
                    // for this position.
                    startActivityForResult(comments, COMMENTS);
                    // Zero animations turn off the default transition into CommentsActivity.
                    overridePendingTransition(0, 0);
                }
            });

            // Shows the options menu over the pressed row with a blurred image, unless the row is
            // mostly scrolled out of view.
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // Worked example for the check below: for a row 300 pixels high the limit is
                    // -100, so a row whose top is at y -150 gets no menu and one at -50 does.
                    Log.w("TOP", "" + view.getY());

                    // Ignore items scrolled mostly above the top of the list
                    if (view.getY() < -(view.getHeight() / 3)) {


                    } else {
                        positionSelected = position;

                        // The views are looked up inside the pressed row, so the menu fields
                        // always refer to the row pressed last.
                        layoutMenu = (RelativeLayout) view.findViewById(R.id.options);
                        editPik = (TextView) view.findViewById(R.id.edit_pik);
                        reportPik = (TextView) view.findViewById(R.id.report_pik);
                        deletePik = (TextView) view.findViewById(R.id.delete_pik);
                        cancelPik = (TextView) view.findViewById(R.id.cancel);

                        // Only the signed-in user's own check-ins get delete; every row gets
                        // report and cancel, and edit is hidden on both paths.
                        if (homeAdapter.getItem(positionSelected).getUser().getId() == Integer.valueOf(currentUserId)) {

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

                        // Edit, report and cancel each just close the menu.
                        editPik.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                hideMenu();

                            }
                        });

                        reportPik.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                hideMenu();
                            }
                        });

                        deletePik.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Delete asks for confirmation first; No closes both the dialog
                                // and the menu.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

                                builder.setTitle(getResources().getString(R.string.delete_pik));
                                builder.setMessage(getResources().getString(R.string.delete_question));

                                builder.setPositiveButton(getResources().getString(R.string.yes_label),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                // The task hides the menu when it finishes.
                                                new ProfileFragment.DeletePik(ProfileActivity.this, homeAdapter, positionSelected,
                                                        currentUserId, new Runnable() {
                                                            public void run() {
                                                                hideMenu();
                                                            }
                                                        }).execute();
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton(getResources().getString(R.string.no_label),
                                        new DialogInterface.OnClickListener() {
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
                            public void onClick(View v) {

                                hideMenu();
                            }
                        });

                        // The overlay is made visible before its slide-in animation starts, since
                        // a hidden view is not drawn.
                        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_right);
                        layoutMenu.setVisibility(View.VISIBLE);

                        ImageView imageView = (ImageView) view.findViewById(R.id.image);
                        // Blurs the row image with radius 20, while the sharp bitmap waits in
                        // bitmapPlaceHolder for hideMenu.
                        imageView.setImageBitmap(getBlurredBitmapFromImageView(imageView, 20f));

                        layoutMenu.startAnimation(animation);
                        // The list is disabled while the menu shows; hideMenu enables it again
                        // when its animation ends.
                        list.setEnabled(false);
                        isMenuActive = true;
                    }

                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            });

            // Cleared after every outcome, so later scroll loads are no longer blocked.
            isRefreshing = false;
        }
    }

    /**
     * Fetches the shown user's followers into the dialog opened by showDialog, with its progress
     * bar visible during the request. A failed request leaves the dialog empty, and a JSON error
     * shows the users parsed so far.
     */
    class GetFollowers extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(Void... params) {

            String url = "http://api.checkins.example/api/friends/:id/followers";
            // The shown user's id, known before the profile has loaded.
            url = url.replace(":id", userId);
            ServiceHandler sh = new ServiceHandler(getApplicationContext());
            // Making a request to url and getting response
            String response = null;
            try {
                // Protocol and IO failures leave response null, which onPostExecute treats as no
                // data.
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
                User user;
                JSONArray friends;

                try {

                    friends = new JSONObject(result).getJSONArray("users");

                    Gson gson = new Gson();

                    for (int i = 0; i < friends.length(); i++) {

                        user = gson.fromJson(friends.getJSONObject(i).toString(), User.class);
                        friendsList.add(user);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter = new FriendsAdapter(getApplicationContext(), friendsList, false);
                friendsDialogList.setAdapter(adapter);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the users the shown user follows, with the same flow and failure handling as
     * GetFollowers.
     */
    class GetFollowing extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(Void... params) {

            String url = "http://api.checkins.example/api/friends/:id/following";
            url = url.replace(":id", userId);
            ServiceHandler sh = new ServiceHandler(getApplicationContext());
            // Making a request to url and getting response
            String response = null;
            try {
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
                User user;
                JSONArray friends;

                try {

                    friends = new JSONObject(result).getJSONArray("users");

                    Gson gson = new Gson();

                    for (int i = 0; i < friends.length(); i++) {

                        user = gson.fromJson(friends.getJSONObject(i).toString(), User.class);
                        friendsList.add(user);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter = new FriendsAdapter(getApplicationContext(), friendsList, false);
                friendsDialogList.setAdapter(adapter);
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Fetches the shown user's profile, stores it in user, and fills the header: name, level,
     * counts and picture. For someone other than the signed-in user, it also sets up the follow
     * button with its current text and click handler. The body passes from the background thread
     * to the UI thread through the static jsonStr.
     */
    private class GetProfiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            ServiceHandler sh = new ServiceHandler(getApplicationContext());

            String url = "http://api.checkins.example/api/users/:userId";
            url = url.replace(":userId", userId);

            try {
                // A null body stays null and is logged as no data in onPostExecute.
                jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
            } catch (Exception e) {
                e.printStackTrace();
                // Drops an earlier profile's response, so it isn't shown as this one.
                jsonStr = null;
                return null;
            }

            Log.d("Response: ", "> " + jsonStr);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (jsonStr != null) {
                try {
                    // The profile fields sit under the user key of the response.
                    JSONObject responseObj = new JSONObject(jsonStr).getJSONObject("user");

                    Gson gson = new Gson();
                    user = gson.fromJson(responseObj.toString(), User.class);

                    TextView nameText = (TextView) findViewById(R.id.user_name);
                    nameText.setText(user.getName());

                    TextView levelText = (TextView) findViewById(R.id.user_level);
                    String levelStr = getString(R.string.level_label);
                    levelStr = levelStr.replace(":level", "" + user.getLevel());
                    levelText.setText(levelStr);

                    TextView followersText = (TextView) findViewById(R.id.followers_act);
                    followersText.setText(String.valueOf(user.getFollowers_count()));

                    TextView followingText = (TextView) findViewById(R.id.following_act);
                    followingText.setText(String.valueOf(user.getFollowees_count()));

                    TextView piksText = (TextView) findViewById(R.id.piks_act);
                    piksText.setText(String.valueOf(user.getCheck_ins_count()));

                    // The ids are compared as text; on the signed-in user's own profile the follow
                    // button stays hidden.
                    if (!currentUserId.equals("" + user.getId())) {

                        button = (Button) findViewById(R.id.follow);
                        button.setVisibility(View.VISIBLE);

                        if (user.isFollowing()) {
                            button.setText(getResources().getString(R.string.following));
                        } else {
                            button.setText(getResources().getString(R.string.follow));
                        }

                        // Each tap posts a follow request, and the button text then follows the
                        // server's answer.
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                new FollowsCall().execute();
                            }
                        });
                    }

                    ImageView imageView = (ImageView) findViewById(R.id.profile_image);
                    String url = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
                    url = url.replace(":uid", user.getUid());

                    Picasso.with(getApplicationContext())
                            .load(url)
                            .placeholder(R.drawable.ic_placeholder_fb)
                            .error(R.drawable.ic_placeholder_fb)
                            .into(imageView);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
    }
}
