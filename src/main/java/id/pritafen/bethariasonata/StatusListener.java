package id.pritafen.bethariasonata;

/**
 * Told when the cache status of an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
