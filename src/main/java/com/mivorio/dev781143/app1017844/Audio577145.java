/*
 * Shows a playlist in a RecyclerView and a chosen track's details in a dialog. A plain track list
 * is built directly in onCreate; an expandable one is requested from Audio577145_PlaylistManager,
 * whose broadcasts, received between onStart and onStop, bring the list or lead to an expand
 * request, and the list is sent back for saving on each stop. Picking a row's info entry sets
 * pendingItem and shows progress dialog 3, whose preparation starts a stream, asset or media task;
 * its listener fills the trackInfo fields and shows dialog 2. Those fields, the scroll offset and
 * the pending item survive recreation through the saved instance state.
 */
package com.mivorio.dev781143.app1017844;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen of its own playlist: the list built from its arrays, or loaded through its playlist
 * manager when an entry names a playlist file, and track info from a row's context menu.
 */
public class Audio577145 extends MivorioActivity implements AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Prefix of this screen's manager intents: the actions are MANAGER plus action.LOAD,
     * action.EXPAND or action.SAVE, and the receiver filters on MANAGER plus
     * broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED.
     */
    private static final String MANAGER = "com.mivorio.dev781143.app1017844.Audio577145.PlaylistManager.";
    /**
     * Prefix of the request extras; it has no screen part and is the same string Audio577149 uses.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.";
    /**
     * Every load, expand and save request names this file, so all three act on the same stored
     * list.
     */
    private static final String FILENAME = "Audio577145_playlist.json";

    /**
     * The shown list, set in onCreate for a plain list or by the receiver for an expandable one.
     * It is null until that arrives, which is why the menu handlers and onStop test it.
     */
    private Playlist playlist;
    /**
     * Fixed in onCreate. When true the list goes through the manager and is saved on stop;
     * otherwise it is built from the arrays and never saved.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound to the looper of the thread that builds the activity; used to run dialog changes after
     * the current dialog call has returned.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Item whose info is being fetched. It is set by the context menu and read when dialog 3 is
     * prepared. It is cleared on result, failure, cancel or destroy, and kept across recreation.
     */
    AudioItem pendingItem;
    /**
     * Kept so that cancelling dialog 3 or destroying the screen can cancel the running task.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by the stream listener for statuses -3 and -1; a live stream whose uri equals it is
     * not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 shows fetched info. The OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set; onCreate also uses it to choose the
     * load age.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog(2) runs; null before the
     * first time.
     */
    private View trackInfoView;
    /**
     * Texts of dialog 2's sections. A null or empty value hides its section, and a missing title
     * shows the no-title string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of dialog 2. It is reset to 0 for each new result, read from the view on save
     * and restored after layout.
     */
    int trackInfoScrollY;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static entry used by Audio577145_StreamInfoListener to reach the private showTrackInfo.
     */
    static void showTrackInfo(Audio577145 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Forgets the in-flight request without cancelling it; callers use it once the result has
     * arrived.
     */
    static void resetTrackInfo(Audio577145 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) go through onCreateDialog again, so a fresh
     * trackInfoView is inflated before onPrepareDialog fills it.
     */
    static void updateTrackInfoFields(Audio577145 activity) {
        activity.removeDialog(2);
    }

    /**
     * Each new result starts at the top of the scroll view.
     */
    static void refreshTrackInfoView(Audio577145 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio577145_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Restores what onSaveInstanceState wrote. GettingTrackInfo is absent when no request was
        // pending, so pendingItem then stays null.
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
        }
        // A plain list is built from the four arrays right away and shown, with no manager
        // involved.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio577145_track_types,
                R.array.Audio577145_track_files);
        if (!playlistExpandable) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio577145/playlist_1017844_781143_577145";
            expander.addTracks(this, R.array.Audio577145_track_files, R.array.Audio577145_track_titles,
                    R.array.Audio577145_track_descriptions, R.array.Audio577145_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.activityClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
        } else if (!Audio577145_PlaylistManager.isLoading(this)) {
            // As in Audio577143, a list reopened with track info showing is taken at any age.
            boolean gettingInfo = showingTrackInfo || pendingItem != null;
            // Made only while the manager is not already loading. The max age is 0 while info was
            // showing or pending, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio577145_PlaylistManager.class);
            loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", gettingInfo ? 0L : 24L * 60L * 60L * 1000L);
            startService(loadIntent);
        }
    }

    /**
     * Reached only from the NOT_LOADED broadcast. An empty list carrying this screen's key, load
     * mode and class name becomes the manager's current playlist first. The EXPAND request then
     * names the four arrays and FILENAME and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio577145/playlist_1017844_781143_577145";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.activityClassName = getClass().getName();
        Audio577145_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio577145_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio577145_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio577145_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio577145_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio577145_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio577145_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        Audio577145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is made once, with Audio577143's row layout and this screen as its context menu
     * listener; later calls only pass it the new list.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, null, this, playlist,
                    R.layout.audio_list_row_audio577143));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Takes the list the manager loaded or expanded; a list that was not found is expanded, and
     * the manager saves it after expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The broadcast carries no list, so it is read from the manager's current
                // playlist; a null there keeps the list already shown.
                Playlist loaded = Audio577145_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshList();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The only call of expandPlaylist.
                expandPlaylist();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check avoids a second registration; onStop clears the field after
        // unregistering.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written on every stop, unless the manager is already saving.
        if (playlistExpandable && playlist != null && !Audio577145_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Because it unregisters on each stop, broadcasts sent while stopped are not seen here;
        // onStart registers again.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A running task is cancelled with interruption, and the pending item dropped, before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The row index becomes the menu item id in group 6, and onContextItemSelected maps it
        // back to the item; a row with no item gets no menu.
        AudioItem ai = playlist != null ? playlist.getItem(index) : null;
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is consumed even when the index no longer maps to an item.
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem ai = playlist.getItem(item.getItemId());
            if (ai != null) {
                // onPrepareDialog(3) starts the info fetch from pendingItem.
                pendingItem = ai;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clears the request at once and posts the dialog work to mainHandler. With real stream info,
     * a non-empty stream title is appended after two line separators, and the shoutcast section
     * gets five lines: status, current and unique listeners, peak, maximum and bitrate. Null or
     * TrackInfo.empty() leaves the item title and an empty section. Artist, album and year are
     * always blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcast = "";
                // empty() is compared by reference, so only that object counts as no info.
                if (info != null && info != TrackInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    // For item title A and stream title B the title becomes A, two line
                    // separators, then B; an empty stream title leaves just A.
                    trackInfoTitle = info.getStreamTitle().length() > 0
                            ? item.title + nl + nl + info.getStreamTitle() : item.title;
                    // A status of 0 selects the offline string; any other value selects online.
                    shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // Rebuilt with the new fields, as the callbacks do.
                updateTrackInfoFields(Audio577145.this);
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated each time, which matches updateTrackInfoFields removing
                // the dialog before every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog refilling the dialog and
                                // onSaveInstanceState reading its scroll offset.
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
            case 3:
                // Indeterminate progress shown while the info task runs.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and the request cleared; otherwise
                        // cancel just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows a section's heading, line and text only when its text is non-empty.
     */
    private void showSection(int heading, int line, int text, String value) {
        // Null and empty both hide; for example an empty year hides the year heading, line and
        // text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(text);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so it runs after layout; it restores the offset saved across recreation.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no pending item the dialog is removed in a posted message, after showDialog has
            // returned.
            if (item == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A stream whose server failed last time is not queried again. Posted, as the
                // callbacks remove dialog 3 after this showDialog(3) returns.
                if (item.uri.equals(lastBadHtml)) {
                    mainHandler.post(new Audio577145_ShowPlainInfo(this, item));
                } else {
                    // Stored before execute, so cancelling dialog 3 can stop it.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio577145_StreamInfoListener(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio577145_TagInfoListener(this, item));
                try {
                    // The path is folder/uri. The folder is Audio577145 when there is no playlist,
                    // and the uri is used alone when the folder is null or empty; for example
                    // folder x and uri a.mp3 open x/a.mp3.
                    String folder = playlist != null ? playlist.folder : "Audio577145";
                    AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                            ? folder + "/" + item.uri : item.uri);
                    // Set only after openFd has succeeded.
                    pendingTask = task;
                    task.execute(fd);
                } catch (IOException ioe) {
                    // If the asset cannot be opened the request is cleared, and the posted
                    // runnable removes dialog 3 and shows a toast.
                    pendingTask = null;
                    pendingItem = null;
                    mainHandler.post(new Audio577145_ShowInfoError(this));
                }
            } else {
                // Any other item is read by its uri through MediaInfoTask.
                MediaInfoTask task = new MediaInfoTask(new Audio577145_TagInfoListener(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set, so onCreate reads null back otherwise.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is taken from the live view only while the dialog shows; otherwise the stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }
}
