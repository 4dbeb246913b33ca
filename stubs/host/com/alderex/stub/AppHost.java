/*
 * Sets shared state before any activity starts: the backend and content handler, a default
 * Facebook token unless one is given, and a fixed last known GPS fix where a device would report
 * its own. Each later step waits in waitFor, which idles the main looper and sleeps in 20 ms
 * rounds up to 500 times, because sign-in, the feed and the notification complete only through
 * work queued after each call.
 */
package com.alderex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alderex.HomeActivity;
import com.alderex.LoginActivity;
import com.alderex.PushBroadcastReceiver;
import com.alderex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device that hosts the app: starts its launcher under Robolectric against the
 * backend stand-in, taps sign in, follows the app to its home screen and prints what each screen
 * shows. With the system property push (the JSON that Parse puts in com.parse.Data) it then
 * delivers that push as Parse would and prints the system notification and what tapping it opens.
 * Run by the README's start commands (mvn -q test -Dtest=AppHost); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        DeviceContent.install();
        if (System.getProperty("facebook.access_token") == null)
            System.setProperty("facebook.access_token", "token-ana");
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1332);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login);
        System.out.println("> tap sign in");
        login.findViewById(R.id.sign_in).performClick();
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null))
            throw new AssertionError("sign in did not open the home screen");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.ptr_listview);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
        show(home);
        if (System.getProperty("push") != null)
            push(context, System.getProperty("push"));
    }

    /** Delivers the payload on the signed-in user's channel, as Parse does, and prints the result. */
    private static void push(Context context, String data) throws InterruptedException {
        String channel = "pik_" + context.getSharedPreferences("MyPrefsFile", 0).getString("userId", "");
        System.out.println("> push on " + channel + ": " + data);
        context.sendBroadcast(new Intent(PushBroadcastReceiver.PUSH)
                .putExtra("com.parse.Channel", channel).putExtra("com.parse.Data", data));
        ShadowNotificationManager notices = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (!waitFor(() -> notices.size() > 0)) {
            System.out.println("== no notification");
            return;
        }
        for (Notification n : notices.getAllNotifications()) {
            System.out.println("== Notification: " + shadowOf(n).getContentTitle());
            System.out.println("  " + shadowOf(n).getContentText());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("> tap opens " + tap.getComponent().getClassName());
            for (String key : new TreeSet<>(tap.getExtras().keySet()))
                System.out.println("  " + key + " = " + tap.getExtras().get(key));
        }
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
