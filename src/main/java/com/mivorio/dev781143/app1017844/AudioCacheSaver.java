package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file and reports SAVED
 * or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1017844.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification shown while a cache file is written, on the channel AudioCacheService
     * creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
