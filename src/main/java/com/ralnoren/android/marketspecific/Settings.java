package com.ralnoren.android.marketspecific;

import java.util.Locale;

/**
 * Settings of the market this build is for: Sweden.
 */
public class Settings {

    /**
     * Fixed market locale, the same whatever the device language.
     */
    public static final Locale APP_LOCALE = new Locale("sv", "SE");

    /**
     * False until setBillingAvailable(true). While false, MainActivity answers every purchase with
     * error.
     */
    private static boolean billingAvailable = false;

    /**
     * The store's public key for the subscription check. No key is part of this code, so none is
     * handed over.
     */
    public static String getBillingLicenseKey() {
        return null;
    }

    public static void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    public static boolean isBillingAvailable() {
        return billingAvailable;
    }
}
