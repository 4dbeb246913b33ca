/*
 * Drives the home screen under Robolectric through its feed, likes, row options and radial menu,
 * with each test starting from the backend and location that JobTest prepares. Most tests go
 * through openHome, which signs in, builds HomeActivity and waits until the first page of five
 * rows has loaded and the pull-to-refresh layout has stopped refreshing. Gestures are built as
 * MotionEvent sequences by drag, scrollToEnd and longPress, while JobTest.waitFor pumps the main
 * looper as background requests answer. Assertions read the list adapter's counts and rows, view
 * visibility, the pushes recorded in ParsePush.SENT and, in some tests, the backend itself through
 * ServiceHandler calls.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderex.adapters.ServiceHandler;
import com.facebook.Session;
import com.parse.ParsePush;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Jobs 2-5 of the home screen: feed, like, delete own pik, radial menu. */
public class HomeJobsTest extends JobTest {

    /**
     * Base for the direct ServiceHandler calls that rearrange the backend before Home opens, or
     * read the feed back after a change.
     */
    private static final String API = "https://api.photo-service.example/api/";

    /**
     * Expects a first page of 5 rows and a second page that grows the count to 9, with the last
     * seeded pik at position 8. A pull from the top then replaces both pages with the first page
     * again, so the count drops back to 5. The notification count of 3 must reach both the shared
     * preferences and the window's text.
     */
    @Test
    public void feedLoadsPagesRefreshesAndShowsTheBadge() {
        HomeActivity home = openHome();
        ListView list = list(home);
        assertTrue(texts(list).contains("Best coffee downtown"));
        // The default of -1 makes a missing key fail the assertion instead of passing as some
        // count.
        assertEquals(3, context.getSharedPreferences("MyPrefsFile", 0).getInt("notification_count", -1));
        assertTrue(texts(home.getWindow().getDecorView()).contains("Notifications (3)"));

        scrollToEnd(list);
        // Paging appends rather than replaces: the count grows from the first page's 5 to 9.
        waitFor(() -> list.getAdapter().getCount() == 9);
        assertEquals("A bit bitter", ((com.alderex.beans.Pik) list.getAdapter().getItem(8)).getContent());

        // Returns the list to its first row, and idles so that position is laid out before the
        // pull is dispatched.
        list.setSelection(0);
        idle();
        // A 400-pixel downward drag on the layout starts the refresh. isRefreshing is still true
        // right after it, because the result can only be delivered once the main looper runs
        // again.
        drag(ptr(home), 100, 500);
        assertTrue(ptr(home).isRefreshing());
        waitFor(() -> !ptr(home).isRefreshing());
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(texts(list).contains("Best coffee downtown"));
    }

    /**
     * Paging stops once a page adds no rows. The third page comes back empty, and a later scroll
     * back to the end with the count still 9 must not start another request.
     */
    @Test
    public void pagingStopsWhenAPageAddsNoRows() {
        HomeActivity home = openHome();
        ListView list = list(home);
        scrollToEnd(list);
        // Waiting for the indicator to clear as well ensures the second page's request has
        // finished before the next scroll.
        waitFor(() -> list.getAdapter().getCount() == 9 && !ptr(home).isRefreshing());
        scrollToEnd(list); // 9 rows differ from the 5 of the last request: page 3, which is empty
        assertTrue(ptr(home).isRefreshing());
        waitFor(() -> !ptr(home).isRefreshing());
        assertEquals(9, list.getAdapter().getCount());
        int h = list.getHeight();
        // Dragging down across 80% of the list's height (for a height of 800, from 80 to 720)
        // moves the end out of view. The next scrollToEnd then reaches the end through a fresh
        // scroll.
        drag(list, h * 0.1f, h * 0.9f);
        assertTrue(list.getLastVisiblePosition() < 8);
        scrollToEnd(list); // back at the end with still 9 rows: no further request
        // Position 8 is the last of the 9 rows, so the list did reach its end; the indicator
        // staying off shows that no request went out.
        assertEquals(8, list.getLastVisiblePosition());
        assertFalse(ptr(home).isRefreshing());
    }

