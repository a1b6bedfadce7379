package com.mivorio.dev781143.app1017844;

import android.widget.Toast;

final class Audio577143$19 implements Runnable {
    final Audio577143 this$0;

    Audio577143$19(Audio577143 audio577143) {
        this$0 = audio577143;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
