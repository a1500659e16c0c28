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
		boolean flag = false;
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			// Any lambda frame anywhere on the stack counts, not just the caller's.
			if (stackTraceElement.getMethodName().startsWith("lambda")) {
				flag = true;
			}
		}
		// 在lambda中调用时，调用者位于更深的栈帧
		int level = 5;
		if(!flag) {
			level = 3;
		}
		// Frame 3 is treated as the caller; when a lambda is seen, only the method name moves to
		// frame 5.
		StackTraceElement stackTrace = stackTraceElements[level];
		String method = stackTrace.getMethodName();

		String logCls = "(" + cls + ".java:" + stackTraceElements[3].getLineNumber() + ")";
		StringBuilder args_sb = new StringBuilder();
		for (Object arg : args) {
			args_sb.append(" ").append(arg).append(",");
		}
		if (args.length != 0) {
			args_sb.deleteCharAt(args_sb.length()-1);
		}
		Log.d(logCls, method + "()[" + args_sb + "]");
	}

}
