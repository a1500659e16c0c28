/*
 * Shows the given text as a short toast in the given context.
 */
package com.ixrerex.sportdv.util;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
