/*
 * A VideoView that takes the full size its parent allows instead of keeping the video's aspect
 * ratio.
 */
package com.norvario.rcp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满全屏的VideoView(启动视频)
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
