/*
 * Stand-in for Crosswalk's XWalkResourceClient: the web view's loading callbacks that the app overrides.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
