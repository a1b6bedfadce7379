/*
 * Holds a playlist's tracks, the source entries they were expanded from, its modes and its current
 * index. It moves through the tracks in list order or in a shuffled order kept beside them.
 * PlaylistExpander builds a list from resource or string arrays, replacing each playlist-type
 * entry with the tracks read from a JSPF-style file in the assets or over HTTP. PlaylistLoader
 * writes a list to a JSON file in the app's files folder and reads it back. Opening an asset needs
 * appContext, so a call that takes a Context must come first. next and previous move currentIndex
 * and return it.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its play order, modes and current track. The entries it was built from
 * (files, titles, descriptions, trackTypes) are kept beside the expanded tracks.
 */
public class Playlist {
    public enum LoadMode { AUTOMATIC }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The application context, kept for reading the assets that expandable entries name on the
     * managers' worker threads.
     */
    private static Context appContext;

    public String id = "";
    /**
     * folder is the prefix for asset paths; the expander takes it from the part of the id before
     * the first slash.
     */
    public String title, folder = "", creator, location, annotation, image;
    public String activityClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Mirrors the service's state; the service writes it on each state change.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * -1 means no current track; reads through getCurrentItem are bounds-checked.
     */
    public int currentIndex = -1;
    /**
     * A stored play position, copied by the expander and saved and loaded by the loader.
     */
    public int currentPosition;
    /**
     * The entries before expansion, one slot per entry in each array. A playlist entry here stands
     * for many tracks in items, so indexes here and in items can differ.
     */
    public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order, a permutation of the track indexes.
     */
    private int[] order = {};

    /**
     * Keeps the application context rather than the given one, so the static field holds no
     * activity.
     */
    private static void setContext(Context context) {
        if (context != null) appContext = context.getApplicationContext();
    }

    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * True when an entry of the type array names a playlist file to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Also records the context for later asset reads. Only pairs present in both arrays are
        // checked: 3 types and 2 files look at the first 2.
        setContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * False for -1 and for any index past the end, even if currentIndex holds that value.
     */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Returns the first match, so with duplicate tracks the earliest index wins.
            if (items.get(i).sameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Identity is the id alone; tracks and order are not compared here (see matches).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks in the same places.
     */
    public boolean matches(Object other) {
        // Compares ids, sizes, and each pair of tracks in place with sameAs; order and modes are
        // not compared.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) return false;
        Playlist p = (Playlist) other;
        if (p.size() != size()) return false;
        for (int i = 0; i < size(); ++i) {
            if (!items.get(i).sameAs(p.items.get(i))) return false;
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two lists that were never shuffled both have empty orders, so they count as having the
        // same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Builds a new random permutation of 0..size-1. For 3 tracks it might be [2, 0, 1], meaning
     * track 2 plays first. The current index is left unchanged.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) indexes.add(i);
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; ++i) order[i] = indexes.get(i);
    }

    /**
     * True in SHUFFLE mode. A list switched to SHUFFLE after it was built or loaded gets its order
     * here.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // Only the length is checked, so an existing order of the right length is kept as it is.
        if (order.length != items.size()) shuffle();
        return true;
    }

    /**
     * The track's place in the play order: the shuffled order in SHUFFLE mode, the list's own
     * order otherwise.
     */
    private int playIndex(int position) {
        // Example: order [2, 0, 1] maps position 0 to track 2; in SEQUENTIAL mode position 0 is
        // track 0.
        return shuffled() ? order[position] : position;
    }

    /**
     * The inverse of playIndex: with order [2, 0, 1], track 0 sits at position 1. Returns -1 when
     * the index is not in the order.
     */
    private int playPosition(int index) {
        if (shuffled()) {
            for (int i = 0; i < order.length; ++i) {
                if (order[i] == index) return i;
            }
            return -1;
        }
        return index;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback is to stop. ONE_TRACK
     * repeats only when a track ends; ALL_TRACKS wraps; OFF stops at the end.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Without a valid current index, play starts at position 0. Example in SEQUENTIAL mode
        // with 4 tracks: current 3 gives position 4, which returns -1 with OFF or with ONE_TRACK
        // on a manual advance, and wraps to 0 with ALL_TRACKS.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = playIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. At the first track ALL_TRACKS wraps to
     * the last; the other modes stay on the first.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        // Example with 4 tracks: current 0 gives -1, which becomes 3 under ALL_TRACKS and 0
        // otherwise. With no valid current index, it starts at 0.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : 0;
        if (position < 0) position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = playIndex(position);
        return currentIndex;
    }

