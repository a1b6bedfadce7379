package com.mivorio.dev781143.app1017844;

/**
 * Shows dialog 2 with track info taken from loaded media info. Fields fall back to empty strings
 * when no info arrived.
 */
final class Audio577145$17 implements TrackInfo.Listener {
    final Audio577145 this$0;
    final AudioItem item;

    Audio577145$17(Audio577145 audio577145, AudioItem audioItem) {
        this$0 = audio577145;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        Audio577145.resetTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // All fields are assigned before updateTrackInfoFields runs, so it sees this item's
        // values.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio577145.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio577145.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }

    @Override
    public final void onStatusChanged(String content, int status) {
    }
}
