package com.norvario.rcp;

import android.app.Activity;

/**
 * Activity基础父类
 */
public class BaseActivity extends Activity {

    
}