    /**
     * Rearranges the backend before Home opens: user 1 follows users 2 and 3, and user 1's
     * check-ins 1, 4 and 7 are deleted. The test then expects an empty first page and a visible
     * empty text.
     */
    @Test
    public void emptyFeedShowsTheEmptyText() throws Exception {
        signIn();
        ServiceHandler sh = new ServiceHandler(context);
        for (int followed : new int[] {2, 3})
            sh.makeServiceCallPost(API + "users/1/follows",
                    java.util.List.of(new BasicNameValuePair("user_to_follow_id", "" + followed)), null, null);
        for (int own : new int[] {1, 4, 7})
            sh.makeServiceCall(API + "users/1/check_ins/" + own, ServiceHandler.DELETE);
        // Built directly rather than through openHome, whose wait for five rows would never be met
        // here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View empty = home.findViewById(R.id.empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list(home).getAdapter().getCount());
    }

    /**
     * A failed refresh must keep the rows already shown and keep the empty text hidden. It must
     * also leave paging where it was, so that after two shown pages the next page requested is
     * page 3.
     */
    @Test
    public void failedRefreshLeavesTheList() {
        HomeActivity home = openHome();
        ListView list = list(home);
        Session.setActiveSession(null); // the server answers 401
        drag(ptr(home), 100, 500);
        assertTrue(ptr(home).isRefreshing());
        waitFor(() -> !ptr(home).isRefreshing());
        idle();
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(texts(list).contains("Best coffee downtown"));
        assertEquals(View.GONE, home.findViewById(R.id.empty_text).getVisibility());
        // the failed refresh has ended: scrolling pages on, and the rows still count as shown
        Session.openActiveSession((android.app.Activity) null, false, null);
        scrollToEnd(list);
        // Page two arrives and is appended, bringing the count to 9.
        waitFor(() -> list.getAdapter().getCount() == 9 && !ptr(home).isRefreshing());
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.empty_text).getVisibility());
        // another failed refresh with two pages shown: the next page asked for is 3, not 2 again
        Session.setActiveSession(null);
        list.setSelection(0);
        idle();
        drag(ptr(home), 100, 500);
        waitFor(() -> !ptr(home).isRefreshing());
        Session.openActiveSession((android.app.Activity) null, false, null);
        scrollToEnd(list);
        // The indicator being on right after the scroll shows that a page request did go out,
        // rather than paging having stopped.
        assertTrue(ptr(home).isRefreshing());
        waitFor(() -> !ptr(home).isRefreshing());
        // A repeated request for page 2 would add its rows again; page 3 is empty, so a count
        // still at 9 shows which page was asked for.
        assertEquals(9, list.getAdapter().getCount());
    }

    /**
     * A page request that fails must not count as loaded. The count stays at 5 after the failed
     * scroll, and once the session is back, a fresh scroll to the end fetches page two and yields
     * 9 rows.
     */
    @Test
    public void aFailedPageIsAskedForAgainByTheNextScroll() {
        HomeActivity home = openHome();
        ListView list = list(home);
        Session.setActiveSession(null);
        scrollToEnd(list);
        assertTrue(ptr(home).isRefreshing());
        waitFor(() -> !ptr(home).isRefreshing());
        assertEquals(5, list.getAdapter().getCount());
        Session.openActiveSession((android.app.Activity) null, false, null);
        int h = list.getHeight();
        // Scrolls away from the end first, so the following scrollToEnd reaches it through a new
        // scroll.
        drag(list, h * 0.1f, h * 0.9f);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 9);
        assertEquals("A bit bitter", ((com.alderex.beans.Pik) list.getAdapter().getItem(8)).getContent());
    }

    /**
     * After a refresh and a second page, recreating the activity through its controller must bring
     * back all 9 rows.
     */
    @Test
    public void pagesAfterARefreshSurviveRotation() {
        signIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Same condition as openHome's wait, written out here because the controller must be kept
        // for recreate.
        waitFor(() -> list(home).getAdapter().getCount() == 5 && !ptr(home).isRefreshing());
        idle();
        drag(ptr(home), 100, 500);
        waitFor(() -> !ptr(home).isRefreshing());
        scrollToEnd(list(home));
        waitFor(() -> list(home).getAdapter().getCount() == 9 && !ptr(home).isRefreshing());
        controller.recreate();
        idle();
        assertEquals(9, list(controller.get()).getAdapter().getCount());
    }

    /**
     * Switching to another section before Home's first page answers must leave that section in
     * place. Discover is expected to fill its grid and stay as the content fragment.
     */
    @Test
    public void leavingHomeBeforeItsFeedAnswers() {
        signIn();
        CountDownLatch hold = new CountDownLatch(1); // keeps Home's request queued behind it
        // SERIAL_EXECUTOR runs one task at a time in submission order, so anything queued after
        // this blocked task waits until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectItem(3); // Discover replaces Home while Home's first page is on its way
        // Completes the fragment replacement now, before the latch lets the queued request run.
        home.getFragmentManager().executePendingTransactions();
        hold.countDown();
        GridView grid = home.findViewById(R.id.discover_grid);
        // Discover's request runs after Home's, so Home's answer has arrived by then
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // Once Home's late answer has been handled, the content area must still hold the Discover
        // fragment.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_content) instanceof DiscoverFragment);
    }

    /**
     * Row 1 starts liked, so the first click unlikes it with no push, and the second likes it
     * again and sends exactly one push. That push goes to the owner's pik_2 channel and carries
     * type 1, pik id 2 and the signed-in user's name as stored by signIn.
     */
    @Test
    public void likeFromTheFeedTogglesAndPushesToTheOwner() throws Exception {
        HomeActivity home = openHome();
        ListView list = list(home);
        // row 1 is Beto's pik 2, which Ana already likes
        list.getChildAt(1).findViewById(R.id.like).performClick();
        // heartOf tells the states apart by resource id: the plain heart means not liked, the red
        // one liked.
        waitFor(() -> heartOf(list.getChildAt(1)) == R.drawable.ic_heart);
        assertTrue(ParsePush.SENT.isEmpty());
        list.getChildAt(1).findViewById(R.id.like).performClick();
        waitFor(() -> ParsePush.SENT.size() == 1);
        idle();
        assertEquals(R.drawable.ic_heart_red, heartOf(list.getChildAt(1)));
        // The counter reads 1 after the unlike and the relike, so the two toggles did not add up.
        assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.like_counter)).getText().toString());
        ParsePush push = ParsePush.SENT.get(0);
        assertEquals("pik_2", push.getChannels().get(0));
        assertEquals(1, push.getData().getInt("type"));
        assertEquals(2, push.getData().getInt("id"));
        assertEquals("Ana Torres", push.getData().getString("name"));
    }

    /**
     * A long press on the user's own row shows its options, including delete. Confirming the
     * dialog removes the row from the list, taking the count from 5 to 4, and removes it from the
     * backend's feed, which is read back through ServiceHandler.
     */
    @Test
    public void longPressOnOwnPikDeletesIt() throws Exception {
        HomeActivity home = openHome();
        ListView list = list(home);
        View row = list.getChildAt(0); // Ana's pik 1
        longPress(list, row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.options).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_pik).getVisibility());
        row.findViewById(R.id.delete_pik).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion answers in the background, hence the wait on the count rather than an immediate
        // check.
        waitFor(() -> list.getAdapter().getCount() == 4);
        idle();
        assertFalse(texts(list).contains("Best coffee downtown"));
        String feed = new ServiceHandler(context).makeServiceCall(API + "activities", ServiceHandler.GET);
        assertFalse(feed.contains("Best coffee downtown"));
    }

    /**
     * Rows of other users offer only report and cancel. Cancel hides the options and removes
     * nothing.
     */
    @Test
    public void othersPiksOfferOnlyReportAndCancel() {
        HomeActivity home = openHome();
        ListView list = list(home);
        View row = list.getChildAt(1); // Beto's pik 2
        longPress(list, row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.options).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.delete_pik).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.edit_pik).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.report_pik).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        // Advances the looper clock by two seconds, so delayed hiding work runs before visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, row.findViewById(R.id.options).getVisibility());
        assertEquals(5, list.getAdapter().getCount());
    }

    /**
     * The centre button opens the radial menu, which shows the blurred layout and disables the
     * list. Its items start PreUploadActivity, switch to Discover with its title, or switch to the
     * friends section.
     */
    @Test
    public void radialMenuOpensMakePikDiscoverAndShare() {
        HomeActivity home = openHome();
        home.findViewById(R.id.pik_img).performClick();
        // One second of looper time lets the menu's delayed opening steps run before its items are
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.blured_layout).getVisibility());
        assertFalse(list(home).isEnabled());
        home.findViewById(R.id.pik).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreUploadActivity.class.getName(), next.getComponent().getClassName());
        home.findViewById(R.id.discover).performClick();
        idle();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_content) instanceof DiscoverFragment);
        assertEquals("Discover", home.getActionBar().getTitle().toString());
        // Discover's own first page answers before the test moves on to another home screen
        GridView grid = home.findViewById(R.id.discover_grid);
        waitFor(() -> grid.getAdapter().getCount() > 0);

        // A fresh home screen is opened for the share item, so its menu starts from the same
        // closed state the first one did.
        HomeActivity other = openHome();
        other.findViewById(R.id.pik_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        other.findViewById(R.id.share).performClick();
        idle();
        assertTrue(other.getFragmentManager().findFragmentById(R.id.home_content) instanceof FriendsFragment);
    }

    /**
     * With both providers off and no last known location, the make-pik item starts no activity and
     * shows a dialog instead.
     */
    @Test
    public void makePikWithoutLocationShowsTheSettingsPrompt() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Overrides, for both providers, the fix that JobTest's setup provided.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, false);
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        HomeActivity home = openHome();
        home.findViewById(R.id.pik_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.pik).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
    }

    // ---- helpers

    private HomeActivity openHome() {
        // Five rows is the first page of the seeded feed. Idling after the wait leaves the list
        // laid out, so tests can use getChildAt on its rows.
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is checked for null first, because the list may not have one yet when
        // polling starts.
        waitFor(() -> list(home).getAdapter() != null && list(home).getAdapter().getCount() == 5
                && !ptr(home).isRefreshing());
        idle();
        return home;
    }

    private static ListView list(HomeActivity home) {
        return home.findViewById(R.id.ptr_listview);
    }

    private static PullToRefreshLayout ptr(HomeActivity home) {
        return home.findViewById(R.id.ptr_layout);
    }

    /**
     * Reads the resource id the like icon's drawable was created from, through Robolectric's
     * shadow, so tests can compare heart images by id.
     */
    private static int heartOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.like)).getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs whatever is due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag from fromY to toY (view coordinates) dispatched to the view. */
    private static void drag(View v, float fromY, float toY) {
        // All events share one down time, and the 20 MOVE steps are 10 ms apart. From 100 to 500,
        // for example, each step moves 20 pixels.
        long down = SystemClock.uptimeMillis();
        // The gesture runs down the horizontal middle of the view.
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / steps, 0));
        // the finger rests before lifting, so no fling goes on scrolling afterwards
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Drags the list upwards until its last row shows. */
    private static void scrollToEnd(ListView list) {
        // Each drag moves the finger from 90% to 10% of the height (720 to 80 for a height of
        // 800). The loop ends when the last position shows or after 30 drags, and does not fail if
        // the end is never reached.
        int h = list.getHeight();
        for (int i = 0; i < 30; i++) {
            drag(list, h * 0.9f, h * 0.1f);
            // With 9 rows the last position is 8, which is what pagingStopsWhenAPageAddsNoRows
            // asserts after this returns.
            if (list.getLastVisiblePosition() == list.getCount() - 1) return;
        }
    }

    /** Holds a finger on the row's profile picture past the long-press timeout. */
    private static void longPress(ListView list, View row) {
        // The touch lands 20 pixels in from the list's left edge and 20 below the row's top, in
        // list coordinates.
        float x = 20, y = row.getTop() + 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the clock 200 ms past the system long-press timeout lets the pending long-press
        // callback fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A further second lets the options appear before the caller checks their visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
