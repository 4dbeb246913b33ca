/*
 * Drives a Robolectric-built LoginActivity through its sign-in button, waits until it finishes,
 * then checks the user fields written to MyPrefsFile, the pik_1 push subscription and that
 * HomeActivity is the next activity started.
 */
package com.alderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParsePush;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends JobTest {

    @Test
    public void signInStoresTheUserAndOpensHome() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.sign_in).performClick();
        // The preferences and the started intent are read only once the activity is finishing, the
        // point this test treats as sign-in being done.
        waitFor(() -> login.get().isFinishing());
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("1", prefs.getString("userId", null));
        assertEquals("100001", prefs.getString("uid", null));
        assertEquals("Ana Torres", prefs.getString("userName", null));
        assertTrue(ParsePush.SUBSCRIBED.contains("pik_1"));
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
