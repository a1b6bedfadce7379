/*
 * Copies a finished track-info fetch for one AudioItem into the Audio577145 activity's track-info
 * fields, then refreshes those fields and shows dialog 2 in place of dialog 3. Title and
 * description always come from the item, and the SHOUTcast field is always blanked.
 */
package com.mivorio.dev781143.app1017844;

final class Audio577145_TagInfoListener implements TrackInfo.Listener {
    final Audio577145 activity;
    final AudioItem item;

    Audio577145_TagInfoListener(Audio577145 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        Audio577145.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null info means nothing could be read, so artist, album and year are set to empty
        // strings instead.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio577145.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio577145.refreshTrackInfoView(activity);
        activity.showDialog(2);
    }

    @Override
    public final void onStatusChanged(String content, int status) {
    }
}
