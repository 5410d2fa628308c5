package b.c.b.a.a;

/**
 * Stand-in for the ad service's ad listener (not the real service): AudioTune's BannerAdListener
 * overrides these callbacks; the stand-in ad view never calls them.
 */
public abstract class b_2 {
	public void a() {
	}

	public void a(int code) {
	}

	public void c() {
	}

	public void d() {
	}

	public void e() {
	}
}
