/*
 * Writes debug lines to the Android log when AppConfig.debugEnabled was true at class load. The
 * log tag holds the given class name and the caller's line number, and the message holds the
 * caller's method name and the arguments, comma-separated.
 */
package app.download2;

import android.util.Log;

import app.core.AppConfig;

public abstract class DebugLog {

	private static boolean enabled = AppConfig.debugEnabled;

	public static void log(String cls, Object... args){
		if(!enabled){
			return ;
		}

		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		boolean inLambda = false;
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			if (stackTraceElement.getMethodName().startsWith("lambda")) {
				inLambda = true;
			}
		}
		// 在lambda中调用时，调用者位于更深的栈帧
		int level = 5;
		if(!inLambda) {
			level = 3;
		}
		StackTraceElement stackTrace = stackTraceElements[level];
		String method = stackTrace.getMethodName();

		String logCls = "(" + cls + ".java:" + stackTraceElements[3].getLineNumber() + ")";
		StringBuilder argsBuilder = new StringBuilder();
		for (Object arg : args) {
			argsBuilder.append(" ").append(arg).append(",");
		}
		if (args.length != 0) {
			argsBuilder.deleteCharAt(argsBuilder.length()-1);
		}
		Log.d(logCls, method + "()[" + argsBuilder + "]");
	}

}
