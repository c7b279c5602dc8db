/*
 * Stand-in for Crosswalk's XWalkUIClient: the web view's UI callbacks that the app overrides.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }
}
