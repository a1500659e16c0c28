package app.log;

import android.util.Log;

import app.core.AppConfig;

public abstract class DebugLog {

    /**
     * Read once at class load; later changes to AppConfig.debugEnabled are not seen.
     */
    private static boolean enabled = AppConfig.debugEnabled;

    public static void debug(String key, Object... items) {
        if (!enabled) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        boolean isLambda = false;
        // Only the calling frame decides; a lambda further up the stack does not.
        if (elements[3].getMethodName().startsWith("lambda")) {
            isLambda = true;
        }

        // The calling method sits deeper in the stack when invoked from a lambda
        int level = (isLambda)? 5 : 3;
        String method = elements[level].getMethodName();
        // The line number always comes from index 3, even when the method name is taken from index
        // 5.
        String cls = "(" + key + ".java:" + elements[3].getLineNumber() + ")";

        for (Object item: items) {
            sb.append(" ").append(item).append(",");
        }

        // Drops the trailing comma: items 1 and "a" give "[ 1, a]".
        if (items.length != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        String content = String.format("%s()[%s]", method, sb.toString());
        Log.d(cls, content);
    }
}
