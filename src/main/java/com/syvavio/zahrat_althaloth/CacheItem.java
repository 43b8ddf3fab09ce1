package com.syvavio.zahrat_althaloth;

/**
 * The cache state of one track.
 */
public class CacheItem
{
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** true while the downloaded file is to be kept */
    public boolean keep;
    /** bare file name inside AudioCacheMap.getDirectory(), "" for none */
    public String filename = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
