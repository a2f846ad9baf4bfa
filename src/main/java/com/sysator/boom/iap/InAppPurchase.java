/*
 * Connects a native game layer to Google Play's In-app Billing service, version 3, and keeps all
 * of its state in static fields. Init binds to the Play Store service, and the ServiceConnection
 * later stores the binder in mService and sets mIsServiceConnected. InitIAPSystem checks that flag
 * and starts a thread that consumes owned purchases and then reports the price of each numbered
 * item pack to native code. Buy launches the store's purchase screen on the stored activity, and
 * the activity's result must be passed to OnBuyResult, which reports success or failure back to
 * native code.
 */
package com.sysator.boom.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchase {
    /**
     * Set by Init and used by Buy to start the purchase screen, so Init must run before any
     * purchase.
     */
    public static Activity mActivity;
    private static Context mContext;
    /**
     * Stays null until onServiceConnected runs. RequestItemsList and Buy call it without a null
     * check, so they depend on the connection being up.
     */
    private static IInAppBillingService mService = null;

    private static String ItemPackPrefix = "cashpack";
    /**
     * Packs are queried with suffixes 001 up to this value, 010.
     */
    private static int MAX_ITEM_PACKS = 10;
    private static int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Compared with the RESPONSE_CODE extra, a billing response code where 0 means success. The
     * Activity resultCode passed to OnBuyResult is not checked.
     */
    private static int RESULT_OK = 0;
    /**
     * Request code for the purchase screen. The host activity's onActivityResult must match it and
     * pass the result to OnBuyResult.
     */
    public static int RETURN_INTENT_CODE = 2112;

    private static boolean mDoneLoadingItemsList = false;
    /**
     * Set only in onServiceConnected, and it is the only gate InitIAPSystem checks.
     */
    private static boolean mIsServiceConnected = false;

    public static void Init(Activity activity, Context _context) {
        Log.i("InAppPurchase", "Init");
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which Android 5.0 and later require for
        // bindService.
        serviceIntent.setPackage("com.android.vending");

        // Binding is asynchronous. mService is filled in later by onServiceConnected, so calling
        // InitIAPSystem straight after Init finds the flag false and does nothing.
        _context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        mContext = _context;
        mActivity = activity;
    }

    public static void InitIAPSystem() {
        Log.i("InAppPurchase", "InitIAPSystem mIsServiceConnected " + (mIsServiceConnected ? "TRUE":"FALSE"));
        if (mIsServiceConnected) {
            // The billing calls are blocking IPC, so they run off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestItemsList(mContext);
                }
            }).start();
        }
    }

    public static void Destroy(Context context) {
        // A non-null mService shows that the connection is up. Without one, there is nothing to
        // unbind.
        if (mService != null) {
            Log.i("InAppPurchase", "Destroy");
            context.unbindService(mServiceConn);
        }
    }

    ////////////////////////////////////////////////////
    // QUERY ITEMS
    ////////////////////////////////////////////////////

    public static void RequestItemsList(Context context) {

        // Consume any purchases the user still owns
        try {
            // Owned items are consumed first so that consumable packs bought earlier can be bought
            // again. The continuation token is null, so only the first page of owned items is
            // read.
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.i("InAppPurchase","RequestItemsList ownedItems response " + response);


            // 0 is the billing result for OK. Any other code skips consuming and goes straight on
            // to the price queries.
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i=0; i < purchaseDataList.size(); i++) {
                    Log.i("InAppPurchase","RequestItemsList i " + i);
                    String purchaseData = purchaseDataList.get(i);
                    Log.i("InAppPurchase","RequestItemsList purchaseData received");
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String token = jo.getString("purchaseToken");
                        String OwnSku = jo.getString("productId");
                        try {
                            // A failed consume is only logged, and the loop moves on to the next
                            // owned item.
                            response = mService.consumePurchase(3, mContext.getPackageName(), token);
                            Log.e("InAppPurchase", "Reconsumable sku " + OwnSku + " is " + (response == 0 ? "success" : "fail"));
                        } catch (RemoteException e) {
                            Log.e("InAppPurchase", "Reconsumable sku " + OwnSku + " fail");
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        Log.e("In-app billing", "JSONException 2");
                        e.printStackTrace();
                        // The first purchase record that is not valid JSON stops the consuming of
                        // any records after it.
                        break;
                    }

                }

            }
        } catch (RemoteException e) {
            Log.e("In-app billing", "RemoteException 2");
            e.printStackTrace();
        }

        for (int i=1; i <= MAX_ITEM_PACKS; i++) {
            ArrayList<String> skuList = new ArrayList<String> ();
            String itempackname = context.getPackageName() + "." + ItemPackPrefix;
            // For example, i = 7 gives "<package name>.cashpack007", because %03d pads the number
            // to three digits.
            itempackname += String.format("%03d", i);
            skuList.add(itempackname);
            Log.i("InAppPurchase","itempackname " + itempackname);


            try {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // One IPC request is made per SKU, so there are up to ten calls. A SKU the store
                // doesn't know comes back in an empty DETAILS_LIST, and no callback is made for
                // it.
                Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                Log.i("InAppPurchase","response " + response);
                if (response == 0) {

                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    Log.i("InAppPurchase","RequestItemsList1");

                    for (String thisResponse : responseList) {

                        Log.i("InAppPurchase","RequestItemsList2");
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            mDoneLoadingItemsList = true;
                            Log.i("InAppPurchase","sku " + sku + " price " + price);
                            // The native callback is called on the background thread, once for
                            // each SKU that has details.
                            OnItemLoaded(sku, price);
                        } catch (JSONException e) {
                            Log.e("In-app billing", "JSONException");
                            e.printStackTrace();
                            break;
                        }
                    }

                }
            } catch (RemoteException e) {
                Log.e("In-app billing", "RemoteException");
                e.printStackTrace();
                // A RemoteException stops the queries for all remaining packs, while a bad
                // response code only skips the current pack.
                break;
            }
        }
        Log.i("InAppPurchase","RequestItemsList end");
    }

    ////////////////////////////////////////////////////
    // BUY CALL
    // Buy Call from game
    ////////////////////////////////////////////////////

    public static void Buy(String itempackid) {
        Log.i("InAppPurchase", "Start to buy itempackid " + itempackid);
        try {
            // An empty string is sent as the developer payload.
            Bundle bundle = mService.getBuyIntent(3, mContext.getPackageName(), itempackid, "inapp", "");
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            int response = bundle.getInt("RESPONSE_CODE");
            Log.i("InAppPurchase", "bundle " + bundle + " response " + response);

            if (response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    // The store sends its result to the activity's onActivityResult with request
                    // code RETURN_INTENT_CODE. Success is reported later, from OnBuyResult.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), RETURN_INTENT_CODE, new Intent(), 0, 0, 0);
                    Log.i("InAppPurchase", "start purchase session");

                } catch (IntentSender.SendIntentException e) {
                    Log.e("InAppPurchase", "SendIntentException");
                    OnBuyFail();
                }

            }
            else {
                Log.i("InAppPurchase", "OnBuyFail 1");
                OnBuyFail();
            }

        }
        catch (RemoteException e) {
            Log.e("In-app billing", "RemoteException");
            e.printStackTrace();
            OnBuyFail();
        }
    }

    /**
     * These are implemented in native code, which must be loaded before any of these methods run.
     */
    private native static void OnItemLoaded(String sku, String price);
    private native static void OnBuySuccess(String sku, String token);
    private native static void OnBuyFail();

    ////////////////////////////////////////////////////
    // CALL BACKS
    // Buy results
    ////////////////////////////////////////////////////

    public static void OnBuyResult(int resultCode, Intent data) {
        Log.i("InAppPurchase", "OnBuyResult");
        // A missing RESPONSE_CODE extra reads as 0, the same value as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        Log.i("InAppPurchase", "responseCode " + responseCode + " dataSignature " + dataSignature);
        if (responseCode == RESULT_OK) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                String token = jo.getString("purchaseToken");
                Log.i("InAppPurchase","You have bought the " + sku + ". Excellent choice, adventurer!");
                // The purchase token is passed to native code along with the SKU.
                OnBuySuccess(sku, token);
            }
            catch (JSONException e) {
                Log.e("InAppPurchase", "Failed to parse purchase data.");
                e.printStackTrace();
                OnBuyFail();

            }
        }
        else {
            Log.i("InAppPurchase", "OnBuyFail 2");
            OnBuyFail();
        }



    }


    ////////////////////////////////////////////////////
    // THE SERVICE CONNECTION
    // Wait for the service to get ready before doing
    // any request
    ////////////////////////////////////////////////////

    private static ServiceConnection mServiceConn = new ServiceConnection() {

        @Override

        public void onServiceDisconnected(ComponentName name) {
            Log.i("ServiceConnection","onServiceDisconnected");
            // After a disconnect, mService is null, and Buy or RequestItemsList must not run until
            // onServiceConnected sets it again.
            mService = null;
        }

        @Override

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ServiceConnection","onServiceConnected");
            // asInterface wraps the binder in the AIDL proxy that the billing calls go through.
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsServiceConnected = true;
        }

    };
}
