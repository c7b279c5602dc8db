/*
 * The first-launch guide: its start button clears the first-launch flag in the "rcp_data"
 * preferences and replaces the guide with the login screen.
 */
package com.norvario.rcp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * 首次启动时的引导页
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 记录已经启动过,下次启动不再显示引导页
                SharedPreferences.Editor editor = getSharedPreferences("rcp_data", 0).edit();
                editor.putBoolean(SplashScreen.IS_FIRST_LAUNCH, false);
                editor.apply();

                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                // finish removes the guide from the back stack, so Back on the login screen cannot
                // return to it.
                finish();
            }
        });
    }
}
