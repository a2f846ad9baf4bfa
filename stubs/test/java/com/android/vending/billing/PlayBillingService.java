/*
 * Stand-in for Google Play's billing service and its purchase screen: a catalogue (sku and price)
 * and the purchases owned, as its caller gives them. The screen answers unpaid unless a test's own
 * call has set it to pay.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    public final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    public final Map<String, String> owned = new LinkedHashMap<String, String>();
    private final Application application;
    private boolean paying;
    private int tokens;

    private PlayBillingService(Application application) {
        this.application = application;
    }

    /** Makes a stand-in that answers the BIND intent of Play's billing service. */
    public static PlayBillingService bind(Application application) {
        PlayBillingService service = new PlayBillingService(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                // Each detail holds only productId and price, where Play's service also gives
                // title, description, type and more; this stub ignores the api version, package
                // name and type arguments throughout.
                details.add(json(sku, "price", catalogue.get(sku)));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return answer(4);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<String>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            purchases.add(json(purchase.getValue(), "purchaseToken", purchase.getKey()));
        }
        Bundle answer = answer(0);
        // Play's service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST; this
        // stub gives only the data list and ignores the continuation token.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** The purchase screen's result data for the screen that the buy intent started. */
    public Intent purchaseScreen(Intent screen) {
        if (!paying) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String sku = screen.getStringExtra("sku");
        String token = "token" + ++tokens;
        owned.put(token, sku);
        // Play's result also carries INAPP_DATA_SIGNATURE; this one carries none.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(sku, "purchaseToken", token));
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static String json(String sku, String key, String value) {
        try {
            return new JSONObject().put("productId", sku).put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
