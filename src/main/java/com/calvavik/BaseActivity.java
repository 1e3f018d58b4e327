package com.calvavik;

import android.app.Activity;

/**
 * Base of the launch screen: a plain Activity, so the subclass can still call
 * requestWindowFeature before setContentView.
 */
public class BaseActivity extends Activity {
}
