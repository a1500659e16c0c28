package com.ixrerex.sportdv;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public class XFBaseActivity extends Activity {
}
