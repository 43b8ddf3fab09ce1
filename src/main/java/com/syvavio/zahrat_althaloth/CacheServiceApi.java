package com.syvavio.zahrat_althaloth;

/**
 * The download-cache operations that AudioCacheService offers to its clients.
 */
public interface CacheServiceApi
{
    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemKeep(String key, boolean keep);

    boolean isItemCached(String key);

    String getItemPath(String key);

    CacheItem getItem(String key);

    boolean deleteItem(String key);
}
