package com.android.vending.billing;

import android.os.Bundle;

/** Google Play's in-app billing service, as InAppPurchase calls it. */
interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle) = 1;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
