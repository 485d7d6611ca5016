/*
 * Single-method callback invoked by an action button's click listener.
 */
package callbacks;

/** What an action button of the lyrics overlay does when it is clicked. */
public interface ActionCallback {
    void onAction();
}
