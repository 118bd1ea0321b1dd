// Stand-in for the in-app billing service helper (Google Play In-app Billing), which can't be had
// here. It answers as a store where the user has bought nothing: set-up succeeds, the inventory
// holds no purchase and every purchase ends unpaid. Only a test's own call
// (setOwnedSkuForTest / setServiceAvailableForTest) changes that; the app never calls them.
package com.ralnoren.android.util.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static String ownedSkuForTest = null;
    private static boolean serviceAvailable = true;

    // The store answers later on the main thread, as the real service connection does.
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored; the real helper verifies purchase signatures with it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test hook: the store reports this sku (null: none) as bought by the user. */
    public static void setOwnedSkuForTest(String sku) {
        ownedSkuForTest = sku;
    }

    /** Test hook: with false the billing service is missing on the device and set-up fails. */
    public static void setServiceAvailableForTest(boolean available) {
        serviceAvailable = available;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final boolean available = serviceAvailable;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!available) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * There is no set-up check here; the real helper throws if set-up has not finished.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(ownedSkuForTest);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        final boolean paid = sku != null && sku.equals(ownedSkuForTest);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase());
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    public void dispose() {
    }
}
