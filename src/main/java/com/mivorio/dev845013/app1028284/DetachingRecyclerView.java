/*
 * A RecyclerView that drops its adapter when it is detached from its window. Apart from that it
 * behaves like the stock widget, through the three standard view constructors.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current child views, so the list lets go
        // of its adapter and item views once it leaves the window.
        swapAdapter(null, true);
    }

}
