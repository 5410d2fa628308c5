package b.c.b.a.e.a;

import android.content.Context;

import b.c.b.a.a.q.b_2;
import b.c.b.a.a.q.c;

/**
 * Stand-in for the ad service's initializer (not the real service): a() gives the one instance,
 * and a(context, appId, listener) completes at once, telling the listener.
 */
public class yx1 {
	public static final yx1 instance = new yx1();

	public static yx1 a() {
		return instance;
	}

	public void a(Context context, String appId, c listener) {
		if (listener != null) {
			listener.a(new b_2());
		}
	}
}
