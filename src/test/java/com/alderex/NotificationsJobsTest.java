/*
 * Robolectric tests drive the notifications screen, the push receiver and actions taken offline
 * against the backend that JobTest runs, then check both the views and the backend's answers. The
 * helpers seed server data (comment), deliver pushes as a broadcast in the form the push library
 * uses (receive), switch the active network (network), fake pull-to-refresh drags (pull) and read
 * rows, colours and notices back. Unread counts come from the "notification_count" and "cCount"
 * entries of the shared preferences, and system notifications come from the shadow notification
 * manager. Because the app fills these in the background, every check waits with waitFor until
 * they are written.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderex.adapters.ServiceHandler;
import com.alderex.stub.BackendServer;
import com.facebook.Session;
import com.parse.ParsePush;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NotificationsJobsTest extends JobTest {

    private static final String API = "https://api.alderex.co/api/";

    /**
     * The preferences file the app writes its counters to; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("MyPrefsFile", 0);
    }

    /**
     * Gives access to the notices the app posted, so tests can look them up by id and count them.
     */
    private ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The active network as first seen; network(true) puts it back after network(false) has set it
     * to null.
     */
    private NetworkInfo online;

    /**
     * The original info is cached on the first call only, so a test that starts with
     * network(false) can still restore it later. A null active network is what the app sees as
     * offline.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null) online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? online : null);
    }

    /** A push arriving as Parse hands it on: the data JSON and channel as extras. */
    private void receive(String channel, JSONObject data) {
        Intent push = new Intent(PushBroadcastReceiver.PUSH);
        push.putExtra("com.parse.Channel", channel);
        push.putExtra("com.parse.Data", data.toString());
        context.sendBroadcast(push);
    }

    /**
     * A touch down at y=10 and a move to y=400 50 ms later make a downward drag long enough to
     * start the layout's refresh.
     */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
    }

    /**
     * Posts a note on the pik with this id as the user holding the token, with the content in the
     * query string. The assert stops the test at once if the backend refuses, so later counts
     * never rest on a failed seed.
     */
    private static void comment(int pik, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + "check_ins/" + pik + "/notes?content=Yum").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", token);
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Unread rows are drawn gray and read rows transparent (colour 0). The cast fails if the
     * background is not a plain colour.
     */
    private static int bg(View row) {
        return ((ColorDrawable) row.findViewById(R.id.layout).getBackground()).getColor();
    }

    /**
     * Fetches a backend path through the app's own ServiceHandler and returns the raw body, which
     * the tests then match against.
     */
    private static String get(String url) throws Exception {
        return new ServiceHandler(null).makeServiceCall(url, 1);
    }

    /**
     * Only attached children are searched, so a row scrolled off screen is not found. Callers
     * scroll first and poll, because null only means "not shown yet". The tag is compared as an
     * Integer.
     */
    private static View rowWithTag(ListView list, int viewId, int tag) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(viewId);
            if (v != null && Integer.valueOf(tag).equals(v.getTag())) return v;
        }
        return null;
    }

    @Test
    public void notificationsScreenShowsEachTypeMarksReadAndOpensIt() throws Exception {
        comment(2, "token-carla"); // on Beto's pik, which Ana commented on: type 5 for Ana
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen stores the unread count: four of the five notices, because the follow
        // notice at row 3 is already read.
        waitFor(() -> prefs().getInt("notification_count", 0) == 4);
        shadowOf(home).clickMenuItem(R.id.action_notifications);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.list_notifications);
        // The comment made above is the top row.
        waitFor(() -> list.getChildCount() == 5);
        String[] says = {"Carla Mendez also commented on a pik you commented on",
                "Carla Mendez commented on your pik at Cafe La Habana Centro",
                "Beto Ruiz liked your pik at Cafe La Habana Centro",
                "Diego Soto started following you", "Beto Ruiz tagged you in a pik"};
        int[] icons = {R.drawable.ic_bluecomment, R.drawable.ic_bluecomment, R.drawable.ic_blueheart,
                R.drawable.ic_bluefollow, R.drawable.ic_bluecomment};
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            assertEquals(says[i], ((TextView) row.findViewById(R.id.message)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        // Row 1 is unread (gray) and row 3 is read (transparent). The two clicks below rely on
        // these states.
        assertEquals(screen.getResources().getColor(R.color.gray), bg(list.getChildAt(1)));
        assertEquals(0, bg(list.getChildAt(3)));

        // Unread: marked read on the server, the count lowered, the comments opened.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Tapping an unread row lowers the stored count from 4 to 3.
        waitFor(() -> prefs().getInt("notification_count", 0) == 3);
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // "id" here is the pik to open (1), not the notification's own id (2) that the server
        // marks read.
        assertEquals(1, comments.getIntExtra("id", 0));
        assertTrue(comments.getBooleanExtra("from_push", false));
        assertNotNull(comments.getStringExtra(".venueName")); // the key CommentsFragment reads
        // The match needs the object holding "id":2 to reach "active":false before any closing
        // brace, so the flag has to belong to that notification. (?s) lets . cross newlines.
        assertTrue(get(API + "users/notifications").matches("(?s).*\\{\"id\":2,[^}]*\"active\":false}.*"));
        // The row loses its gray only after the list redraws, hence the wait.
        waitFor(() -> bg(list.getChildAt(1)) == 0);

        // A read follow opens the follower's profile at once and leaves the count alone.
        list.performItemClick(list.getChildAt(3), 3, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("4", profile.getStringExtra("userId"));
        assertEquals("100004", profile.getStringExtra("uid"));
        // A read notice does not lower the count a second time.
        assertEquals(3, prefs().getInt("notification_count", 0));

        // A tap while a refresh runs opens the row shown.
        pull(screen.findViewById(R.id.ptr_layout));
        // The tap comes right after the pull starts, before the reload ends, and must still open
        // the profile of user 4 from the row being shown.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals("4", shadowOf(screen).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void notificationsPageOnScrollAndRefreshFromTheFirstPage() throws Exception {
        for (int i = 0; i < 17; i++) comment(1, "token-beto"); // Ana: 21 notifications
        signIn();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_notifications);
        // The first page holds 20 of the 21.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        // Selecting the last loaded row reaches the end of the list, which asks for the next page
        // holding the 21st.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() > 20);
        assertEquals(21, list.getAdapter().getCount());

        list.setSelection(0);
        // The pull is made only once the first row sits flush at the top, so the drag reads as a
        // pull and not a scroll.
        waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0);
        pull(screen.findViewById(R.id.ptr_layout));
        // A refresh starts over at the first page, so 21 rows become 20.
        waitFor(() -> list.getAdapter().getCount() == 20);
        list.setSelection(19); // paging goes on after a refresh
        waitFor(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void noNotificationsAndAFailedLoadAreSaid() {
        // The access token is set through a system property before the session opens. This user
        // has no notifications, and the second token below makes the load fail.
        System.setProperty("facebook.access_token", "token-elena");
        Session.openActiveSession((Activity) null, false, null);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView said = screen.findViewById(R.id.empty_notifications);
        // Both outcomes use the same TextView; only its text tells "empty" from "failed".
        waitFor(() -> said.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.empty_notifications), said.getText().toString());

        System.setProperty("facebook.access_token", "token-nobody");
        Session.openActiveSession((Activity) null, false, null);
        NotificationsActivity failed = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TextView error = failed.findViewById(R.id.empty_notifications);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.error_notifications), error.getText().toString());
    }

    @Test
    public void pushesBecomeSystemNotificationsByType() throws Exception {
        // Each payload becomes one notice built from its type, id, sender uid and name, plus the
        // venue fields for the pik types. org.json accepts the single-quoted keys.
        receive("pik_1", new JSONObject("{'type':2,'id':1,'uid':'100003',"
                + "'name':'Carla Mendez','vName':'Cafe La Habana Centro','fId':'4b0f3a1ef964a520c85f23e3'}"));
        // After the first push cCount reads 1; after all the pushes it reads 2.
        waitFor(() -> notices().getNotification(21) != null && prefs().getInt("cCount", 0) == 1);
        receive("pik_1", new JSONObject("{'type':5,'id':2,'cCount':3,'uid':'100002','name':'Beto Ruiz',"
                + "'vName':'Tacos El Moro','fId':'4c1e9f2a63750f47d2a9b8e1'}"));
        receive("pik_1", new JSONObject("{'type':3,'id':4,'uid':'100004','name':'Diego Soto'}"));
        receive("pik_1", new JSONObject("{'type':4,'id':12,'uid':'100005','name':'Elena Vega',"
                + "'vName':'Plaza Coyoacan','fId':'50a2b4c6d8e0f1a3c5e7092b'}"));
        // A payload without a 'type' key must post nothing, which the final size check confirms.
        receive("pik_1", new JSONObject("{'id':9,'uid':'100003','name':'Carla Mendez'}"));
        waitFor(() -> notices().size() == 4 && prefs().getInt("cCount", 0) == 2);

        // A notice id is the type's digits followed by the pik id's: type 2 with id 1 gives 21,
        // and type 4 with id 12 gives 412. The columns are notice id, title, text, activity
        // opened, expected "id" extra (or null) and sender uid. The type-5 title names the sender
        // plus cCount minus one others, so cCount 3 gives "and 2 more".
        Object[][] expected = {
                {21, "Carla Mendez", "commented on your pik at Cafe La Habana Centro", CommentsActivity.class, 1, "100003"},
                {52, "Beto Ruiz and 2 more", "commented on a pik you commented on", CommentsActivity.class, 2, "100002"},
                {34, "Diego Soto", "started following you", ProfileActivity.class, null, "100004"},
                {412, "Elena Vega", "tagged you in a pik", CommentsActivity.class, 12, "100005"}};
        for (Object[] e : expected) {
            Notification n = notices().getNotification((Integer) e[0]);
            assertEquals(e[1], shadowOf(n).getContentTitle().toString());
            assertEquals(e[2], shadowOf(n).getContentText().toString());
            assertPictureOf((String) e[5], n);
            // contentIntent is a PendingIntent; its shadow hands back the Intent it wraps.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(((Class<?>) e[3]).getName(), tap.getComponent().getClassName());
            if (e[4] != null) assertEquals(e[4], tap.getIntExtra("id", 0));
        }
        // A follow notice opens the follower's profile, passing the user id as the string "4".
        assertEquals("4", shadowOf(notices().getNotification(34).contentIntent).getSavedIntent().getStringExtra("userId"));
        assertTrue(shadowOf(notices().getNotification(52).contentIntent).getSavedIntent().getBooleanExtra("from_push", false));
        assertEquals(4, notices().size()); // none for the payload without a type
    }

    @Test
    public void aPushWhosePictureCannotBeHadIsPostedWithoutIt() throws Exception {
        BackendServer.stop(); // no network: the picture download fails
        // Waits until the server's property is cleared, so no push can still reach the server.
        waitFor(() -> System.getProperty("backend.running") == null);
        try {
            // All five types use pik id 7, so the notice ids are 17, 27, 37, 47 and 57.
            for (int type = 1; type <= 5; type++)
                receive("pik_1", new JSONObject("{'type':" + type + ",'id':7,'uid':'100003','name':'Carla Mendez',"
                        + "'vName':'Mercado Roma','fId':'4b0f3a1ef964a520c85f23e3'}"));
            waitFor(() -> notices().size() == 5);
            for (int type = 1; type <= 5; type++) {
                Notification n = notices().getNotification(type * 10 + 7);
                assertTrue(shadowOf(n).getContentTitle().toString().startsWith("Carla Mendez"));
                // The notice is still posted, just without a large icon.
                assertNull(n.getLargeIcon());
            }
        } finally {
            // Runs even when an assertion fails, so later tests still have a server.
            BackendServer.start();
        }
    }

    @Test
    public void aLikeSentReachesTheOwnerAsALikeNotification() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView feed = home.findViewById(R.id.ptr_listview);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 5);
        // Scrolling to row 4 attaches it, so its like button (tagged 4) can be found.
        feed.setSelection(4);
        waitFor(() -> rowWithTag(feed, R.id.like, 4) != null);
        rowWithTag(feed, R.id.like, 4).performClick();
        // ParsePush.SENT records the pushes the app sent: one like gives exactly one.
        waitFor(() -> ParsePush.SENT.size() == 1);
        ParsePush sent = ParsePush.SENT.get(0);
        // Push channels are named pik_ plus the receiving user's id; here the pik owner is user 2.
        assertEquals(List.of("pik_2"), sent.getChannels());

        // On Beto's device: pik 5 now has 2 likes, so Ana is named with one more.
        receive("pik_2", sent.getData());
        // Notice id 15 is type 1 for pik 5.
        waitFor(() -> notices().getNotification(15) != null);
        Notification n = notices().getNotification(15);
        assertEquals("Ana Torres and 1 more", shadowOf(n).getContentTitle().toString());
        assertEquals("liked your pik at Mercado Roma", shadowOf(n).getContentText().toString());
        assertPictureOf("100001", n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(5, tap.getIntExtra("id", 0));
        assertEquals("Mercado Roma", tap.getStringExtra(".venueName"));
        // Opening the tap's intent must show the venue that was passed in ".venueName".
        Activity opened = Robolectric.buildActivity(CommentsActivity.class, tap).setup().get();
        waitFor(() -> texts(opened.getWindow().getDecorView()).contains("Mercado Roma"));
    }

    @Test
    public void withTheNetworkDownActionsShowTheDialogAndSendNothing() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView feed = home.findViewById(R.id.ptr_listview);
        waitFor(() -> feed.getChildCount() > 0);
        // The network goes down only after the feed has loaded, so only the actions that follow
        // meet it.
        network(false);
        rowWithTag(feed, R.id.like, 1).performClick(); // like Beto's pik 2 (Ana likes it now)
        // Each blocked action adds exactly one dialog. The helper counts the dialogs across the
        // whole test, so the expected number grows by one each time.
        noConnectionDialog(1);
        pull(home.findViewById(R.id.ptr_layout));
        noConnectionDialog(2);

        network(true);
        // The network is up only while the friends section loads its three rows.
        home.selectItem(2);
        waitFor(() -> home.findViewById(R.id.list) != null && ((ListView) home.findViewById(R.id.list)).getChildCount() == 3);
        network(false);
        ((ListView) home.findViewById(R.id.list)).getChildAt(2).findViewById(R.id.follow).performClick(); // Diego, not followed
        noConnectionDialog(3);

        // Notifications: the end of the page asks for more; then a pull.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_notifications);
        waitFor(() -> list.getChildCount() == 4);
        noConnectionDialog(4);
        pull(screen.findViewById(R.id.ptr_layout));
        noConnectionDialog(5);
        // Neither the paging request nor the pull changed the four rows.
        assertEquals(4, list.getAdapter().getCount());

        // Nothing was sent, and the backend still holds the earlier like and the not-followed
        // state, so every offline action stopped before making any request.
        assertTrue(ParsePush.SENT.isEmpty());
        assertTrue(get(API + "check_ins/2").contains("\"liked\":true"));
        assertFalse(new JSONObject(get(API + "users/4")).getJSONObject("user").getBoolean("following"));
    }

    /** The sender's picture: the stand-in paints it one colour from the uid. */
    private static void assertPictureOf(String uid, Notification n) {
        // & binds tighter than |, so each colour byte keeps its low seven bits and then gets 0x40
        // set, which puts it between 0x40 and 0x7f. For example, a hash of 0x12345678 gives
        // 0x345678, then 0x745678; adding 0xff000000 makes the pixel opaque.
        int rgb = uid.hashCode() & 0x7f7f7f | 0x404040;
        assertEquals(0xff000000 | rgb, n.getLargeIcon().getBitmap().getPixel(5, 5));
    }

    /**
     * Waits for at least the expected number of dialogs, then asks for exactly that number, so a
     * duplicate dialog fails the test. The shadow keeps every dialog shown during the test, and
     * dismissing the last one leaves the screen free for the next action.
     */
    private static void noConnectionDialog(int shown) {
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(shown, dialogs.size());
        assertEquals("No internet connection", shadowOf((AlertDialog) dialogs.get(shown - 1)).getMessage().toString());
        dialogs.get(shown - 1).dismiss();
    }
}
