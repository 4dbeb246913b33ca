/*
 * Robolectric tests of the comments screen for a pik: loading its notes and likers, sending and
 * deleting comments, liking and unliking, showing the likers list, and passing counters back to
 * the feed. Pushes are checked through ParsePush.SENT, the list of pushes sent so far, which each
 * test expects to start empty. Server state is read straight from the backend through
 * ServiceHandler. The screen is opened with intent() and counted as loaded once its like header is
 * visible, and results coming back from the screen are handed to Home by hand.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Pik;
import com.facebook.Session;
import com.parse.ParsePush;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CommentsJobTest extends JobTest {

    @Test
    public void commentsScreenFromTheFeed() throws Exception {
        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView feed = home.get().findViewById(R.id.ptr_listview);
        // Waiting for laid-out children lets row() return a real child view for the click below.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0 && feed.getChildCount() > 0);
        int pos = positionOf(feed, 3);
        // The feed opens comments for a result, so the intent is read with
        // getNextStartedActivityForResult.
        feed.performItemClick(row(feed, pos), pos, feed.getItemIdAtPosition(pos));
        ShadowActivity.IntentForResult opened = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(CommentsActivity.class.getName(), opened.intent.getComponent().getClassName());

        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, opened.intent).setup().get();
        View likeHeader = screen.findViewById(R.id.like_header);
        waitFor(() -> likeHeader.getVisibility() == View.VISIBLE);
        ListView list = screen.findViewById(R.id.comments_list);
        // List rows are added by rendering them through the adapter, since rows not laid out would
        // be missing from the window's text.
        String shown = texts(screen.getWindow().getDecorView()) + rows(list);
        for (String s : new String[] {"Nice selection of comics", "Which ones?", "Ana Torres and 2 more like this"})
            assertTrue(shown, shown.contains(s));

        // a comment on Carla's pik: type 2 to Carla, type 5 to Beto who commented before
        ((TextView) screen.findViewById(R.id.comment)).setText("Loved it");
        screen.findViewById(R.id.send_button).performClick();
        // The list had three entries before the send, so four means the new comment has been
        // added.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertTrue(rows(list).contains("Loved it"));
        assertEquals(2, ParsePush.SENT.size());
        assertPush(ParsePush.SENT.get(0), 2, "pik_3");
        assertPush(ParsePush.SENT.get(1), 5, "pik_2");

        // unlike: the likers line drops Ana
        TextView likesText = screen.findViewById(R.id.like_tetx);
        screen.findViewById(R.id.like_img).performClick();
        waitFor(() -> likesText.getText().toString().equals("Beto Ruiz and Elena Vega like this"));
        // Unliking sends no push, so the count stays at two.
        assertEquals(2, ParsePush.SENT.size());
        // like again: Ana is back last, and Carla gets the type 1 push
        screen.findViewById(R.id.like_img).performClick();
        waitFor(() -> likesText.getText().toString().equals("Beto Ruiz and 2 more like this"));
        // The third push, index 2, is the like notification.
        assertPush(ParsePush.SENT.get(2), 1, "pik_3");

        // the likers list, without follow buttons, and back
        screen.findViewById(R.id.show_likes).performClick();
        // The likers list is added to the screen on demand, so the wait checks that it exists
        // before counting its three children.
        waitFor(() -> screen.findViewById(R.id.likers_list) != null
                && ((ListView) screen.findViewById(R.id.likers_list)).getChildCount() == 3);
        ListView likers = screen.findViewById(R.id.likers_list);
        String names = texts(likers);
        assertTrue(names, names.contains("Beto Ruiz") && names.contains("Elena Vega") && names.contains("Ana Torres"));
        for (int i = 0; i < 3; i++)
            assertEquals(View.GONE, likers.getChildAt(i).findViewById(R.id.follow).getVisibility());
        // Waits until the screen's isAnimating reports false before the back arrow is used.
        waitFor(() -> !screen.isAnimating());
        screen.findViewById(R.id.left_arrow).performClick();
        waitFor(() -> screen.findViewById(R.id.likers_list) == null);

        // back: the counters reach the feed row
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(home.get()).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertTrue(((Pik) feed.getAdapter().getItem(pos)).isLiked());
        View shownRow = feed.getAdapter().getView(pos, null, feed);
        assertEquals("3", ((TextView) shownRow.findViewById(R.id.like_counter)).getText().toString().trim());
        assertEquals("2", ((TextView) shownRow.findViewById(R.id.comments_counter)).getText().toString().trim());
    }

    // own pik: no type 2, type 5 to the others; a pik Ana commented before: never to Ana
    @Test
    public void commentPushesGoToOwnerAndOtherCommentersOnly() throws Exception {
        signIn();
        comment(open(1), "Thanks all");
        assertEquals(1, ParsePush.SENT.size());
        // Channels are compared in order, so the other commenters must come as pik_2 then pik_3.
        assertPush(ParsePush.SENT.get(0), 5, "pik_2", "pik_3");

        // Cleared so that the second case counts only its own pushes.
        ParsePush.SENT.clear();
        comment(open(2), "Again");
        assertEquals(1, ParsePush.SENT.size());
        assertPush(ParsePush.SENT.get(0), 2, "pik_2");
    }

    // an empty box sends nothing; a pik closed to Ana locks the box
    @Test
    public void emptyOrClosedCommentSendsNothing() throws Exception {
        signIn();
        CommentsActivity screen = open(1);
        screen.findViewById(R.id.send_button).performClick();
        // Runs the main looper for a virtual second so the toast and any posted work have happened
        // before the checks.
        idle();
        assertEquals("Write a comment first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
        // Pik 1 still has its three notes on the server, so nothing was sent.
        assertEquals(3, serverNotes(1));
        assertTrue(ParsePush.SENT.isEmpty());

        screen = open(12);
        TextView box = screen.findViewById(R.id.comment);
        assertEquals("Comments are closed on this pik", box.getText().toString());
        // The closed box cannot take focus, and pressing send still leaves pik 12 with no notes.
        assertFalse(box.isFocusable());
        screen.findViewById(R.id.send_button).performClick();
        idle();
        assertEquals(0, serverNotes(12));
        assertTrue(ParsePush.SENT.isEmpty());
    }

    // long press: others' comments open no menu; an own comment is deleted on the server and list
    @Test
    public void onlyOwnCommentsCanBeDeleted() throws Exception {
        signIn();
        CommentsActivity screen = open(1);
        ListView list = screen.findViewById(R.id.comments_list);
        View menu = screen.findViewById(R.id.options);
        // The long-press is checked through the options menu's visibility: hidden for another
        // user's comment and shown for one's own.
        longPress(list, 2); // Beto's
        assertEquals(View.GONE, menu.getVisibility());
        longPress(list, 4); // Ana's
        assertEquals(View.VISIBLE, menu.getVisibility());
        screen.findViewById(R.id.delete_comment).performClick();
        // Delete asks for confirmation in an alert dialog, whose positive button carries out the
        // delete.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five entries drop to four, and the server's count for pik 1 drops from three to two.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertFalse(rows(list).contains("You will love it"));
        assertEquals(2, serverNotes(1));
    }

    // a failed load shows the error whose button leaves the screen, with no result
    @Test
    public void failedLoadLeavesTheScreen() {
        signIn();
        CommentsActivity screen = start(99);
        // The error dialog is found as a fragment under the tag the screen gives it.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("") != null);
        DialogFragment error = (DialogFragment) screen.getFragmentManager().findFragmentByTag("");
        idle();
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Leaving through the error must not report RESULT_OK, so the feed gets no result to
        // apply.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    // rotation after a failed or a good load, a failed send, and leaving while a send runs
    @Test
    public void commentsSurviveRotationFailedSendAndLeaving() throws Exception {
        signIn();
        // The failed screen is recreated while its error fragment is up, which must not fail.
        ActivityController<CommentsActivity> failed = Robolectric.buildActivity(CommentsActivity.class, intent(99)).setup();
        waitFor(() -> failed.get().getFragmentManager().findFragmentByTag("") != null);
        failed.recreate();

        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, intent(1)).setup();
        // Recreated straight after setup, while the first load may still be running. The load must
        // still reach the new screen, which then shows five entries.
        controller.recreate();
        CommentsActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.comments_list);
        waitFor(() -> screen.findViewById(R.id.like_header).getVisibility() == View.VISIBLE);
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(rows(list).contains("You will love it"));

        // With no active session the send fails, which shows the server error toast from Utils and
        // leaves the list at five.
        Session.setActiveSession(null);
        ((TextView) screen.findViewById(R.id.comment)).setText("Lost");
        screen.findViewById(R.id.send_button).performClick();
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Server error!", ShadowToast.getTextOfLatestToast());
        assertEquals(5, list.getAdapter().getCount());

        signIn();
        ((TextView) screen.findViewById(R.id.comment)).setText("Bye");
        screen.findViewById(R.id.send_button).performClick();
        // The screen is destroyed while its send is running. The send must still reach the server,
        // taking pik 1 to four notes.
        controller.pause().stop().destroy();
        // The quiet variant is used because the lambda cannot throw the checked exception that
        // serverNotes declares.
        waitFor(() -> serverNotesQuietly(1) == 4);
        // The pause and idle give late callbacks aimed at the destroyed screen a chance to run, so
        // any failure they cause shows up in this test.
        Thread.sleep(300);
        idle();
    }

    /**
     * Builds and sets up the screen without waiting for its load.
     */
    private CommentsActivity start(int pikId) {
        return Robolectric.buildActivity(CommentsActivity.class, intent(pikId)).setup().get();
    }

    private Intent intent(int pikId) {
        // Besides the pik id, the intent carries HomeFragment.POSITION and the layout and name
        // extras with fixed values.
        return new Intent(context, CommentsActivity.class).putExtra("id", pikId)
                .putExtra(HomeFragment.POSITION, 0).putExtra(".top", 0).putExtra(".height", 300)
                .putExtra(".venueName", "").putExtra(".productName", "");
    }

    private CommentsActivity open(int pikId) {
        CommentsActivity screen = start(pikId);
        View likeHeader = screen.findViewById(R.id.like_header);
        waitFor(() -> likeHeader.getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Waits for exactly one more list entry than before the send.
     */
    private void comment(CommentsActivity screen, String text) {
        ListView list = screen.findViewById(R.id.comments_list);
        int before = list.getAdapter().getCount();
        ((TextView) screen.findViewById(R.id.comment)).setText(text);
        screen.findViewById(R.id.send_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == before + 1);
    }

    private static void assertPush(ParsePush push, int type, String... channels) throws Exception {
        // The channels are copied into an ArrayList so List equality, which depends on order,
        // compares them with the expected list.
        assertEquals(List.of(channels), new ArrayList<>(push.getChannels()));
        assertEquals(type, push.getData().getInt("type"));
    }

    private static void longPress(ListView list, int pos) {
        // Calls the long-click listener directly with the row view, as a long press on that row
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
    }

    private static View row(ListView list, int pos) {
        // Children are indexed from the first visible position, so with position 2 on top,
        // position 4 is child 2. An off-screen position gives null, and the adapter then builds a
        // detached view.
        View child = list.getChildAt(pos - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(pos, null, list);
    }

    /**
     * All row texts are joined with no separator, so it suits only contains checks.
     */
    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            all.append(texts(list.getAdapter().getView(i, null, list)));
        return all.toString();
    }

    private static int positionOf(ListView feed, int pikId) {
        for (int i = 0; i < feed.getAdapter().getCount(); i++)
            if (feed.getAdapter().getItem(i) instanceof Pik && ((Pik) feed.getAdapter().getItem(i)).getId() == pikId)
                return i;
        // Fails the test outright when the pik is absent instead of returning a position the click
        // would misuse.
        throw new AssertionError("pik " + pikId + " not in the feed");
    }

    private int serverNotes(int pikId) throws Exception {
        String body = new ServiceHandler(context).makeServiceCall("https://api.backend.example/api/check_ins/" + pikId, 1);
        // The count is the length of the check_in's notes array in the server's reply.
        return new JSONObject(body).getJSONObject("check_in").getJSONArray("notes").length();
    }

    private int serverNotesQuietly(int pikId) {
        try {
            return serverNotes(pikId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void idle() {
        // Advances the main looper's virtual clock by one second, running every task due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
