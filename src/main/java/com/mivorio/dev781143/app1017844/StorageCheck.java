package com.mivorio.dev781143.app1017844;

import android.os.Environment;

public final class StorageCheck {
    private StorageCheck() {
    }

    /**
     * True while external storage, where the cache keeps its files, is mounted for writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed automatically; there is no setting that turns this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
