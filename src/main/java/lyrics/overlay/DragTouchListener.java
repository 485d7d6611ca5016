/*
 * Drags the overlay window by rewriting the shared layout parameters and re-clamping them on each
 * move. State is kept per gesture in the fields: down sets it, moves past the slop start the drag,
 * and any other action ends the gesture. Only a gesture that became a drag consumes events, so a
 * plain tap still clicks.
 */
package lyrics.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import kotlin.math.MathKt;
import layout.ReLayoutRunnable;

/**
 * Moves the overlay window with the finger. Until the finger has moved past the touch slop the
 * touch is not consumed, so a tap still reaches the view's click listener.
 */
public final class DragTouchListener implements View.OnTouchListener {

    /**
     * Raw screen coordinates, so moving the window under the finger does not shift the reference
     * point.
     */
    private float downX;
    private float downY;
    /**
     * Window position at touch down; every move is measured from this, not from the last move.
     */
    private int startX;
    private int startY;
    private boolean dragging;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        final WindowManager.LayoutParams params = LyricsOverlay.layoutParams;
        // With no overlay shown, nothing is consumed.
        if (params == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                // Not consuming the down event lets the view still register a press and click.
                return false;
            case MotionEvent.ACTION_MOVE:
                final float dx = event.getRawX() - downX;
                final float dy = event.getRawY() - downY;
                final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // Compares squared distances to avoid a square root. With slop 8 the limit is 64:
                // a move of (5, 6) gives 61 and stays a tap, while (6, 6) gives 72 and starts a
                // drag.
                if (!dragging && dx * dx + dy * dy > slop * slop) {
                    dragging = true;
                    // The view that was pressed no longer gets a click.
                    view.cancelLongPress();
                    view.setPressed(false);
                }
                if (dragging) {
                    // Start position plus the total delta, so rounding does not build up across
                    // moves.
                    params.x = startX + MathKt.roundToInt(dx);
                    params.y = startY + MathKt.roundToInt(dy);
                    if (LyricsOverlay.rootLayout != null) {
                        // Runs inline and is not posted, so the window is clamped on every move.
                        new ReLayoutRunnable(2, LyricsOverlay.rootLayout, params).run();
                    }
                }
                // Move events are consumed only once dragging.
                return dragging;
            default:
                // Up, cancel and every other action return whether this gesture dragged, so the up
                // event ending a drag is consumed and no click fires. The flag is then reset for
                // the next gesture.
                final boolean consumed = dragging;
                dragging = false;
                return consumed;
        }
    }
}
