/*
 * Draws three dots across the view and, once shown, changes which dot is large on a runnable that
 * reposts itself until hide is called.
 */
package com.calvetix.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.nu.musicfm.ofline.R;

/** Three dots in a row; the large one moves to the next dot every STEP_MS while running. */
public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 3;
    private static final long STEP_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // step runs 0, 1, 2, 0, and so on, and invalidate makes onDraw enlarge the new dot.
            step = (step + 1) % DOTS;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    /** Shows the view and starts the animation. */
    public void show() {
        setVisibility(VISIBLE);
        // Removing first keeps repeated show calls from queuing a second tick, which would double
        // the speed.
        removeCallbacks(tick);
        postDelayed(tick, STEP_MS);
    }

    /** Stops the animation and hides the view. */
    public void hide() {
        removeCallbacks(tick);
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        // Each dot gets a cell one third of the width wide. For example, width 90 and height 20
        // give cell 30 and radius 10, so the large dot has radius 10 and the others 5, centred at
        // x 15, 45 and 75.
        float radius = Math.min(cell, getHeight()) / 2f;
        for (int i = 0; i < DOTS; i++) {
            float r = i == step ? radius : radius / 2f;
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, r, paint);
        }
    }
}
