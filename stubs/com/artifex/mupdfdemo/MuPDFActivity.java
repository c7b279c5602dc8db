/*
 * Stand-in for the MuPDF viewer (a PDF renderer, not to be had here): shows which file it was given.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getData().getPath());
        TextView text = new TextView(this);
        text.setText(file.getName() + " (" + file.length() + " bytes)");
        setContentView(text);
    }
}
