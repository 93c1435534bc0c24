/*
 * Static logging helpers that write every message under the tag "MRGS" at debug, verbose or error
 * level. function() walks the current stack to log which method called it.
 */
package games.my.mrgs;

import android.util.Log;

/** The library's log, over android.util.Log. */
public final class MRGSLog {
    private static final String TAG = "MRGS";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /** Logs verbose payment details. */
    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Exception e) {
        Log.e(TAG, message, e);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        Log.d(TAG, callerFrame().getMethodName());
    }

    /** Logs the name of the calling method, with its class when withClass is true. */
    public static void function(boolean withClass) {
        StackTraceElement frame = callerFrame();
        Log.d(TAG, withClass ? frame.getClassName() + "#" + frame.getMethodName() : frame.getMethodName());
    }

    /** The frame of the method that called function(). */
    private static StackTraceElement callerFrame() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is callerFrame, 1 is function, and 2 is the method that called function.
        // Math.min stops a shorter stack from being indexed past its end.
        return stack[Math.min(2, stack.length - 1)];
    }
}
