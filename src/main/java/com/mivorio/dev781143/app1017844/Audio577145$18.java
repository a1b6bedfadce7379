package com.mivorio.dev781143.app1017844;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio577145$18 implements Runnable {
    final Audio577145 this$0;
    final AudioItem item;

    Audio577145$18(Audio577145 audio577145, AudioItem audioItem) {
        this$0 = audio577145;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio577145.resetTrackInfo(this$0);
        Audio577145.refreshTrackInfoView(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio577145.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
