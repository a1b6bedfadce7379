/*
 * A playlist track passed between components as a Parcelable. The constructor turns null fields
 * into empty strings and a null type into FILE, so uri, title and description can be tested
 * without null checks. Artist, album and year stay writable, to be filled in after construction.
 * sameAs compares only uri, title and type, so the description and these tags play no part in
 * whether two items match.
 */
package com.mivorio.dev781143.app1017844;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track has a uri without a scheme, relative to the playlist's
 * folder under assets/.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type as the track arrays and playlist files write it, for example "stream". A
         * missing type is a file.
         */
        static TrackType parse(String s) {
            // The text is trimmed and upper-cased in the US locale before valueOf, so " stream "
            // gives STREAM. An unknown name throws IllegalArgumentException.
            return s == null || s.length() == 0 ? FILE : valueOf(s.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean sameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and a non-null item do not.
        return a == b || (a != null && a.sameAs(b));
    }

    public boolean isWebLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        // Any non-empty uri with no scheme counts as an asset, e.g. "rock/song.mp3". An empty uri
        // is neither an asset nor a web link.
        return uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Only remote files can be downloaded for offline use; a live stream never ends.
     */
    public boolean isCacheable() {
        return isWebLink() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name and comes last, so createFromParcel must read the seven
        // strings in this same order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String artist = in.readString(), album = in.readString(), year = in.readString();
            // Values are read into locals first because the constructor needs the type, which
            // comes last in the parcel. The three tags are set only after construction.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

}
