// Stands in for AndroidX WebKit's boundary interface of the WebView statics.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
    String getVariationsHeader();
}
