/*
 * Checks that StringHelper.putChecked stores its value under the key given after the map. When the
 * checked value is null, it throws a NullPointerException whose message is the argument before the
 * map, and the map is left unchanged.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import b.c.b.a.e.a.mh1;

import java.util.LinkedHashMap;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void putCheckedChecksBeforeItPuts() {
		LinkedHashMap<String, mh1> map = new LinkedHashMap<>();
		mh1 value = new mh1();
		StringHelper.putChecked("k", "v", value, "first", map, "second", value);
		assertSame(value, map.get("second"));
		try {
			StringHelper.putChecked("k", "v", null, "first", map, "other", value);
			fail();
		} catch (NullPointerException e) {
			assertEquals("first", e.getMessage());
		}
		assertEquals(1, map.size());
	}
}
