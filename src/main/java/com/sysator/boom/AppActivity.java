/*
 * Hosts the game on Cocos2dxActivity and passes its lifecycle to the billing bridge
 * (InAppPurchase) and the Facebook bridge (SNSManager). Billing is joined in onCreate and released
 * in onDestroy, and the Facebook session follows resume, pause, save and destroy. Activity results
 * go to one bridge or the other by request code.
 */
package com.sysator.boom;

import android.content.Intent;
import android.os.Bundle;

import com.sysator.boom.iap.InAppPurchase;
import com.sysator.boom.sns.SNSManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: starts the engine and joins the billing and Facebook bridges to it. */
public class AppActivity extends Cocos2dxActivity {
    public static final String FACEBOOK_APP_ID = "1234567890";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppPurchase.Init(this, this);
        SNSManager.init(this, FACEBOOK_APP_ID, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SNSManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SNSManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SNSManager.onDestroy();
        InAppPurchase.Destroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing the session into the saved state lets a recreated activity reopen it, which
        // SNSManagerTest.sessionSurvivesTheActivity relies on.
        SNSManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase screen's code goes to billing; every other result, such as the
        // Facebook log-in's, goes to SNSManager.
        if (requestCode == InAppPurchase.RETURN_INTENT_CODE) {
            InAppPurchase.OnBuyResult(resultCode, data);
        } else {
            SNSManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
