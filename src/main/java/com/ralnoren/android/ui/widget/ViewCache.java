/*
 * Caches findViewById results on one base view in a SparseArray keyed by id; a null result is
 * stored but still reads as a miss, so that id is searched again on the next call.
 */
package com.ralnoren.android.ui.widget;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    private SparseArray<View> cachedViews;
    private View base;

    public ViewCache(View base) {
        cachedViews = new SparseArray<>();
        this.base = base;
    }

    public View getById(Integer id) {
        View v = cachedViews.get(id);

        if (v == null) {
            v = base.findViewById(id);
            cachedViews.put(id, v);
        }

        return v;
    }
}
