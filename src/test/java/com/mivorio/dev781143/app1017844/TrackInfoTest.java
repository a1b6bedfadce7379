/*
 * Robolectric tests of Audio577143's track-info dialog and of the background fetches behind it.
 * Stream info comes from ShoutcastServer instances started by streamUri, and file tags come from
 * the MediaMetadataRetriever shadow, fed in setUp and in single tests. Each test saves a list with
 * open, asks for info through context-menu group 6, and waits for the AlertDialog. holdTasks parks
 * AsyncTask.SERIAL_EXECUTOR behind a latch so a fetch stays pending across cancelling or
 * recreating the activity, and release lets it finish. tearDown opens any latch left shut, stops
 * the servers and resets DataSource.
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Servers started by streamUri, all stopped in tearDown.
     */
    private final List<ShoutcastServer> servers = new ArrayList<>();
    private ActivityController<Audio577143> controller;
    /**
     * The latch holdTasks blocks the serial executor on; null until a test calls holdTasks.
     */
    private CountDownLatch gate;

    @Before
    public void setUp() {
        Host.start();
        // Every asset the screens open reads as one file with this tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Any asset track therefore reports the artist Tide Band; remote files get no such entry
        // and show no artist.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tide Band");
    }

    @After
    public void tearDown() {
        // Opens the latch if a test ended while tasks were held, so the shared serial executor is
        // not left blocked.
        if (gate != null) gate.countDown();
        for (ShoutcastServer server : servers) server.stop();
        DataSource.reset();
    }

    private String streamUri(String songTitle) throws Exception {
        // The stream test reads the arguments 50 and 128 back as maximum listeners 50 and bitrate
        // 128 kbps.
        ShoutcastServer server = new ShoutcastServer(songTitle, 50, 128);
        server.start();
        servers.add(server);
        return server.getStreamUri();
    }

    /**
     * Binds an ephemeral port only to learn a free number; the socket closes on return, so
     * connecting to the URI is refused.
     */
    private static String closedPortUri(String path) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /**
     * Opens Audio577143 on a saved list of (uri, type) tracks titled "Track i", described "About i".
     */
    private Audio577143 open(String... uriAndType) throws Exception {
        // Takes (uri, type) pairs, so four strings give two tracks, Track 0 and Track 1, described
        // About 0 and About 1.
        int n = uriAndType.length / 2;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; ++i) {
            files[i] = uriAndType[2 * i];
            types[i] = uriAndType[2 * i + 1];
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
        }
        Context context = RuntimeEnvironment.getApplication();
        // This expander is built from the context and gets its key afterwards, unlike the
        // key-and-name constructor in ScreenBaseTest.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio577143/playlist_1017844_781143_577143";
        expander.addTracks(files, titles, descriptions, types);
        new Playlist.PlaylistLoader(expander.build()).save(context, "Audio577143_playlist.json");
        controller = Robolectric.buildActivity(Audio577143.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        Host.waitFor("rows", () -> list.getChildCount() == n, 5000);
        return controller.get();
    }

    private void trackInfo(int row) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // getChildAt counts laid-out views, so at least row + 1 must exist; group 6 is the
        // track-info item.
        Host.waitFor("row", () -> list.getChildCount() > row, 5000);
        controller.get().onContextItemSelected(Host.contextMenuItem(list.getChildAt(row), 6));
    }

    /** Holds back the app's AsyncTasks, so that a fetch stays under way until release(). */
    private void holdTasks() {
        gate = new CountDownLatch(1);
        // The blocking runnable goes first on the serial executor, so every AsyncTask queued there
        // afterwards waits behind the latch.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Lets the held tasks run and waits until they have finished. */
    private void release() {
        // After opening the latch, a marker is queued behind the held tasks. Serial order means
        // its count reaching 0 shows that they have run, and settle then delivers what they posted
        // to the main looper.
        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        Host.waitFor("tasks", () -> done.getCount() == 0, 15000);
        Host.settle();
    }

    private static Dialog infoDialog() {
        // Requiring a shown support AlertDialog skips past the ProgressDialog displayed during a
        // fetch.
        Host.waitFor("info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return ShadowDialog.getLatestDialog();
    }

    /** A shown text of the info dialog; null when its section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden sections read as null, which lets the asserts tell a missing section from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertPlainInfo(Dialog dialog, int row) {
        assertEquals("Track " + row, text(dialog, R.id.title_text));
        assertEquals("About " + row, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // The comma in the song title must come through whole in the dialog.
        String uri = streamUri("Song, with commas");
        open(uri, "stream");
        // Opening the stream and reading one byte makes one listener, which gives the counts
        // "Listeners: 1 (1 unique)" and peak 1.
        InputStream listener = new URL(uri).openStream();
        listener.read();
        trackInfo(0);
        // A ProgressDialog shows while the fetch runs and must be dismissed once the info dialog
        // appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = infoDialog();
        listener.close();
        assertFalse(progress.isShowing());
        // With a song known, the title reads: track title, a blank line, then the song.
        assertEquals("Track 0\n\nSong, with commas", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 50\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("About 0", text(info, R.id.description_text));
    }

    @Test
    public void unreachableStreamIsNotAskedAgain() throws Exception {
        String uri = closedPortUri("/stream");
        Audio577143 activity = open(uri, "stream");
        trackInfo(0);
        Dialog info = infoDialog();
        assertPlainInfo(info, 0);
        ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(info.isShowing());
        trackInfo(0);
        // After a failed fetch, asking again starts no task and opens the plain dialog at once.
        assertNull(activity.pendingTask);
        assertPlainInfo(infoDialog(), 0);
    }

    @Test
    public void assetAndRemoteFileShowTagsTitleAndDescription() throws Exception {
        // An asset and an unreachable remote file both show plain info; only the asset carries the
        // artist tag.
        open("morning.wav", "file", closedPortUri("/track.mp3"), "file");
        for (int row = 0; row < 2; ++row) {
            trackInfo(row);
            Dialog info = infoDialog();
            assertPlainInfo(info, row);
            assertEquals(row == 0 ? "Tide Band" : null, text(info, R.id.artist_text));
            ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.settle();
        }
    }

    @Test
    public void cancellingProgressCancelsFetch() throws Exception {
        Audio577143 activity = open(streamUri("Song"), "stream");
        holdTasks();
        trackInfo(0);
        // pendingTask is read while the executor still holds the fetch.
        TrackInfoTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task. After release no info dialog
        // follows, so the progress dialog stays the latest.
        progress.cancel();
        Host.settle();
        release();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fetchAndOpenInfoSurviveRecreation() throws Exception {
        open(streamUri("Evening song"), "stream", "morning.wav", "file");
        // Row 1 (the asset), then row 0 (the stream): each fetch is held, the activity recreated
        // and the fetch released, and the dialog must belong to the new activity. Row 1's dialog
        // is closed, while row 0's stays open for the recreation below.
        for (int row = 1; row >= 0; --row) {
            holdTasks();
            trackInfo(row);
            controller.recreate();
            release();
            Dialog info = infoDialog();
            assertSame(controller.get(), info.getOwnerActivity());
            assertEquals("About " + row, text(info, R.id.description_text));
            assertEquals(row == 1 ? "Tide Band" : null, text(info, R.id.artist_text));
            if (row == 1) ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 0\n\nEvening song", text(info, R.id.title_text));
        controller.recreate();
        // An open info dialog is rebuilt after recreation as a new instance with the same content.
        // The listener counts are 0 because nothing is connected to this stream.
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Track 0\n\nEvening song", text(again, R.id.title_text));
        assertTrue(text(again, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
    }

    @Test
    public void audio577149RestartsAnAssetFetchInItsFolder() throws Exception {
        OtherScreensTest.reset();
        // Audio577149 loads 3 rows. Its asset fetch, held across recreation, must still read the
        // asset and report the artist Tide Band.
        ActivityController<Audio577149> screen = Robolectric.buildActivity(Audio577149.class).setup();
        Host.waitFor("rows", () -> OtherScreensTest.rows(screen.get()).size() == 3, 5000);
        holdTasks();
        OtherScreensTest.trackInfo(screen.get(), 0);
        screen.recreate();
        release();
        assertEquals("Tide Band", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void failedFetchesGiveNullAndStatus() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers only /7.html with a plain HTML page; the /stream URI below gets no
        // matching context.
        http.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Server is full, 3 listeners</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        List<String> reports = new ArrayList<>();
        TrackInfo.Listener listener = new TrackInfo.Listener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
            }

            @Override
            public void onStatusChanged(String content, int status) {
                reports.add(status + " " + content);
            }
        };
        String garbled = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";
        String unreachable = closedPortUri("/stream");
        try {
            // doInBackground runs directly on the test thread, without an executor. Each failure
            // returns null and reports its status with the URI: -3 for the garbled answer, -1 for
            // the closed port.
            assertNull(new ShoutcastInfoTask(listener).doInBackground(garbled));
            assertNull(new ShoutcastInfoTask(listener).doInBackground(unreachable));
        } finally {
            http.stop(0);
        }
        assertEquals(List.of("-3 " + garbled, "-1 " + unreachable), reports);
        // A file's tags, and a file that cannot be read.
        String tagged = "http://127.0.0.1/tagged.mp3", broken = "http://127.0.0.1/broken.mp3";
        // Metadata is keyed by the DataSource built from the URL with no headers.
        DataSource source = DataSource.toDataSource(tagged, null);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null), new IllegalArgumentException());
        // A null listener is enough here. Tags are read into the info fields, and an exception
        // from the retriever gives null.
        TrackInfo info = new MediaInfoTask(null).doInBackground(tagged);
        assertEquals("Artist Album 1999 Jazz", info.artist + " " + info.album + " " + info.year + " " + info.genre);
        assertNull(new MediaInfoTask(null).doInBackground(broken));
    }
}
