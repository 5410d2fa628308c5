/*
 * Small static helpers that build strings with StringBuilder or concatenation, plus a few that
 * pass values on to other calls. Each method stands alone and keeps no state.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import b.c.b.a.e.a.mh1;

import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
	/**
	 * String.valueOf turns null into "null", so a null value with offset 1 gives 5.
	 */
	public static int lengthWithOffset(String value, int offset) {
		return String.valueOf(value).length() + offset;
	}

	/**
	 * The message and cause go only to a.b.k.v.c; the returned RemoteException carries neither.
	 */
	public static RemoteException remoteException(String message, Throwable cause) {
		a.b.k.v.c(message, cause);
		return new RemoteException();
	}

	/**
	 * Recycles the parcel after reading from it, so callers must not use the parcel afterwards.
	 */
	public static b.c.b.a.c.a_2 readBinderInterface(Parcel parcel) {
		b.c.b.a.c.a_2 result = b.c.b.a.c.a_2.a_3.a(parcel.readStrongBinder());
		parcel.recycle();
		return result;
	}

	/**
	 * The capacity only sizes the builder, which still grows as needed, so concatWithCapacity(0,
	 * "id", 7) gives "id7".
	 */
	public static String concatWithCapacity(int capacity, String prefix, int number) {
		return new StringBuilder(capacity).append(prefix).append(number).toString();
	}

	public static String concatWithCapacity5(int capacity, String first, int second, String middle, int fourth) {
		return new StringBuilder(capacity).append(first).append(second).append(middle).append(fourth).toString();
	}

	public static String concatWithCapacity3(int capacity, String left, String right) {
		return new StringBuilder(capacity).append(left).append(right).toString();
	}

	public static String concatWithCapacity4(int capacity, String first, String second, String third) {
		return new StringBuilder(capacity).append(first).append(second).append(third).toString();
	}

	public static String concatFragment(String prefix, Fragment fragment, String suffix) {
		return prefix + fragment + suffix;
	}

	public static String concat(String left, String right) {
		return left + right;
	}

	public static String concat3(String first, String second, String third) {
		return first + second + third;
	}

	/**
	 * Appends to the caller's builder and returns all of its contents, not just the added text.
	 */
	public static String appendPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
		builder.append(parser.getPositionDescription());
		builder.append(suffix);
		return builder.toString();
	}

	public static StringBuilder newBuilder(int capacity, String first, String second, String third, String fourth) {
		return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth);
	}

	public static StringBuilder startBuilder(String value) {
		return new StringBuilder().append(value);
	}

	/**
	 * Only secondMap is changed here; the other arguments go to the two a.b.k.v.a calls.
	 */
	public static void putChecked(String key, String value, mh1 firstMap, String firstKey, LinkedHashMap secondMap, String secondKey, mh1 secondValue) {
		a.b.k.v.a(key, value);
		a.b.k.v.a(firstMap, firstKey);
		secondMap.put(secondKey, secondValue);
	}
}
