// Stand-in for the in-app billing helper's purchase record (see IabHelper: the billing service
// can't be had here).
package com.ralnoren.android.util.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}
