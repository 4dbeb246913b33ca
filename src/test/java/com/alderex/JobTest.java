/*
 * Sets up the shared ground for the job tests that extend it. Before each test it starts and
 * resets BackendServer, installs DeviceContent, clears the Facebook session and the recorded
 * pushes and subscriptions, and gives both location providers a fresh fix. Subclasses call signIn
 * before building an activity, use waitFor to pump the main looper until background work answers,
 * and use texts to assert on what views show.
 */
package com.alderex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderex.stub.BackendServer;
import com.alderex.stub.DeviceContent;
import com.facebook.Session;
import com.parse.ParsePush;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Common ground of the job tests: the backend stand-in with its seed, Ana (user 1) as the
 * Facebook user, a device location near the seeded venues, the device's URL content handling and
 * an empty push recorder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /**
     * The application context, set in setUpBackend and used for preferences and system services.
     */
    protected Context context;

    @Before
    public void setUpBackend() throws Exception {
        // Tests rely on seeded counts such as a five-row first page and nine activities, so the
        // backend is reset before every test.
        BackendServer.start();
        BackendServer.reset();
        DeviceContent.install();
        // Set before any session opens; MakePikJobTest sends the same token when it reads the
        // backend directly.
        System.setProperty("facebook.access_token", "token-ana");
        // Cleared so that each test stays signed out until it calls signIn.
        Session.setActiveSession(null);
        ParsePush.SENT.clear();
        ParsePush.SUBSCRIBED.clear();
        context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(19.4326);
            here.setLongitude(-99.1332);
            here.setTime(System.currentTimeMillis());
            // Both providers are enabled and share the same fix, so whichever provider is queried
            // returns this position.
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).setLastKnownLocation(provider, here);
        }
    }

    /** What the sign-in leaves behind: Ana stored and her session open. */
    protected void signIn() {
        // commit writes synchronously, so the values are in place before any activity reads them.
        context.getSharedPreferences("MyPrefsFile", 0).edit().putString("userId", "1")
                .putString("uid", "100001").putString("userName", "Ana Torres").commit();
        // Opens the session with no activity and no login UI. Tests call this again to restore
        // working requests after clearing the session.
        Session.openActiveSession((Activity) null, false, null);
    }

    /**
     * Opens the home screen and waits for its first page, whose answer stores the notification
     * count. Choosing a section before that would replace Home while its load is under way.
     */
    protected HomeActivity openHomeAndWaitForFeed() {
        return homeControllerAfterFeed().get();
    }

    /** The same, kept in its controller so that a test can recreate the home screen. */
    protected ActivityController<HomeActivity> homeControllerAfterFeed() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // contains rather than a value check, since any stored count marks that the first page has
        // answered.
        waitFor(() -> context.getSharedPreferences("MyPrefsFile", 0).contains("notification_count"));
        return controller;
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        // A 15-second wall-clock limit. Each round idles the main looper, tests the condition,
        // then sleeps 20 ms so background threads can finish their requests.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so a caller never continues past a wait that timed out.
        fail("condition not reached");
    }

    /** Every text shown under the view, for assertions on what a screen says. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Walks the tree depth first and ends each text with a newline, so a list row reads as
        // separate lines, which is what the startsWith and matches checks expect.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
