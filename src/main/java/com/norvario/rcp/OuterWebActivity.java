/*
 * Shows one external web page in a Crosswalk XWalkView: the caller supplies the address as the
 * "PageUrl" extra, and the close button finishes the activity to return to the caller.
 */
package com.norvario.rcp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.xwalk.core.XWalkView;

/**
 * 这是一个专门为打开外部的网页而存在的Activity
 */
public class OuterWebActivity extends Activity {

    public XWalkView mXWalkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outer_web);
    }

    /**
     * View setup happens here, after onCreate has inflated the layout; passing 0 to
     * setSystemUiVisibility clears every system UI flag, so status and navigation bars stay shown.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // 初始化WebView
        mXWalkView = findViewById(R.id.baseWebView);

        // 初始化系统状态设置
        mXWalkView.setSystemUiVisibility(0);


        // 从连接收到的Bundle中取出其中的PageUrl参数,然后加载该页面
        Bundle bundle = this.getIntent().getExtras();
        // The starting intent must carry extras holding "PageUrl"; with no extras at all,
        // getExtras returns null.
        mXWalkView.load(bundle.getString("PageUrl"), null);

        // "完成"按钮的回调方法,跳转回之前创建的页面去
        ImageButton button = findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
