package com.syvavio.zahrat_althaloth;

/**
 * Told when the cache status of a key changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
