package io.flutter.plugin.editing;

import android.media.MediaRouter2;

public final class a_2 {
    public static MediaRouter2.RouteCallback g(Object callback) {
        return (MediaRouter2.RouteCallback) callback;
    }

    public static MediaRouter2.ControllerCallback f(Object callback) {
        return (MediaRouter2.ControllerCallback) callback;
    }
}
