/*
 * Click listener that hands every click to its callback.
 */
package lyrics.overlay;

import android.view.View;

import callbacks.ActionCallback;

/** Runs an action button's callback on click. */
public final class ActionClickListener implements View.OnClickListener {

    public final ActionCallback callback;

    public ActionClickListener(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is not passed on; the callback alone decides what happens.
        callback.onAction();
    }
}
