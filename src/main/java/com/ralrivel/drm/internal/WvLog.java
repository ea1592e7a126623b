package com.ralrivel.drm.internal;

import android.util.Log;

/**
 * Logging helper for the DRM internals.
 * <p>
 * Messages at or below the configured {@link LogLevel} are prefixed with the
 * calling class, method and line number and written as error level Android logs.
 * Both error and warn use error level Android logs.
 */
public final class WvLog  
{
    /**
     * With WARN as the level, ERROR and WARN messages are logged and DEBUG and above are dropped.
     */
    private static LogLevel logLevel = LogLevel.WARN;
    
    public static void error(String message) {
        String msg;
        if ((msg = formatMessage(LogLevel.ERROR, message)) != null)
            Log.e("WVDRM:", msg);
    }
    
    public static void warn(String message) {
        String msg;
        if ((msg = formatMessage(LogLevel.WARN, message)) != null)
            Log.e("WVDRM:", msg);
    }

    private static String formatMessage(LogLevel level, String message) {
        String msg = null;
        if (level.ordinal() <= logLevel.ordinal()) {
            // Index 3 skips getStackTrace, formatMessage and error or warn. Calling formatMessage
            // from any other depth would name the wrong caller.
            String className = Thread.currentThread().getStackTrace()[3].getClassName();
            String callerClassName = className.substring(className.lastIndexOf(".") + 1);
            String callerMethodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            int callerLine = Thread.currentThread().getStackTrace()[3].getLineNumber();
            msg = callerClassName + "." + callerMethodName + "():" + callerLine + ", " + message;
        }
        return msg;
    }
}
