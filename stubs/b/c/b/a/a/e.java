package b.c.b.a.a;

/**
 * Stand-in for the ad service's ad size (not the real service), in dp; k is the 320 x 50 banner.
 */
public class e {
	public static final e k = new e(320, 50);

	public final int width;
	public final int height;

	public e(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
