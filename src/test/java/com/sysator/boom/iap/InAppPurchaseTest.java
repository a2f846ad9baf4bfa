/*
 * Tests the billing bridge against a billing service that knows four packs. It covers binding and
 * unbinding with the activity, loading the catalogue after consuming owned purchases, starting a
 * purchase, and turning each purchase result into the native calls OnItemLoaded, OnBuyFail or
 * OnBuySuccess.
 */
package com.sysator.boom.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.sysator.boom.AppActivity;
import com.sysator.boom.NativeCode;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private static final String PACK = "com.sysator.boom.cashpack";
    private PlayBillingService play;
    private ActivityController<AppActivity> game;

    @Before
    public void start() {
        // The recorded calls are static and shared by every test, so each test starts from an
        // empty list.
        NativeCode.calls.clear();
        play = PlayBillingService.bind(RuntimeEnvironment.getApplication());
        play.catalogue.put(PACK + "001", "$0.99");
        play.catalogue.put(PACK + "002", "$1.99");
        play.catalogue.put(PACK + "010", "$9.99");
        play.catalogue.put(PACK + "011", "$10.99");
        // The service must be registered before setup, since the activity binds it in onCreate.
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void bindsPlayAndUnbindsWhenDestroyed() {
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        game.destroy();
        // Destroying the activity unbinds, through InAppPurchase.Destroy, the one connection bound
        // at start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void itemListConsumesOwnedThenLoadsEachPackTheStoreHolds() throws Exception {
        // An earlier purchase of pack 002 under the token old, which the load must consume.
        play.owned.put("old", PACK + "002");
        InAppPurchase.InitIAPSystem();
        NativeCode.await("OnItemLoaded " + PACK + "010");
        // Pack 011 is in the catalogue but is never reported, so the bridge does not ask for it;
        // the order is the order the bridge asks in.
        assertEquals(Arrays.asList("OnItemLoaded " + PACK + "001 $0.99", "OnItemLoaded " + PACK + "002 $1.99",
                "OnItemLoaded " + PACK + "010 $9.99"), NativeCode.calls);
        assertTrue(play.owned.isEmpty());
    }

    @Test
    public void buyStartsThePurchaseScreenOrFailsForAnUnknownSku() {
        InAppPurchase.Buy(PACK + "001");
        assertEquals(InAppPurchase.RETURN_INTENT_CODE, shadowOf(game.get()).getLastIntentSenderRequest().requestCode);
        InAppPurchase.Buy(PACK + "099");
        // Only the unknown sku, which the service answers with code 4, records a call; starting
        // the screen for 001 records none.
        assertEquals(Arrays.asList("OnBuyFail"), NativeCode.calls);
    }

    @Test
    public void purchaseResultFailsUnpaidSucceedsPaidAndFailsUnreadable() {
        InAppPurchase.Buy(PACK + "002");
        Intent screen = shadowOf(game.get()).getNextStartedActivity();
        ShadowActivity activity = shadowOf(game.get());
        activity.callOnActivityResult(InAppPurchase.RETURN_INTENT_CODE, Activity.RESULT_CANCELED, play.purchaseScreen(screen));
        play.setPaying(true);
        activity.callOnActivityResult(InAppPurchase.RETURN_INTENT_CODE, Activity.RESULT_OK, play.purchaseScreen(screen));
        activity.callOnActivityResult(InAppPurchase.RETURN_INTENT_CODE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{"));
        assertEquals(Arrays.asList("OnBuyFail", "OnBuySuccess " + PACK + "002 token1", "OnBuyFail"), NativeCode.calls);
        // The bought token is still owned, so the success path has not consumed it by this point.
        assertTrue(play.owned.containsKey("token1"));
    }
}
