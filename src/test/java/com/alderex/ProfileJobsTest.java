/*
 * Robolectric tests cover profile pages, the friends section and follow actions. Each test signs
 * in through JobTest, then checks both the views and the backend as server() reads it back.
 * HomeActivity sections are switched with selectItem (1 for the own profile, 2 for friends), and
 * other users' profiles are ProfileActivity instances built from profileIntent. Helpers find rows
 * by name, open dialog lists, fake pull-to-refresh drags and run the main looper, while
 * ActivityController.recreate checks what survives a rotation. Pushes sent are read from
 * ParsePush.SENT, and toasts and dialogs from Robolectric's shadows.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alderex.adapters.ServiceHandler;
import com.facebook.Session;
import com.parse.ParsePush;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ProfileJobsTest extends JobTest {

    @Test
    public void ownProfileShowsHeaderPiksAndFollowersDialog() throws Exception {
        signIn();
        HomeActivity home = openHomeAndWaitForFeed();
        home.selectItem(1);
        // Section 1 is the signed-in user's profile; the pik counter reaching 3 shows that the
        // header has loaded.
        waitFor(() -> "3".equals(text(home, R.id.piks_act)));
        assertEquals("Ana Torres", text(home, R.id.user_name));
        assertTrue(text(home, R.id.user_level).contains("3"));
        assertEquals("3", text(home, R.id.followers_act));
        assertEquals("2", text(home, R.id.following_act));
        ListView piks = home.findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> piks.getAdapter().getCount() == 3);
        assertTrue(texts(piks).contains("Best coffee downtown"));

        View first = piks.getChildAt(0);
        // Calling the long-click listener directly shows the row's delete button. The positive
        // button of the dialog that follows confirms the delete.
        piks.getOnItemLongClickListener().onItemLongClick(piks, first, 0, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete_pik).getVisibility());
        first.findViewById(R.id.delete_pik).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> piks.getAdapter().getCount() == 2);
        // The backend agrees: two piks are left.
        assertEquals(2, server("/api/users/1/check_ins").getJSONArray("check_ins").length());
        // A call on pik 7, made outside the screen, leaves the backend with one pik, which only
        // the refresh below can show.
        new ServiceHandler(null).makeServiceCall("https://api.service.example/api/users/1/check_ins/7", 3);
        PullToRefreshLayout ptr = home.findViewById(R.id.ptr_layout);
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        // Waiting for the refresh to end as well means the count is read from the reloaded list.
        waitFor(() -> !ptr.isRefreshing() && piks.getAdapter().getCount() == 1);

        // Tapping the followers counter opens a dialog titled "Followers" whose list loads its
        // three rows afterwards.
        home.findViewById(R.id.followers_layout).performClick();
        assertEquals("Followers", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ListView followers = dialogList();
        waitFor(() -> followers.getAdapter() != null && followers.getChildCount() == 3);
        assertTrue(texts(followers).contains("Beto Ruiz"));
        assertTrue(texts(followers).contains("Diego Soto"));
    }

    @Test
    public void otherProfileFollowsAndUnfollowsWithPush() throws Exception {
        signIn();
        HomeActivity home = openHomeAndWaitForFeed();
        ListView friends = friends(home);
        ((View) row(friends, "Diego Soto").getParent()).findViewById(R.id.profile).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
        Button follow = profile.findViewById(R.id.follow);
        // The follow button appears once the profile has loaded.
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals("Diego Soto", text(profile, R.id.user_name));
        assertEquals("Follow", follow.getText().toString());
        ListView piks = profile.findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> piks.getAdapter().getCount() == 2);

        follow.performClick();
        waitFor(() -> "Following".contentEquals(follow.getText()));
        assertTrue(server("/api/users/4").getJSONObject("user").getBoolean("following"));
        // Following sends one push on the followed user's channel, pik_4, with type 3 and the
        // follower's id 1.
        assertEquals(1, ParsePush.SENT.size());
        ParsePush push = ParsePush.SENT.get(0);
        assertEquals("pik_4", push.getChannels().get(0));
        assertEquals(3, push.getData().getInt("type"));
        assertEquals(1, push.getData().getInt("id"));

        follow.performClick();
        waitFor(() -> "Follow".contentEquals(follow.getText()));
        assertFalse(server("/api/users/4").getJSONObject("user").getBoolean("following"));
        // Unfollowing sends no push, so the count stays at 1.
        assertEquals(1, ParsePush.SENT.size());
    }

    @Test
    public void friendsFollowPermissionInviteAndShare() throws Exception {
        signIn();
        HomeActivity home = openHomeAndWaitForFeed();
        ListView list = friends(home);
        // Each row's button shows the follow state stored on the server.
        assertEquals("Following", row(list, "Beto Ruiz").getText().toString());
        Button diego = row(list, "Diego Soto");
        assertEquals("Follow", diego.getText().toString());

        diego.performClick();
        waitFor(() -> "Following".contentEquals(diego.getText()));
        assertTrue(server("/api/users/4").getJSONObject("user").getBoolean("following"));
        assertEquals("pik_4", ParsePush.SENT.get(0).getChannels().get(0));
        assertEquals(3, ParsePush.SENT.get(0).getData().getInt("type"));

        // Granting the friends permission hides the panel, and the list loads its three rows
        // again.
        View panel = home.findViewById(R.id.friend_permission_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.user_friends_permission_button).performClick();
        waitFor(() -> panel.getVisibility() == View.GONE && list.getChildCount() == 3);
        assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));

        home.findViewById(R.id.invite_friends).performClick();
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.share_link).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("get.friendsapp.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ownRowHasNoFollowButton() throws Exception {
        signIn();
        ProfileActivity beto = profile(2, "100002");
        Button follow = beto.findViewById(R.id.follow);
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertEquals("Following", follow.getText().toString());
        beto.findViewById(R.id.following_layout).performClick();
        ListView following = dialogList();
        waitFor(() -> following.getAdapter() != null && following.getChildCount() == 2);
        // In user 2's following dialog, the signed-in user's own row has no follow button, while
        // the others keep theirs.
        assertEquals(View.GONE, row(following, "Ana Torres").getVisibility());
        assertEquals(View.VISIBLE, row(following, "Carla Mendez").getVisibility());

        ProfileActivity own = profile(1, "100001");
        waitFor(() -> "Ana Torres".equals(text(own, R.id.user_name)));
        // On one's own profile the follow button is hidden.
        assertEquals(View.GONE, own.findViewById(R.id.follow).getVisibility());
        ListView piks = own.findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> piks.getAdapter() != null && piks.getAdapter().getCount() == 3);
        View first = piks.getChildAt(0);
        piks.getOnItemLongClickListener().onItemLongClick(piks, first, 0, 0);
        first.findViewById(R.id.delete_pik).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After a delete, the first row's options are closed again.
        waitFor(() -> piks.getAdapter().getCount() == 2 && first.findViewById(R.id.options).getVisibility() == View.GONE);
        assertEquals(2, server("/api/users/1/check_ins").getJSONArray("check_ins").length());
    }

    @Test
    public void followStateComesFromTheServerAnswer() throws Exception {
        signIn();
        HomeActivity home = openHomeAndWaitForFeed();
        Button diego = row(friends(home), "Diego Soto");
        assertEquals("Follow", diego.getText().toString());
        // Changing the server first leaves the button stale, and the click then flips the server
        // back. User 4 was not followed; the server change follows them, the click unfollows them,
        // and the button stays "Follow" because it shows the server's answer.
        toggleFollowOnServer(4);
        diego.performClick();
        // The latest dialog is the progress dialog; once it closes, the answer has been applied.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Follow", diego.getText().toString());
        assertFalse(server("/api/users/4").getJSONObject("user").getBoolean("following"));

        ProfileActivity beto = profile(2, "100002");
        Button follow = beto.findViewById(R.id.follow);
        waitFor(() -> "Following".contentEquals(follow.getText()));
        // For user 2 the flips run the other way: the server change unfollows and the click
        // follows again. This is the only click that ends in a follow, so the single push goes to
        // pik_2.
        toggleFollowOnServer(2);
        follow.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Following", follow.getText().toString());
        assertEquals(1, ParsePush.SENT.size());
        assertEquals("pik_2", ParsePush.SENT.get(0).getChannels().get(0));
    }

    @Test
    public void nameFilterMatchesLiterally() {
        signIn();
        HomeActivity home = openHomeAndWaitForFeed();
        ListView list = friends(home);
        EditText search = home.findViewById(R.id.search_friend);
        // "." matches no name, so the query is not read as a regular expression.
        search.setText(".");
        waitFor(() -> list.getChildCount() == 0);
        // "o S" spans a first and a last name, so the filter works on the whole name and matches
        // one row.
        search.setText("o S");
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("Diego Soto"));
        // Empty text shows all three rows again.
        search.setText("");
        waitFor(() -> list.getChildCount() == 3);
    }

    // a profile whose request failed, rotations, failed follow and refresh, no connection
    @Test
    public void otherProfileSurvivesRotationAndFailures() throws Exception {
        signIn();
        ProfileActivity beto = profile(2, "100002");
        waitFor(() -> "Beto Ruiz".equals(text(beto, R.id.user_name)));
        // User 99 does not exist on the backend. The item click listener being set is taken as the
        // sign that loading has ended, and the name must not be carried over from the previous
        // profile.
        ProfileActivity unknown = profile(99, "100099");
        ListView none = unknown.findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> none.getOnItemClickListener() != null);
        assertFalse("Beto Ruiz".equals(text(unknown, R.id.user_name)));

        // With no session the first load fails. The controller is kept so the same activity can be
        // recreated later.
        Session.setActiveSession(null);
        ActivityController<ProfileActivity> controller =
                Robolectric.buildActivity(ProfileActivity.class, profileIntent(2, "100002")).setup();
        ListView first = controller.get().findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> first.getOnItemClickListener() != null);
        // Signing in again before opening the dialog lets its list load.
        signIn();
        controller.get().findViewById(R.id.following_layout).performClick();
        ListView following = dialogList();
        waitFor(() -> following.getAdapter() != null && following.getChildCount() == 2);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no network, tapping a follow button in the dialog shows a toast instead of sending
        // a request. The network is restored right after.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(following, "Carla Mendez").performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(net);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Two recreates in a row: each new instance must show the name and the follow state again.
        for (int i = 0; i < 2; i++) {
            controller.recreate();
            ProfileActivity shown = controller.get();
            Button follow = shown.findViewById(R.id.follow);
            waitFor(() -> follow.getVisibility() == View.VISIBLE && "Beto Ruiz".equals(text(shown, R.id.user_name)));
            assertEquals("Following", follow.getText().toString());
        }
        ProfileActivity shown = controller.get();
        ListView piks = shown.findViewById(R.id.ptr_listviewUser_act);
        PullToRefreshLayout ptr = shown.findViewById(R.id.ptr_layout);
        // A refresh loads three piks, and a recreate must keep them and still open comments for
        // result on a tap.
        pull(ptr);
        waitFor(() -> !ptr.isRefreshing() && piks.getAdapter().getCount() == 3);
        controller.recreate();
        ListView restored = controller.get().findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> restored.getAdapter().getCount() == 3 && restored.getChildCount() > 0);
        restored.performItemClick(restored.getChildAt(0), 0, 0);
        assertEquals(CommentsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ProfileActivity again = controller.get();
        Button follow = again.findViewById(R.id.follow);
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        ListView rows = again.findViewById(R.id.ptr_listviewUser_act);
        // Without a session both the follow and the refresh fail. The button keeps "Following",
        // and the refresh shows "Server error!" while keeping the three rows.
        Session.setActiveSession(null);
        follow.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Following", follow.getText().toString());
        PullToRefreshLayout ptr2 = again.findViewById(R.id.ptr_layout);
        pull(ptr2);
        waitFor(() -> !ptr2.isRefreshing());
        assertEquals("Server error!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows.getAdapter().getCount());
    }

    // the profile section after a rotation while its request failed, and after one with piks
    @Test
    public void ownProfileSectionSurvivesRotation() {
        signIn();
        ActivityController<HomeActivity> controller = homeControllerAfterFeed();
        // Without a session the profile section fails and shows a toast.
        Session.setActiveSession(null);
        controller.get().selectItem(1);
        waitFor(() -> "Server error!".equals(ShadowToast.getTextOfLatestToast()));
        // Runs the paused main looper for 500 ms of its clock, so the failure's posted work
        // finishes before the rotation.
        idle(500);
        signIn();
        // After signing in, the recreated activity must load the profile anew.
        controller.recreate();
        waitFor(() -> "Ana Torres".equals(text(controller.get(), R.id.user_name)));
        PullToRefreshLayout ptr = controller.get().findViewById(R.id.ptr_layout);
        pull(ptr);
        ListView piks = controller.get().findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> !ptr.isRefreshing() && piks.getAdapter().getCount() == 3);
        controller.recreate();
        ListView restored = controller.get().findViewById(R.id.ptr_listviewUser_act);
        waitFor(() -> restored.getAdapter().getCount() == 3 && restored.getChildCount() > 0);
        restored.performItemClick(restored.getChildAt(0), 0, 0);
        assertEquals(CommentsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A failing refresh keeps the rows that were already shown.
        Session.setActiveSession(null);
        PullToRefreshLayout failing = controller.get().findViewById(R.id.ptr_layout);
        pull(failing);
        waitFor(() -> !failing.isRefreshing());
        assertEquals(3, restored.getAdapter().getCount());
    }

    // the friends filter after a rotation; leaving the section before its list came
    @Test
    public void friendsFilterAfterRotationAndLeavingEarly() {
        signIn();
        ActivityController<HomeActivity> controller = homeControllerAfterFeed();
        // friends() opens section 2 and waits for its three rows; the rotation must bring them
        // back.
        friends(controller.get());
        controller.recreate();
        HomeActivity home = controller.get();
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 3);
        ((EditText) home.findViewById(R.id.search_friend)).setText("Diego");
        waitFor(() -> list.getChildCount() == 1);

        // Leaving the friends section right after opening it, with its pending fragment
        // transactions run at once, means its list answer arrives after the fragment is gone.
        home.selectItem(2);
        home.getFragmentManager().executePendingTransactions();
        home.selectItem(0);
        home.getFragmentManager().executePendingTransactions();
        waitFor(() -> home.findViewById(R.id.ptr_listview) != null
                && ((ListView) home.findViewById(R.id.ptr_listview)).getChildCount() > 0);
        // sleep gives the background request real time to finish, and idle then runs what it
        // posted to the main thread. The test passes if nothing throws.
        sleep(500);
        idle(100);
    }

    /** Opens the friends section and waits for its rows. */
    private ListView friends(HomeActivity home) {
        home.selectItem(2);
        waitFor(() -> home.findViewById(R.id.list) != null);
        ListView list = home.findViewById(R.id.list);
        // The list view can exist before its adapter, so both conditions are awaited.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        return list;
    }

    private static void pull(PullToRefreshLayout ptr) {
        // A touch down at y=10 and a move to y=400 make a drag long enough to start the layout's
        // refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void idle(long ms) {
        // Robolectric's main looper stays paused; idleFor moves its clock forward and runs every
        // task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static ProfileActivity profile(int id, String uid) {
        return Robolectric.buildActivity(ProfileActivity.class, profileIntent(id, uid)).setup().get();
    }

    /** Another device of Ana's changes the follow, so the shown state is stale. */
    private static void toggleFollowOnServer(int id) throws Exception {
        // Posts to user 1's follows with the target id in the body. The tests rely on this
        // flipping the follow state on the server.
        JSONObject body = new JSONObject().put("user_to_follow_id", id);
        new ServiceHandler(null).makeServiceCallPost("https://api.service.example/api/users/1/follows", null, null,
                java.util.Collections.singletonList(body));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent profileIntent(int id, String uid) {
        // Both extras are strings; the id becomes one by concatenation.
        return new Intent().putExtra("userId", "" + id).putExtra("uid", uid);
    }

    private static ListView dialogList() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The followers and following dialogs both hold their list under R.id.friend_list.
        return dialog.findViewById(R.id.friend_list);
    }

    /** The follow button of the shown row with that name. */
    private static Button row(ListView list, String name) {
        // Only rows on screen are searched, and the name must match the R.id.profile text exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (name.contentEquals(((TextView) r.findViewById(R.id.profile)).getText()))
                return r.findViewById(R.id.follow);
        }
        throw new AssertionError("no row " + name);
    }

    /** Asks the backend as the signed-in user. */
    private static JSONObject server(String path) throws Exception {
        // Prefixes the fixed host to the path and parses the body, using request code 1 as the
        // other reads do.
        return new JSONObject(new ServiceHandler(null).makeServiceCall("https://api.service.example" + path, 1));
    }
}
