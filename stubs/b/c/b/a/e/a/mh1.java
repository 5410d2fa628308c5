package b.c.b.a.e.a;

/**
 * Stand-in for an outside value class that StringHelper.putChecked stores in a map; it holds
 * nothing.
 */
public class mh1 {
}
