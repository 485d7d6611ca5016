/*
 * Holds the activity plus two flags that decide whether a login success finishes now or when the
 * activity resumes.
 */
package lyrics.overlay;

import android.app.Activity;

/**
 * A login success from the Dart side. It completes at once while the activity is ready (resumed);
 * otherwise it is remembered and completed when the activity resumes.
 */
public final class LoginState {

    public final Activity activity;
    /**
     * Set by the activity's onResume; nothing here clears it.
     */
    public boolean ready;
    public boolean loginSuccess;

    public LoginState(Activity activity) {
        this.activity = activity;
    }

    /** Hands RESULT_OK back to whoever opened the activity and clears the remembered success. */
    public final void complete() {
        // Only sets the result; the activity is not finished here.
        activity.setResult(Activity.RESULT_OK);
        loginSuccess = false;
    }
}
