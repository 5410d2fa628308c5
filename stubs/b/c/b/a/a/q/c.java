package b.c.b.a.a.q;

/**
 * Stand-in for the ad service's initialization listener (not the real service).
 */
public interface c {
	void a(b_2 status);
}
