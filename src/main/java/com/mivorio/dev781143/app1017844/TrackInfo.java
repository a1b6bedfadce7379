package com.mivorio.dev781143.app1017844;

/**
 * What a track-info fetch found: a SHOUTcast server's status for a live stream, or a file's tags.
 */
public class TrackInfo {
    public interface Listener {
        /**
         * Called with the info found, or null when none could be read.
         */
        void onTrackInfoLoaded(TrackInfo info);

        /**
         * Called by the stream-info fetch with status -1 (server not reached) or -3 (no status
         * page) and the stream's URI as content.
         */
        void onStatusChanged(String content, int status);
    }

    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * 1 while the stream is up, 0 when the server has no source.
     */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String streamTitle = "";
    public String artist = "", album = "", year = "", genre = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
