/*
 * Lists a playlist in a RecyclerView and shows a chosen track's details in a dialog with title,
 * artist, album, genre, comment and description sections. The list is built from the arrays in
 * onCreate or, when expandable, requested from Audio577149_PlaylistManager. Its broadcasts,
 * received between onStart and onStop, bring the list or lead to an expand request, and the list
 * is sent back for saving on each stop. Picking a row's info entry sets pendingItem and shows
 * progress dialog 3, whose preparation starts a stream, asset or media task; results end in dialog
 * 2. The details and pending item survive recreation.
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
public class Audio577149 extends MivorioActivity implements AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Prefix of this screen's manager actions and of the three broadcast names the receiver
     * filters on.
     */
    private static final String MANAGER = "com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager.";
    /**
     * Prefix of the request extras; it names no screen and is the same string Audio577145 uses.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.";
    /**
     * Load, expand and save requests all name this file, so they share one stored list.
     */
    private static final String FILENAME = "Audio577149_playlist.json";

    /**
     * The shown list. It is built in onCreate for a plain list or set by the receiver for an
     * expandable one, and null until then, hence the checks in the menu handlers and onStop.
     */
    private Playlist playlist;
    /**
     * Decided once in onCreate. When true the list is loaded, expanded and saved through the
     * manager.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound to the looper of the thread that builds the activity; dialog changes are posted here
     * so they run after the current dialog call returns.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Item whose details are being fetched. It is set from the context menu and read when dialog 3
     * is prepared. It is cleared on result, failure, cancel or destroy, and saved across
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Held so cancelling dialog 3 or destroying the screen can cancel the task.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri when dialog 3 is prepared; on a match the stream is shown
     * without a new query. Saved under ErrorMessage.
     */
    volatile String errorMessage;
    /**
     * True while dialog 2 shows details. OK and cancel clear it, onPrepareDialog fills the dialog
     * only while it is set, and onCreate uses it to choose the load age.
     */
    boolean detailsUpdated;
    /**
     * Content view of dialog 2, inflated anew on each onCreateDialog(2); null before the first
     * time.
     */
    private View detailsView;
    /**
     * Section texts of dialog 2. A null or empty value hides its section, and an empty title shows
     * the no-title string.
     */
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription;
    /**
     * Scroll offset of the details view, saved on recreation and restored after layout.
     */
    int detailsScrollY;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Drops the request without cancelling the task, for use once a result is in hand.
     */
    void stopTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Removing dialog 2 forces onCreateDialog to inflate a fresh detailsView on the next
     * showDialog(2), before onPrepareDialog fills it.
     */
    void updateDetails() {
        removeDialog(2);
    }

    /**
     * Sets the stored scroll offset back to the top.
     */
    void resetDetailsDialog() {
        detailsScrollY = 0;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio577149_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Reads back what onSaveInstanceState wrote; with no saved GettingTrackInfo, pendingItem
        // stays null.
        if (instance != null) {
            detailsUpdated = instance.getBoolean("DetailsUpdated");
            errorMessage = instance.getString("ErrorMessage");
            pendingItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
            detailTitle = instance.getString("DetailTitle");
            detailArtist = instance.getString("DetailArtist");
            detailAlbum = instance.getString("DetailAlbum");
            detailGenre = instance.getString("DetailGenre");
            detailComment = instance.getString("DetailComment");
            detailDescription = instance.getString("DetailDescription");
            detailsScrollY = instance.getInt("DetailsScrollY", 0);
        }
        // A plain list is built from the four arrays and shown at once, without the manager.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio577149_track_types,
                R.array.Audio577149_track_files);
        if (!playlistExpandable) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio577149/playlist_1017844_781143_577149";
            expander.addTracks(this, R.array.Audio577149_track_files, R.array.Audio577149_track_titles,
                    R.array.Audio577149_track_descriptions, R.array.Audio577149_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.activityClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
        } else if (!Audio577149_PlaylistManager.isLoading(this)) {
            // As in Audio577143, a list reopened with track info showing is taken at any age.
            boolean gettingInfo = detailsUpdated || pendingItem != null;
            // No request is made while the manager is already loading. The max age is 0 while
            // details were showing or pending, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            // day.
            Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio577149_PlaylistManager.class);
            loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
            loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", gettingInfo ? 0L : 24L * 60L * 60L * 1000L);
            startService(loadIntent);
        }
    }

    /**
     * Called only when the manager reports no stored list. An empty list with this screen's key,
     * load mode and class name is set as the manager's current playlist before the EXPAND request.
     * That request names the four arrays and FILENAME and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio577149/playlist_1017844_781143_577149";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.activityClassName = getClass().getName();
        Audio577149_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio577149_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio577149_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio577149_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio577149_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio577149_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Only the file name travels in the intent; the list goes to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio577149_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        Audio577149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with Audio577143's row layout and this screen as menu
     * listener; afterwards only swaps in the new list.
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
                // The list comes from the manager's current playlist, not the broadcast; a null
                // there leaves the shown list as it was.
                Playlist loaded = Audio577149_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshList();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The only place expandPlaylist is called.
                expandPlaylist();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered once per start; onStop unregisters and clears the field, so the next start
        // registers again.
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
        if (playlistExpandable && playlist != null && !Audio577149_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // While stopped, this screen receives no manager broadcasts.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a still-running task with interruption and drops the pending item before
        // destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The row index doubles as the menu item id in group 6, so onContextItemSelected can look
        // the item up again; a row with no item gets no menu.
        AudioItem ai = playlist != null ? playlist.getItem(index) : null;
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is consumed even when its index has no item.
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
     * Shows a fetched stream's info: its title with the stream title, and the stream status as
     * the comment.
     */
    void handleItemResponse(final AudioItem item, final TrackInfo info) {
        // The request is cleared before posting, and the dialog work runs later on mainHandler.
        // With real info the comment holds five lines: status, current and unique listeners, peak,
        // maximum, bitrate. Otherwise the title is the item's and the comment empty.
        stopTrackInfoRequest();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String comment = "";
                // Compared by reference with TrackInfo.empty(), so only that object means no info.
                if (info != null && info != TrackInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    // For item title A and stream title B the title reads A, two line separators,
                    // then B; an empty stream title gives A alone.
                    detailTitle = info.getStreamTitle().length() > 0
                            ? item.title + nl + nl + info.getStreamTitle() : item.title;
                    // A status of 0 gives the offline string, any other value online.
                    comment = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    detailTitle = item.title;
                }
                detailComment = comment;
                detailArtist = "";
                detailAlbum = "";
                detailGenre = "";
                detailDescription = item.description;
                detailsScrollY = 0;
                // Rebuilt with the new fields, as the callbacks do.
                updateDetails();
                detailsUpdated = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A fresh view is inflated each time; updateDetails removes the dialog before each
                // show, so every result gets one.
                detailsView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(detailsView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onPrepareDialog from refilling the
                                // dialog and onSaveInstanceState from reading its scroll offset.
                                detailsUpdated = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                detailsUpdated = false;
                            }
                        })
                        .create();
            case 3:
                // Indeterminate progress shown while the task runs.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and the request cleared; with none,
                        // cancel simply closes the dialog.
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
        // Null and empty both give GONE, so heading, line and text hide together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        detailsView.findViewById(heading).setVisibility(visibility);
        detailsView.findViewById(line).setVisibility(visibility);
        TextView tv = (TextView) detailsView.findViewById(text);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while detailsUpdated is set and the view exists.
            if (detailsUpdated && detailsView != null) {
                ((TextView) detailsView.findViewById(R.id.title_text)).setText(
                        detailTitle != null && detailTitle.length() > 0
                                ? detailTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, detailArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, detailAlbum);
                // This screen has no year or stream status sections: the status is the comment.
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
                showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, detailGenre);
                showSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, detailComment);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        detailDescription);
                final ScrollView scrollView = (ScrollView) detailsView.findViewById(R.id.scrollview);
                // Posted so it runs after layout; it restores the offset saved across recreation.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, detailsScrollY);
                    }
                });
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no pending item the dialog is removed by a posted message, after showDialog has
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
                if (item.uri.equals(errorMessage)) {
                    mainHandler.post(new Audio577149_ShowPlainInfo(this, item));
                } else {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio577149_StreamInfoListener(this, item));
                    // Stored before execute so cancelling dialog 3 can stop it.
                    pendingTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio577149_TagInfoListener(this, item));
                try {
                    // The asset path is folder/uri, with folder Audio577149 when there is no
                    // playlist and the uri alone for a null or empty folder; for example folder x
                    // and uri a.mp3 give x/a.mp3.
                    String folder = playlist != null ? playlist.folder : "Audio577149";
                    AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                            ? folder + "/" + item.uri : item.uri);
                    // Set only once openFd has succeeded.
                    pendingTask = task;
                    task.execute(fd);
                } catch (IOException ioe) {
                    // When the asset cannot be opened the request is cleared and an error runnable
                    // is posted.
                    pendingTask = null;
                    pendingItem = null;
                    mainHandler.post(new Audio577149_ShowInfoError(this));
                }
            } else {
                // Any other item is read by its uri through MediaInfoTask.
                MediaInfoTask task = new MediaInfoTask(new Audio577149_TagInfoListener(this, item));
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
        outState.putString("ErrorMessage", errorMessage);
        outState.putBoolean("DetailsUpdated", detailsUpdated);
        // The offset is read from the live view only while details show; otherwise the stored
        // value is kept.
        if (detailsUpdated && detailsView != null) {
            detailsScrollY = detailsView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("DetailsScrollY", detailsScrollY);
        outState.putString("DetailTitle", detailTitle);
        outState.putString("DetailArtist", detailArtist);
        outState.putString("DetailAlbum", detailAlbum);
        outState.putString("DetailGenre", detailGenre);
        outState.putString("DetailComment", detailComment);
        outState.putString("DetailDescription", detailDescription);
    }
}
