/*
 * Re-applies the window's style with its overlayMode whenever cross-window blur changes; the
 * enabled value itself is ignored.
 */
package lyrics.overlay;

import window.FloatingWindow;

import java.util.function.Consumer;

public final class BlurEnabledListener implements Consumer<Boolean> {

    public final FloatingWindow overlay;

    public BlurEnabledListener(FloatingWindow overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void accept(Boolean enabled) {
        overlay.applyStyle(overlay.overlayMode);
    }
}
