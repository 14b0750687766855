/*
 * Walks one named cache from CacheBuilderFactory through put, get, size, containsKey and remove.
 * It then clears the cache by name, which keeps the cache but empties it, and removes it by name,
 * which drops it from getAllCache.
 */
package bof.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTest {

	@Test
	public void namedCacheKeepsAndDropsObjects() {
		CacheBuilder builder = CacheBuilderFactory.createCacheBuilder();
		Cache cache = builder.createCache("test-cache");
		assertSame(cache.getName(), builder.getCache("test-cache").getName());
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		assertEquals(2, cache.size());
		assertTrue(cache.containsKey("b"));
		cache.remove("a");
		assertNull(cache.get("a"));
		builder.clearCacheByName("test-cache");
		assertFalse(builder.getCache("test-cache").containsKey("b"));
		builder.removeCacheByName("test-cache");
		assertFalse(builder.getAllCache().containsKey("test-cache"));
	}
}
