/*
 * Drives the audio screen's offline cache end to end under Robolectric. Each test writes a
 * playlist, and often a seeded cache file, then opens Audio577143 and picks row context-menu items
 * by group. Host then runs the services until the cache service, the downloader and the player
 * reach the expected state. A local HttpServer supplies the files, and /big.wav stalls after its
 * first megabyte on the release latch, so a test can see DOWNLOADING and leave the screen or
 * cancel before the body completes. Results are checked both in the running AudioCacheService and
 * in the cache file on disk, read back through stored().
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Audio577143's offline cache against a local HTTP server: /x.wav is a small audio file, /big.wav
 * sends its first megabyte and the rest only once released, /page is an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Cache file names registered afresh before each test: the app cache, the old one that the
     * merge test expects to be folded in and deleted, and an unrelated one used by the updater
     * test.
     */
    private static final String CACHE = "audio_cache.dat", OLD_CACHE = "Audio577143_cache.dat", OTHER = "Other_cache.dat";
    /**
     * Prefix of the extra keys read from the PLAY intent and set on the direct download intent.
     */
    private static final String X = "com.mivorio.dev781143.app1017844.extra.";
    private static final String PLAY = "com.mivorio.dev781143.app1017844.audio.action.PLAY";
    /**
     * BODY is 20000 bytes, filled with 7 in setUp; BIG is 3 << 20 = 3,145,728 zero bytes, so a
     * handler that stalls at 1 << 20 still has 2,097,152 bytes to send.
     */
    private static final byte[] BODY = new byte[20000], BIG = new byte[3 << 20];
    /**
     * Holds back the rest of /big.wav until a test counts it down; tearDown counts it down too, so
     * a stalled handler thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Context context;
    private ActivityController<Audio577143> screen;

    @Before
    public void setUp() throws IOException {
        // Host.start resets the broadcast manager, the service table and the delivered list, so
        // nothing from an earlier test carries over.
        Host.start();
        // Registers each of the three names again, with null, before any screen opens.
        for (String name : new String[] { CACHE, OLD_CACHE, OTHER }) AudioCacheService.registerCache(name, null);
        context = RuntimeEnvironment.getApplication();
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which uri() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /big.wav handler block on the latch while other requests, such as
        // /x.wav in cancelStopsTheDownload, are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean big = path.equals("/big.wav");
            // Only /page gets an HTML body typed text/html, for the downloader's MIME check to
            // refuse; any other path, including names like /c.wav that no test downloads, serves
            // BODY as audio/wav.
            byte[] body = path.equals("/page") ? "<html></html>".getBytes() : big ? BIG : BODY;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/wav");
            // The full length is announced even for /big.wav, so the client knows the total of
            // 3,145,728 bytes while only 1,048,576 have arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, big ? 1 << 20 : body.length);
                out.flush();
                // After the flush the client holds the first megabyte; the handler then waits up
                // to ten seconds on release before sending the remaining 2,097,152 bytes.
                if (big) {
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 1 << 20, body.length - (1 << 20));
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still waiting on the latch return before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The instance Host keeps, made on first use; Host.stop or Host.start make a later call create
     * a new one.
     */
    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /** Saves the screen's playlist with these remote files and opens the screen as the launcher does. */
    private void open(String... uris) throws IOException {
        // Every track is titled "Track" and typed "file"; the same texts array is passed as both
        // the second and the third argument of addTracks.
        String[] texts = new String[uris.length], types = new String[uris.length];
        Arrays.fill(texts, "Track");
        Arrays.fill(types, "file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key becomes the playlist id that downloadAndPlaySendsPlayOnceDownloaded expects back
        // in the PLAY intent.
        expander.key = "Audio577143/playlist_1017844_781143_577143";
        new Playlist.PlaylistLoader(expander.addTracks(uris, texts, texts, types).build()).save(context, "Audio577143_playlist.json");
        // setup() runs create, start and resume, so the screen binds the services Host registered.
        screen = Robolectric.buildActivity(Audio577143.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        // The rows appear only after the playlist has loaded, so this waits for one child per URI.
        Host.waitFor("rows", () -> rows.getChildCount() == uris.length, 5000);
    }

    /**
     * Takes the row's context-menu item of the given group and hands it to the activity, as a long
     * press and a tap on the item would; unlike open, it does not run Host afterwards.
     */
    private void menu(int row, int group) {
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        screen.get().onContextItemSelected(Host.contextMenuItem(rows.getChildAt(row), group));
    }

    /** The entry as the cache file holds it, an empty one while the file is missing or half written. */
    private CacheItem stored(String file, String uri) {
        try {
            // Reading the file rather than asking the service means a test sees only what a save
            // has written.
            return AudioCacheMap.read(context, file).getItem(uri);
        } catch (IOException e) {
            return CacheItem.emptyItem();
        }
    }

    /** Adds an entry as a finished download leaves it, with its file in the cache folder or without. */
    private File seed(AudioCacheMap map, String uri, String name, boolean withFile) throws IOException {
        // The entry's path points into the map's directory whether or not a file is written there,
        // which lets cacheSyncResetsAMissingFileAndKeepsAnExistingOne seed one entry of each kind.
        File file = new File(map.getDirectory(), name);
        if (withFile) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), BODY);
        }
        map.setPath(uri, file.getPath());
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    /**
     * Receivers live on the LocalBroadcastManager that Host.start recreates, so they last only
     * until the next start; the list is synchronized because the test reads it while receivers add
     * to it.
     */
    private List<Intent> listen(String... actions) {
        List<Intent> got = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent that carries categories matches a filter only when the filter lists each of
        // them, so the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * Host.delivered holds every intent handed to a service since Host.start, so this sees a PLAY
     * sent at any earlier point.
     */
    private static boolean playSent() {
        return Host.delivered.stream().anyMatch(i -> PLAY.equals(i.getAction())
                && i.getComponent().getClassName().equals(AudioService.class.getName()));
    }

    @Test
    public void downloadForOfflineIsKnownAfterRestart() throws Exception {
        String uri = uri("/big.wav");
        open(uri);
        // Group 12 starts a download for offline; the /big.wav stall keeps it in DOWNLOADING long
        // enough to leave the screen.
        menu(0, 12);
        Host.waitFor("downloading", () -> cache().getItem(uri).status == CacheItem.Status.DOWNLOADING, 5000);
        // Home while it downloads, and back once it has finished
        screen.pause().stop();
        // The cache service is destroyed here unless something started it, so the wait below reads
        // the file directly instead of the service.
        Host.unbound(AudioCacheService.class);
        release.countDown();
        Host.waitFor("cache file saved", () -> stored(CACHE, uri).permanent, 10000);
        // Back on the screen, cache() may be a new instance that has to load the entry from the
        // file.
        screen.restart().resume();
        Host.settle();
        assertTrue(cache().getItem(uri).permanent);
        // The cached file holds all 3,145,728 bytes, so both halves of the stalled response
        // reached it.
        assertArrayEquals(BIG, Files.readAllBytes(new File(cache().getPath(uri)).toPath()));
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        AudioService player = Host.service(AudioService.class);
        Host.waitFor("playing", player::isPlaying, 5000);
        assertFalse("plays the downloaded file, not the stream", player.isStreaming());

        // Destroying the screen, resetting Host and registering CACHE again gives a cold start, so
        // the open below loads everything from disk.
        screen.pause().stop().destroy();
        Host.start();
        AudioCacheService.registerCache(CACHE, null);
        open(uri);
        Host.waitFor("cache file loaded", () -> cache().getItem(uri).permanent, 5000);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
        assertTrue(new File(cache().getPath(uri)).exists());
        // download and play of the downloaded track plays its file, and downloads nothing
        menu(0, 11);
        player = Host.service(AudioService.class);
        Host.waitFor("playing", player::isPlaying, 5000);
        assertFalse(player.isStreaming());
        // No foreground notification on the cache service is the check that no download ran.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlaySendsPlayOnceDownloaded() throws Exception {
        String uri = uri("/x.wav");
        open(uri);
        // Group 11 downloads and then plays; right after the pick no PLAY has been handed to the
        // player yet.
        menu(0, 11);
        assertFalse(playSent());
        Host.waitFor("PLAY", AudioCacheTest::playSent, 10000);
        assertTrue(cache().getItem(uri).permanent);
        Intent play = Host.delivered.stream().filter(i -> PLAY.equals(i.getAction())).findFirst().get();
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("Audio577143/playlist_1017844_781143_577143", play.getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(play.getParcelableExtra(X + "PLAYLIST_LOAD_INTENT") instanceof PendingIntent);
        AudioService player = Host.service(AudioService.class);
        Host.waitFor("playing", player::isPlaying, 5000);
        assertFalse("plays the downloaded file, not the stream", player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = uri("/big.wav"), waiting = uri("/x.wav");
        open(uri, waiting);
        // Row 0 stalls in DOWNLOADING, row 1 is queued behind it with group 12, and group 13 then
        // cancels row 0 only.
        menu(0, 12);
        Host.waitFor("downloading", () -> cache().getItem(uri).status == CacheItem.Status.DOWNLOADING, 5000);
        menu(1, 12);
        menu(0, 13);
        Host.waitFor("cancelled", () -> cache().getItem(uri).status == CacheItem.Status.CANCELLED, 5000);
        // a downloader that stopped itself is destroyed by the system, with the downloads it queued
        if (shadowOf(Host.service(FileDownloader.class)).isStoppedBySelf()) Host.stop(FileDownloader.class);
        // The stalled handler is released only after the cancel, so what follows shows the cancel,
        // not a finished transfer, decided row 0's state.
        release.countDown();
        Host.waitFor("waiting download saved", () -> stored(CACHE, waiting).permanent, 10000);
        Host.settle();
        assertFalse(new File(cache().getPath(uri)).exists());
        assertFalse(cache().getItem(uri).permanent);
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        // downloading it again fetches the whole file, and the track plays from it
        menu(0, 11);
        AudioService player = Host.service(AudioService.class);
        Host.waitFor("playing", player::isPlaying, 10000);
        assertFalse(player.isStreaming());
        // BIG.length is 3,145,728 bytes.
        assertEquals(BIG.length, new File(cache().getPath(uri)).length());
    }

    @Test
    public void clearCachedFileDeletesIt() throws Exception {
        String uri = uri("/c.wav");
        // Written before open, this map is the cache file the screen's service loads.
        AudioCacheMap map = new AudioCacheMap(null);
        File file = seed(map, uri, "c.wav", true);
        map.write(context, CACHE);
        open(uri);
        Host.waitFor("cache loaded", () -> cache().getItem(uri).permanent, 5000);
        // Group 19 clears the cached file; afterwards the entry is not permanent and is back to
        // READY.
        menu(0, 19);
        Host.waitFor("file deleted", () -> !file.exists() && !cache().getItem(uri).permanent, 5000);
        assertEquals(CacheItem.Status.READY, cache().getItem(uri).status);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception {
        String uri = uri("/m.wav");
        AudioCacheMap map = new AudioCacheMap(null);
        // The entry points at a file that is never written, so after the sync on open the service
        // holds it as not permanent.
        seed(map, uri, "m.wav", false);
        map.write(context, CACHE);
        open(uri);
        Host.waitFor("synced", () -> cache().hasItem(uri) && !cache().getItem(uri).permanent, 5000);
        // Host.pump hands SAVE_CACHE to the service without running the main looper, so the save
        // can write while its report stays queued.
        context.startService(new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        Host.pump();
        // once the save has written the synced entry, and before its report arrives, it is cleared
        for (long end = System.currentTimeMillis() + 5000; stored(CACHE, uri).permanent
                || stored(CACHE, uri).status != CacheItem.Status.DOWNLOADED; Thread.sleep(10)) {
            // Polls the file every 10 ms and fails here after five seconds.
            assertTrue(System.currentTimeMillis() < end);
        }
        // The clear lands while the save's report is still unposted.
        menu(0, 19);
        Host.settle();
        // After settling, the file still holds DOWNLOADED, so neither the running save nor its
        // report wrote the clear.
        assertEquals(CacheItem.Status.DOWNLOADED, stored(CACHE, uri).status);
        screen.pause().stop().destroy();
        Host.stop(AudioCacheService.class);
        // Destroying the service writes the pending change, turning the stored status into READY.
        Host.waitFor("saved on destroy", () -> stored(CACHE, uri).status == CacheItem.Status.READY, 5000);
    }

    @Test
    public void resetToStartZeroesTheStoredPosition() throws Exception {
        String uri = uri("/r.wav");
        AudioCacheMap map = new AudioCacheMap(null);
        // A position of 5000 for an entry with no download.
        map.setProgress(uri, 5000);
        map.write(context, CACHE);
        open(uri);
        Host.waitFor("cache loaded", () -> cache().getItem(uri).position == 5000, 5000);
        // Group 18 resets to start; the position in the service is 0 at once, with no wait.
        menu(0, 18);
        assertEquals(0, cache().getItem(uri).position);
    }

    @Test
    public void downloaderRefusesHtmlAndReportsProgress() throws Exception {
        List<Intent> got = listen(FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED);
        // Both targets go into AudioCacheMap.EMPTY's directory.
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        File page = new File(dir, "page.wav"), big = new File(dir, "big.wav");
        // a cancel of whatever runs, sent while nothing does, leaves the downloads after it to run
        context.startService(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class));
        // Both jobs go to the same downloader, each refusing text/html.
        for (String[] job : new String[][] { { "/page", page.getPath() }, { "/big.wav", big.getPath() } }) {
            Intent download = new Intent(context, FileDownloader.class);
            download.putExtra(FileDownloader.EXTRA_FROM_URI, uri(job[0]));
            download.putExtra(FileDownloader.EXTRA_TO_PATH, job[1]);
            download.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
            context.startService(download);
        }
        release.countDown();
        Host.waitFor("downloaded", () -> got.stream().anyMatch(i -> FileDownloader.BROADCAST_DOWNLOADED.equals(i.getAction())), 10000);
        // The error for /page is the first broadcast, and no file is created at its target.
        Intent error = got.get(0);
        assertEquals(FileDownloader.BROADCAST_ERROR, error.getAction());
        assertEquals(uri("/page"), error.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());
        // The second broadcast is already a PROGRESS for /big.wav, so none came for /page and none
        // for /big.wav below 2 << 20 = 2,097,152 bytes; the total is the announced 3,145,728.
        Intent first = got.get(1);
        assertEquals(FileDownloader.BROADCAST_PROGRESS, first.getAction());
        long bytes = first.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
        assertTrue(bytes >= 2 << 20 && bytes < BIG.length);
        assertEquals(BIG.length, first.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(BIG.length, big.length());
    }

    @Test
    public void oldListCacheMergesIntoTheAppCacheAndIsDeleted() throws Exception {
        String kept = uri("/k.wav"), old = uri("/o.wav");
        AudioCacheMap current = new AudioCacheMap(null), oldList = new AudioCacheMap(null);
        current.setProgress(kept, 11);
        current.write(context, CACHE);
        oldList.setProgress(old, 22);
        oldList.write(context, OLD_CACHE);
        // Opening with both tracks merges the OLD_CACHE file into the app cache; the old file is
        // then deleted and the name no longer registered.
        open(kept, old);
        Host.waitFor("merged", () -> cache().getItem(old).position == 22 && !context.getFileStreamPath(OLD_CACHE).exists(), 5000);
        assertEquals(11, cache().getItem(kept).position);
        assertNull(AudioCacheService.findCache(OLD_CACHE));
        // An explicit save shows both positions, the merged one included, reach the app cache
        // file.
        context.startService(new Intent("com.mivorio.dev781143.app1017844.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class));
        Host.waitFor("saved", () -> stored(CACHE, old).position == 22, 5000);
        assertEquals(11, stored(CACHE, kept).position);
    }

    @Test
    public void updaterMarksADownloadInAnotherCacheFile() throws Exception {
        String uri = uri("/x.wav"), other = uri("/y.wav");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setProgress(other, 7);
        // OTHER holds an unrelated entry, so the test can check the update keeps it.
        map.write(context, OTHER);
        List<Intent> downloaded = listen("com.mivorio.dev781143.app1017844.AudioCache.broadcast.DOWNLOADED");
        File file = new File(map.getDirectory(), "x.wav");
        Intent download = new Intent(context, FileDownloader.class);
        download.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        download.putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath());
        // With OTHER named as the cache file and autoplay set, the finished download updates that
        // file and sends the PendingIntent's PLAY, with no screen open.
        download.putExtra(X + "AUDIO_CACHE_FILENAME", OTHER);
        download.putExtra(X + "AUTOPLAY", true);
        download.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(context, 1,
                new Intent(PLAY, null, context, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        context.startService(download);
        Host.waitFor("updated", () -> !downloaded.isEmpty(), 10000);
        CacheItem item = stored(OTHER, uri);
        assertTrue(item.permanent);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(file.getName(), item.fileName);
        assertEquals(7, stored(OTHER, other).position);
        // The running cache service gets no entry for the URI; only OTHER's file records it.
        assertFalse(cache().hasItem(uri));
        assertTrue(playSent());
    }

    @Test
    public void cacheSyncResetsAMissingFileAndKeepsAnExistingOne() throws Exception {
        String present = uri("/a.wav"), missing = uri("/b.wav");
        AudioCacheMap map = new AudioCacheMap(null);
        seed(map, present, "a.wav", true);
        // present keeps its file but has the downloaded flag off; missing, seeded next, has the
        // flag on but no file.
        map.setDownloaded(present, false);
        seed(map, missing, "b.wav", false);
        map.write(context, CACHE);
        open(present, missing);
        // on a cold start the sync runs once the cache file has loaded
        Host.waitFor("synced", () -> cache().getItem(present).permanent && !cache().getItem(missing).permanent, 5000);
    }
}
