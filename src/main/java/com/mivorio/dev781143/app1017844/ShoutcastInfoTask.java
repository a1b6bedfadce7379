package com.mivorio.dev781143.app1017844;

// SKELETON: to be written (issue 6)
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(TrackInfo.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }
}
