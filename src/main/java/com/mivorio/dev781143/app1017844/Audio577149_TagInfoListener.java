/*
 * Copies a finished track-info fetch for one AudioItem into the Audio577149 activity's detail
 * fields, stops its track-info request, refreshes the details and shows dialog 2 in place of
 * dialog 3. Title and description come from the item, and the comment field is always blanked.
 */
package com.mivorio.dev781143.app1017844;

final class Audio577149_TagInfoListener implements TrackInfo.Listener {
    final Audio577149 activity;
    final AudioItem item;

    Audio577149_TagInfoListener(Audio577149 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.detailTitle = item.title;
        // With a null info, artist, album and genre are set to empty strings.
        if (info != null) {
	        activity.detailArtist = info.artist;
	        activity.detailAlbum = info.album;
	        activity.detailGenre = info.genre;
        } else {
	        activity.detailArtist = "";
	        activity.detailAlbum = "";
	        activity.detailGenre = "";
        }
        activity.detailComment = "";
        activity.detailDescription = item.description;
        activity.updateDetails();
        activity.detailsUpdated = true;
        activity.resetDetailsDialog();
        activity.showDialog(2);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
    }
}
