package com.sysator.boom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayBillingService;
import com.sysator.boom.iap.InAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the game's activity with the stand-ins and plays the native code's part once. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityExample {
    @Test
    public void play() throws Exception {
        PlayBillingService play = PlayBillingService.bind(RuntimeEnvironment.getApplication());
        play.catalogue.put("com.sysator.boom.cashpack001", "$0.99");
        play.catalogue.put("com.sysator.boom.cashpack002", "$4.99");
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();

        InAppPurchase.InitIAPSystem();
        NativeCode.await("OnItemLoaded com.sysator.boom.cashpack002");
        InAppPurchase.Buy("com.sysator.boom.cashpack001");
        ShadowActivity screen = shadowOf(game);
        screen.callOnActivityResult(InAppPurchase.RETURN_INTENT_CODE, Activity.RESULT_CANCELED,
                play.purchaseScreen(screen.getNextStartedActivity()));
    }
}
