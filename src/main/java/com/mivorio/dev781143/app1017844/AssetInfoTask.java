package com.mivorio.dev781143.app1017844;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 6)
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
