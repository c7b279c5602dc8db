/*
 * Stand-in for Crosswalk's XWalkView (a web renderer, not to be had here): Android's own WebView, which
 * Robolectric records (loads, bridge objects, scripts). load() tells the resource client once the page
 * has loaded; the web view's file chooser goes to the UI client's openFileChooser.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class XWalkView extends WebView {

    private XWalkResourceClient resourceClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(final String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "utf-8", url);
        }
        // This stub posts onLoadFinished for the next main-looper turn whatever the page does,
        // unlike Crosswalk, which calls it when loading actually ends.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resourceClient != null) {
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
            }
        });
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(final XWalkUIClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
                ValueCallback<Uri> uploadFile = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        callback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                };
                String acceptType = params == null ? "" : TextUtils.join(",", params.getAcceptTypes());
                String capture = params != null && params.isCaptureEnabled() ? "camera" : "";
                client.openFileChooser(XWalkView.this, uploadFile, acceptType, capture);
                return true;
            }
        });
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * This stub ignores the activity result, unlike Crosswalk, which needs it passed on for its
     * file chooser.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
