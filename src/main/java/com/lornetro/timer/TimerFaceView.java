/*
 * Draws a TimerItem through TimerArt and, while the item is running and visible, keeps redrawing
 * itself. Each onDraw queues one delayed frame, 34 ms for "balanced" quality and 50 ms otherwise.
 * The frame invalidates only if animation is still allowed. The pending flag keeps at most one
 * frame queued, and cancel removes it when the view is deactivated, detached or hidden.
 */
package com.lornetro.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class TimerFaceView extends View {
    private final TimerArt art = new TimerArt();
    private TimerItem item;
    private boolean active;
    private boolean pending;
    private final Runnable frame = () -> {
        pending = false;
        if (animated()) invalidate();
    };

    public TimerFaceView(Context context) {
        super(context);
        // The face is excluded from accessibility.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    public void setItem(TimerItem value) { item = value; invalidate(); }
    public void setActive(boolean value) { active = value; if (!value) cancel(); else invalidate(); }
    private boolean animated() {
        // Animation runs only for a running item while the view is active, attached, shown and its
        // window is visible.
        return active && item != null && item.state.equals("running") && isAttachedToWindow()
            && isShown() && getWindowVisibility() == VISIBLE;
    }
    private void cancel() { removeCallbacks(frame); pending = false; }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (item == null) return;
        boolean animate = animated();
        art.draw(canvas, item, getContext(), animate);
        if (animate && !pending) {
            pending = true;
            postDelayed(frame, TimerStore.preferences(getContext()).getString("quality", "economy")
                .equals("balanced") ? 34 : 50);
        }
    }
    @Override protected void onDetachedFromWindow() { cancel(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // May be called from the superclass constructor before fields are initialized.
        if (frame != null) {
            if (visibility != VISIBLE) cancel(); else invalidate();
        }
    }
}
