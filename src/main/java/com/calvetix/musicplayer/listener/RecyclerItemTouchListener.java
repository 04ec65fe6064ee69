/*
 * A GestureDetector built in the constructor classifies each touch event that the RecyclerView
 * passes to onInterceptTouchEvent. A completed single tap makes the detector return true, and that
 * reports onItemClick for the row under the event. Long presses are reported from the detector's
 * own callback, which looks the row up again. Row positions come from getChildAdapterPosition,
 * which gives RecyclerView.NO_POSITION for a row that is being removed.
 */
package com.calvetix.musicplayer.listener;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into row callbacks with the row's adapter
 * position.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnPlaylistItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private final OnPlaylistItemClickListener listener;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView,
                                     final OnPlaylistItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the finishing
                // up event, which is how onInterceptTouchEvent recognises a tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press has no return path to the intercept method, so the row is found
                // here and the event is not consumed.
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row != null) {
                    listener.onItemLongClick(row, recyclerView.getChildAdapterPosition(row));
                }
            }
        });
    }

    /** A tap on a row is reported and consumed; everything else (scrolling) goes on. */
    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Events over empty space never reach the detector, because the row check comes first.
        if (row != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(row, recyclerView.getChildAdapterPosition(row));
            // Intercepting hands the rest of the gesture to onTouchEvent, which does nothing.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
