/*
 * Shows one check-in ("pik") with its picture, its notes (comments) and the users who liked it,
 * all fetched from a REST backend. onActivityCreated reads the launching intent's extras, shows
 * the bitmap held by the launching screen, runs the enter animation on a fresh creation and starts
 * GetPik. GetPik's onPostExecute fills the shared fields pik, notes, likers and the static
 * adapter, builds the list headers, and installs the send, scroll and long-click listeners.
 * SendComment, DeleteComment and LikePik each call the backend on a background thread and then
 * update the list, the like header and push notifications on the main thread. getCurrentPik and
 * the likers handlers read state that only a completed GetPik sets.
 */
package com.alderex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.alderex.adapters.CommentsAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Note;
import com.alderex.beans.Pik;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.PushNotifications;
import com.alderex.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by CommentsActivity: the like-text handlers cast getActivity() to that class to check
 * isAnimating and to call switchFragments.
 */
public class CommentsFragment extends Fragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the pik, the notes, the draft comment
     * text and the venue and product names.
     */
    private static final String NOTES = "notes";
    private static final String PIK = "pik";
    private static final String TEXT = "text";
    private static final String PRODUCT = "product";
    private static final String VENUE = "venue";
    TextView likesText;
    TextView rightArrowImg;
    RelativeLayout layoutMenu;
    TextView editComment;
    TextView deleteComment;
    TextView reportComment;
    TextView cancelMenu;
    ImageView likeImg;
    View likeHeader;
    Button sendCommentButton;
    ColorDrawable mBackground;
    /**
     * Vertical offset from the full-size image to the tapped thumbnail, set in the pre-draw
     * listener and used by both the enter and exit animations, e.g. thumbnail top 300 and image
     * top 100 give 200.
     */
    int mTopDelta;
    /**
     * Thumbnail height divided by full image height, e.g. 360 / 1080 = 0.333, so scaleY of that
     * value makes the image as tall as the thumbnail.
     */
    float mHeightScale;
    ListView commentsListView;
    EditText commentEditText;
    /**
     * Base animation length in milliseconds; multiplied by sAnimatorScale (1) it gives 500 ms for
     * the image, and the chrome fades use half of that, 250 ms.
     */
    private static final int ANIM_DURATION = 500;
    /**
     * Replaced as a whole by GetPik and by SendComment; null until the first load, which
     * onSaveInstanceState and runExitAnimation check for.
     */
    ArrayList<Note> notes;
    private RelativeLayout mTopLevelLayout;
    /**
     * Set to the display width in onActivityCreated and used as the height of the image and of the
     * placeholder list header, so the picture is square.
     */
    private int mHeaderHeight;
    private RelativeLayout commentArea;
    /**
     * Filled by GetPik and updated in place by LikePik; the like-text handlers iterate it, so they
     * need GetPik to have finished.
     */
    ArrayList<User> likers;
    Gson gson = new Gson();
    String imgUrl = null;
    /**
     * Lowest translation the image, like header and footer may reach while scrolling:
     * -mHeaderHeight + footer height, e.g. -1080 + 150 = -930. Stays 0 until GetPik sets it.
     */
    private int mMinHeaderTranslation;
    /**
     * Empty list header as tall as the image, so the first real rows start below the picture that
     * lies behind the list; getScrollY adds its height once it scrolls out.
     */
    private View mPlaceHolderView;
    /**
     * Static, so getCurrentPik can return it; GetPik sets it and LikePik and SendComment update
     * its counters.
     */
    static Pik pik;
    private ImageView imgPik;
    ProgressBar pDialog;
    TextView venue_tv;
    TextView product_tv;
    String venueName;
    String productName;
    /**
     * True while the like shake plays; the like image ignores taps until it is false again.
     */
    boolean isLikeAnimating = false;
    /**
     * True from SendComment's onPreExecute until its onPostExecute, so a second send tap is
     * ignored while one request is in flight.
     */
    boolean isCallActive = false;
    private RelativeLayout footer;
    /**
     * True while the options menu is on screen: set by the long-click handler and cleared when
     * hideMenu's animation ends.
     */
    boolean isMenuActive = false;
    /**
     * Adapter index of the long-pressed note: list position minus the two header views.
     * DeleteComment reads it later, so it must not change between the dialog and the request.
     */
    private int commentSelected;
    /**
     * Multiplier on ANIM_DURATION for both transitions; at 1 the durations are as given.
     */
    static float sAnimatorScale = 1;
    int pikId;
    private static final String LOG_TAG = CommentsFragment.class.getSimpleName();
    TextView backButton;
    /**
     * Static and recreated by every GetPik; SendComment, DeleteComment and getCurrentPik all go
     * through it.
     */
    static CommentsAdapter adapter;

    /**
     * Shared interpolators: deceleration for elements settling in, acceleration for the list
     * leaving in the exit animation.
     */
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
    private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records an app open with Parse analytics, passing the intent that launched the activity.
        ParseAnalytics.trackAppOpened(getActivity().getIntent());
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides the soft keyboard using the comment field's window token; called right after a comment
     * is sent.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.comments_fragment,
                container, false);
        likesText = (TextView) view.findViewById(R.id.like_tetx);
        rightArrowImg = (TextView) view.findViewById(R.id.show_likes);
        layoutMenu = (RelativeLayout) view.findViewById(R.id.options);
        commentEditText = (EditText) view.findViewById(R.id.comment);
        likeImg = (ImageView) view.findViewById(R.id.like_img);
        likeHeader = view.findViewById(R.id.like_header);
        sendCommentButton = (Button) view.findViewById(R.id.send_button);
        imgPik = (ImageView) view.findViewById(R.id.image);
        footer = (RelativeLayout) view.findViewById(R.id.footer);

        commentsListView = (ListView) view.findViewById(R.id.comments_list);
        mTopLevelLayout = (RelativeLayout) view.findViewById(
                R.id.top_level_layout);
        commentArea = (RelativeLayout) view.findViewById(
                R.id.comment_area);
        pDialog = (ProgressBar) view.findViewById(
                R.id.progress_bar_pik);
        product_tv = (TextView) view.findViewById(
                R.id.product_name);
        venue_tv = (TextView) view.findViewById(
                R.id.venue_name);
        backButton = (TextView) view.findViewById(R.id.back_button);


        // Icon font whose glyphs come from string resources; applied to the back button and the
        // arrow, and later to the lock icon on the send button.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        likesText.setTextColor(getResources().getColor(R.color.white));
        rightArrowImg.setTextColor(getResources().getColor(R.color.white));


        backButton.setTypeface(font);
        rightArrowImg.setTypeface(font);
        // Opens the likers list: each User is turned into a JSON string because switchFragments
        // takes strings. Taps are ignored while the activity is animating, and any exception, such
        // as likers still being null before GetPik returns, is logged.
        rightArrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!((CommentsActivity) getActivity()).isAnimating()) {

                        ArrayList<String> likersSt = new ArrayList<String>();
                        Gson gson = new Gson();
                        for (User user : likers) {
                            likersSt.add(gson.toJson(user));
                        }
                        ((CommentsActivity) getActivity()).switchFragments(likersSt);
                    }
                }
                catch (Exception e){
                    Log.e(LOG_TAG,e.getMessage(),e);
                    e.printStackTrace();
                }
            }
        });

        // Same action as the arrow, opening the likers list from the summary text, but without the
        // catch around it.
        likesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((CommentsActivity) getActivity()).isAnimating()) {

                    ArrayList<String> likersSt = new ArrayList<String>();
                    Gson gson = new Gson();
                    for (User user : likers) {
                        likersSt.add(gson.toJson(user));
                    }
                    ((CommentsActivity) getActivity()).switchFragments(likersSt);
                }
            }
        });
        // A tap plays the like shake and starts LikePik at the same time; isLikeAnimating, set in
        // onAnimationStart and cleared in onAnimationEnd, drops taps while the shake runs.
        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLikeAnimating) {
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.like_animation);
                    shake.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isLikeAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isLikeAnimating = false;
                        }
                    });
                    likeImg.startAnimation(shake);
                    // LikePik's onPostExecute calls clearAnimation on this image, so a fast answer
                    // can cut the shake short.
                    new LikePik().execute();
                }

            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The display width in pixels becomes the header height, so the image is as tall as the
        // screen is wide.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mHeaderHeight = size.x;


        // The launching intent must carry extras; getExtras returns null otherwise and the reads
        // below would throw.
        final Bundle bundle = getActivity().getIntent().getExtras();

        venueName = bundle.getString(".venueName");
        productName = bundle.getString(".productName");
        // The check-in id used in every backend URL below; getInt gives 0 when the key is absent.
        pikId = bundle.getInt("id");
        imgUrl = bundle.getString(".imgUrl");
        // Screen top and height of the thumbnail that was tapped, used to start the enter
        // animation from that spot.
        final int thumbnailTop = bundle.getInt(".top");
        final int thumbnailHeight =
                bundle.getInt(".height");
        boolean profileActivity = bundle.getBoolean(".proAct");
        boolean profileFragment = bundle.getBoolean(".proFra");
        venue_tv.setText(venueName);
        product_tv.setText(productName);
        // When the intent has .imgUrl, the picture is shown at once from a static bitmap kept by
        // the launching screen; the .proAct and .proFra flags pick which screen, with HomeFragment
        // as the fallback.
        if (bundle.containsKey(".imgUrl")) {
            if (profileActivity) {
                imgPik.setImageBitmap(ProfileActivity.bitmapComment);
            } else if (profileFragment) {
                imgPik.setImageBitmap(ProfileFragment.bitmapComment);
            } else {
                imgPik.setImageBitmap(HomeFragment.bitmapComment);
            }
        }
        imgPik.getLayoutParams().height = mHeaderHeight;
        // A ColorDrawable is used so that the enter and exit animations can animate its alpha from
        // 0 to 255 and back.
        mBackground = new ColorDrawable(Color.parseColor("#fff3f3f3"));
        mTopLevelLayout.setBackgroundDrawable(mBackground);

        // The enter animation runs only on a fresh creation, not when the fragment is recreated
        // from saved state. The pik, its notes and likers are loaded on every creation.
        if (savedInstanceState == null) {
            if (bundle.containsKey(".imgUrl")) {
                // The image's screen position and height are only known after layout, so they are
                // read in a one-shot pre-draw listener.
                final ViewTreeObserver observer = imgPik.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the listener runs for a single frame; returning true
                        // lets that frame draw.
                        imgPik.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Figure out where the thumbnail and full size versions are, relative
                        // to the screen and each other
                        int[] screenLocation = new int[2];
                        imgPik.getLocationOnScreen(screenLocation);


                        // Scale factors to make the large version the same size as the thumbnail
                        mTopDelta = thumbnailTop - screenLocation[1];
                        mHeightScale = (float) thumbnailHeight /
                                imgPik.getHeight();

                        // The footer, like header, list and comment area stay hidden until phase 2
                        // of runEnterAnimation fades them in.
                        footer.setAlpha(0);
                        likeHeader.setAlpha(0);
                        commentsListView.setAlpha(0);
                        commentArea.setAlpha(0);

                        runEnterAnimation();
                        return true;
                    }
                });
            }
        }
        // GetPik runs on every creation, including re-creation from saved state, and sets up the
        // list and listeners when it returns.
        GetPik request = new GetPik();
        request.execute();

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Saves the pik and each note as Gson JSON strings, along with the unsent comment text and the
     * venue and product names.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = new Gson();
        outState.putString(PIK, gson.toJson(pik));
        ArrayList<String> notesSt = new ArrayList<String>();
        // Before GetPik has returned, notes is null and an empty list is saved.
        if (notes != null) {
            for (Note note : notes) {
                notesSt.add(gson.toJson(note));
            }
        }
        outState.putStringArrayList(NOTES, notesSt);
        outState.putString(TEXT, commentEditText.getText().toString());
        outState.putString(VENUE, venueName);
        outState.putString(PRODUCT, productName);
    }


    /**
     * Starts the image at the thumbnail's place and height and animates it to its own layout
     * position. The pivot is the top-left corner, so scaling keeps the top edge where the
     * translation put it. Only Y is scaled; scaleX and translationX go to values they already
     * hold.
     */
    public void runEnterAnimation() {
        // 500 ms at the default scale; phase 2 animations use duration / 2, 250 ms.
        final long duration = (long) (ANIM_DURATION * sAnimatorScale);
        imgPik.setPivotX(0);
        imgPik.setPivotY(0);
        imgPik.setScaleY(mHeightScale);
        imgPik.setTranslationY(mTopDelta);
        commentsListView.setAlpha(0);

        imgPik.animate()
                .setDuration(duration)
                .scaleX(1)
                .scaleY(1)
                .translationX(0)
                .translationY(0)
                .setInterpolator(sDecelerator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Phase 2 of the transition.
                        commentsListView.setTranslationY(-commentsListView.getHeight());
                        commentsListView.animate().setDuration(duration / 2)
                                .translationY(0).alpha(1)
                                .setInterpolator(sDecelerator);
                        likeHeader.animate().setDuration(duration / 2)
                                .alpha(1).setInterpolator(sDecelerator);
                        commentArea.animate().setDuration(duration / 2)
                                .alpha(1).setInterpolator(sDecelerator);
                        footer.animate().setDuration(duration / 2)
                                .alpha(1).setInterpolator(sDecelerator);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });


        // Fades the backdrop from transparent to opaque at the same time as the image moves.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        bgAnim.setDuration(duration);
        bgAnim.start();


        // ObjectAnimator drives a "saturation" property on the activity, so the host activity must
        // provide setSaturation(float).
        ObjectAnimator colorizer = ObjectAnimator.ofFloat(getActivity(),

                "saturation", 0, 1);
        colorizer.setDuration(duration);
        colorizer.start();
    }

    /**
     * True when the launching intent carries .imgUrl, the same test that gates the static bitmap
     * and the enter animation.
     */
    public boolean comeFromPik() {
        return getActivity().getIntent().getExtras().containsKey(".imgUrl");
    }

    /**
     * Reverses the enter transition in two steps: the list slides up and fades out over half the
     * duration with acceleration, and only then does the image shrink back to the thumbnail's
     * place over the full duration, with endAction as its listener. With the default scale that is
     * 250 + 500 = 750 ms before endAction's onAnimationEnd.
     */
    public void runExitAnimation(final Animator.AnimatorListener endAction) {

        final long duration = (long) (ANIM_DURATION * sAnimatorScale);

        commentsListView.
                animate()
                .translationY(-commentsListView.getHeight())
                .alpha(0)
                .setInterpolator(sAccelerator)
                .setDuration(duration / 2)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgPik.animate()
                                .setDuration(duration)
                                .scaleY(mHeightScale)
                                .translationY(mTopDelta)
                                .setListener(endAction);

                        // Given one value, ObjectAnimator starts from the drawable's current alpha
                        // and fades it to 0.
                        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0);
                        bgAnim.setDuration(duration);
                        bgAnim.start();

                        ObjectAnimator colorizer = ObjectAnimator.ofFloat(getActivity(),
                                "saturation", 1, 0);
                        colorizer.setDuration(duration);
                        colorizer.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });


        // The "no comments" text is visible only when notes loaded and were empty, so only then
        // does it need fading.
        TextView message = (TextView) getView().findViewById(R.id.empty_comments);
        if (notes != null) {
            if (notes.isEmpty()) {
                message.animate().setDuration(duration / 2)
                        .alpha(0).setInterpolator(sDecelerator);
            }
        }
        // These fades run in parallel with the list's slide, not after it.
        likeHeader.animate().setDuration(duration / 2)
                .alpha(0).setInterpolator(sDecelerator);
        commentArea.animate().setDuration(duration / 2)
                .alpha(0).setInterpolator(sDecelerator);
        footer.animate().setDuration(duration / 2)
                .alpha(0).setInterpolator(sDecelerator);
    }


    /**
     * ListView has no scroll offset, so one is estimated from the first visible row, assuming
     * every row is as tall as it. E.g. position 0, top -200 gives 200; position 3, top -50, row
     * height 150 and a 1080 placeholder give 50 + 450 + 1080 = 1580. Returns 0 when the list has
     * no child views.
     */
    public int getScrollY() {
        int _scrollY = 0;
        View c = commentsListView.getChildAt(0);
        if (c != null) {
            int firstVisiblePosition = commentsListView.getFirstVisiblePosition();
            int top = c.getTop();

            int headerHeight = 0;
            // Once the placeholder has scrolled past, its height (not a row height) is added for
            // it.
            if (firstVisiblePosition >= 1) {
                headerHeight = mPlaceHolderView.getHeight();
            }
            _scrollY = -top + firstVisiblePosition * c.getHeight() + headerHeight;
        }
        return _scrollY;
    }

    /**
     * Sends push notifications after a comment is posted, using the user id, uid and name stored
     * in shared preferences for the sender fields.
     */
    private void sendNotification() {
        try {
            //get parameters for pusher
            SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

            User user = new User();

            user.setId(Integer.valueOf(settings.getString("userId", "")));
            user.setUid(settings.getString("uid", ""));
            user.setName(settings.getString("userName", ""));
            int action_type = 2;

            // Counts distinct note authors and builds one channel per distinct author who is
            // neither the sender nor the pik's owner. E.g. authors 7, 9, 7, 4 with sender 4 and
            // owner 9 give usersCount [7, 9, 4] (3) and channels ["pik_7"].
            int totalUser = 0;
            ArrayList<Integer> usersCount = new ArrayList<Integer>();
            LinkedList<String> channels = new LinkedList<String>();
            for (Note note : notes) {
                if (!usersCount.contains(note.getUser().getId())) {
                    usersCount.add(note.getUser().getId());
                    if (note.getUser().getId() != user.getId() && note.getUser().getId() != pik.getUser().getId()) {
                        String channel = "pik_" + note.getUser().getId();
                        channels.add(channel);
                    }
                }
            }
            totalUser = usersCount.size();

            // Type 2 payload; cCount is added only when more than one distinct author commented,
            // while uid is put in both branches.
            JSONObject data = new JSONObject();
            data.put("action", "com.alderex.PUSH");
            data.put("type", action_type);
            data.put("id", pik.getId());

            if (totalUser > 1) {
                data.put("cCount", totalUser);
                data.put("uid", user.getUid());
            } else {
                data.put("uid", user.getUid());
            }

            data.put("name", user.getName());
            data.put("vName", pik.getVenue_name());
            data.put("fId", pik.getFoursquare_id());
            data.put("badge", "Increment");

            // The owner gets the type 2 payload on channel pik_<ownerId> unless the sender is the
            // owner; the other commenters then get the same object with type switched to 5.
            PushNotifications push = new PushNotifications();
            // Notify the owner only when someone else commented
            if (pik.getUser().getId() != user.getId()) {
                String channel = "pik_" + pik.getUser().getId();
                push.sendNotification(channel, data);
                if (!channels.isEmpty()) {
                    // type is overwritten only after the owner's sendNotification call, since both
                    // sends use the same JSONObject.
                    data.put("type", 5);
                    push.sendMultipleNotifications(channels, data);
                }
            } else {
                if (!channels.isEmpty()) {
                    data.put("type", 5);
                    push.sendMultipleNotifications(channels, data);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a new note; params[0] is the comment text. onPreExecute swaps the send button for a
     * spinner, and the answer is expected to hold the whole check_in with all of its notes, from
     * which the list is rebuilt.
     */
    class SendComment extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getView().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            sendCommentButton.setVisibility(View.GONE);
            isCallActive = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // ":id" is replaced by pikId, so id 42 posts to check-in 42's notes.
            String url = "https://api.backend.example/api/check_ins/:id/notes";
            url = url.replace(":id", "" + pikId);
            ServiceHandler sh = new ServiceHandler(getActivity());
            String response = null;
            JSONObject noteJson = new JSONObject();
            try {
                // The request body is a one-element list holding {"content": text}.
                noteJson.put("content", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            jsons.add(noteJson);
            try {
                // On any of the caught exceptions response stays null and onPostExecute ends in
                // its catch.
                response = sh.makeServiceCallPost(url, null, null, jsons, null);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            try {

                // The note list is rebuilt from the server's copy rather than appending locally,
                // so notes posted by others also appear.
                JSONArray notesJson = new JSONObject(result).getJSONObject("check_in").getJSONArray("notes");
                notes = new ArrayList<Note>();
                for (int i = 0; i < notesJson.length(); i++) {
                    JSONObject json = notesJson.getJSONObject(i);
                    Note note = gson.fromJson(json.toString(), Note.class);
                    notes.add(note);
                }
                TextView message = (TextView) getView().findViewById(R.id.empty_comments);
                if (notes.isEmpty()) {
                    message.setVisibility(View.VISIBLE);
                } else {
                    message.setVisibility(View.GONE);
                }
                // The adapter keeps the new list and the pik's notes counter is set from the
                // adapter's count.
                adapter.setNotes(notes);
                adapter.notifyDataSetChanged();
                pik.setNotes_counter(adapter.getCount());
                // Runs after notes is replaced, because sendNotification walks notes to find who
                // else commented.
                sendNotification();

            } catch (Exception e) {
                // A failed request gives a null result and ends here too; the list stays as it was.
                Utils.HandleServiceError(getActivity());
                e.printStackTrace();
            }
            // These steps run on success and failure alike, restoring the send button. Position
            // count + 1 is the last row, since the two header views come first: 5 notes give rows
            // 0 to 6.
            isCallActive = false;
            commentsListView.smoothScrollToPosition(adapter.getCount() + 1);
            getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
            sendCommentButton.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }


    /**
     * Loads the check-in; onPostExecute does most of the screen's setup from the answer.
     */
    class GetPik extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            // ":id" is replaced by pikId, as in the other requests.
            String url = "https://api.backend.example/api/check_ins/:id";
            url = url.replace(":id", "" + pikId);
            ServiceHandler sh = new ServiceHandler(getActivity());
            try {
                response = sh.makeServiceCall(url, ServiceHandler.GET);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage(), e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            pDialog.setVisibility(View.GONE);
            // A null answer means the request failed; the error dialog's button runs onBackPressed
            // to leave the screen.
            if (result == null) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        };
                DialogManager dialog = new DialogManager("Error",
                        listener);
                dialog.show(getActivity().getFragmentManager(), "");
            } else {
                try {
                    JSONObject response = new JSONObject(result);
                    JSONObject pikJson = response.getJSONObject("check_in");
                    JSONArray notesJson = pikJson.getJSONArray("notes");
                    final JSONArray likersJson = pikJson.getJSONArray("likers");
                    // The whole check_in object becomes the shared pik, while notes, likers and
                    // the owner's user object are also read from it separately.
                    pik = gson.fromJson(pikJson.toString(), Pik.class);
                    final JSONObject userJson = pikJson.getJSONObject("user");

                    // can_comment decides between a working send button and a locked input: no
                    // listener, a lock icon, an explanation in the field, and a field that can't
                    // take focus or clicks.
                    if (pikJson.getBoolean("can_comment")) {
                        sendCommentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Empty text shows a toast; while a send is in flight the tap does
                                // nothing and the typed text is kept.
                                if (!commentEditText.getText().toString().isEmpty()) {
                                    if (!isCallActive) {
                                        new SendComment().
                                                execute(commentEditText.getText().toString());
                                        // Cleared after execute, which already received the text
                                        // as its parameter.
                                        commentEditText.setText("");
                                        hideKeyboard();
                                    }
                                } else {
                                    Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.empty_comment),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        sendCommentButton.setOnClickListener(null);
                        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
                        sendCommentButton.setText(getResources().getString(R.string.icon_lock));
                        sendCommentButton.setTypeface(font);
                        commentEditText.setText(getResources().getString(R.string.can_not_comment));
                        commentEditText.setFocusable(false);
                        commentEditText.setClickable(false);
                        commentEditText.setFocusableInTouchMode(false);
                    }
                    notes = new ArrayList<Note>();
                    for (int i = 0; i < notesJson.length(); i++) {
                        JSONObject json = notesJson.getJSONObject(i);
                        Note note = gson.fromJson(json.toString(), Note.class);
                        notes.add(note);
                    }
                    TextView message = (TextView) getView().findViewById(R.id.empty_comments);
                    if (notes.isEmpty()) {
                        message.setVisibility(View.VISIBLE);
                    } else {
                        message.setVisibility(View.GONE);
                    }
                    likers = new ArrayList<User>();
                    for (int i = 0; i < likersJson.length(); i++) {
                        JSONObject json = likersJson.getJSONObject(i);
                        User liker = gson.fromJson(json.toString(), User.class);
                        likers.add(liker);
                    }

                    // The summary names likers: one gives one_like with :one; two give two_like
                    // with :one and :two; more give more_likes with :one and :num as size - 1,
                    // e.g. 5 likers show the first name and 4. None shows no_likes and hides the
                    // arrow.
                    likeHeader.setVisibility(View.VISIBLE);
                    if (!likers.isEmpty()) {
                        if (likers.size() == 1) {
                            String text = getResources().getString(R.string.one_like);
                            likesText.setText(text.
                                    replace(":one", likers.get(0).getName()));
                        } else if (likers.size() == 2) {
                            String text = getResources().getString(R.string.two_like);
                            likesText.setText(text.
                                    replace(":one",
                                            likers.get(0).getName()).
                                    replace(":two", likers.get(1).getName()));

                        } else if (likers.size() > 2) {
                            String text = getResources().getString(R.string.more_likes);
                            likesText.setText(text.
                                    replace(":one", likers.get(0).getName()).
                                    replace(":num", "" + (likers.size() - 1)));
                        }
                    } else {
                        rightArrowImg.setVisibility(View.GONE);
                        likesText.setText(getResources().getString(R.string.no_likes));
                    }
                    // The heart shows the current user's like state as the server reports it.
                    if (pik.isLiked()) {
                        likeImg.setImageResource(R.drawable.ic_heart_red);
                    } else {
                        likeImg.setImageResource(R.drawable.ic_heart);
                    }

                    // A new static adapter is created on every load and set on the list further
                    // down.
                    adapter = new CommentsAdapter(getActivity(), notes);

                    venueName = pikJson.getString("venue_name");
                    venue_tv.setText(venueName);
                    productName = pikJson.getString("product_name");
                    product_tv.setText(productName);

                    // Headers, the venue, product and name click handlers, and the remote image
                    // are set up only while the list has no header views, so they are not added
                    // twice to the same list.
                    if (commentsListView.getHeaderViewsCount() <= 0) {
                        LayoutInflater inflater = (LayoutInflater)
                                getActivity().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);

                        imgPik.getLayoutParams().height = mHeaderHeight;

                        venue_tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent showVenue = new Intent(getActivity(), VenuesActivity.class);
                                showVenue.putExtra("fId", pik.getFoursquare_id());
                                showVenue.putExtra("name", pik.getVenue_name());
                                getActivity().startActivity(showVenue);
                            }
                        });

                        product_tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent showProduct = new Intent(getActivity(), ProductsActivity.class);
                                // The second "fId" put below replaces the one copied from the
                                // launching intent, since extras hold one value per key.
                                showProduct.putExtra("product", getActivity().getIntent().getStringExtra("product"));
                                showProduct.putExtra("venues", getActivity().getIntent().getStringExtra("venues"));
                                showProduct.putExtra("fId", getActivity().getIntent().getStringExtra("fId"));
                                showProduct.putExtra("rating", getActivity().getIntent().getDoubleExtra("rating", 0));
                                showProduct.putExtra("id", pik.getProduct().getId());
                                showProduct.putExtra("venueName", pik.getVenue_name());
                                showProduct.putExtra("fId", pik.getFoursquare_id());
                                getActivity().startActivity(showProduct);
                            }
                        });
                        // Loads the full image over the static bitmap only when the pik has a
                        // non-empty image URL.
                        if (pik.getImage_url() != null && !pik.getImage_url().isEmpty()) {
                            Picasso.with(getActivity()).load(pik.getImage_url())
                                    .placeholder(R.drawable.alderex_fondos_shopping)
                                    .error(R.drawable.pik_error)
                                    .into(imgPik);
                        }

                        // Placeholder header as tall as the image so list content begins below the
                        // picture.
                        mPlaceHolderView = getActivity().getLayoutInflater()
                                .inflate(R.layout.fake_header, commentsListView, false);
                        mPlaceHolderView.getLayoutParams().height = mHeaderHeight;
                        commentsListView.addHeaderView(mPlaceHolderView);

                        // Second header: the owner's own post, drawn with the note row layout.
                        // Together with the placeholder this puts notes from list position 2 on.
                        View header = inflater.inflate(R.layout.comments_list_item, null);
                        ImageView profilePic = (ImageView) header.findViewById(R.id.profilePic);
                        TextView userName = (TextView) header.findViewById(R.id.user_name);
                        TextView comment = (TextView) header.findViewById(R.id.comment);

                        String graph = "https://graph.facebook.com/:uid/picture?&height=100&type=normal&width=100";
                        // ":uid" in the picture URL is replaced by the owner's uid from the
                        // check-in's user object.
                        graph = graph.replace(":uid", userJson.getString("uid"));
                        Picasso.with(getActivity()).load(graph).
                                placeholder(R.drawable.ic_placeholder_fb)
                                .error(R.drawable.ic_placeholder_fb)
                                .into(profilePic);
                        userName.setText(pik.getUser().getName());
                        userName.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent showProfile = new Intent(getActivity(), ProfileActivity.class);
                                showProfile.putExtra("userId", String.valueOf(pik.getUser().getId()));
                                showProfile.putExtra("uid", pik.getUser().getUid());
                                getActivity().startActivity(showProfile);
                            }
                        });
                        comment.setText(pik.getContent());

                        commentsListView.addHeaderView(header);
                    }
                    commentsListView.setAdapter(adapter);
                    commentsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Moves the image, like header and footer up with the list by max(-scrollY,
                    // mMinHeaderTranslation), e.g. scrollY 300 gives -300 and scrollY 2000 with a
                    // minimum of -930 gives -930, so a footer-high strip stays in view.
                    commentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            int scrollY = getScrollY();
                            imgPik.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
                            likeHeader.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
                            footer.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
                        }
                    });
                    // Long-press opens the options menu for the user's own notes. Header rows map
                    // to negative indexes and are ignored. Returning true consumes the press.
                    commentsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            commentSelected = position - 2;
                            if (commentSelected >= 0) {
                                layoutMenu = (RelativeLayout) getView().findViewById(R.id.options);
                                view.setSelected(true);
                                layoutMenu.bringToFront();
                                deleteComment = (TextView) getView().findViewById(R.id.delete_comment);
                                cancelMenu = (TextView) getView().findViewById(R.id.cancel_menu);

                                SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                String userId = settings.getString("userId", "");
                                // The stored userId string is parsed and compared with the note
                                // author's id; for other users' notes no listeners are set and the
                                // menu is not shown.
                                if (adapter.getItem(commentSelected).getUser().getId() == Integer.valueOf(userId)) {
                                    deleteComment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                            builder.setTitle(getResources().getString(R.string.delete_comment));          // Set dialog title
                                            builder.setMessage(getResources().getString(R.string.delete_question_comment)); // Set dialog text


                                            // "Yes" starts DeleteComment, which hides the menu
                                            // when it returns; "No" hides the menu directly.
                                            builder.setPositiveButton(getResources().getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new DeleteComment().execute();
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
                                    cancelMenu.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hideMenu();
                                        }
                                    });
                                    // The menu slides in and the list is disabled so no other row
                                    // can be pressed until hideMenu re-enables it.
                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_right);
                                    layoutMenu.setVisibility(View.VISIBLE);
                                    layoutMenu.startAnimation(animation);
                                    commentsListView.setEnabled(false);
                                    isMenuActive = true;
                                }
                            }
                            return true;
                        }
                    });

                    likeHeader.bringToFront();

                    // Computed last, once the footer has a measured height.
                    mMinHeaderTranslation = -mHeaderHeight +
                            footer.getHeight();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.getMessage(), e);
                    return;
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Slides the options menu out, and only when that animation ends hides it, clears isMenuActive
     * and re-enables the list. Called from Cancel, from the "No" button and after every
     * DeleteComment.
     */
    public void hideMenu() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutMenu.setVisibility(View.GONE);
                isMenuActive = false;
                commentsListView.setEnabled(true);
            }
        });
        layoutMenu.startAnimation(animation);
    }

    /**
     * Deletes the selected note from the backend. The answer is reduced to "OK" or null; a null
     * answer throws on equals, is caught and logged, and also yields null.
     */
    class DeleteComment extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            // Reads the note by commentSelected in the background, the same index onPostExecute
            // later removes.
            Note noteSelected = adapter.getItem(commentSelected);
            String url = "https://api.backend.example/api/check_ins/:id_pik/notes/:id_note";
            url = url.replace(":id_pik", "" + pikId);
            url = url.replace(":id_note", "" + noteSelected.getId());
            ServiceHandler sh = new ServiceHandler(getActivity());
            try {
                response = sh.makeServiceCall(url, ServiceHandler.DELETE);
                if (response.equals("OK")) {
                    response = "OK";
                } else {
                    response = null;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            if (result != null) {
                // The local row is removed only when the server answered OK; the menu closes
                // either way.
                adapter.removeItem(commentSelected);
                adapter.notifyDataSetChanged();
                Log.w("HTTP", "deleted");
            }
            hideMenu();
            super.onPostExecute(result);
        }
    }

    /**
     * Static accessor for the shared pik, first setting its notes counter from the adapter so
     * deletions and new notes are counted. Needs pik and adapter set by GetPik.
     */
    public static Pik getCurrentPik() {
        pik.setNotes_counter(adapter.getCount());
        return pik;
    }


    /**
     * Posts to the check-in's likes endpoint with no body. The check_in in the answer says whether
     * the pik is now liked, and the screen is updated for either state.
     */
    class LikePik extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * result visible to the main thread.
         */
        String response;

        @Override
        protected Void doInBackground(Void... params) {
            String url = "https://api.backend.example/api/check_ins/:check_in_id/likes";
            url = url.replace(":check_in_id", "" + pikId);
            ServiceHandler handler = new ServiceHandler(getActivity());
            try {
                response = handler.makeServiceCallPost(url, null, null, null);
            } catch (Exception e) {
                // The error is reported here; the null response then makes onPostExecute return
                // after stopping the shake.
                Utils.HandleServiceError(getActivity());
                e.printStackTrace();
                response = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen was left before the answer came, so there is nothing to update.
            if (getView() == null) {
                return;
            }
            // Stops the shake whatever the outcome.
            likeImg.clearAnimation();
            // The service error was already handled in doInBackground
            if (response == null) {
                return;
            }
            Pik pikRes;
            Gson gson = new Gson();
            try {
                // A body that is not JSON or has no check_in ends in a "Server error!" dialog.
                pikRes = gson.fromJson(new JSONObject(response)
                        .getJSONObject("check_in").toString(), Pik.class);
            } catch (JSONException e) {
                DialogManager dialog = new DialogManager("Server error!");
                dialog.show(getActivity().getFragmentManager(), "");
                super.onPostExecute(result);
                e.printStackTrace();
                return;
            }

            if (pikRes == null) {

                DialogManager dialog = new DialogManager("Server error!");
                dialog.show(getActivity().getFragmentManager(), "");
                super.onPostExecute(result);
            } else {
                SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);


                // Rebuilds the current user from the stored id, uid and name, as sendNotification
                // does.
                User user = new User();
                user.setId(Integer.valueOf(settings.getString("userId", "")));
                user.setUid(settings.getString("uid", ""));
                user.setName(settings.getString("userName", ""));
                // Copies the new like state and counter into the shared pik so getCurrentPik
                // returns them.
                pik.setLiked(pikRes.isLiked());
                pik.setLikes_counter(pikRes.getLikes_counter());
                // Not liked: the first liker whose id equals the current user's is removed. Liked:
                // the user is appended and, when not the owner, the owner gets a type 1 push with
                // the like count added only when it exceeds 1.
                if (!pikRes.isLiked()) {
                    likeImg.setImageResource(R.drawable.ic_heart);
                    for (int i = 0; i < likers.size(); i++) {
                        if (likers.get(i).getId() == user.getId()) {
                            likers.remove(i);
                            break;
                        }
                    }
                } else {
                    likeImg.setImageResource(R.drawable.ic_heart_red);
                    likers.add(user);
                    if (pik.getUser().getId() != user.getId()) {
                        int action_type = 1;
                        JSONObject data = new JSONObject();
                        try {
                            data.put("action", "com.alderex.PUSH");
                            data.put("type", action_type);
                            data.put("id", pik.getId());
                            if (pik.getLikes_counter() > 1) {
                                data.put("likes", pik.getLikes_counter());
                                data.put("uid", user.getUid());
                            } else {
                                data.put("uid", user.getUid());
                            }

                            data.put("name", user.getName());
                            data.put("vName", pik.getVenue_name());
                            data.put("fId", pik.getFoursquare_id());
                            data.put("badge", "Increment");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        String channel = "pik_" + pik.getUser().getId();
                        PushNotifications push = new PushNotifications();
                        push.sendNotification(channel, data);
                    }

                }
                // Rebuilds the summary text with the same rules as GetPik, and also shows the
                // arrow again when there are likers.
                if (!likers.isEmpty()) {
                    rightArrowImg.setVisibility(View.VISIBLE);
                    if (likers.size() == 1) {
                        String text = getResources().getString(R.string.one_like);
                        likesText.setText(text.replace(":one", likers.get(0).getName()));
                    } else if (likers.size() == 2) {
                        String text = getResources().getString(R.string.two_like);
                        likesText.setText(text.replace(":one", likers.get(0).getName()).replace(":two", likers.get(1).getName()));
                    } else if (likers.size() > 2) {
                        String text = getResources().getString(R.string.more_likes);
                        likesText.setText(text.replace(":one", likers.get(0).getName()).replace(":num", "" + (likers.size() - 1)));
                    }
                } else {
                    rightArrowImg.setVisibility(View.GONE);
                    likesText.setText(getResources().getString(R.string.no_likes));
                }

                if (pikRes.isLiked()) {
                    likeImg.setImageResource(R.drawable.ic_heart_red);
                } else {
                    likeImg.setImageResource(R.drawable.ic_heart);
                }

            }
        }
    }
}
