/*
 * Runnable that shows track info for an Audio577143 item without fetching anything. It removes
 * dialog 3 and calls the screen's static helpers, then assigns every info field from the item or
 * an empty string. It then updates the fields, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev781143.app1017844;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio577143_ShowPlainInfo implements Runnable {
    final Audio577143 activity;
    final AudioItem item;

    Audio577143_ShowPlainInfo(Audio577143 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio577143.resetTrackInfo(activity);
        Audio577143.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio577143.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
