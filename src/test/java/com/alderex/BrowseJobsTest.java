/*
 * Robolectric tests that drive the browse sections of the home screen (positions 3, 4 and 5 passed
 * to selectItem), along with the venue and product screens, over fixed data, so exact counts,
 * names and ids can be asserted. Each test opens Home once through section() or homeController()
 * and keeps it in the home field, which tests that recreate the activity reassign. Results are
 * read by rendering every adapter position through the rows, places and names helpers. Clicks are
 * checked through the intents Robolectric records instead of by running the next screen, except
 * where a test builds that screen from the recorded intent.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alderex.stub.BackendServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class BrowseJobsTest extends JobTest {

    /**
     * Venue id expected in the fId extra of intents for the cafe, and also used to open that
     * venue's screen directly.
     */
    private static final String CAFE = "4b0f3a1ef964a520c85f23e3";

    @Test
    public void discoverGridFiltersSearchAndOpensTheProduct() {
        // Twelve entries is the full first page, so the wait ends only once the first load has
        // been applied.
        View view = section(3);
        AdapterView<?> grid = view.findViewById(R.id.discover_grid);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        // default: distance order, so the nearest venue (Cafe La Habana) comes first
        assertTrue(rows(grid).get(0).contains("Cafe La Habana Centro"));
        // The filter button is clicked once before and once after the four option clicks; the
        // count of 2 asserted below holds only after the chosen options take effect.
        view.findViewById(R.id.button_filter).performClick();
        for (int id : new int[] {R.id.distance_near, R.id.rating_order, R.id.only_friend_switch, R.id.ic_foodanddrinks})
            view.findViewById(id).performClick();
        view.findViewById(R.id.button_filter).performClick();
        // under 1 km, people Ana follows, food and drinks, best rated first: piks 2 and 9
        waitFor(() -> grid.getAdapter().getCount() == 2);
        List<String> rows = rows(grid);
        // The row text itself is the failure message. Each row lists the product line before the
        // venue line, so startsWith checks both.
        assertTrue(rows.get(0), rows.get(0).startsWith("Tacos al pastor\nTacos El Moro"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Americano coffee\nCafe La Habana Centro"));
        View empty = view.findViewById(R.id.discover_empty);
        assertEquals(View.GONE, empty.getVisibility());

        // Clicking the second row (index 1) must start the product screen with that row's product
        // id and its venue id.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // only activities started afterwards.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("id", 0));
        assertEquals(CAFE, next.getStringExtra("fId"));

        ((EditText) view.findViewById(R.id.search_edittext)).setText("pastor");
        view.findViewById(R.id.button_search).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        ((EditText) view.findViewById(R.id.search_edittext)).setText("nothing like this");
        view.findViewById(R.id.button_search).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void discoverViewMadeAgainStartsAtPageOneAndMayBeLeftWhileLoading() {
        View view = section(3);
        AdapterView<?> grid = view.findViewById(R.id.discover_grid);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        View progress = view.findViewById(R.id.progress_bar);
        // Each drag pushes the content up by 80% of the grid's height, scrolling toward the end
        // where the next page is asked for. The cap of 10 keeps the loop bounded, and the
        // assertion after it fails if loading never began.
        for (int i = 0; i < 10 && progress.getVisibility() != View.VISIBLE; i++)
            drag(grid, grid.getHeight() * 0.9f, grid.getHeight() * 0.1f);
        assertEquals(View.VISIBLE, progress.getVisibility()); // page 2, which is empty
        // The grid still holds 12 entries after this load, since the second page adds nothing.
        waitFor(() -> progress.getVisibility() == View.GONE);
        Fragment discover = home.getFragmentManager().findFragmentById(R.id.home_content);
        // Detaching and attaching the same fragment destroys and rebuilds its view while keeping
        // the fragment. Each executePendingTransactions runs the commit at once, so getView
        // returns the new view.
        home.getFragmentManager().beginTransaction().detach(discover).commit();
        home.getFragmentManager().executePendingTransactions();
        home.getFragmentManager().beginTransaction().attach(discover).commit();
        home.getFragmentManager().executePendingTransactions();
        AdapterView<?> again = discover.getView().findViewById(R.id.discover_grid);
        waitFor(() -> discover.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The rebuilt grid must show the first page again: 12 entries, with nothing kept from the
        // second page request.
        assertEquals(12, again.getAdapter().getCount());

        // The search is started and then left at once, so the test passes only if the late answer
        // to a fragment that is no longer shown does not stop Home's feed from filling.
        discover.getView().findViewById(R.id.button_search).performClick();
        home.selectItem(0); // Home replaces Discover while its search is on its way
        home.getFragmentManager().executePendingTransactions();
        // Home's request runs after Discover's, so Discover's answer has arrived by then
        waitFor(() -> home.findViewById(R.id.ptr_listview) != null
                && ((AdapterView<?>) home.findViewById(R.id.ptr_listview)).getAdapter().getCount() == 5);
    }

    /** A finger drag from fromY to toY (view coordinates) dispatched to the view. */
    private static void drag(View v, float fromY, float toY) {
        // All events share one down time. Twenty moves follow at 10 ms steps, spaced evenly
        // between the two heights, so going from 900 to 100 the tenth move is at 500. The up event
        // comes at 1000 ms, 800 ms after the last move, at the end point.
        long down = SystemClock.uptimeMillis();
        // The drag runs down the horizontal middle of the view.
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 20; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void productSearchWithCategoryOpensTheProductAndItsVenues() {
        View view = section(4);
        ((RadioButton) view.findViewById(R.id.lifestyle_new)).setChecked(true);
        EditText field = view.findViewById(R.id.searchProducts);
        // The padding around the letter must not keep the search from running: a result list is
        // expected, not the blank-field error.
        field.setText("  e  ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> list = view.findViewById(R.id.productsList);
        // "e" alone would also match coffee, tacos, novel, shoes, sunset, jazz: the category narrows it
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Barber haircut"), names(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GlobalActivity.class.getName(), next.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views are laid out
        // for the text checks below.
        Activity global = Robolectric.buildActivity(GlobalActivity.class, next).setup().get();
        String shown = texts(global.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Barber haircut") && shown.contains("Rating: 3.0") && shown.contains("Lifestyle"));
        AdapterView<?> venues = global.findViewById(R.id.venues);
        // The single venue row must read as the venue name, an empty line, the rating over the
        // maximum, and a trailing empty line, all in one regex match.
        assertTrue(rows(venues).toString(), rows(venues).size() == 1 && rows(venues).get(0).matches("Mercado Roma\n\n3.0 / 3\n"));
        venues.performItemClick(venues.getAdapter().getView(0, null, venues), 0, 0);
        Intent product = shadowOf(global).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), product.getComponent().getClassName());
        // Choosing the venue opens the product screen for product 8 at that venue's id.
        assertEquals(8, product.getIntExtra("id", 0));
        assertEquals("4e8b2d6f1a3c5e7092b4d6f8", product.getStringExtra("fId"));
    }

    @Test
    public void venuesNearMeNearestFirstWithMarkersSearchAndRefresh() {
        // Position 5 is the venues-near-me section: a list with a map header and a marker per
        // venue.
        View view = section(5);
        AdapterView<?> list = view.findViewById(R.id.venues_listview);
        // More than one entry is needed because position 0 is the header, which rows() leaves out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // three venues within 800 m, nearest first, in metres, a marker each
        assertTrue(places(list), places(list).matches("Cafe La Habana Centro 1\\d\\dm, Tacos El Moro 3\\d\\dm, Libreria Madero 6\\d\\dm"));
        GoogleMap map = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // One marker per venue row, with the header counted as none.
        assertEquals(3, map.getMarkers().size());

        // Position 0 is the header, so position 1 is the nearest venue, which must open with the
        // cafe's id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(VenuesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAFE, next.getStringExtra("fId"));

        EditText field = view.findViewById(R.id.venue_search_edittext);
        field.setText("o");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // every venue has an "o" and lies within the 15 km of a search; past 1000 m in Km
        waitFor(() -> list.getAdapter().getCount() == 7);
        assertTrue(places(list), places(list).matches("Cafe La Habana Centro 1\\d\\dm, Tacos El Moro 3\\d\\dm, Libreria Madero 6\\d\\dm, "
                + "Mercado Roma 3\\.\\dKm, Tienda Polanco 6\\.\\dKm, Plaza Coyoacan 9\\.\\dKm"));
        assertEquals(6, map.getMarkers().size());
        // Index 5 is the last and farthest marker, matching the last row.
        Marker marker = map.getMarkers().get(5);
        assertEquals("Plaza Coyoacan", marker.getTitle());
        // The info window listener is called directly, standing in for a tap on the marker's
        // window.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(VenuesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Plaza Coyoacan", next.getStringExtra("name"));

        view.findViewById(R.id.refresh_button).performClick();
        // Refresh goes back to the nearby list: the header plus three venues.
        waitFor(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void productResultsStillOpenAfterRotationAndASearchCutShortByOneEndsQuietly() {
        ActivityController<HomeActivity> controller = homeController();
        View view = section(4);
        EditText field = view.findViewById(R.id.searchProducts);
        field.setText("coffee");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list gets an adapter once the search answer has arrived, so the recreation below
        // happens after the results exist.
        waitFor(() -> ((AdapterView<?>) view.findViewById(R.id.productsList)).getAdapter() != null);
        // recreate() returns a new HomeActivity, so every view is looked up again from the new
        // home.
        home = controller.recreate().get();
        AdapterView<?> list = home.findViewById(R.id.productsList);
        assertEquals(List.of("Americano coffee"), names(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(GlobalActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the stand-in answers under its class lock: holding it keeps the answer back until after the rotation
        Dialog progress;
        synchronized (BackendServer.class) {
            ((EditText) home.findViewById(R.id.searchProducts)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The dialog is captured before the recreation so the wait below can follow the old
            // activity's dialog.
            progress = ShadowDialog.getLatestDialog();
            home = controller.recreate().get();
        }
        // Passing means the answer that arrived after the recreation closed the dialog without
        // failing.
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void venuesKeepTheirHeaderOnASecondLoadAndTheirPlaceAfterRotation() {
        ActivityController<HomeActivity> controller = homeController();
        View view = section(5);
        ListView list = view.findViewById(R.id.venues_listview);
        // Four entries: the header plus three nearby venues.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        EditText field = view.findViewById(R.id.venue_search_edittext);
        field.setText("o");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 7);
        // the first venue row at the top: the map has slid up as far as the search box allows
        list.setSelection(1);
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        View header = view.findViewById(R.id.map_container);
        // The header's translation equals the search box height minus the header height, a
        // negative value. For example, a 300 px header with a 48 px box is moved by -252 px, so
        // only the box stays in view. The 0.5 tolerance covers float rounding.
        assertEquals(view.findViewById(R.id.venue_search_edittext).getHeight() - header.getHeight(), header.getTranslationY(), 0.5);

        home = controller.recreate().get();
        View again = home.getFragmentManager().findFragmentById(R.id.home_content).getView();
        // Refresh is clicked on the recreated fragment's view, which shows that the section is the
        // one still in place after rotation.
        again.findViewById(R.id.refresh_button).performClick();
        Dialog refresh = ShadowDialog.getLatestDialog();
        waitFor(() -> !refresh.isShowing());
        // the same three nearby venues, and the placeholder header
        assertEquals(4, ((ListView) again.findViewById(R.id.venues_listview)).getAdapter().getCount());
    }

    @Test
    public void blankSearchesShowTheirErrorAndSendNothing() {
        View products = section(4);
        EditText field = products.findViewById(R.id.searchProducts);
        field.setText("   ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context.getString(R.string.empty_product_validation), String.valueOf(field.getError()));
        // getLatestDialog can be null when no dialog was ever shown, which is why the null-safe
        // isShowing helper is used.
        assertFalse(isShowing(ShadowDialog.getLatestDialog()));

        View venues = section(5);
        AdapterView<?> list = venues.findViewById(R.id.venues_listview);
        // Waiting for the first load to finish means no dialog from that load is still showing, so
        // a showing dialog could only come from the blank search.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        EditText search = venues.findViewById(R.id.venue_search_edittext);
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(context.getString(R.string.empty_venue), String.valueOf(search.getError()));
        assertFalse(isShowing(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aVenuesProductsOpenTheProductAtTheVenueAndItsPiksOpenComments() {
        signIn();
        // The venue screen is opened directly with the same two extras a venue click supplies: the
        // venue id and its name.
        Intent intent = new Intent(context, VenuesActivity.class).putExtra("fId", CAFE).putExtra("name", "Cafe La Habana Centro");
        Activity venue = Robolectric.buildActivity(VenuesActivity.class, intent).setup().get();
        AdapterView<?> products = venue.findViewById(R.id.products_list);
        waitFor(() -> products.getAdapter() != null);
        assertEquals(List.of("Americano coffee"), names(products));
        // The click is sent with no row view, so the listener is expected to use only the
        // position.
        products.performItemClick(null, 0, 0);
        Intent next = shadowOf(venue).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());

        Activity product = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
        AdapterView<?> piks = product.findViewById(R.id.piks_list);
        waitFor(() -> piks.getAdapter() != null);
        String shown = texts(product.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Americano coffee") && shown.contains("Food and drinks")
                && shown.contains("Rating: 2.5") && shown.contains("Cafe La Habana Centro"));
        // piks 1 (Ana) and 9 (Carla), both at this venue
        assertEquals(2, piks.getAdapter().getCount());
        // Row 1 is the second pik, whose note text must appear in its rendered row.
        assertTrue(texts(piks.getAdapter().getView(1, null, piks)).contains("A bit bitter"));
        piks.performItemClick(null, 1, 0);
        Intent comments = shadowOf(product).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The second pik row opens comments for pik 9.
        assertEquals(9, comments.getIntExtra("id", 0));
    }

    /**
     * Null until section() or homeController() opens Home. JUnit makes a new test instance for
     * each method, so every test starts with it unset.
     */
    private HomeActivity home;

    /** Home opened as section() does, kept in its controller so that a test can recreate it. */
    private ActivityController<HomeActivity> homeController() {
        signIn();
        ActivityController<HomeActivity> controller = homeControllerAfterFeed();
        // Setting home here makes a later section() call reuse this activity instead of opening
        // another.
        home = controller.get();
        return controller;
    }

    /**
     * Opens Home only on the first call in a test, then switches the content to the given drawer
     * position and returns the view of the fragment now in the content area.
     */
    private View section(int position) {
        if (home == null) {
            signIn();
            home = openHomeAndWaitForFeed();
        }
        home.selectItem(position);
        // The condition is always true, so this call waits for nothing in particular before the
        // fragment is looked up.
        waitFor(() -> true);
        Fragment fragment = home.getFragmentManager().findFragmentById(R.id.home_content);
        return fragment.getView();
    }

    /**
     * Null-safe, since getLatestDialog returns null when no dialog has been shown.
     */
    private static boolean isShowing(Dialog progress) {
        return progress != null && progress.isShowing();
    }

    /** The texts of each row the list shows (a header row left out). */
    private static List<String> rows(AdapterView<?> list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
                rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    /** Each venue row as "name distance", joined by ", ". */
    private static String places(AdapterView<?> list) {
        List<String> places = new ArrayList<>();
        for (String row : rows(list)) {
            String[] lines = row.split("\n");
            // Keeps the first line (the name) and the last (the distance), so a row "Name\n\n150m"
            // becomes "Name 150m".
            places.add(lines[0] + " " + lines[lines.length - 1]);
        }
        return String.join(", ", places);
    }

    /**
     * Reads only the name view of each row. Unlike rows(), it skips nothing, so it suits lists
     * without a header.
     */
    private static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        return names;
    }
}
