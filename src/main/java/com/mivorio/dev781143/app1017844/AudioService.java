/*
 * Runs playback as a started and bound service. Intents carrying PLAY, PAUSE, STOP, NEXT or
 * PREVIOUS pass through onStartCommand into the playback methods, and MediaPlayer callbacks and
 * audio-focus changes feed the same methods. Every state change goes through setState, which
 * mirrors the state into the playlist, runs the once-a-second position ticker only while playing,
 * and broadcasts the new state. The static running field and takePlaylist let the playlist
 * managers hand newly loaded or expanded lists to the live instance on the main thread, where a
 * PLAY waiting for that list is then carried out. startTrack prepares a track, and it plays once
 * onPrepared arrives.
 */
package com.mivorio.dev781143.app1017844;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state, position and
 * now-playing text through local broadcasts. Asset tracks play from assets/<folder>/<uri>, tracks
 * downloaded to the offline cache from their file, and anything else streams from its uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from startTrack until onPrepared; only Playing and Paused count as a loaded
     * track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1017844.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1017844.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1017844.broadcast.";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running instance, which the playlist managers' static calls reach.
     */
    private static AudioService running;

    /**
     * Where the next prepared track starts, in milliseconds. seekTo sets it when no track is
     * loaded, and playOrStop and a waited-for PLAY reset it to 0.
     */
    public int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * The track in the player, which stays the same while the list's current index moves on.
     */
    private AudioItem item;
    /**
     * True when the current track plays from its uri rather than from an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set when a transient focus loss paused playback, so that regaining focus resumes it.
     */
    private boolean pendingResume;
    /**
     * The last player type a start intent carried; it is kept across intents and sent with every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * A PLAY for a list the service does not hold waits here until its manager has loaded it.
     */
    private String waitingListId;
    /**
     * Index to play once waitingListId arrives; -1 means the list's current or first track.
     */
    private int waitingTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position every second while playing and stops itself once the state leaves
     * Playing. setState removes it and posts it again, so one change of state leaves a single
     * pending tick.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // On regain, only a pause caused by a transient loss is resumed, and the flag is
            // cleared either way.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (pendingResume && state == State.Paused) resume();
                pendingResume = false;
            } else if (state == State.Playing) {
                pause();
                // Only a transient loss, such as a call, resumes when the focus comes back.
                pendingResume = change != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Both static entry points do the same thing: each hands the list to takePlaylist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Called on the managers' worker threads; the running service takes the list on the main
     * thread.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // running is read when the post runs, so a list that arrives after the service is
                // destroyed is dropped.
                if (running != null) running.playlistArrived(newPlaylist);
            }
        });
    }

    /**
     * Adopts a reloaded copy of the held list while keeping the track in the player current, then
     * carries out a PLAY that was waiting for this list's id.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // A list without tracks leaves the service's own as it is.
        if (newPlaylist.isSameAs(playlist) && newPlaylist.size() > 0) {
            AudioItem current = getCurrentItem();
            if (current != null) {
                // The track is looked up first with sameAs and then by uri, so a track whose other
                // fields changed in the reload stays current. When neither finds it, the copy
                // keeps its own current index.
                int index = newPlaylist.indexOf(current);
                if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The copy takes the service's state so that both views of the list agree.
            newPlaylist.state = state;
            playlist = newPlaylist;
        }
        // A waiting PLAY is served even for a list with no tracks; playTrack then finds no item
        // and does nothing.
        if (newPlaylist.id.equals(waitingListId)) {
            waitingListId = null;
            playlist = newPlaylist;
            startPosition = 0;
            playTrack(waitingTrack);
        }
    }

    /**
     * The action strings are built from ACTION_PREFIX, and onStartCommand compares incoming
     * actions against these getters.
     */
    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    public String getStopAction() { return ACTION_PREFIX + "STOP"; }
    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /**
     * The track in the player, or the list's current track when none is loaded.
     */
    public AudioItem getCurrentItem() {
        if (item != null) return item;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    /**
     * Counts the preparing phase as streaming too, because startTrack sets the flag before
     * prepareAsync.
     */
    public boolean isStreaming() { return streaming && state != State.Stopped; }
    /**
     * Preparing is excluded because MediaPlayer cannot report duration or position before it is
     * prepared. In the two getters below, -1 means no track.
     */
    public boolean isTrackLoaded() { return player != null && (state == State.Playing || state == State.Paused); }
    public int getDuration() { return isTrackLoaded() ? player.getDuration() : -1; }
    public int getCurrentPosition() { return isTrackLoaded() ? player.getCurrentPosition() : -1; }

    /**
     * Seeks the loaded track; without one the position is where the next track starts.
     */
    public void seekTo(int position) {
        // Example: seekTo(30000) while stopped stores 30000, and the next track that prepares
        // starts 30 seconds in unless playOrStop resets it first.
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public void setPendingResume(boolean pendingResume) { this.pendingResume = pendingResume; }
    public String getNowPlayingText() { return item != null ? item.title : ""; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registers this instance for the static playlist hand-off; onDestroy clears it only if it
        // still points here.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionTicker);
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an action nothing else runs, so playerType and pendingResume keep their values.
        String action = intent != null ? intent.getAction() : null;
        // START only brings the service up.
        if (action == null || action.equals(ACTION_PREFIX + "START")) return START_NOT_STICKY;
        // The extra is optional; without it the previous player type stays.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // A request of the user ends a resume that a loss of audio focus left pending.
        pendingResume = false;
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // NEXT and PREVIOUS move the list's current index first. A -1 from next, at the end of
            // the list without ALL_TRACKS, stops the service.
            if (playlist != null) playOrStop(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null) playOrStop(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names another list is deferred until that list arrives through takePlaylist. If
     * there is no load intent, or it was cancelled, an error naming the title, or else the id, is
     * broadcast instead.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Any earlier deferred PLAY is dropped, so only the latest request is served.
        waitingListId = null;
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // The list is loaded by its manager first; playlistArrived then plays the track.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    waitingListId = id;
                    waitingTrack = index;
                    load.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    waitingListId = null;
                }
            }
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            broadcastError(getString(R.string.error_playing_track, title != null ? title : id));
            return;
        }
        playTrack(index);
    }

    /**
     * Plays a track of the list: -1 is the current track, or the first. The paused track resumes
     * and the playing one goes on.
     */
    private void playTrack(int index) {
        if (playlist == null) return;
        // Example: index -1 with current index 3 plays track 3; with no valid current index it
        // plays track 0.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem target = playlist.getItem(index);
        // Matching the loaded item with sameAs keeps a repeated PLAY of the same track from
        // restarting it. While preparing, isTrackLoaded is false, so the track starts over.
        if (target != null && isTrackLoaded() && target.sameAs(item)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) resume();
        } else {
            startTrack(index);
        }
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            startPosition = 0;
            startTrack(index);
        }
    }

    /**
     * Releases any previous player before building a new one, so only the current player's
     * callbacks count. Errors while setting the source or requesting focus go to fail, which stops
     * the service.
     */
    private void startTrack(int index) {
        AudioItem target = playlist != null ? playlist.getItem(index) : null;
        if (target == null) return;
        releasePlayer();
        playlist.setCurrentIndex(index);
        item = target;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the list's folder. For example, folder "talks" and
                // uri "a.mp3" open "talks/a.mp3"; an empty folder opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, whether or not that
                    // call succeeded.
                    fd.close();
                }
            } else {
                // A cached copy is used only when its entry is marked permanent and the file still
                // exists; otherwise the uri is streamed.
                AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
                String path = map != null && map.getItem(item.uri).permanent ? map.getPath(item.uri) : "";
                if (path.length() > 0 && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // The state and track broadcasts go out before prepareAsync, so receivers learn of the
            // new track while it prepares.
            setState(State.Preparing);
            send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Stops and then reports the track that could not play, so the message outlasts the stop.
     */
    private void fail() {
        String title = item != null ? item.title : "";
        stop();
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void pause() {
        // Does nothing unless playing, so a pause during preparation is ignored and the track
        // still starts.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition(getCurrentPosition());
        }
    }

    /**
     * Reached only from the Paused state, with a live player.
     */
    private void resume() {
        player.start();
        setState(State.Playing);
    }

    /**
     * stopSelf ends the service unless a client is still bound to it.
     */
    private void stop() {
        releasePlayer();
        item = null;
        streaming = false;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A late callback from a released player is ignored by comparing it with the current one.
        if (mp != player) return;
        // Seeks before start so that playback begins at the stored position.
        if (startPosition > 0) mp.seekTo(startPosition);
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // With repeat ONE_TRACK, next returns the same index, so playOrStop restarts the track
        // from 0.
        playOrStop(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Each change cancels the ticker and posts it again only for Playing, so the first position
     * broadcast comes one second after playback starts.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.state = newState;
        handler.removeCallbacks(positionTicker);
        if (newState == State.Playing) handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastPosition(int position) {
        send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
