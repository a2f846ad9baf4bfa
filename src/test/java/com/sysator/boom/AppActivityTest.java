/*
 * Checks that starting the activity opens a Facebook session under the game's app id and binds a
 * service in the Play Store's package.
 */
package com.sysator.boom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startJoinsSessionAndBilling() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(AppActivity.FACEBOOK_APP_ID, Session.getActiveSession().getApplicationId());
        // The billing bind is the first service start recorded for the application.
        Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.vending", bind.getPackage());
    }
}
