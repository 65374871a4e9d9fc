/*
 * Checks BulkLogger output captured by ShadowLog under tag A_P: a null map value prints as null,
 * with key and value each padded to ten characters, and ten items fit on one log line.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BulkLoggerTest {
	@Test
	public void mapsLogNullValuesAndLeaveTenItemsALine() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("key", null);
		ShadowLog.clear();
		BulkLogger.logMap(Log.WARN, map);
		BulkLogger.logMap(Log.WARN, map);
		// The map was logged twice, so the first entry is read.
		assertEquals("       key      null", ShadowLog.getLogsForTag("A_P").get(0).msg);
		ShadowLog.clear();
		BulkLogger.logIterable(Log.WARN, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
		assertEquals(1, ShadowLog.getLogsForTag("A_P").size());
	}
}
