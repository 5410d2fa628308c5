package a.b.k;

import android.util.Log;

/**
 * Stand-in for an outside checks-and-logging helper that StringHelper calls.
 */
public class v {
	/**
	 * Throws NullPointerException(name) when x is null.
	 */
	public static void a(Object x, String name) {
		if (x == null) {
			throw new NullPointerException(name);
		}
	}

	public static void c(String message, Throwable cause) {
		Log.w("v", message, cause);
	}
}
