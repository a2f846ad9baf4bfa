/*
 * Stand-in for the game's native code: Robolectric shadows of the bridges' native callbacks, which
 * keep each call in order and print it as a line.
 */
package com.sysator.boom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysator.boom.iap.InAppPurchase;
import com.sysator.boom.sns.SNSManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeCode {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Waits up to 20 s, running the main looper, until native code has received a call that starts so.
     * The waits are counted: in this instrumented package System.currentTimeMillis is Robolectric's
     * clock, which stands still.
     */
    public static void await(String call) throws InterruptedException {
        for (int waited = 0; waited < 2000; waited++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String received : calls) {
                if (received.startsWith(call)) {
                    return;
                }
            }
        }
        throw new AssertionError("native code did not receive " + call + "; it has " + calls);
    }

    static void record(String call) {
        calls.add(call);
        System.out.println(call);
    }

    @Implements(InAppPurchase.class)
    public static class Billing {
        @Implementation
        protected static void OnItemLoaded(String sku, String price) {
            record("OnItemLoaded " + sku + " " + price);
        }

        @Implementation
        protected static void OnBuySuccess(String sku, String token) {
            record("OnBuySuccess " + sku + " " + token);
        }

        @Implementation
        protected static void OnBuyFail() {
            record("OnBuyFail");
        }
    }

    @Implements(SNSManager.class)
    public static class Facebook {
        @Implementation
        protected static void nativeFacebookSessionCallback(int responseCode, String str) {
            record("nativeFacebookSessionCallback " + responseCode + " " + str);
        }
    }
}
