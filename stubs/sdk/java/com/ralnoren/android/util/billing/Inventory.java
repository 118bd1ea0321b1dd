// Stand-in for the in-app billing helper's inventory (see IabHelper: the billing service can't be
// had here). It holds the skus the store reports as bought.
package com.ralnoren.android.util.billing;

public class Inventory {

    private final String ownedSku;

    Inventory(String ownedSku) {
        this.ownedSku = ownedSku;
    }

    public boolean hasPurchase(String sku) {
        return sku != null && sku.equals(ownedSku);
    }
}
