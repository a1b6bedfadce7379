package com.mivorio.dev781143.app1017844;

import android.widget.Toast;

final class Audio577149$19 implements Runnable {
    final Audio577149 outer;

    Audio577149$19(Audio577149 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
