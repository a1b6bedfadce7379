/*
 * Runnable that shows track info for an item with no query. It removes progress dialog 3, clears
 * pendingTask and pendingItem, and resets the scroll offset to 0. It then fills the fields from
 * the item alone and shows dialog 2.
 */
package com.mivorio.dev781143.app1017844;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio577145_ShowPlainInfo implements Runnable {
    final Audio577145 activity;
    final AudioItem item;

    Audio577145_ShowPlainInfo(Audio577145 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio577145.resetTrackInfo(activity);
        Audio577145.refreshTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Removing dialog 2 here makes showDialog(2) inflate a fresh view, and setting
        // showingTrackInfo first lets onPrepareDialog fill it with these values.
        Audio577145.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
