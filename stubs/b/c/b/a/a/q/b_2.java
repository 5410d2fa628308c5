package b.c.b.a.a.q;

/**
 * Stand-in for the ad service's initialization status (not the real service).
 */
public class b_2 {
}
