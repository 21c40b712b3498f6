/*
 * Sends app logging to logcat under one tag, and only when App.DEBUG is true, so non-debuggable
 * builds write nothing. The public d, e, i, v and w methods map to DEBUG, ERROR, INFO, VERBOSE and
 * WARN priority. Each forwards to a private println overload that joins its arguments with single
 * spaces. Calls with up to three arguments match the fixed-arity overloads and build no array;
 * more arguments go through the varargs form. App.onCreate sets the flag, so anything logged
 * before that is dropped.
 */
package de.mivivan;

import android.util.Log;

/**
 * <p>
 * A helper class to log anything.
 *
 */
public final class L {

    private static final String TAG = "ppt";
    private static final String SPACE = " ";

    private L() {
    }

    private static void println(final int pPriority, final String pMsg) {
        if (App.DEBUG) {
            Log.println(pPriority, TAG, pMsg);
        }
    }

    /**
     * Puts a newline and the full stack trace from Log.getStackTraceString after the message.
     */
    private static void println(final int pPriority, final String pMsg, final Throwable pThrowable) {
        if (App.DEBUG) {
            Log.println(pPriority, TAG, pMsg + '\n' + Log.getStackTraceString(pThrowable));
        }
    }

    /**
     * String concatenation prints a null argument as the word null, unlike the varargs form below.
     */
    private static void println(final int pPriority, final String pMsg1, final Object pMsg2) {
        if (App.DEBUG) {
            Log.println(pPriority, TAG, pMsg1 + SPACE + pMsg2);
        }
    }

    private static void println(final int pPriority, final String pMsg1, final Object pMsg2, final Object pMsg3) {
        if (App.DEBUG) {
            Log.println(pPriority, TAG, pMsg1 + SPACE + pMsg2 + SPACE + pMsg3);
        }
    }

    /**
     * Null elements are skipped, so d("x", 1, 2, 3, null) logs "x 1 2 3".
     */
    private static void println(final int pPriority, final String pMsg1, final Object... pMsgN) {
        if (App.DEBUG) {
            StringBuilder aBuilder = new StringBuilder(pMsg1);
            for (Object aMsg : pMsgN) {
                if (aMsg != null) {
                    aBuilder.append(SPACE).append(aMsg);
                }
            }
            Log.println(pPriority, TAG, aBuilder.toString());
        }
    }

    public static void d(final String pMsg) {
        println(Log.DEBUG, pMsg);
    }

    /**
     * A Throwable second argument selects this overload over the Object one, so the stack trace is
     * logged rather than just the exception's toString.
     */
    public static void d(final String pMsg, final Throwable pThrowable) {
        println(Log.DEBUG, pMsg, pThrowable);
    }

    public static void d(final String pMsg1, final Object pMsg2) {
        println(Log.DEBUG, pMsg1, pMsg2);
    }

    public static void d(final String pMsg1, final Object pMsg2, final Object pMsg3) {
        println(Log.DEBUG, pMsg1, pMsg2, pMsg3);
    }

    /**
     * Reached with four or more trailing arguments, or with an explicit array.
     */
    public static void d(final String pMsg1, final Object... pMsgN) {
        println(Log.DEBUG, pMsg1, pMsgN);
    }

    public static void e(final String pMsg) {
        println(Log.ERROR, pMsg);
    }

    /**
     * Uses the exception's message as the text, printed as null when there is none. pThrowable
     * must not be null, because getMessage runs even when logging is off.
     */
    public static void e(final Throwable pThrowable) {
        println(Log.ERROR, pThrowable.getMessage(), pThrowable);
    }

    public static void e(final String pMsg, final Throwable pThrowable) {
        println(Log.ERROR, pMsg, pThrowable);
    }

    public static void e(final String pMsg1, final Object pMsg2) {
        println(Log.ERROR, pMsg1, pMsg2);
    }

    public static void e(final String pMsg1, final Object pMsg2, final Object pMsg3) {
        println(Log.ERROR, pMsg1, pMsg2, pMsg3);
    }

    public static void e(final String pMsg1, final Object... pMsgN) {
        println(Log.ERROR, pMsg1, pMsgN);
    }

    /**
     * INFO priority, with the same overload set and argument rules as d.
     */
    public static void i(final String pMsg) {
        println(Log.INFO, pMsg);
    }

    public static void i(final String pMsg, final Throwable pThrowable) {
        println(Log.INFO, pMsg, pThrowable);
    }

    public static void i(final String pMsg1, final Object pMsg2) {
        println(Log.INFO, pMsg1, pMsg2);
    }

    public static void i(final String pMsg1, final Object pMsg2, final Object pMsg3) {
        println(Log.INFO, pMsg1, pMsg2, pMsg3);
    }

    public static void i(final String pMsg1, final Object... pMsgN) {
        println(Log.INFO, pMsg1, pMsgN);
    }

    /**
     * VERBOSE priority, with the same overload set and argument rules as d.
     */
    public static void v(final String pMsg) {
        println(Log.VERBOSE, pMsg);
    }

    public static void v(final String pMsg, final Throwable pThrowable) {
        println(Log.VERBOSE, pMsg, pThrowable);
    }

    public static void v(final String pMsg1, final Object pMsg2) {
        println(Log.VERBOSE, pMsg1, pMsg2);
    }

    public static void v(final String pMsg1, final Object pMsg2, final Object pMsg3) {
        println(Log.VERBOSE, pMsg1, pMsg2, pMsg3);
    }

    public static void v(final String pMsg1, final Object... pMsgN) {
        println(Log.VERBOSE, pMsg1, pMsgN);
    }

    /**
     * WARN priority, with the same overload set and argument rules as d.
     */
    public static void w(final String pMsg) {
        println(Log.WARN, pMsg);
    }

    public static void w(final String pMsg, final Throwable pThrowable) {
        println(Log.WARN, pMsg, pThrowable);
    }

    public static void w(final String pMsg1, final Object pMsg2) {
        println(Log.WARN, pMsg1, pMsg2);
    }

    public static void w(final String pMsg1, final Object pMsg2, final Object pMsg3) {
        println(Log.WARN, pMsg1, pMsg2, pMsg3);
    }

    /**
     * As with the other varargs forms, null elements are dropped here, while the fixed-arity w
     * overloads print them as null.
     */
    public static void w(final String pMsg1, final Object... pMsgN) {
        println(Log.WARN, pMsg1, pMsgN);
    }
}
