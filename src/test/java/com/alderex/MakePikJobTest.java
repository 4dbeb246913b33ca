/*
 * Follows making a pik from Home through choosing a venue, choosing or creating a product, and the
 * upload screen, building each next activity from the intent the previous one started. The helper
 * next drains an activity's started intents until one targets the expected class. tag opens the
 * friends dialog and taps a name, and get reads the backend over HTTP with a given user's token to
 * check what was stored. Further tests cover venue search and refresh, blank input, an existing
 * product name, and which tagged friends get a push.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParsePush;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MakePikJobTest extends JobTest {

    /**
     * Id of the first venue in the nearby list; the intents between the screens carry it as
     * venueId.
     */
    private static final String CAFE = "4b0f3a1ef964a520c85f23e3";

    /**
     * A full run: three nearby venues, one listed product, and a product search that finds
     * nothing, followed by a new product created in category 2. The upload is rated green with a
     * comment, one tagged friend and a camera image. The stored pik must then head the feed with
     * rate 3, and a single push of type 4 must reach the tagged friend's channel, matched by a
     * type 4 notification in that friend's own list.
     */
    @Test
    public void makePikFromHomeHeadsTheFeedAndPushesToTaggedFriends() throws Exception {
        signIn();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.pik).performClick();
        PreUploadActivity venues = Robolectric.buildActivity(PreUploadActivity.class,
                next(home, PreUploadActivity.class)).setup().get();
        ListView list = venues.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Rows read as name, city and distance lines, as texts builds them.
        assertTrue(row(list, 0).startsWith("Cafe La Habana Centro\nCiudad de Mexico\n"));
        assertTrue(row(list, 2).startsWith("Libreria Madero"));
        // A null view is enough here: the click listener gets position 0, the first venue.
        list.performItemClick(null, 0, 0);
        Intent toProducts = next(venues, PreUploadActivity2.class);
        assertEquals("Cafe La Habana Centro", toProducts.getStringExtra("venueName"));
        assertEquals(CAFE, toProducts.getStringExtra("venueId"));

        PreUploadActivity2 products = Robolectric.buildActivity(PreUploadActivity2.class, toProducts).setup().get();
        ListView productList = products.findViewById(R.id.productsListView);
        waitFor(() -> productList.getAdapter() != null);
        assertEquals(1, productList.getAdapter().getCount());
        assertTrue(row(productList, 0).startsWith("Americano coffee"));
        ((EditText) products.findViewById(R.id.search)).setText("travel mug");
        products.findViewById(R.id.action_search).performClick();
        // The create button showing marks that the search answered with no products.
        waitFor(() -> products.findViewById(R.id.searchproduct).getVisibility() == View.VISIBLE);
        assertEquals(0, productList.getAdapter().getCount());
        assertEquals(products.getString(R.string.empty_products), text(products, R.id.emptyListText));
        products.findViewById(R.id.searchproduct).performClick();
        AlertDialog category = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) category.findViewById(R.id.shopping_new)).setChecked(true);
        category.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toUpload = next(products, UploadActivity.class);
        assertEquals("travel mug", toUpload.getStringExtra("productName"));
        assertEquals(2, toUpload.getIntExtra("catId", 0));
        assertEquals(CAFE, toUpload.getStringExtra("venueId"));

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, toUpload).setup().get();
        upload.findViewById(R.id.rate_green).performClick();
        ((EditText) upload.findViewById(R.id.comment)).setText("Keeps it hot");
        tag(upload, "Beto Ruiz");
        upload.findViewById(R.id.take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
        // Answers the camera request with an 8 by 8 bitmap under the data extra, the form a
        // thumbnail capture result takes.
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        upload.findViewById(R.id.upload).performClick();
        // Upload finishes the screen once it is done, after which HomeActivity must be among its
        // started intents.
        waitFor(upload::isFinishing);
        next(upload, HomeActivity.class);

        // The new pik is expected at index 0, the head of the feed.
        JSONObject pik = get("/api/activities", "token-ana").getJSONArray("activities").getJSONObject(0);
        assertEquals("travel mug", pik.getJSONObject("product").getString("name"));
        assertEquals(2, pik.getJSONObject("product").getJSONObject("category").getInt("id"));
        assertEquals("Cafe La Habana Centro", pik.getString("venue_name"));
        assertEquals(3, pik.getInt("rate"));
        assertEquals("Keeps it hot", pik.getString("content"));
        assertFalse(pik.getString("image_url").isEmpty());
        assertEquals("Beto Ruiz", pik.getJSONArray("mentions").getJSONObject(0).getString("name"));
        assertTrue(get("/api/venues/" + CAFE + "/products", "token-ana").toString().contains("travel mug"));
        assertEquals(1, ParsePush.SENT.size());
        assertEquals("pik_2", ParsePush.SENT.get(0).getChannels().get(0));
        JSONObject data = ParsePush.SENT.get(0).getData();
        assertEquals(4, data.getInt("type"));
        assertEquals(pik.getInt("id"), data.getInt("id"));
        assertEquals("Ana Torres", data.getString("name"));
        // Read with the tagged friend's token: that friend's newest notification must point at the
        // new pik with the same type 4 as the push.
        JSONObject tagNote = get("/api/users/notifications", "token-beto").getJSONArray("notifications").getJSONObject(0);
        assertEquals(4, tagNote.getInt("type"));
        assertEquals(pik.getInt("id"), tagNote.getInt("object_id"));
    }

    /**
     * A search trims its text and reaches further than the nearby list, matching only one venue
     * around 9 km away. The refresh button clears the search box and reloads the three nearby
     * venues; after the last known location moves, it lists only the one venue near the new spot.
     * Cancel in the menu starts Home with CLEAR_TOP and finishes the screen.
     */
    @Test
    public void venueSearchReachesFifteenKmRefreshComesBackNearAndCancelGoesHome() {
        signIn();
        PreUploadActivity venues = Robolectric.buildActivity(PreUploadActivity.class).setup().get();
        ListView list = venues.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        EditText search = venues.findViewById(R.id.venueSearch);
        search.setText("  plaza ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // (?s) lets the pattern span the newlines texts adds; 9\.\d accepts any distance from 9.0
        // to 9.9 Km.
        assertTrue(row(list, 0).matches("(?s)Plaza Coyoacan\nCiudad de Mexico\n9\\.\\dKm\n"));
        venues.findViewById(R.id.searchButton).performClick();
        assertEquals("", search.getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(row(list, 0).startsWith("Cafe La Habana Centro"));
        // moved to Mercado Roma: a refresh looks around there
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(19.419);
        there.setLongitude(-99.162);
        // Only the GPS fix moves; the network provider keeps the setup position.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, there);
        venues.findViewById(R.id.searchButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0).startsWith("Mercado Roma"));
        shadowOf(venues).clickMenuItem(R.id.cancel);
        Intent home = next(venues, HomeActivity.class);
        // Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(venues.isFinishing());
    }

    /**
     * Blank venue and product searches set an error and start no request. Confirming a new product
     * without a category shows a toast and creates nothing. Uploading without a rate shows a
     * toast, leaves the button enabled and the screen open, and leaves the feed at its 9 seeded
     * activities.
     */
    @Test
    public void blankInputsSendNothing() throws Exception {
        signIn();
        PreUploadActivity venues = Robolectric.buildActivity(PreUploadActivity.class).setup().get();
        ListView list = venues.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        EditText venueSearch = venues.findViewById(R.id.venueSearch);
        venueSearch.setText("   ");
        venues.findViewById(R.id.action_search).performClick();
        // String.valueOf turns a null error into the text "null", so a missing error fails the
        // comparison instead of throwing.
        assertEquals(venues.getString(R.string.empty_venue), String.valueOf(venueSearch.getError()));
        // The progress bar staying hidden shows that no search started.
        assertEquals(View.GONE, venues.findViewById(R.id.progress_bar).getVisibility());

        PreUploadActivity2 products = Robolectric.buildActivity(PreUploadActivity2.class,
                new Intent(context, PreUploadActivity2.class).putExtra("venueName", "Cafe La Habana Centro")
                        .putExtra("venueId", CAFE)).setup().get();
        waitFor(() -> ((ListView) products.findViewById(R.id.productsListView)).getAdapter() != null);
        EditText search = products.findViewById(R.id.search);
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(products.getString(R.string.empty_product_validation), String.valueOf(search.getError()));
        assertEquals(View.GONE, products.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, products.findViewById(R.id.searchproduct).getVisibility());

        // no category chosen: a toast and no product
        search.setText("Travel mug");
        products.findViewById(R.id.searchproduct).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Seleccinoa una categoria", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, products.findViewById(R.id.progress_bar).getVisibility());
        // Checks the backend itself: no product matching the keyword was created.
        assertEquals(0, get("/api/products/filtered?keyword=travel", "token-ana").getJSONArray("products").length());

        // no rate: a toast and no pik
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent(context, UploadActivity.class).putExtra("productId", 1).putExtra("venueId", CAFE)).setup().get();
        upload.findViewById(R.id.upload).performClick();
        assertEquals(upload.getString(R.string.rate_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(upload.findViewById(R.id.upload).isEnabled());
        assertFalse(upload.isFinishing());
        // 9 is the seeded activity count, the same number Home reaches after two pages in
        // HomeJobsTest.
        assertEquals(9, get("/api/activities", "token-ana").getJSONArray("activities").length());
    }

    /**
     * A new product whose name differs only in case from the listed one shows a toast, and no next
     * screen starts.
     */
    @Test
    public void existingProductNameShowsItsToastAndGoesNoFurther() {
        signIn();
        PreUploadActivity2 products = Robolectric.buildActivity(PreUploadActivity2.class,
                new Intent(context, PreUploadActivity2.class).putExtra("venueName", "Cafe La Habana Centro")
                        .putExtra("venueId", CAFE)).setup().get();
        ((EditText) products.findViewById(R.id.search)).setText("americano coffee");
        products.findViewById(R.id.searchproduct).performClick();
        AlertDialog category = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) category.findViewById(R.id.food_drink_new)).setChecked(true);
        category.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El producto ya existe, buscalo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(products).getNextStartedActivity());
    }

    /**
     * Tapping a friend a second time untags them, while a friend picked from a filtered list stays
     * tagged. Two pushes go out, to pik_3 and then pik_4, and the stored pik has two mentions. The
     * friend tagged twice, whose channel is pik_2 in the first test, gets none.
     */
    @Test
    public void untaggedAndFilteredFriendsGetNoPush() throws Exception {
        signIn();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent(context, UploadActivity.class).putExtra("productId", 1).putExtra("venueId", CAFE)
                        .putExtra("venueName", "Cafe La Habana Centro")).setup().get();
        upload.findViewById(R.id.rate_red).performClick();
        tag(upload, "Beto Ruiz");
        tag(upload, "Carla Mendez");
        tag(upload, "Beto Ruiz");
        // The dialog from the last tag call is filtered in place.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.search_friend)).setText("die");
        ListView friends = dialog.findViewById(R.id.friend_list);
        // Typing filters the list at once: only one friend matches the text.
        assertEquals(1, friends.getAdapter().getCount());
        friends.performItemClick(null, 0, 0);
        assertTrue(row(friends, 0).startsWith("Diego Soto"));
        // row builds a fresh view from the adapter, so the check icon reflects the adapter's
        // tagged state rather than the clicked view.
        assertTrue(row(friends, 0).contains(upload.getString(R.string.icon_check)));
        upload.findViewById(R.id.upload).performClick();
        waitFor(upload::isFinishing);
        assertEquals(2, ParsePush.SENT.size());
        assertEquals("[pik_3]", ParsePush.SENT.get(0).getChannels().toString());
        assertEquals("[pik_4]", ParsePush.SENT.get(1).getChannels().toString());
        JSONArray mentions = get("/api/activities", "token-ana").getJSONArray("activities").getJSONObject(0)
                .getJSONArray("mentions");
        assertEquals(2, mentions.length());
    }

    /** Opens (or reopens) the friends dialog and taps the friend of that name. */
    private static void tag(UploadActivity upload, String name) {
        // Kept so the wait can tell when a new dialog has been shown; each click must create a new
        // dialog, or the wait fails.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        upload.findViewById(R.id.tag_friends).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ListView friends = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.friend_list);
        // Matches on the row's first line, the friend's name, and clicks the first match with its
        // position as both position and id.
        for (int i = 0; i < friends.getAdapter().getCount(); i++)
            if (row(friends, i).startsWith(name)) {
                friends.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(name + " not listed");
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, which texts then flattens into
        // lines.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started intent and keeps the last one aimed at the target, skipping
            // intents without a component. Drained intents are gone, so a later call on the same
            // activity sees only newer starts.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static JSONObject get(String path, String token) throws Exception {
        // The token goes in the Authorization header and chooses whose view of the data comes
        // back, as the notification read in the first test shows.
        HttpURLConnection con = (HttpURLConnection) new URL("http://api.service.example" + path).openConnection();
        con.setRequestProperty("Authorization", token);
        // A status that makes getInputStream throw fails the test with that exception.
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
