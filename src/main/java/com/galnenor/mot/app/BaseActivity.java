/*
 * An empty Activity subclass that adds no fields or behavior.
 */
package com.galnenor.mot.app;

import android.app.Activity;

public class BaseActivity extends Activity {
}
