package com.alderex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.alderex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device that hosts the app: starts its launcher under Robolectric against the
 * backend stand-in, taps sign in, follows the app to its home screen and prints what each screen
 * shows. Run by the README's start command (mvn -q test -Dtest=AppHost); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer.start();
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
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (next == null) throw new AssertionError("sign in did not open the home screen");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.ptr_listview);
        for (int i = 0; i < 500 && (feed.getAdapter() == null || feed.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        show(home);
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
