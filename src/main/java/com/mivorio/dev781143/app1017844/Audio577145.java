package com.mivorio.dev781143.app1017844;

// SKELETON: to be written (issue 7)
public class Audio577145 extends MivorioActivity {
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static void showTrackInfo(Audio577145 activity, AudioItem item, TrackInfo info) {
    }

    static void resetTrackInfo(Audio577145 activity) {
    }

    static void updateTrackInfoFields(Audio577145 activity) {
    }

    static void refreshTrackInfoView(Audio577145 activity) {
    }
}
