/*
 * Builds the extras Bundle for web pages. Each Bundle carries a Type from BundleType and a
 * PageUrl, and push bundles also carry the push payload.
 */
package com.norvario.rcp.utils;

import android.content.Context;
import android.os.Bundle;

public class BundleBuilder {

  /**
   * Type NORMAL marks an ordinary page open. The URL is stored as given.
   */
  public static Bundle normalPageUrl(String pageUrl) {
    Bundle bundle = new Bundle();
    bundle.putString("Type",BundleType.NORMAL);
    bundle.putString("PageUrl",pageUrl);

    return bundle;
  }

  public static Bundle pushExtra(String pushExtra,Context context) {
    Bundle bundle = new Bundle();
    bundle.putString("Type",BundleType.PUSH);
    String url = "https://portal.example/rcp/ui/phone/index.html";
    //分类标示
    String type = SPUtil.getInstance(context).getString(SPUtil.CLASSIFY_FLAG,null);
    // The classify flag "360" swaps the default portal page for the 360 page.
    if(type!=null && type.equals("360")){
      url = "https://splash.example/phone/360.html";
    }
    bundle.putString("PageUrl",url);
    bundle.putString("PushExtra",pushExtra);
    return bundle;
  }
}
