/*
 * Process-wide handler for uncaught exceptions, installed by init, that logs the crash and then
 * passes it on. It keeps the handler it replaced and delegates to it after logging, so the
 * platform's normal crash handling still runs. If there was no earlier handler, it ends the
 * process itself.
 */
package com.mellavex.esenface.util;

import android.content.Context;

import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.util.util.Util;

/**
 * 未捕获异常的处理：记录到异常日志（数据库和 SD 卡文件），再交给系统默认的处理器结束应用。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created eagerly, so getInstance always returns the same object.
	 */
	private static CrashHandler instance = new CrashHandler();

	/**
	 * The handler that was in place before init; null if none was set.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * Takes over from the system's handler, which ends the app after this one has recorded the
	 * exception. A second call keeps the system's handler rather than itself.
	 */
	public void init(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Logging runs in its own try, so a failure while logging cannot stop the hand-off
			// below.
			LogUtil.addExceptionLog(ex.getMessage(), Util.getStackTrace(ex));
			// Wraps an Error in an Exception, because recordLogByFile takes an Exception.
			LogUtil.recordLogByFile(ex instanceof Exception ? (Exception) ex : new Exception(ex));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no previous handler, the process is killed directly so it does not continue
			// after the crash.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
