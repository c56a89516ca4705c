package uk.org.galrivio.player;

import android.util.LruCache;

import uk.org.galrivio.workaround.CachedBitmap;

public class BitmapCache {
    public static BitmapCache instance = new BitmapCache();

    private LruCache<String, CachedBitmap> cache;

    private BitmapCache() {
        // Get the maximum amount of available memory in KB
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Limit the cache to 1/8th of maximum memory
        final int cacheSize = maxMemory / 8;

        // Create the cache
        cache = new LruCache<String, CachedBitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, CachedBitmap bitmap) {
                return sizeOfEntry(key, bitmap);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            protected int sizeOfEntry(String key, CachedBitmap bitmap) {
                return bitmap.getBitmap().getByteCount() / 1024;
            }

            protected void onEntryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                // Inform the removed bitmap it isn't in cache
                oldValue.setInCache(false);
            }
        };
    }

    public static void put(String key, CachedBitmap bitmap) {
        // Only put if not already present (a snapshot, as get would count a miss)
        if (!instance.cache.snapshot().containsKey(key)) {
            bitmap.setInCache(true);
            instance.cache.put(key, bitmap);
        }
    }

    public static CachedBitmap get(String key) {
        return instance.cache.get(key);
    }

    public static double hitRate() {
        return (1.0 * instance.cache.hitCount()) / (instance.cache.hitCount() + instance.cache.missCount());
    }
}
