package com.mivorio.dev781143.app1017844;

final class Audio577149$17 implements TrackInfo.Listener {
    final Audio577149 outer;
    final AudioItem item;

    Audio577149$17(Audio577149 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the request stopped before the details are filled in and dialog
        // 2 is shown.
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.detailTitle = item.title;
        // With no info, artist, album and genre are blanked rather than kept from an earlier item.
        if (info != null) {
	        outer.detailArtist = info.artist;
	        outer.detailAlbum = info.album;
	        outer.detailGenre = info.genre;
        } else {
	        outer.detailArtist = "";
	        outer.detailAlbum = "";
	        outer.detailGenre = "";
        }
        outer.detailComment = "";
        outer.detailDescription = item.description;
        outer.updateDetails();
        // This is set only after updateDetails has filled in the fields.
        outer.detailsUpdated = true;
        outer.resetDetailsDialog();
        outer.showDialog(2);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
    }
}
