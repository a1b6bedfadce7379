/*
 * Track-info listener bound to one item: a loaded response goes to the activity's
 * handleItemResponse with that item, and some status messages are kept as the activity's error.
 */
package com.mivorio.dev781143.app1017844;

final class Audio577149_StreamInfoListener implements TrackInfo.Listener {
    final Audio577149 activity;
    final AudioItem item;

    Audio577149_StreamInfoListener(Audio577149 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo response) {
        activity.handleItemResponse(item, response);
    }

    @Override
    public final void onStatusChanged(String message, int code) {
        // Only codes -3 and -1 store the message; any other code leaves errorMessage as it was.
        switch (code) {
            case -3:
            case -1:
                activity.errorMessage = message;
        }
    }
}
