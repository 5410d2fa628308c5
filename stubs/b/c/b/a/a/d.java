package b.c.b.a.a;

/**
 * Stand-in for the ad service's ad request (not the real service); a_2 is its builder.
 */
public class d {
	public static class a_2 {
	}

	public d(a_2 builder, Object extras) {
	}
}
