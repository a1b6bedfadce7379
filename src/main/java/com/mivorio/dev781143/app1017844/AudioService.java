package com.mivorio.dev781143.app1017844;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int startPosition;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() { return "com.mivorio.dev781143.app1017844.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev781143.app1017844.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev781143.app1017844.audio.action.STOP"; }
    public String getNextAction() { return "com.mivorio.dev781143.app1017844.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.mivorio.dev781143.app1017844.audio.action.PREVIOUS"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isStreaming() { return false; }
    public boolean isTrackLoaded() { return false; }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public void seekTo(int position) { }
    public void setPendingResume(boolean pendingResume) { }
    public String getNowPlayingText() { return ""; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
