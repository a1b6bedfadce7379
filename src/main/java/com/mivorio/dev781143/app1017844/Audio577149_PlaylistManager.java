package com.mivorio.dev781143.app1017844;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Playlist Manager service
 * handles loading, expanding & saving Playlist files.
 *
 **/
public class Audio577149_PlaylistManager extends IntentService {

    protected static final String ACTION_BASE = "com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager.";
    protected static final String EXTRA_BASE = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.";
    /** Load action: loads a playlist file */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /** Expand action: expands the current playlist, adding entries from string array resources */
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    /** Save action: saves the current playlist to disk */
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /** Cancel action: stops any current action */
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /** EXTRA_ keys **/
    /** File name of the playlist */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /** Whether to save the expanded Playlist to the given file name */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    // EXTRA_KEY_ classes are keys to extras used internally.
    public static final class EXTRA_KEY {
        /** Array containing the filenames of files */
        public static final String FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
        /** Array containing the display names of the files */
        public static final String TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
        /** Array containing descriptions of files */
        public static final String DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
        /** Array containing the track types of the files. */
        public static final String TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
        /** Milliseconds after which to consider a playlist file to be stale and not use it.
         * If this is 0 or less then the playlist is never stale. */
        public static final String MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    }

    // Broadcast action constants:
    /** Broadcast to indicate a new Playlist has been successfully loaded and can be retrieved using {@link Audio577149_PlaylistManager#getCurrentPlaylist()} **/
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /** Broadcast to indicate that the previous attempt to load a new playlist failed. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist has been successfully expanded and is ready to retrieve using Audio577149_PlaylistManager.  getCurrentPlaylist() **/
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /** Name of the preferences file holding the current status. */
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager";
    /** Preference key of the current status. */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader; // Loads, creates and saves Playlist objects
    private volatile Playlist.PlaylistExpander expander; // expands a single-track Playlist

    /**
     * Set only by ACTION_CANCEL in onStartCommand. Checked after a load and before an expand.
     */
    private volatile boolean cancelled; // True if cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager; // broadcast Manager used for posting updates to other components.
    // the current playlist
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Audio577149_PlaylistManager() {
        super("Audio577149_PlaylistManager");
    }

    /***
     * Creates an Intent to load a playlist file
     * @param context The context used to create the intent
     * @param fileName The filename of the playlist to load
     **/
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio577149_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means the file is never treated as stale. Without this extra,
        // onHandleIntent falls back to one day.
        load.putExtra(EXTRA_KEY.MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     *
     * @param fileName name of file to load
     * @param maxAgeMillis if > 0, then the file is only loaded if
     *                     its age is not older than maxAgeMillis
     *                     If <= 0, then file loads regardless of date.
     * @return Returns the newly loaded Playlist if successful otherwise returns null when unsuccessful
     */
    private Playlist load(final String fileName, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started. If
                // loadedAt ends up later than this, age is negative and the file is treated as
                // stale.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        final long age = now - loader.timestamp;
                        // Example: with maxAgeMillis = 86400000 and a file stamped 90000000 ms
                        // before now, age > maxAgeMillis and the status becomes STALE with a null
                        // result.
                        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (final FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void save(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name skips saving and goes straight to
        // ERROR_SAVING plus an error broadcast.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                // Returns so the success path never falls through to the error status below.
                return;
            } catch (final IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status is kept both in the field and in shared preferences, so the static isLoading,
     * isSaving and isExpanding can read it without a service instance. commit() writes
     * synchronously.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Is the current status expanding the Playlist.
     * @param wrapper the context used to read the status
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns the current Playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Is the current status loading (or expanding) the Playlist.
     * @param wrapper the context used to read the status
     */
    @SuppressWarnings("unused")
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Is the current status saving or expanding the Playlist.
     * @param wrapper the context used to read the status
     */
    @SuppressWarnings("unused")
    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(final ContextWrapper wrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                final String statusString = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant. Renaming constants affects values already stored.
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager. onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isQueued()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isQueued()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_KEY.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // defaults to 1 day
                if ((fileName != null) && !"".equals(fileName)) {
                    final Playlist list = load(fileName, maxAge);
                    // Cancellation may arrive from the main thread during load(). Any of these
                    // flags turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (list != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = list;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by load(), such as NOT_FOUND, STALE or
                            // ERROR_LOADING, or LOADING if the loader produced no result without
                            // throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field. The static is assigned further down through
                // the class name.
                final Playlist currentPlaylist = getCurrentPlaylist(); // defaults to null.
                String playlistID = null;
                Playlist result = null;
                String fileName = null;
                boolean save = false;
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_KEY.FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_KEY.TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_KEY.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_KEY.TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still reads the save flag. save() then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                // A missing resource id extra defaults to 0. getStringArray then
                                // throws Resources.NotFoundException, which is not caught here.
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The expander starts from the current playlist's arrays before
                                // the resource arrays are passed to expand.
                                expander.files = currentPlaylist.files;
                                expander.titles = currentPlaylist.titles;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static field is
                        // replaced with the result only afterwards.
                        AudioService.onPlaylistExpanded(result);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Class-qualified to reach the static field past the local of the same
                        // name.
                        Audio577149_PlaylistManager.currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving happens only after the expanded playlist is published and
                        // broadcast. A failed save sends its own error broadcast with a file name
                        // but no playlist id.
                        if (save) {
                            save(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save() sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // This runs on the main thread, so a cancel takes effect while the worker thread is
            // still inside load or expand. Queued intents are not handled on the worker thread
            // until the current one finishes.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // ACTION_CANCEL is still passed on and queued. It reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
