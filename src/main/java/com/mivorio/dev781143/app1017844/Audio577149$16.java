package com.mivorio.dev781143.app1017844;

final class Audio577149$16 implements TrackInfo.Listener {
    final Audio577149 outer;
    final AudioItem item;

    Audio577149$16(Audio577149 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo response) {
        outer.handleItemResponse(item, response);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                outer.errorMessage = message;
        }
    }
}
