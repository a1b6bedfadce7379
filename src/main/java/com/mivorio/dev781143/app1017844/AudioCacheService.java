/*
 * Keeps an in-memory audio cache map for one selected cache file and drives separate loader,
 * saver, downloader and updater services through intents, reacting to their local broadcasts by
 * updating item status and sending its own AudioCache broadcasts. A download starts in
 * startDownload, is tracked in queuedFiles and activeCount, and is finished by
 * FileDownloaderReceiver, or by AudioCacheUpdaterReceiver when it belongs to a cache file other
 * than currentFile. The static caches registry hands maps between files: the service registers a
 * map under a name before saving it or after creating it, and looks maps up when a load finishes.
 * broadcastManager is assigned in onCreate, so broadcasts and receivers depend on that call having
 * run first. When the last counted download ends, any unsaved change is saved and the foreground
 * notification is dropped.
 */
package com.mivorio.dev781143.app1017844;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, as do the service
 * lifecycle callbacks, and all of them read and write the same fields below.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Assigned in onCreate; every broadcast method and receiver registration dereferences it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none; startSaver ignores a second
     * request for the same name until a saver broadcast for it resets this.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or "" when none; loadFile ignores a repeated request
     * for it until a loader broadcast resets this.
     */
    String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps keyed by cache file name, created on first registration; being static, it
     * outlives a destroyed service instance in the same process.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Empty until a file is selected; changeFile treats an empty value as "no file yet" and adopts
     * its map without saving.
     */
    private String currentFile = "";
    private String pendingFile = "";
    /**
     * Time the last completed save started; compared with lastChangeTime in hasChanged.
     */
    private long lastSaveTime;
    /**
     * Captured when a save is started, copied to lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped on every status change and after each load or merge; a value newer than lastSaveTime
     * means the map has unsaved changes.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight; null rather than empty when nothing is queued, and isQueued
     * accepts that null.
     */
    private Set<String> queuedFiles;
    /**
     * Number of downloads started by startDownload that have not yet ended; when onQueueDone
     * brings it to zero, the foreground notification is removed.
     */
    private int activeCount;
    /**
     * Optional extra receiver of each status change, called after the STATUS_CHANGE broadcast and
     * only when non-null.
     */
    private StatusListener listener;


    /**
     * Given to every map this service creates or adopts; success becomes a DELETED broadcast with
     * the file and name, failure an ERROR broadcast whose message is formatted with the name.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String filename, String name,boolean success) {
        if (success) {
            broadcastDeleted(filename,name);
        } else {
            broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,name));
        }
        }
    };
    /**
     * Map for currentFile. This initializer runs before onCreate, which then attaches
     * cacheListener. selectFile and mergeAndDelete replace it, and onDestroy sets it to null,
     * which is why the public methods check for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Attached to every map the service adopts, so any status change in the current map marks it
     * unsaved and is announced.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void setStatus(String filename, CacheItem.Status status) {
        // Stamped before broadcasting, so hasChanged already sees the change when any receiver of
        // the broadcast asks for a save.
        lastChangeTime = System.currentTimeMillis();
        Intent i = new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.STATUS",status.name());
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILE",filename);
        broadcastManager.sendBroadcast(i);
        if (listener != null) listener.setStatus(filename,status);
            }
    };

    /**
     * A null or empty filename is ignored. A null cache removes the entry for the name, otherwise
     * the map replaces any earlier one. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap <String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }

        return null;
    }

    /**
     * Starts a save of the current map only when it holds changes newer than the last completed
     * save; used when the download queue drains and on destroy.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Persists a per-file flag in the private "AudioCacheService" preferences; mergeCache reads it
     * and stops asking the loader for that file. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map travels through the registry under filename, and only the name goes into the intent.
     * A request made while a save of the same name is in flight is dropped, not queued.
     * ContextCompat.startForegroundService uses startForegroundService from API 26 and
     * startService below it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME", filename);
                savingFile = filename;
                // Taken before the saver starts, so changes made during the save are newer than
                // the lastSaveTime set on SAVED.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
        }
    }

    /**
     * With no registered map, an empty map is created, registered and loaded from disk; the load
     * result arrives as a LOADED broadcast that calls back here with loaded true. Example:
     * changeFile("b") registers a fresh map for "b" and starts its load. Then LOADED "b" finds the
     * registered map, merges the current map into it if it is a different object, and adopts it.
     */
    private void selectFile(final String filename, boolean loaded) {
        AudioCacheMap registered = findCache(filename);
        if (registered == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            // Listeners are attached again because the registered map may have been created
            // without them.
            registered.deleteListener = deleteListener;
            registered.statusListener = cacheListener;
            // Merging only after a load, and only into a different object, keeps items added to
            // the placeholder map while the file was loading.
            if (loaded && cache != null && registered != cache) registered.merge(cache);
            cache = registered;
        }
        currentFile = filename;
    }
    /**
     * Both times come from System.currentTimeMillis. Example: change at 1000, save started at 1200
     * and saved, so false; a change at 1300 makes it true again.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Called when a merge load finishes. The map registered under filename absorbs the current
     * map, becomes current and is registered under currentFile. The other file is deleted from
     * disk, flagged not found and dropped from the registry. Returns false, and nothing changes,
     * for an empty name, the current name or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            final AudioCacheMap copyFrom = findCache(filename);
            if (copyFrom != null) {
                copyFrom.deleteListener = deleteListener;
                copyFrom.statusListener = cacheListener;
                if (copyFrom != cache && cache != null) {
                    copyFrom.merge(cache);
                }
                // From here on, the merged map is the one saves of currentFile write.
                cache = copyFrom;
                registerCache(currentFile, cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(filename);
                final String pathName =  file.getAbsolutePath();
                if (file.exists()) {
                    // The merged data now lives in the current map, so the callback ignores the
                    // deletion result.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            // the result of removing the merged file is ignored
                        }
                    }).execute(pathName);
                }
                // Flagged even when the file was already absent, so mergeCache won't request this
                // file again.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Built once and reused, so every progress update edits the same builder. Its channel id
     * matches the channel created in onCreate on API 26 and up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))

                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Sets the field to null once the set is empty, keeping the null-means-empty rule that
     * trackQueued and isQueued depend on.
     */
    private void removeQueued(String filename) {
        if (queuedFiles != null) {
            queuedFiles.remove(filename);
            if (queuedFiles.isEmpty()) queuedFiles = null;
        }
    }
    /**
     * Called once per ended download that held a slot. Example: two downloads started give 2; the
     * first finishes and leaves 1 with the notification up; the second gives 0, saves unsaved
     * changes and removes the notification. The clamp keeps the count from going below zero when
     * more endings than starts arrive.
     */
    private void onQueueDone() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', and looks for '\\' only when there is no '/'. Example:
     * "a/b\\c.mp3" becomes "b\\c.mp3". A null input gives "".
     */
    private static String baseName(String s) {
        if (s == null) return "";
        int foundslash = s.lastIndexOf('/');
        if (foundslash < 0) foundslash = s.lastIndexOf('\\');
        if (foundslash >= 0) s = s.substring(foundslash+1);
        return s;
    }

    /**
     * Always writes the current map, registered under the given name, whatever map was registered
     * under that name before.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set lazily; adding a URI already present changes nothing.
     */
    private void trackQueued(String url) {
        if (queuedFiles == null) queuedFiles = new ArraySet<>();
        queuedFiles.add(url);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILE","");
        broadcastManager.sendBroadcast(i);
    }
    /**
     * AudioCacheLoader is started with plain startService. The outcome comes back to
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME", filename);
            loadingFile = filename;
            startService(serviceIntent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }
    /**
     * These delegates do nothing after onDestroy has set cache to null.
     */
    public final void setProgress(String filename, int progress) {
        if (cache != null) cache.setProgress(filename,progress);
    }
    public final void setStatus(String filename, CacheItem.Status status) {
        if (cache != null) cache.setStatus(filename,status);
    }
    final void broadcastDownloaded(String url, String pathName) {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI",url);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH",pathName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The flag is stored as the item's downloaded state.
     */
    public final void setFlag(String filename, boolean flag) {
        if (cache != null) cache.setDownloaded(filename,flag);
    }

    /**
     * Returns true when the URI is already queued, when it is cached with its file still on disk,
     * or when a download was started. Returns false when there is no map, the URI is empty or
     * storage is unavailable. A cached entry whose file is gone falls through to a fresh download.
     */
    public final boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Checked before the null and empty tests; isQueued returns false for null.
        if (isQueued(fromUri)) return true; // already being downloaded
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overWrite && cache.isCached(fromUri)) {
                    String pathName = cache.getPath(fromUri);
                    File file = new File(pathName);
                    if (file.exists()) {
                        // Answered from the cache without a download: the status becomes READY,
                        // ALREADY_IN_CACHE is broadcast and the autoplay intent fires if
                        // requested.
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", fromUri);
                        i.putExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH", pathName);
                        broadcastManager.sendBroadcast(i);
                        if (autoPlay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                        return true;
                    }
                }
                if (StorageCheck.isAvailable()) {
                    // Only a request that starts a download is counted and starts the foreground.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The shared builder may still hold the last file name from a progress update,
                    // so the text is reset before the notification is posted.
                    Notification notification = builder.setContentText("").build();
                    // Only this path increments the count; already-cached or already-queued
                    // requests take no slot.
                    activeCount++;
                    // Each started download calls startForeground with the same id, so one
                    // notification stands for the whole queue.
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File cachedir = new File(cache.getDirectory());
                    // The directory must exist before a path inside it is created; the mkdirs
                    // result is not checked.
                    cachedir.mkdirs();
                    String pathName = cache.createPath(fromUri);
                    // The path is stored in the map and read back for TO_PATH, so the map and the
                    // downloader agree on the target.
                    cache.setPath(fromUri, pathName);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH", cache.getPath(fromUri));
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY", autoPlay);
                    // Records which cache file was current when the download began;
                    // FileDownloaderReceiver compares it with currentFile to decide whether the
                    // result belongs to the map in use.
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.AUDIO_CACHE_FILENAME", currentFile);
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.mivorio.dev781143.app1017844.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(serviceIntent);
                    // Tracked after the downloader is started; a second request for the same URI
                    // now returns early.
                    trackQueued(fromUri);
                    return true;
                }
            }
        }
        return false;
    }
    final void broadcastDeleted(String url, String pathName) {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI",url);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH",pathName);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Expects a non-null name. It asks the loader to read another cache file with
     * MERGE_AND_DELETE, and the result is handled by mergeAndDelete. The current file and files
     * flagged by markNotFound are skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
        boolean notfound = false;
        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            notfound = prefs.getBoolean("notfound_" + filename,false);
        }

            if (!notfound && !filename.equals(currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME", filename);
                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }
    /**
     * Expects a non-null name. The same name does nothing. With a current file set, the old map is
     * registered and saved before the new file is selected without merging. With a map but no
     * current file, the map is handed to selectFile with loaded true, so an already registered map
     * for the name absorbs it. With no map at all, after onDestroy, the file is selected fresh.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            selectFile(filename,false);
        }
    }

    /**
     * Carries a readable message in ERROR_MESSAGE along with the file, unlike broadcastError.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.ERROR_MESSAGE",message);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILE",filename);
        broadcastManager.sendBroadcast(i);
    }

    final boolean isQueued(String url) {
        return (queuedFiles != null) && (url != null) && (queuedFiles.contains(url));
    }
    /**
     * Plain download: cached copies are reused and nothing autoplays.
     */
    public final boolean downloadFile(String fromUri) {
        return (startDownload(fromUri, false, false, null));
    }
    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The status change and queue release
     * happen later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                CacheItem.Status status = cache.getStatus(url);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent serviceIntent = new Intent(
                            "com.mivorio.dev781143.app1017844.FileDownloader.action.CANCEL",
                            null, this.getApplicationContext(), FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", url);
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Returns true when the request was handled, false when there is no map, the name is empty,
     * storage is unavailable or the item isn't cached. An existing file is deleted asynchronously
     * and its status reset in the callback. A missing file resets the status at once. An empty
     * stored path returns true with nothing changed.
     */
    public final boolean deleteDownload(final String filename) {
        if (cache != null) {
            if (filename != null && filename.length() > 0 && StorageCheck.isAvailable() && cache.isCached(filename)) {
                final String pathName = cache.getPath(filename);
                if (pathName != null && pathName.length() > 0) {
                    File file = new File(pathName);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                // The callback reads the cache field when it runs, not the map
                                // that was current when the delete started.
                                if (success) {
                                    cache.setDownloaded(filename, false);
                                    cache.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, pathName);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, pathName));
                                }
                            }
                        }).execute(pathName);
                        return true;
                    } else {
                        cache.setDownloaded(filename, false);
                        cache.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Without a map, CacheItem.emptyItem() is returned instead of null.
     */
    public final CacheItem getItem(String filename) {
        if (cache != null) return cache.getItem(filename);
        return CacheItem.emptyItem();
    }

    public final boolean hasItem(String filename) {
        if (cache != null) return cache.hasItem(filename);
        return false;
    }
    public final boolean isCached(String filename) {
        if (cache != null) return cache.isCached(filename);
        return false;
    }
    public final String getPath(String filename) {
        if (cache != null) return cache.getPath(filename);
        return "";
    }
    /**
     * The full path of a file name in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Falls back to AudioCacheMap.EMPTY's directory once the service is destroyed.
        return new File((cache != null ? cache : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
    }
    final void broadcastLoaded(String filename) {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastCancelled(String filename) {
        Intent i= new Intent();
        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Any null or empty argument sends nothing. Used for downloads whose cache file is not
     * current: every extra of the downloader broadcast, autoplay ones included, is copied first,
     * then the cache filename, key and path are set over them. AudioCacheUpdater is started as a
     * foreground service through ContextCompat.
     */
    private void sendSetDownloaded(final String filename, String key, String path, Intent fromIntent) {
        if (filename != null) {
            if (!filename.isEmpty()) {
                if (key != null) {
                    if (!key.isEmpty()) {
                        if (path != null) {
                            if (!path.isEmpty()) {
                                final Intent serviceIntent = new Intent("com.mivorio.dev781143.app1017844.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, this.getApplicationContext(), AudioCacheUpdater.class);
                                if (fromIntent != null) {
                                    final Bundle extras = fromIntent.getExtras();
                                    serviceIntent.putExtras(extras);
                                }
                                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.AUDIO_CACHE_FILENAME", filename);
                                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.KEY", key);
                                serviceIntent.putExtra("com.mivorio.dev781143.app1017844.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent){
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the builder's "audio_cache" id refers to
        // this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);

        }
        // The shared EMPTY map is replaced so that items are never written into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheListener;
        // Each receiver is registered only when its field is null, which keeps one registration
        // per receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared with the registration, so no save counts as in flight for this instance.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the outcome of that save is not
     * received by this instance. savingFile is reset first, so the in-flight guard doesn't block
     * that save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop
            // callbacks into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Expects an intent with an action; START and SET_ITEM fall through and do nothing.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
            // An empty FILENAME extra means the current file.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            final boolean onlyUnsaved = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save starts only when hasChanged reports unsaved
            // changes.
            if (!onlyUnsaved || hasChanged()) saveFile(filename);
        } else if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY_INTENT");
            startDownload(fromUri,overWrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev781143.app1017844.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        // START_NOT_STICKY: a killed service is not restarted until a new start request arrives.
        return Service.START_NOT_STICKY;
    }


    /**
     * An event is applied to the current map when it came from a download started under
     * currentFile, or when the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.AUDIO_CACHE_FILENAME");
            // A download started under another cache file has fromCurrent false; its result also
            // goes to AudioCacheUpdater.
            boolean fromCurrent = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrent || cache.hasItem(fromUri))) {
                    String pathName = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Downloads first seen through this event are tracked too, but they take no
                    // activeCount slot.
                    trackQueued(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH", pathName);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if ("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                 final String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrent || cache.hasItem(fromUri)) {
                        String pathName = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }
                        // A download from the current file counts as holding a slot without a set
                        // check; any other needs an entry in queuedFiles. Example: a URI queued
                        // under "b" while "a" is current gives fromCurrent false, then isQueued
                        // true, so one slot is released.
                        boolean queued = fromCurrent;
                        if (!fromCurrent) {
                            queued = isQueued(fromUri);
                        }
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri,pathName);
                        if (queued) onQueueDone();
                    }
                    // Sent whether or not the current map holds the URI, so the other cache file
                    // records the download.
                    if (!fromCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH");
                        sendSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrent ||cache.hasItem(fromUri))) {
                    // Both extras default to 0 and are cast to int for setProgress.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev781143.app1017844.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev781143.app1017844.extra.TOTAL_BYTES", 0);
                    String pathName = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.TO_PATH");
                    String fileName = "";
                    if (pathName != null) {
                        // Only the last path segment is shown in the notification text.
                        fileName = baseName(pathName);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as startForeground, so the foreground notification itself shows the
                    // progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrent ||cache.hasItem(fromUri))) {
                    // A cancelled item is marked CANCELLED, and its slot is released when
                    // fromCurrent or when it is queued.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (fromCurrent || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onQueueDone();
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrent ||cache.hasItem(fromUri))) {
                    // A download error with a message is broadcast with that message; without one,
                    // the generic error is sent. The slot is released like a cancel.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev781143.app1017844.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    if (fromCurrent || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        onQueueDone();
                    }
                }
            }
        }
    }
    /**
     * Only outcomes for savingFile count; others are ignored. Every outcome clears savingFile so
     * the next save can start, and then loads pendingFile if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime takes the time the save started, so a change made while it ran
                    // still counts as unsaved in hasChanged().
                    lastSaveTime = saveStartTime;
                    Intent i= new Intent();
                    i.setAction("com.mivorio.dev781143.app1017844.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev781143.app1017844.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // On a failed save, lastSaveTime is unchanged too.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Loads with MERGE_AND_DELETE come from mergeCache and go to mergeAndDelete. Plain loads take
     * effect only if the file is still current when the result arrives.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    if (mergeAndDelete(filename)) {
                        // The merge changed the current map, so it is stamped unsaved and the next
                        // saveCurrent writes the combined data.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                        // selectFile with loaded true adopts the registered map and folds in items
                        // added while loading.
                        selectFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The change is stamped after selectFile so that the adopted map counts as
                        // unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.MERGE_AND_DELETE",false);
                // A merge source that doesn't exist is flagged so mergeCache skips it next time;
                // no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.MERGE_AND_DELETE",false);
                // Errors from merge loads are not reported, and loadingFile is unchanged for them.
                if (!mergeAndDelete && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that AudioCacheUpdater recorded in another cache file. Each outcome
     * releases the queue slot only when the key is still queued, so a download already released by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY", false);
                    // The autoplay extras were copied from the downloader broadcast in
                    // sendSetDownloaded.
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a queued key also releases a
                    // slot.
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key,toPath);
                        onQueueDone();
                    } else {
                        broadcastDownloaded(key,toPath);
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error sends no broadcast here and only releases a queue slot the key
                // still holds.
                final String key = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        onQueueDone();
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        onQueueDone();
                    }
                }
            }
        }
    }
}
