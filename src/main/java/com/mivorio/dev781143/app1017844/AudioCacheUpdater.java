package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, saves that file and reports SAVED or ERROR with the extras it was given.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev781143.app1017844.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1017844.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // A map still registered under the name holds the latest entries; otherwise the
                // file is read, or a new one started.
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(null);
                    }
                }
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
