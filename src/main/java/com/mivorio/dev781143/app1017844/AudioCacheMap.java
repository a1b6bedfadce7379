package com.mivorio.dev781143.app1017844;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's entries, keyed by track URI. Files live in the app's external files folder
 * for audio.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String filename, String name, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    FileDeleteListener deleteListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        StatusListener listener = statusListener;
        if (listener != null) listener.setStatus(uri, status);
    }

    public void setProgress(String uri, int position) {
        item(uri).position = position;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).permanent = downloaded;
    }

    /**
     * True when the entry has a file in the cache directory, whether or not it is there yet.
     */
    public boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    public String getPath(String uri) {
        return isCached(uri) ? new File(getDirectory(), items.get(uri).fileName).getPath() : "";
    }

    /**
     * A path in the cache directory named after the URI's last segment, prefixed with the URI's
     * hash so that two tracks of the same name keep two files.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    public void setPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev781143.app1017844/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    public CacheItem.Status getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.emptyItem();
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Takes the other map's entries. Where both hold a different file for one URI, the file that
     * exists is kept, this map's when both do, and the other copy is deleted and reported to the
     * delete listener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if (mine == null || !isCached(uri)) {
                items.put(uri, theirs);
                continue;
            }
            if (theirs.fileName == null || theirs.fileName.length() == 0 || theirs.fileName.equals(mine.fileName)) {
                continue;
            }
            File mineFile = new File(getDirectory(), mine.fileName);
            File theirFile = new File(getDirectory(), theirs.fileName);
            final File drop = mineFile.exists() || !theirFile.exists() ? theirFile : mineFile;
            if (drop == mineFile) items.put(uri, theirs);
            if (drop.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) listener.onDeleteResult(uri, drop.getPath(), success);
                    }
                }).execute(drop.getPath());
            }
        }
    }
}
