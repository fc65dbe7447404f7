/*
 * Wraps android.util.Log so every message gets a prefix naming the calling method and its line,
 * such as "[onCreate: 42] text".
 */
package de.norratia.cyclassics.utils;

import android.util.Log;

public final class CyLog { 

	public static void d(String tag, String message) {
        Log.d(tag, wrapMessage(message));
    }

	public static void i(String tag, String message) {
        Log.i(tag, wrapMessage(message));
    }

	public static void w(String tag, String message) {
        Log.w(tag, wrapMessage(message));
    }

	public static void v(String tag, String message) {
        Log.v(tag, wrapMessage(message));
    }

	public static void e(String tag, String message) {
        Log.e(tag, wrapMessage(message));
    }

	public static void e(String tag, String message, Throwable tr) {
        Log.e(tag, wrapMessage(message), tr);
    }

	/**
	 * Stellt der Nachricht Methodenname und Zeilennummer des Aufrufers voran.
	 */
	private static String wrapMessage(String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Frame 4 is the caller only because each public method calls wrapMessage directly, so
        // adding another layer between them would shift the frame to the wrong method.
        sb.append(Thread.currentThread().getStackTrace()[4].getMethodName());
        sb.append(": ");
        // The stack trace is taken a second time here, from the same call depth as above.
        sb.append( Thread.currentThread().getStackTrace()[4].getLineNumber());
        sb.append("] ");
        sb.append(message);

        return sb.toString();
    }
}
