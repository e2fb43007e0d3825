package id.pritafen.bethariasonata;

/**
 * What a list needs from the cache service: the status and the stored position of an entry.
 */
public interface CacheBinder {
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
