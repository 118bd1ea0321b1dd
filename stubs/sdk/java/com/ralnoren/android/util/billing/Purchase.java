// Stand-in for the in-app billing helper's purchase record (see IabHelper: the billing service
// can't be had here). Nothing reads its details, so it carries none.
package com.ralnoren.android.util.billing;

public class Purchase {

    Purchase() {
    }
}
