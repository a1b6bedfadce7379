/*
 * Reads tag info from a file shipped in the app's assets, in doInBackground. The retriever is
 * pointed at the descriptor's region of the packaged file, the tags are read through
 * MediaInfoTask.readTags, and any runtime failure yields null.
 */
package com.mivorio.dev781143.app1017844;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file shipped in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor covers a region inside a
            // larger file, not a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MediaInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released whether reading succeeded, failed or
            // returned early.
            MediaInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
