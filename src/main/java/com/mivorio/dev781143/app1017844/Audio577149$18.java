package com.mivorio.dev781143.app1017844;

final class Audio577149$18 implements Runnable {
    final Audio577149 outer;
    final AudioItem item;

    Audio577149$18(Audio577149 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.resetDetailsDialog();
        outer.detailTitle = item.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailGenre = "";
        outer.detailComment = "";
        outer.detailDescription = item.description;
        outer.updateDetails();
        outer.detailsUpdated = true;
        outer.showDialog(2);
    }
}
