package com.mivorio.dev781143.app1017844;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, its status, and
 * the stored play position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * True once the file is downloaded for offline use.
     */
    public boolean permanent;
    public int position;

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
