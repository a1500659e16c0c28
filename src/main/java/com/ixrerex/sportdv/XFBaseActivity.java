package com.ixrerex.sportdv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The base of the app's screens.
 */
public class XFBaseActivity extends Activity {

    /**
     * Not exported, and only senders holding the app's own signature permission reach it, which
     * also keeps other apps' broadcasts out on the levels that do not honour the flag.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null,
                Context.RECEIVER_NOT_EXPORTED);
    }
}
