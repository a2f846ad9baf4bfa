/*
 * Runs the game's activity once through the bridge calls in turn, with each step waiting for the
 * native callback it should record before the next one begins. Billing loads its catalogue and a
 * purchase is cancelled. Facebook then runs log-in, user, friends, a gift request, a request
 * check, share, auto post, publish permission and log-out.
 */
package com.sysator.boom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayBillingService;
import com.facebook.widget.FacebookServer;
import com.sysator.boom.iap.InAppPurchase;
import com.sysator.boom.sns.SNSManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the game's activity with the stand-ins and plays the native code's part once. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityExample {
    private static final String FACEBOOK = "nativeFacebookSessionCallback ";

    @Test
    public void play() throws Exception {
        // The billing service answers the activity's bind, so it must be registered before the
        // activity is built below.
        PlayBillingService play = PlayBillingService.bind(RuntimeEnvironment.getApplication());
        play.catalogue.put("com.sysator.boom.cashpack001", "$0.99");
        play.catalogue.put("com.sysator.boom.cashpack002", "$4.99");
        FacebookServer facebook = FacebookServer.start();
        facebook.user.put("id", "42").put("name", "Ann Lee").put("first_name", "Ann").put("last_name", "Lee").put("gender", "female");
        facebook.friends.put(new JSONObject("{id:'7',name:'Bo Chen',installed:true}")).put(new JSONObject("{id:'8',name:'Cy Diaz'}"));
        // One pending gift request from friend 7, with typed data 2:gold, for checkRequests to
        // deliver.
        facebook.requests.put(new JSONObject("{id:'99',message:'A gift',data:'2:gold',to:{id:'42',name:'Ann Lee'},from:{id:'7',name:'Bo Chen'}}"));
        // Already granted, so autoPost below can post without asking.
        facebook.permissions.add("publish_actions");
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();

        InAppPurchase.InitIAPSystem();
        NativeCode.await("OnItemLoaded com.sysator.boom.cashpack002");
        InAppPurchase.Buy("com.sysator.boom.cashpack001");
        ShadowActivity screen = shadowOf(game);
        // The service was never set to pay, so the purchase screen answers unpaid and this buy
        // ends as a failure.
        screen.callOnActivityResult(InAppPurchase.RETURN_INTENT_CODE, Activity.RESULT_CANCELED,
                play.purchaseScreen(screen.getNextStartedActivity()));

        SNSManager.loginWithFacebook();
        // Both this log-in and the later permission request open the SDK's log-in page, which the
        // server answers with success.
        facebook.logIn(game, null);
        // Each await names the code its step should record: 0 log-in, 2 user, 3 friends, 5
        // requests, 8 post, 9 permission, 1 log-out.
        NativeCode.await(FACEBOOK + "0 ");
        SNSManager.fetchUser();
        NativeCode.await(FACEBOOK + "2 ");
        SNSManager.fetchFriends(SNSManager.FRIEND_TYPE_ALL, 10);
        NativeCode.await(FACEBOOK + "3 ");
        SNSManager.sendRequestToFriends(SNSManager.REQUEST_TYPE_GIFT, "Have some gold", "7,8", "gold", "");
        facebook.answerDialog();
        SNSManager.checkRequests();
        NativeCode.await(FACEBOOK + "5 ");
        SNSManager.openShareDialog("https://boom.example/", "Boom", "New high score", "Beat it", "https://boom.example/icon.png");
        facebook.answerDialog();
        SNSManager.autoPost("I scored 9000", "https://boom.example/", "Boom", "New high score", "Beat it", "https://boom.example/icon.png");
        NativeCode.await(FACEBOOK + "8 ");
        SNSManager.requestPermissionPost();
        facebook.logIn(game, null);
        NativeCode.await(FACEBOOK + "9 ");
        SNSManager.logoutFromFacebook();
        NativeCode.await(FACEBOOK + "1 ");
    }
}
