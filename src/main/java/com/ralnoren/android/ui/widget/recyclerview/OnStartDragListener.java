package com.ralnoren.android.ui.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for manual initiation of drag.
 *
 */
public interface OnStartDragListener {

    /**
     * Called when starting a drag is requested and the user has initiated the touch on a handle.
     *
     * @param viewHolder The holder for the view that represents the item to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
