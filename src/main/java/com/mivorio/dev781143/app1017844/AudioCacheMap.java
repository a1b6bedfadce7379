package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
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

    /**
     * Reads a cache file from the app's files folder: one object per URI holding the entry's
     * fileName, status, permanent and position. A missing file gives FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            JSONObject o = new JSONObject(text.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> uris = o.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = o.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName");
                item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.NONE.name()));
                item.permanent = entry.optBoolean("permanent");
                item.position = entry.optInt("position");
                map.items.put(uri, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to a file in the app's files folder, in the form read() reads.
     */
    public void write(Context context, String filename) throws IOException {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                o.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("status", item.status.name())
                        .put("permanent", item.permanent).put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(o.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
