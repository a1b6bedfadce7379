/*
 * Runnable that shows dialog 2 filled only from the item's own title and description, after
 * closing dialog 3 and stopping any pending track-info request.
 */
package com.mivorio.dev781143.app1017844;

final class Audio577149_ShowPlainInfo implements Runnable {
    final Audio577149 activity;
    final AudioItem item;

    Audio577149_ShowPlainInfo(Audio577149 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.resetDetailsDialog();
        activity.detailTitle = item.title;
        // Artist, album, genre and comment are blanked so nothing carries over from an earlier
        // track.
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailComment = "";
        activity.detailDescription = item.description;
        activity.updateDetails();
        activity.detailsUpdated = true;
        activity.showDialog(2);
    }
}
