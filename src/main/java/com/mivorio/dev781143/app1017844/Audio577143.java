/*
 * Runs one playlist screen: it builds or loads a track list, shows it in a RecyclerView and
 * mirrors a bound playback service in a control bar with seek bar, times, title and mode
 * indicators. onStart binds the player and cache services and registers local broadcast receivers,
 * through which the player, the playlist manager and the cache service report back; onStop undoes
 * all of it. The playlist field is shared state: manager results replace it, syncServicePlaylist
 * hands it to the player, and CacheSyncTask reconciles its cache records in the background. Track
 * context menu entries play, download, share or set a track as a system sound, the last after
 * permission round trips.
 */
package com.mivorio.dev781143.app1017844;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control bar buttons and the adapter's callbacks for
 * tapping a track and building its context menu. Row taps and control clicks both route into
 * playTrack, onClick and onContextItemSelected.
 */
public class Audio577143 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Request code for the system write-settings screen. onActivityResult checks it to resume a
     * pending set-as-sound request. Storage permission requests use the type codes 1 to 3 and
     * arrive in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One helper shared by every instance through the static field. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean initialized = true;
    /**
     * Filled by playerConnection from the binder and cleared in onDestroy. Broadcasts, clicks and
     * menu actions can arrive before binding completes, so nearly every use checks it for null
     * first.
     */
    private AudioService audioService;

    /**
     * serviceBound turns true once playerConnection connects. bindRequested marks a bind already
     * issued, so onStart does not issue a second one while the first is still pending. onStop
     * clears both after unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Set by cacheConnection. While it is still null, the menu actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager. onStart creates and registers a receiver only when its field is null, and
     * onStop unregisters it and sets the field back to null, so repeated start and stop cycles
     * never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the context menu's set-as-ringtone, notification, alarm and share entries, and
     * for the share action in the options menu. They start true, and nothing in this class assigns
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The list shown on screen. onCreate builds it from resources, or the playlist manager
     * replaces it through PlaylistManagerReceiver. Once the player connects it may be swapped for
     * the player's own instance, so the adapter and the player can hold the same object.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager service rather than
     * built directly. It decides how onCreate obtains the list, whether onStop saves it and
     * whether onRestart reloads the ad, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the index from the launching intent's AutoPlayTrack extra, or -1 when
     * there is none. autoPlayPending asks for track 0. Both are consumed once, by whichever of
     * onServiceConnected and refreshList first finds the player and the playlist both ready.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheControl pendingLoader;
    /**
     * Views are looked up lazily and cached. onStop drops progressBar and titleView, and
     * updatePlayerUi looks the seek bar up again on every call.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by every blink tick. The tick applies the current value first and then inverts it,
     * so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * primaryTint colours the play, pause, prev and next buttons, the title and the times;
     * secondaryTint colours inactive shuffle and repeat indicators. Both keep these start values
     * until applyToolbarTint derives them from the toolbar theme or swatch.
     */
    private int primaryTint = 0xdfffffff, secondaryTint = 0xdfffffff;
    /**
     * The last text passed to setTrackTitle, kept even when the title view was not found. Several
     * checks compare it with R.string.no_track to tell a real title from the placeholder, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Background colour last applied to the control bar from a toolbar swatch.
     */
    private int toolbarColor;
    /**
     * The track whose info is being fetched and the task fetching it. showTrackInfo,
     * resetTrackInfo and the progress dialog's cancel listener clear both. pendingItem is
     * parcelled on save, so a recreated screen restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info came back null. isNewHtml refuses a second fetch for
     * that uri, so the dialog then opens with empty info. Declared volatile so that a write from a
     * task callback is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated when dialog 2 is created and reused by every later onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text for the sections of the track info dialog. showTrackInfo and other info listeners fill
     * it, onPrepareDialog reads it, and the saved state carries it across recreation. A null or
     * empty value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout; newly shown info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * String resource id of the app name, resolved once in onCreate and used in the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
     * request, held across the write-settings screen and the storage permission dialog. A value of
     * -1 means no request is outstanding.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * Obtained in onCreate. Every receiver here is registered with it, so the broadcasts they
     * handle stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by showToast, so a new message replaces the one already on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created when the cache service connects and run at most once by cacheSyncReceiver, since an
     * AsyncTask can be executed only once. onStop cancels it and drops it, and the next connection
     * creates a new one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set when the framework asks for a non-configuration instance, which happens while the
     * activity is being recreated, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Timer whose ticks make the current time blink while playback is paused.
     * PlaylistManagerReceiver, the Paused state broadcast and onServiceConnected start it;
     * stopBlinking stops it. The null check covers ticks that arrive before the view has been
     * looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * whatever thread posts them.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Resolves the two tints and applies them to the control bar. A colour of -1 means no swatch
     * colour: the primary tint then comes from the toolbar theme's foreground, or keeps its old
     * value when the theme attribute is missing. The secondary tint is derived from the primary
     * one through the theme and equals it when there is no theme. onCreate calls this with -1,
     * onToolbarSwatchReady with the swatch's foreground colour.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, theme));
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        // The theme is resolved again here because the first lookup only happens in the -1 branch.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemeAttributes(this, theme),
                    primaryTint);
        }
        // Missing views are skipped, so this can run before or after the controls stub has been
        // inflated.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryTint);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryTint);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        // The indicators start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator raise them to the primary tint for an active mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryTint);
    }

    /**
     * Null or empty messages are ignored, so callers can pass a null message to change a mode
     * silently.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts. Any value other than
     * the ringtone, notification and alarm types throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int trId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                trId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                trId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                trId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(trId);
    }

    /**
     * Lowercases the activity type and appends _event, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four track resource arrays.
     * An empty expander carrying the list key, the stored shuffle and repeat modes and this class
     * name goes into the manager's static slot, then the EXPAND intent names the arrays and the
     * file to write. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast in
     * PlaylistManagerReceiver, which hides the refresh indicator that the last step here shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio577143_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key that onCreate gives its own expander.
        expander.key = "Audio577143/playlist_1017844_781143_577143";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio577143_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio577143_track_files);
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio577143_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio577143_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio577143_track_types);
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILENAME", "Audio577143_playlist.json");
        // Tells the manager to write the expanded list to the same file that onCreate's LOAD
        // request reads.
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev781143.app1017844.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev781143.app1017844.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track of the playlist
     * with the files on disk and with the player's state. The activity field must be set before
     * execute, as cacheConnection does. The task reads activity fields from its worker thread and
     * returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio577143 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isPlayingThisList;
                AudioItem currentTrack;
                // Do this once instead of before each track
                boolean checkTracks = StorageCheck.isAvailable();
                // Read once per pass: when auto-download is enabled, queued cacheable tracks start
                // downloading further down.
                boolean checkOffline = StorageCheck.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentTrack is the player's item only when the player holds this list;
                    // otherwise it is a placeholder, so every track below is treated as not
                    // current.
                    isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentTrack = isPlayingThisList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrentTrack = ai.sameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.permanent) {
                                    // Check permanent cache file for existence
                                    boolean fileExists = checkTracks;
                                    if (fileExists && activity.audioCacheService != null
                                            && info.fileName != null && info.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService
                                                .getFilePath(info.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    // Verify cache file exists
                                    boolean fileExists = checkTracks;
                                    // A downloaded entry becomes permanent when its file exists
                                    // and falls back to NONE when it does not. Both outcomes mark
                                    // the list for redraw.
                                    if (fileExists && activity.audioCacheService != null
                                            && info.fileName != null && info.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService
                                                .getFilePath(info.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (fileExists) activity.audioCacheService.setFlag(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    needsRefresh = true;
                                }
                                CacheItem.Status status = info.status;
                                // With auto-download on, a queued track starts downloading if it
                                // is cacheable and not a live stream; queued live streams are left
                                // as they are and nothing is marked for redraw.
                                if (checkOffline && status == CacheItem.Status.QUEUED) {
                                    if (ai.isCacheable()) {
                                        if (!ai.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(ai.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        !(isPlayingThisList && isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other player state
                            // the record is left unchanged.
                            if (isPlayingThisList && isCurrentTrack) {
                                AudioService ms = activity.audioService;
                                if (ms.isPlaying()) {
                                    if (ms.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (ms.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current track, so only the permanent and
                    // downloaded file checks run and the playing states are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.permanent) {
                                    // Check permanent cache file for existence
                                    boolean fileExists = checkTracks;
                                    if (fileExists && activity.audioCacheService != null
                                            && info.fileName != null && info.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService
                                                .getFilePath(info.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (info.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = checkTracks;
                                    if (fileExists && activity.audioCacheService != null
                                            && info.fileName != null && info.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService
                                                .getFilePath(info.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (fileExists) activity.audioCacheService.setFlag(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return needsRefresh;
        }

        /**
         * Runs on the UI thread. A cancelled task, or a pass that changed nothing, leaves the list
         * as it is; otherwise the whole adapter is redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's answers to LOAD, EXPAND and SAVE requests, and installs a
     * newly loaded or expanded list into the screen, the adapter and, when appropriate, the
     * player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the player gets the new list only if it
                // has none or still holds this screen's old list, so a different playlist that the
                // player is running is left alone.
                boolean mustSwap = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Shuffle and repeat come from the mode preferences and override whatever modes
                // the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio577143_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the player's current track over to the new list
                    // before refreshList redraws and possibly starts an autoplay request.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list together with the preference modes just applied.
                    savePlaylist();
                    if (mustSwap) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // If the player is paused on this list the current time starts blinking, as it
                    // would after a Paused broadcast.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkHandler != null) blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from the resources;
                // expandPlaylist shows the refresh indicator until the EXPANDED or ERROR answer
                // comes back.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same installation as for a loaded list, but without saving, since
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // indicator is hidden even when no list came back.
                boolean mustSwap = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio577143_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (mustSwap) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only an expansion error needs the refresh indicator hidden; save and
                // load errors change nothing on screen.
                String statusString = intent.getStringExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio577143.this.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the player's broadcasts to keep the control bar and the row indicators in step with
     * playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlayingThisPlaylist()) return;

            // The STATE extra must name an AudioService.State constant, since valueOf throws
            // otherwise.
            if ("com.mivorio.dev781143.app1017844.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.STATE");
                switch (AudioService.State.valueOf(stateString)) {
                    // A new track is loading: show its title and the pause button, stop the
                    // blinking and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may not have been looked up yet, so it is found here before
                    // being reset. A real track title is blanked; the no_track placeholder is
                    // kept.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi also sets the seek bar maximum and starts the one-second
                    // progress poll.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) blinkHandler.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows' play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev781143.app1017844.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev781143.app1017844.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                }
            } else if ("com.mivorio.dev781143.app1017844.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. While the player is stopped and a
                // real title is on screen, the new text is replaced by an empty title, matching
                // the Stopped handling above.
                String text = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If no longer playing and title is set to something other than the default
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev781143.app1017844.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev781143.app1017844.broadcast.ERROR".equals(action)) {
                // A message from the player replaces the title; an ERROR broadcast without one
                // changes nothing.
                String messageString = intent.getStringExtra("com.mivorio.dev781143.app1017844.extra.ERROR_MESSAGE");
                if (messageString != null) {
                    setTrackTitle(messageString);
                }
            }
        }
    }

    /**
     * Binding to the player: once connected, the control bar is refreshed, the player and the
     * screen agree on one playlist, and a pending autoplay request is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through a reference held by the binder, which may yield null;
            // the lines below check for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                }
            }
            // A player with no list, or an empty one, gets this screen's list. A player holding
            // the same playlist keeps its instance, which the screen and the adapter then adopt so
            // both work on one object. Either way playback would start at position 0 without
            // resuming.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPendingResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }
                // Autoplay runs only here or in refreshList, whichever first finds both the player
                // and the list. An explicit track from the intent wins over the request to start
                // at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the stored preference modes, not the modes of the player's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service: it switches to the shared cache file, merges this screen's own
     * cache file into it, prepares a CacheSyncTask and arranges for that task to run once
     * everything has loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio577143_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio577143.this;
            // The sync waits until the cache file and the playlist have both loaded.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.AudioCache.broadcast.LOADED");
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED also wake the receiver, because the playlist
            // may arrive after the cache file.
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(cacheSyncReceiver, filter);
            // Called once directly with a null intent, for the case where the cache file and the
            // playlist are both available already and no broadcast will follow.
            cacheSyncReceiver.onReceive(Audio577143.this, null);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingLoader is dropped together with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs cacheTask once the cache file has loaded and there is a playlist. Registered after
     * PlaylistManagerReceiver, which takes a loaded or expanded list first.
     */
    private BroadcastReceiver cacheSyncReceiver = new BroadcastReceiver() {
        // Accepts a null intent because cacheConnection calls it directly. It unregisters itself
        // before running the task, so later broadcasts cannot call execute a second time on the
        // same AsyncTask. While the cache service still names audio_cache.dat as the file it is
        // loading, it waits for the next broadcast.
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (cacheTask != null && playlist != null && !"audio_cache.dat".equals(audioCacheService.loadingFile)) {
                broadcastManager.unregisterReceiver(this);
                cacheTask.execute();
            }
        }
    };

    /**
     * Set up in onCreate; methods that call recyclerView.getAdapter rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while the menu shows it. refreshInProgress records a
     * refresh that began before the item existed, so onCreateOptionsMenu can show it then;
     * needRefreshAction decides whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio577143_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigation helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the first completely visible row, counting -1 (no row fully visible) as row 0, plus
     * the list's state name and current index when there is a list. commit writes synchronously,
     * so the values are stored before the activity goes on to stop.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrack == -1) firstTrack = 0;
            // These keys live in the activity's own preferences, separate from the mode file in
            // getModePreferences. refreshList reads listIndex back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstTrack);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and starts a SAVE into the
     * file onCreate loads from. The answer is a PLAYLIST_SAVED or ERROR broadcast, and neither
     * changes the screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.action.SAVE", null,
                this, Audio577143_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILENAME", "Audio577143_playlist.json");
        Audio577143_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when the player exists, this screen has a list and the player's list is the same
     * playlist by isSameAs, which need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows the refresh progress on the action item when the menu exists. Otherwise the request is
     * remembered in refreshInProgress, and onCreateOptionsMenu calls back here once the item is
     * there.
     */
    private void showRefreshing() {
        boolean attemptDeferredStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            attemptDeferredStart = false;
        }
        refreshInProgress = attemptDeferredStart;
    }

    /**
     * Also clears the deferred request, so a refresh that ends before the menu exists is never
     * shown afterwards.
     */
    private void hideRefreshing() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * A toolbar colour of -1 leaves the control bar background as it is. The foreground colour is
     * passed on unchanged, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newForegroundColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(newForegroundColor);
    }

    /**
     * Exactly one of the two buttons ends up visible. Pause shows only when playing is true and
     * the player is on this list; playing true with another list in the player still shows the
     * play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Layout for this screen; onCreate then inflates the controls into its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF. Because the default
     * always yields a mode, the fallbacks to the playlist, the player and OFF apply only when no
     * preferences object is returned. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint, and SHUFFLE keeps the current
     * drawable in the primary tint. Any other mode resets to the shuffle icon in the secondary
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = secondaryTint;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on shuffles this screen's list. The player's list is shuffled too unless
     * hasSameOrder reports it in the same order as this screen's list; with no screen list it is
     * always shuffled. Turning shuffle off only changes the mode and leaves the order as it is.
     * The new mode is stored, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleRemaining = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleRemaining) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Used by both mode getters and both mode setters, so shuffle and repeat choices live in this
     * one named file.
     */
    private SharedPreferences getModePreferences() {
        // A fixed file name, unlike getPreferences, which is keyed to this activity's class.
        return getSharedPreferences("com.mivorio.dev781143.app1017844.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the repeat icon in the primary tint. Any other mode resets to
     * the repeat icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryTint;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the player and to this screen's list, updates the indicator and stores
     * the mode in the mode preferences; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Hands a newly loaded playlist to the service, keeping the track that is currently selected there
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A player with no list simply receives the new one. If the player holds a different
        // playlist, nothing is handed over. When the player's list does not equal the screen's
        // current list, its current track is located in the new list: the player's index is kept
        // if it still points at that track, else the track is looked up by item, then by uri. A
        // track at index 3 in the player's list that sits at index 5 in the new one gives index 5.
        // The player's state is copied before the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row savePlaylistState stored. With both the player and the list present it carries out a
     * pending autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio577143));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // Autoplay starts only when the player is stopped, or paused on a different playlist; a
        // player paused on this list keeps its place. Either way the request is used up:
        // autoPlayTrack goes back to -1 and autoPlayPending to false. With no request the method
        // returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isAudioPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylist)) playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Marks the index current in this list, then plays it only if the adapter has an item there
     * and the player exists. The list is handed to the player, which is started with a play intent
     * carrying the index. Without a player the index is still marked current, but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPendingResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev781143.app1017844.extra.TRACK_INDEX", index);
                startService(i);
                // Dropping the cached title view makes updatePlayerUi write the new track's title,
                // since its title check treats a missing view like the placeholder.
                titleView = null;
                // The play intent doubles as the bind intent when no binding exists yet, and
                // bindRequested keeps onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Brings the control bar in line with the player. With no player, or a player on another list,
     * everything returns to the idle look with the no_track title. Otherwise the seek bar's
     * maximum is the track duration in milliseconds, the title is filled in if only the
     * placeholder was shown, and the current and total times come from the player, with -1 shown
     * as 0:00.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                progressBar.setEnabled(true);
                // Before a track is loaded the bar is enabled but stays at 0, and the times keep
                // whatever they showed.
                if (audioService.isTrackLoaded()) {
                    progressBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.formatMillis(currentPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.formatMillis(duration) : "0:00");
                    // While playing, the one-second progress poll starts; it reschedules itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each call. Only drags by the user act: they seek the
                // player when it is on this list and always update the displayed time.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService !=  null) {
                            if(isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.formatMillis(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the player once a second while it plays. It stops rescheduling when playback stops or
     * once onStop has dropped progressBar. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.formatMillis(currentPosition));
                } else {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The view is looked up only while it is not cached, so calls made before the controls exist
     * retry the lookup next time.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the checks against the
     * placeholder follow the requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Static entry points that take the activity explicitly and forward to it, or clear and reset
     * its track info state.
     */
    static void showTrackInfo(Audio577143 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the fetch in progress without touching any dialog.
     */
    static void resetTrackInfo(Audio577143 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build the info dialog from scratch.
     */
    static void updateTrackInfoFields(Audio577143 activity) {
        activity.removeDialog(2);
    }

    /**
     * Makes the next display of the info dialog start at the top.
     */
    static void refreshTrackInfoView(Audio577143 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri other than the last one whose live stream info failed; null never
     * counts as new.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Puts fetched info on screen in the info dialog. The pending fetch is cleared at once, and
     * the dialog work is posted to mainHandler so it runs on the UI thread whatever thread calls
     * this. The progress dialog is removed, the info fields are filled, and showDialog(2) lets
     * onPrepareDialog copy them into the view.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // Show track info in dialog
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by reference with TrackInfo.empty(), which the callers pass when no
                    // info could be read. Only a live stream's info holds a server status.
                    if (info != null && info != TrackInfo.empty() && item.type.isLiveStream()) {
                        // For a live stream with a stream title, the dialog title becomes the item
                        // title, a blank line and the stream title; for example item Radio with
                        // stream title Song gives Radio, an empty line, then Song.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + nl + nl + info.getStreamTitle()
                                : item.title;
                        // The server block lists online or offline, with any nonzero status
                        // counting as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one item per line.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Only a file's fetch (Audio577143_TagInfoListener) reads artist, album and
                    // year, so onPrepareDialog hides those sections here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the fetched
                    // info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling by
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a phone type of NONE
     * reports no telephony, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only Android 6.0 and later gate writing system settings at run time; earlier versions report
     * true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of a set-as-sound request when the app may not write system settings. The type
     * and track are stored first because the answer arrives later in onActivityResult, which
     * continues with requestStorageAndSetAs. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsAndSetAs(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings screen for this app's own package.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev781143.app1017844"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Second step: with storage permission already granted, the sound is set right away and the
     * stored request cleared. Otherwise the type doubles as the permission request code, so
     * onRequestPermissionsResult maps code 1, 2 or 3 back to ringtone, notification or alarm; for
     * example type 2 leads to TYPE_NOTIFICATION. A rationale dialog comes first when the system
     * asks for one.
     */
    private void requestStorageAndSetAs(final int type, final int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio577143.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);

            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: setAsRingtoneType(track, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtoneType(track, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtoneType(track, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService, which receives the item, the
     * list's folder and the RingtoneManager type. It refuses with a toast when external storage is
     * not mounted, when there is no list or no item at the index, when the item is a live stream,
     * or when a ringtone is requested on a device without telephony.
     */
    private void setAsRingtoneType(int which, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(which)) ai = playlist.getItem(which);
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)  {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev781143.app1017844.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("com.mivorio.dev781143.app1017844.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev781143.app1017844.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need the player; prev and next fall
     * back to moving this list's cursor; the two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Hands this list to the player and plays its current index, or index 0 without a
            // list, starting from position 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(),null, this,audioService.getClass());
                i.putExtra("com.mivorio.dev781143.app1017844.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev781143.app1017844.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // With the player on this list, the player moves itself; otherwise only the
            // highlighted track moves and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(),null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as on and
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    /**
     * Items come from onCreateTrackContextMenu, with the action as group id and the track index as
     * item id. Groups 1 to 3 set a system sound, checking write settings before storage
     * permission; 4 shares; 6 opens track info; 11 downloads and then plays; 12, 13 and 19
     * download, cancel and delete; 14 and 15 play; 16 to 18 pause, stop or rewind the current
     * track. Other groups, and items with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(1, index);
                        } else {
                            requestWriteSettingsAndSetAs(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(2, index);
                        } else {
                            requestWriteSettingsAndSetAs(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(3, index);
                        } else {
                            requestWriteSettingsAndSetAs(3, index);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        String subject;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                // The share text is built from the item, and an empty result falls
                                // back to naming the app.
                                subject = buildListeningToText(ai);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            pendingItem = ai;
                            // Dialog 3 is the progress dialog; preparing it starts the info fetch
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable()) {
                            if (!ai.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from RequestCodes,
                                // so it stays distinct from earlier ones built with other codes
                                // instead of replacing them.
                                int id = RequestCodes.next();
                                String title = ai.title;
                                // The autoplay request for the cache service names the track
                                // index, the playlist id, the manager's action prefix and the
                                // title, so the player can find the list without this screen.
                                Intent autoplayService = new Intent("com.mivorio.dev781143.app1017844.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoplayService.putExtra("com.mivorio.dev781143.app1017844.extra.TRACK_INDEX", index);
                                autoplayService.putExtra("com.mivorio.dev781143.app1017844.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    autoplayService.putExtra(
                                            "com.mivorio.dev781143.app1017844.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoplayService.putExtra(
                                        "com.mivorio.dev781143.app1017844.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio577143_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoplayService.putExtra("com.mivorio.dev781143.app1017844.extra.TITLE", title);
                                }
                                // A LOAD intent for the saved playlist file is wrapped in its own
                                // PendingIntent and attached as well.
                                Intent autoplayLoader = Audio577143_PlaylistManager.createLoadIntent(this,
                                        "Audio577143_playlist.json");
                                autoplayService.putExtra("com.mivorio.dev781143.app1017844.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), autoplayLoader,
                                                0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, id,
                                        autoplayService, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent carrying the same uri and autoplay request
                                    // is sent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(ai.uri, false,
                                                true, autoplayIntent);
                                    } else {
                                        Intent queueDownload =
                                                new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        queueDownload.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI",
                                                ai.uri);
                                        queueDownload.putExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY",
                                                true);
                                        queueDownload.putExtra(
                                                "com.mivorio.dev781143.app1017844.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(queueDownload);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable()) {
                            if (!ai.type.isLiveStream()) {
                                // Downloads without autoplay, directly through the bound service
                                // or through a DOWNLOAD intent when it is not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(ai.uri);
                                } else {
                                    Intent queueDownload =
                                            new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    queueDownload.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", ai.uri);
                                    queueDownload.putExtra("com.mivorio.dev781143.app1017844.extra.AUTOPLAY",
                                            false);
                                    startService(queueDownload);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) audioCacheService.cancelDownload(ai.uri);
                    }
                    return true;
                case 16: // Pause
                    // Acts only when the player holds this playlist and the chosen row is its
                    // current track; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setPendingResume(false);
                        Intent i = new Intent(audioService.getPauseAction(),null, this,
                                audioService.getClass());
                        startService(i);
                    }
                    return true;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setPendingResume(false);
                        Intent i = new Intent(audioService.getStopAction(),null, this,
                                audioService.getClass());
                        startService(i);
                    }
                    return true;
                case 18: // Seek to start / Reset
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        // For the current track the player seeks to 0 and the stored progress is
                        // reset; for any other track only the stored progress is reset, which
                        // needs the cache service. The list is redrawn when either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startPosition = 0;
                            audioService.setPendingResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // Reset to beginning
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            // Reset to beginning
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19: // Clear cached file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(ai.uri);
                            } else {
                                Intent clearCache =
                                        new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                clearCache.putExtra("com.mivorio.dev781143.app1017844.extra.FROM_URI", ai.uri);
                                startService(clearCache);
                            }
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Play falls through to the shared end of the switch instead of returning at
                    // once.
                    playTrack(index);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons, creates the list view,
     * restores the saved fields, and obtains the playlist either directly from resources or
     * through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio577143_activity_title);
        // The stub is replaced by the controls layout. With View.NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // If inflation yields no view, the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // recyclerView is taken to exist from here on, and the list's size does not depend on its
        // content.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);
        boolean wasShowingTrackInfo = false;
        if (instance != null) {
            // A pending info fetch counts as showing track info too, which sets the playlist's
            // maximum age below to 0.
            showingTrackInfo = wasShowingTrackInfo =
                    instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem)instance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) wasShowingTrackInfo = true;
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }
        Intent fromActivity = getIntent();
        // A recreated screen has played its launch track already, so only a first start reads it.
        if (fromActivity != null && instance == null) {
            // Intent extras
            autoPlayTrack = fromActivity.getIntExtra("AutoPlayTrack", -1);
        }
        // autoPlayPending starts false, so from here only the intent's track can trigger autoplay.
        autoPlayPending = false;
        // While the manager is not already loading, the list is either built at once from the
        // resource arrays or requested from the manager. An expandable list is loaded from the
        // saved file with a maximum age of 24 hours, that is 24 × 60 × 60 × 1000 = 86,400,000 ms,
        // or 0 when a track info dialog was showing or pending.
        if (!Audio577143_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio577143_track_types,
                    R.array.Audio577143_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio577143/playlist_1017844_781143_577143";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio577143_track_files,
                        R.array.Audio577143_track_titles,
                        R.array.Audio577143_track_descriptions,
                        R.array.Audio577143_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                // A list built directly is shown at once, and refreshList also carries out the
                // intent's autoplay if the player is already connected.
                playlist = tracks.build();
                refreshList();
            } else {
                // The refresh action is offered only for expandable lists.
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !wasShowingTrackInfo)
                    maxAgeMillis = 24L * 60L * 60L * 1000L;
                Intent loadIntent = new Intent("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.action.LOAD",
                        null, this, Audio577143_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.FILENAME",
                        "Audio577143_playlist.json");
                loadIntent.putExtra("com.mivorio.dev781143.app1017844.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            }
        } else {
            // The manager is already busy, so its answer will reach PlaylistManagerReceiver. A
            // first start still works out whether the list is expandable; a recreated screen keeps
            // the restored flags. An expansion in progress shows the refresh indicator.
            if (instance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio577143_track_types,
                        R.array.Audio577143_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio577143_PlaylistManager.isExpanding(this)) showRefreshing();
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdSupport.loadContentAd();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        applyToolbarTint(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated layout that onPrepareDialog fills later; OK or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancellation cancels the running info task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Hide the progress dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share shows always as an icon when enabled and is removed
     * otherwise. The refresh item stays only for lists that need it, and a refresh that began
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) showRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return  super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the share text for one track: the title, then whichever of album, artist and year are
     * present in parentheses, plus the uri for web links. Without a title the uri alone is used.
     * For example title Song, album Album and artist Band give Song (Album, Band). The result is
     * wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String listeningTo = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) listeningTo += ", " + artist;
                        if (hasYear) listeningTo += ", " + year;
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) listeningTo += ", " + year;
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.isWebLink()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += item.uri;
                }
                s = listeningTo;
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0) s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Cancels an info fetch that is still running and drops the player reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdSupport.loadContentAd();
    }

    /**
     * The request code is the set-as-sound type from requestStorageAndSetAs, so codes 1, 2 and 3
     * map to ringtone, notification and alarm. Granted permission sets the stored track; in every
     * case the stored request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear cached values
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * After the write-settings screen, a granted permission continues the stored request with the
     * storage step and a refusal drops it. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStorageAndSetAs(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the list again.
     * Repeat items need a list. Shuffle items are not marked handled, so the superclass sees them
     * too. Go to current track scrolls to the player's current index on this list, or shows a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                int currentTrack = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                if (currentTrack != -1) layoutManager.scrollToPosition(currentTrack);
                else Toast.makeText(this, getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String subject = "";
                // With a loaded track, the share text names what the player reports as playing,
                // plus the uri for web links; otherwise it describes this list's current item.
                // When both give nothing, the app name is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, status);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isWebLink()) {
                        if (subject.length() > 0) subject += " ";
                        subject += ai.uri;
                    }
                } else {
                    if (playlist != null) {
                        int current = playlist.getCurrentIndex();
                        if (current != -1) subject = buildListeningToText(playlist.getCurrentItem());
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                break;
            // The stop item counts as handled even without a player.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) return true;
        else if (super.onOptionsItemSelected(item)) return true;
        else return false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int toCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(toCheck);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int toCheck = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ALL_TRACKS: toCheck = R.id.repeat_mode_all; break;
                    case ONE_TRACK: toCheck = R.id.repeat_mode_single; break;
                    case OFF:
                    default: break;
                }
                MenuItem subItem = sub.findItem(toCheck);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the stored info into the view, showing each section only when its
     * text is non-empty. For dialog 3 it starts the background fetch for pendingItem, or closes
     * the progress dialog when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is applied in a posted runnable, after the
                            // description has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Start loading the track info of the pending item
            AudioItem item = pendingItem;
            // Live streams use ShoutcastInfoTask on the uri unless that uri already failed, in
            // which case empty info shows at once. Files are read by AssetInfoTask for app assets
            // and by MediaInfoTask otherwise.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfo.Listener listener = new TrackInfo.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                // A null result marks the uri as failed, so asking again skips the
                                // request.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onStatusChanged(String content, int status) {
                            }
                        };
                        // Held in pendingTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Read the tags of the file in a background thread
                    pendingItem = item;
                    TrackInfo.Listener listener = new Audio577143_TagInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask =
                                new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            // After recreation the list may not have loaded yet; its key names
                            // the folder.
                            String folder = playlist != null ? playlist.folder : "Audio577143";
                            // For example folder Audio577143 and uri song.mp3 open the asset
                            // Audio577143/song.mp3; an empty folder leaves the uri alone.
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetTask.execute(descriptor);
                        } catch (IOException ioe) {
                            // An asset that cannot be opened ends the fetch and shows the dialog
                            // with empty info instead.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Hide the progress dialog and display an empty dialog
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MediaInfoTask mediaTask =
                                new MediaInfoTask(listener);
                        pendingTask = mediaTask;
                        mediaTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                // Hide the progress dialog
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * An expandable list reloads the ad when the user comes back to the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdSupport.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming recreation before deferring to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The info dialog's scroll is measured only
     * while the dialog is showing; otherwise no scroll is saved and a restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already pending or made, starts and
     * binds the cache service, registers whichever receivers are not yet registered, and resets
     * the control bar until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent i = new Intent("com.mivorio.dev781143.app1017844.audio.action.START", null,
                        this, AudioService.class);
                i.putExtra("com.mivorio.dev781143.app1017844.extra.PLAYER_TYPE", 0);
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Started as well as bound, so that the service and its downloads outlive the screen.
            startService(new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.START", null, this,
                    AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1017844.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1017844.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1017844.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1017844.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1017844.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1017844.Audio577143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, stops the cache sync, unbinds
     * both services, stops the blinking and unregisters every receiver. Cached views are dropped
     * and the refresh indicator hidden, so the next onStart looks everything up again.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (playlistExpandable && !Audio577143_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        broadcastManager.unregisterReceiver(cacheSyncReceiver);
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The player's connection starts the blinking again on the next start.
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        progressBar = null;
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Acts only once the current time view is known, and always leaves it visible, so stopping
     * during the hidden phase of a blink does not leave the time invisible.
     */
    private void stopBlinking() {
        BlinkTimer handler = blinkHandler;
        if (handler != null && currentTimeView != null) {
            handler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group ids encode the action and item ids the track index, matching onContextItemSelected.
     * Track info is offered only for an existing item, the ringtone entry only with telephony, and
     * the download entries only for cacheable tracks. An invalid index gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_seek_to_start);
            if (ai != null && ai.isCacheable()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_clear_cached_file);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other tap plays the chosen track.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