    private static String optString(JSONObject o, String name) {
        // Maps a JSON null or a missing key to Java null, which the loader keeps as a null field.
        return o.isNull(name) ? null : o.optString(name, null);
    }

    private static String[] toArray(JSONArray a) {
        // A missing array gives an empty result.
        String[] s = new String[a != null ? a.length() : 0];
        for (int i = 0; i < s.length; ++i) s[i] = a.optString(i);
        return s;
    }

    /**
     * Reads the tracks of a playlist file in the JSPF shape: playlist.track[] with location,
     * title, annotation, creator and album, and the app's own type and year beside them.
     */
    private static List<AudioItem> readTracks(JSONObject playlist) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        JSONArray array = playlist.optJSONArray("track");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject t = array.optJSONObject(i);
            // Entries that are not objects are skipped, so the track count can be lower than the
            // array's length.
            if (t == null) continue;
            // JSPF gives a track's locations as an array; the first is played.
            JSONArray locations = t.optJSONArray("location");
            // optString gives empty strings for missing fields, so these text fields are never
            // null.
            AudioItem item = new AudioItem(locations != null ? locations.optString(0) : t.optString("location"), t.optString("title"),
                    t.optString("annotation"), AudioItem.TrackType.parse(t.optString("type")));
            item.artist = t.optString("creator");
            item.album = t.optString("album");
            item.year = t.optString("year");
            tracks.add(item);
        }
        return tracks;
    }

    private static JSONObject parse(String text) throws IOException {
        try {
            // Expects the tracks under a top-level playlist object. Any JSON problem becomes an
            // IOException, so callers handle one kind of failure.
            return new JSONObject(text).getJSONObject("playlist");
        } catch (JSONException e) {
            throw new IOException("Not a playlist file: " + e.getMessage());
        }
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns 0 or -1 and decodes the bytes as UTF-8; the stream is
            // closed even on failure.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Collects a list's settings and entries, then turns them into a Playlist with build. state
     * and cancelled are volatile so that cancel and the state queries can run on a different
     * thread from build.
     */
    public static class PlaylistExpander {
        private enum State { QUEUED, RUNNING, DONE }

        /**
         * Becomes the built list's id; its part before the first slash becomes the asset folder.
         */
        public String key = "";
        public String title, creator, location, annotation, image;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};
        private volatile State state = State.QUEUED;
        private volatile boolean cancelled;

        /**
         * Only records the context for asset reads; the key and title are set through the fields.
         */
        public PlaylistExpander(Context context) {
            setContext(context);
        }

        public PlaylistExpander(String id, String title) {
            key = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            setContext(context);
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
        }

        /**
         * Each array is padded or cut to the length of files, with empty strings for gaps: adding
         * 3 files with 2 titles stores "" as the third title. files must not be null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = concat(this.files, files, files.length);
            this.titles = concat(this.titles, titles, files.length);
            this.descriptions = concat(this.descriptions, descriptions, files.length);
            this.trackTypes = concat(this.trackTypes, types, files.length);
            return this;
        }

        private static String[] concat(String[] a, String[] b, int length) {
            // Example: a of length 2 and a length of 3 give 5 slots. Slots 2 to 4 take b[0..2], or
            // "" where b is shorter or null.
            String[] s = Arrays.copyOf(a != null ? a : new String[0], (a != null ? a.length : 0) + length);
            for (int i = 0; i < length; ++i) s[s.length - length + i] = b != null && i < b.length ? b[i] : "";
            return s;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isQueued() {
            return state == State.QUEUED;
        }

        /**
         * Expands the entries into tracks: a playlist entry is replaced by the tracks of the file
         * it names, an http URL or a file under the list's asset folder. Returns null when
         * cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            // State becomes RUNNING here and DONE in the finally, whether the build returns a
            // list, returns null or throws.
            state = State.RUNNING;
            try {
                Playlist p = new Playlist();
                p.id = key != null ? key : "";
                int slash = p.id.indexOf('/');
                // Example: key "talks/week1" gives folder "talks". A key without a slash, or one
                // starting with a slash, gives "".
                p.folder = slash > 0 ? p.id.substring(0, slash) : "";
                p.title = title;
                p.creator = creator;
                p.location = location;
                p.annotation = annotation;
                p.image = image;
                p.activityClassName = activityClassName;
                p.loadMode = loadMode;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.currentPosition = currentPosition;
                p.files = files;
                p.titles = titles;
                p.descriptions = descriptions;
                p.trackTypes = trackTypes;
                for (int i = 0; i < files.length; ++i) {
                    // Cancellation is checked before each entry, so a cancel takes effect between
                    // file reads, not during one.
                    if (cancelled) return null;
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The tracks of the named file are inserted where the entry stood, so one
                        // entry can add many tracks or none.
                        p.items.addAll(readTracks(parse(readFully(open(p.folder, files[i])))));
                    } else {
                        p.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (cancelled) return null;
                // The requested index is checked against the expanded tracks, so an index beyond
                // them becomes -1.
                p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
                // A shuffled list gets its order here, after all its tracks exist.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
                return p;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                state = State.DONE;
            }
        }

        private static InputStream open(String folder, String file) throws IOException {
            // Only http and https entries are fetched; anything else is an asset path under the
            // folder. A non-200 answer raises an IOException.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                return connection.getInputStream();
            }
            return appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.QUEUED;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isQueued() {
            return state == LoaderState.QUEUED;
        }

        /**
         * A loader whose state was set to CANCELLED while it ran keeps that state; any other state
         * ends as given.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) state = end;
        }

        /**
         * Reads back what save writes: the playlist object's fields, the tracks under track, the
         * entry arrays and the shuffled order. A missing file or a parse failure sets FAILED and
         * throws.
         */
        public void load(Context context, String filename) throws IOException {
            setContext(context);
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                finish(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            try {
                JSONObject o = parse(readFully(context.openFileInput(filename)));
                Playlist p = new Playlist();
                p.id = o.optString("identifier");
                p.title = optString(o, "title");
                p.creator = optString(o, "creator");
                p.annotation = optString(o, "annotation");
                p.location = optString(o, "location");
                p.image = optString(o, "image");
                p.folder = o.optString("folder");
                p.activityClassName = optString(o, "activityClassName");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // turns into a failed load.
                p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
                p.currentPosition = o.optInt("currentPosition");
                p.files = toArray(o.optJSONArray("files"));
                p.titles = toArray(o.optJSONArray("titles"));
                p.descriptions = toArray(o.optJSONArray("descriptions"));
                p.trackTypes = toArray(o.optJSONArray("trackTypes"));
                p.items.addAll(readTracks(o));
                JSONArray order = o.optJSONArray("order");
                p.order = new int[order != null ? order.length() : 0];
                // getInt throws for a non-number, which fails the load. The order is not checked
                // against the track count here, and shuffled() rebuilds an order whose length
                // differs.
                for (int i = 0; i < p.order.length; ++i) p.order[i] = order.getInt(i);
                // A saved index outside the loaded tracks becomes -1.
                p.currentIndex = p.isValidIndex(o.optInt("currentIndex", -1)) ? o.optInt("currentIndex") : -1;
                playlist = p;
                // Taken from the file's modification time; the date field that save writes is not
                // read.
                timestamp = file.lastModified();
                finish(LoaderState.DONE);
            } catch (IllegalArgumentException | JSONException | IOException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
            }
        }

        /**
         * Writes the held playlist in UTF-8 as a top-level playlist object, replacing the file.
         * JSONObject.put with a null value removes the key, so null fields such as a missing title
         * are left out and load back as null.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("title", p.title).put("creator", p.creator).put("annotation", p.annotation)
                        .put("location", p.location).put("image", p.image).put("identifier", p.id)
                        .put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("location", item.uri).put("title", item.title)
                            .put("annotation", item.description).put("creator", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("track", tracks);
                // Beside the tracks, the entry arrays, modes, index and order are written so that
                // load can rebuild the list with its settings.
                o.put("folder", p.folder).put("activityClassName", p.activityClassName)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("currentIndex", p.currentIndex).put("currentPosition", p.currentPosition)
                        .put("files", new JSONArray(Arrays.asList(p.files)))
                        .put("titles", new JSONArray(Arrays.asList(p.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(p.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(p.trackTypes)));
                JSONArray order = new JSONArray();
                for (int i : p.order) order.put(i);
                o.put("order", order);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(new JSONObject().put("playlist", o).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e.getMessage());
            }
        }

        /**
         * Returns the list that was loaded or passed in, and null before a successful load; the
         * context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }
}
