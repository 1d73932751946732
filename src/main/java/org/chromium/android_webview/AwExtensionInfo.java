/*
 * Describes an extension by the id, name, version, icon, type and flags passed to its constructor.
 */
package org.chromium.android_webview;

import android.graphics.Bitmap;

public class AwExtensionInfo {
    public AwExtensionInfo(String id, String name, String version, Bitmap icon, int type, int flags) {
    }
}
