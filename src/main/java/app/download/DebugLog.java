/*
 * Writes one debug line per call. The tag has the form "(Tag.java:line)", and the message names
 * the calling method and lists the arguments. Nothing is written when debugging was off at class
 * load.
 */
package app.download;

import android.util.Log;

import app.core.AppConfig;

public abstract class DebugLog {

    /**
     * Read once at class load; later changes to AppConfig.debugEnabled are not seen.
     */
    private static boolean debugEnabled = AppConfig.debugEnabled;

    public static void log(String tag, Object... args) {
        if (!debugEnabled) {
            return;
        }
        // The method name and line number are read from fixed stack depths. These depths assume
        // the caller of log sits at index 3.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int lambdaFrames = 0;
        for (StackTraceElement item : stackTrace) {
            if (item.getMethodName().startsWith("lambda")) {
                lambdaFrames++;
            }
        }
        // calls from inside a lambda sit two frames deeper
        String methodName = lambdaFrames == 0 ? stackTrace[3].getMethodName() : stackTrace[5].getMethodName();
        // The line number always comes from index 3, even when the method name was taken from
        // index 5.
        String tagSpec = "(" + tag + ".java:" + stackTrace[3].getLineNumber() + ")";
        StringBuilder params = new StringBuilder();
        for (Object item : args) {
            params.append(" ").append(item).append(",");
        }
        if (args.length != 0) {
            // Drops the trailing comma. For example, args (1, "a") build " 1, a," and the logged
            // text becomes "caller()[ 1, a]".
            params.deleteCharAt(params.length() - 1);
        }
        Log.d(tagSpec, methodName + "()[" + params + "]");
    }
}
