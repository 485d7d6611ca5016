/*
 * Re-clamps the overlay window and applies its layout parameters, used both posted and called
 * inline.
 */
package layout;

import android.view.View;
import android.view.WindowManager;

import kotlin.ResultKt;
import lyrics.overlay.LyricsOverlay;

/**
 * Posted after a size change, and run directly while dragging: clamps the overlay to the screen
 * again with its laid-out size.
 */
public final class ReLayoutRunnable implements Runnable {

    public final int kind;
    public final View root;
    public final WindowManager.LayoutParams params;

    public ReLayoutRunnable(int kind, View root, WindowManager.LayoutParams params) {
        this.kind = kind;
        this.root = root;
        this.params = params;
    }

    @Override
    public final void run() {
        // Clamps params in place, so the clamped values are what gets applied below.
        LyricsOverlay.clampToScreen(root, params);
        try {
            // After the overlay is removed this is null and nothing is applied.
            if (LyricsOverlay.overlay != null) {
                LyricsOverlay.overlay.applyLayoutParams(params);
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }
}
