/*
 * Each request runs on the IntentService worker thread, so reading and parsing the file does not
 * block the caller. The outcome goes back only as a local broadcast, whose receivers tell results
 * apart by the action's last word.
 */
package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService under the file's name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1017844.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev781143.app1017844.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a null or empty filename and any read or parse failure other
        // than a missing file all end as ERROR, with nothing registered.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the prefix plus the result, e.g. ending in .LOADED. The filename is echoed
        // even when null, and MERGE_AND_DELETE is passed back as given, or false when absent, for
        // the receiver to act on.
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
