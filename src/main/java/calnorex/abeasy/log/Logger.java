/*
 * Static wrappers over android.util.Log that share one default tag and are gated by the IsDebug
 * constant. A set of printStackTrace overloads sends every exception type to one helper. Because
 * IsDebug is a compile-time false, every guarded call does nothing.
 */
package calnorex.abeasy.log;

import android.content.ActivityNotFoundException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Logger {
	/**
	 * Gate for the guarded methods. As a static final constant, it lets the compiler drop the
	 * guarded bodies entirely.
	 */
	public static final boolean IsDebug = false;

	private static final String TAG = "[VCameraDemo]";

	/**
	 * The only logging method that does not check IsDebug. It always calls Log.d under the default
	 * tag.
	 */
	public static void d(String msg) {
		Log.d(TAG, msg);
	}
	
	public static void d(String tag, String msg) {
		if (IsDebug) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String msg) {
		if (IsDebug) {
			Log.i(TAG, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (IsDebug) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (IsDebug) {
			Log.d(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (IsDebug) {
			Log.e(tag, msg);
		}
	}
	
	public static void e(String msg) {
		if (IsDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (IsDebug) {
			Log.e(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (IsDebug) {
			Log.i(tag, msg, tr);
		}
	}

	public static void e(String msg, Throwable tr) {
		if (IsDebug) {
			Log.e(TAG, msg, tr);
		}
	}

	/**
	 * Uses the throwable's own message as the log text, so tr must not be null.
	 */
	public static void e(Throwable tr) {
		if (IsDebug) {
			Log.e(TAG, tr.getMessage(), tr);
		}
	}

	/**
	 * Every overload ends in logException. Java picks the most specific overload at compile time,
	 * and the Throwable version takes any other type.
	 */
	public static void printStackTrace(String TAG_VALUE, Exception e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, IOException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, MalformedURLException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, IllegalArgumentException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, ActivityNotFoundException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, IndexOutOfBoundsException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, FileNotFoundException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, SQLiteException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, SQLiteFullException e) {
		logException(TAG_VALUE, e);
	}

	public static void printStackTrace(String TAG_VALUE, Throwable e) {
		logException(TAG_VALUE, e);
	}

	/**
	 * Prints the stack trace to standard error through Throwable.printStackTrace, whatever IsDebug
	 * says.
	 */
	private static void logException(String TAG_VALUE, Throwable ex) {
		ex.printStackTrace();
	}
}
