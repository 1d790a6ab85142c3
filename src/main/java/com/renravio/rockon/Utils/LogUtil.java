/*
 * Sends tagged messages at debug, info, warn and error level to the Crashlytics log. The
 * format-style overloads pass the message through safeFormat. The Throwable overloads append the
 * throwable's message in parentheses after the text.
 */
package com.renravio.rockon.Utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.IllegalFormatException;
import java.util.MissingFormatArgumentException;
import java.util.UnknownFormatConversionException;

public class LogUtil {
    private static final boolean VERB_ENABLED = false;
    private static final boolean DEBG_ENABLED = false;
    private static final boolean INFO_ENABLED = false;
    private static final boolean WARN_ENABLED = false;
    private static final boolean ERRO_ENABLED = false;

    private LogUtil() {
    }

    public static void v(String tag, String message, Object... args) {
    }

    public static void v(String tag, String message, Throwable throwable) {
    }

    /**
     * Overloads are chosen by static type: passing an Exception as the third argument selects the
     * Throwable overload, not the varargs one.
     */
    public static void d(String tag, String message, Object... args) {
        Crashlytics.log(Log.DEBUG, tag, safeFormat(message, args));
    }

    public static void d(String tag, String message, Throwable throwable) {
        Crashlytics.log(Log.DEBUG, tag, message + " (" + throwable.getMessage() + ")");
    }

    public static void i(String tag, String message, Object... args) {
        Crashlytics.log(Log.INFO, tag, safeFormat(message, args));
    }

    public static void i(String tag, String message, Throwable throwable) {
        Crashlytics.log(Log.INFO, tag, message + " (" + throwable.getMessage() + ")");
    }

    public static void w(String tag, String message, Object... args) {
        Crashlytics.log(Log.WARN, tag, safeFormat(message, args));
    }

    public static void w(String tag, String message, Throwable throwable) {
        Crashlytics.log(Log.WARN, tag, message + " (" + throwable.getMessage() + ")");
    }

    public static void e(String tag, String message, Object... args) {
        Crashlytics.log(Log.ERROR, tag, safeFormat(message, args));
    }

    /**
     * A null throwable is rendered as the text "cause was null." inside the parentheses instead of
     * calling getMessage on it.
     */
    public static void e(String tag, String message, Throwable throwable) {
        String errorMessage = message + " (" + (throwable != null ? throwable.getMessage() : "cause was null.") + ")";
        Crashlytics.log(Log.ERROR, tag, errorMessage);
    }

    /**
     * Formats message with args. If formatting throws an IllegalFormatException (the first two
     * catches are subclasses of it) or a NullPointerException, the raw template is kept and each
     * argument is appended after ", ". For example, safeFormat("count %d", "abc") fails the %d
     * conversion and yields "count %d, abc".
     */
    private static String safeFormat(String message, Object... args) {
        try {
            message = String.format(message, args);
        } catch (UnknownFormatConversionException e) {
            for (Object obj : args) {
                message += ", " + obj;
            }
        } catch (MissingFormatArgumentException e) {
            for (Object obj : args) {
                message += ", " + obj;
            }
        } catch (NullPointerException e) {
            for (Object obj : args) {
                message += ", " + obj;
            }
        } catch (IllegalFormatException e) {
            for (Object obj : args) {
                message += ", " + obj;
            }
        }

        return message;
    }
}
