package com.mivorio.dev781143.app1017844;

// SKELETON: to be written (issue 7)
public class Audio577149 extends MivorioActivity {
    volatile String errorMessage;
    boolean detailsUpdated;
    String detailTitle, detailArtist, detailAlbum, detailGenre, detailComment, detailDescription;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    void handleItemResponse(AudioItem item, TrackInfo info) {
    }

    void stopTrackInfoRequest() {
    }

    void updateDetails() {
    }

    void resetDetailsDialog() {
    }
}
