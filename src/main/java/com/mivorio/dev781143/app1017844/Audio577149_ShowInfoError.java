/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev781143.app1017844;

import android.widget.Toast;

final class Audio577149_ShowInfoError implements Runnable {
    final Audio577149 activity;

    Audio577149_ShowInfoError(Audio577149 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
