/*
 * Stand-in for the zxing camera scanner (a device, not to be had here): the code is typed in place of the
 * camera; "确定" returns RESULT_OK with it as codedContent, beside the caller's extras.
 */
package com.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("二维码内容");
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent().putExtras(getIntent());
                data.putExtra("codedContent", code.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(done);
        setContentView(layout);
    }
}
