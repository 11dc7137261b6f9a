/*
 * Gives a RecyclerView a single click handler for all its rows. Each row attached to the window
 * gets the shared OnClickListener, which looks up the row's holder and forwards its adapter
 * position. The helper lives as a view tag, so addTo and removeFrom can find it again and repeated
 * addTo calls reuse it.
 */
package com.brirora.mobile.util.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brirora.mobile.R;

/**
 * Reports taps on the rows of a RecyclerView, with the row's adapter position. The helper is kept
 * as a tag of the RecyclerView, so addTo returns the same helper for the same view.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // The position is read at tap time, so it reflects inserts and moves made after
                // the row was bound.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Setting the listener on attach also covers rows created or recycled later, not only
            // those already on screen.
            view.setOnClickListener(rowClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        // Reuses the tagged helper, so a second addTo does not register a second attach listener.
        return support != null ? support : new ItemClickSupport(view);
    }

    public static void removeFrom(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support != null) {
            view.removeOnChildAttachStateChangeListener(support.attachListener);
            // Clearing the tag lets a later addTo build a fresh helper.
            view.setTag(R.id.item_click_support, null);
        }
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        // Returns this so the call can be chained after addTo.
        return this;
    }
}
