/*
 * Tests cover the three playlist manager services, Audio577143, Audio577145 and Audio577149, by
 * running one test body over each of them. Each manager's static getters, setters and status
 * checks are reached by reflection through Manager, and its actions are sent as service intents. A
 * single receiver collects every manager's broadcasts into received, and await removes the first
 * one with a wanted action. A local HttpServer answers any path with a two-track JSPF list. Its
 * /slow.json path blocks until the test releases a permit, which lets a CANCEL arrive during an
 * expansion. The Remote subclasses serve remoteArrays under resource ids 1 to 4, so EXPAND can be
 * fed arrays that are not real resources. The last test checks Playlist's next and previous on
 * their own.
 */
package com.mivorio.dev781143.app1017844;

import static com.mivorio.dev781143.app1017844.Playlist.AdvanceReason.*;
import static com.mivorio.dev781143.app1017844.Playlist.RepeatMode.*;
import static com.mivorio.dev781143.app1017844.Playlist.ShuffleMode.SHUFFLE;
import static com.mivorio.dev781143.app1017844.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one fixed prefix for every manager, while actions and broadcasts use
     * each manager's own m.prefix.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1017844.PlaylistManager.extra.";
    private static final String FILE = "saved.json";
    /**
     * The order matters: the index of a kind is the resource id minus one in remoteArrays, and
     * array() builds resource names from these strings.
     */
    private static final String[] KINDS = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
    /** The arrays that the Remote managers' resources add under the ids 1 to 4, in KINDS order. */
    static final Map<Integer, String[]> remoteArrays = new HashMap<>();

    /** A manager, its static members reached by name, and the tracks its arrays expand to. */
    static final class Manager {
        final Class<? extends Service> service, remote;
        final String name, list, prefix;
        final String[] expanded;

        Manager(Class<? extends Service> service, Class<? extends Service> remote, String list, String... expanded) {
            this.service = service; this.remote = remote; this.list = list; this.expanded = expanded;
            // The first 11 characters are the screen name, so "Audio577145_PlaylistManager" gives
            // "Audio577145".
            name = service.getSimpleName().substring(0, 11);
            // This is the prefix placed before "action.", "broadcast." and, with its last
            // character removed, the preference file name.
            prefix = (String) call("getActionPrefix");
        }

        Object call(String name, Object... args) {
            try {
                // It takes the first method declared on the service class itself with this name.
                // Arguments do not pick between overloads, and a missing name throws
                // NoSuchElementException, which is not caught here.
                Method method = Arrays.stream(service.getDeclaredMethods()).filter(x -> x.getName().equals(name)).findFirst().get();
                method.setAccessible(true);
                // Passing null as the receiver works only for static methods.
                return method.invoke(null, args);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are turned into AssertionError, so they fail the test
                // instead of being checked exceptions.
                throw new AssertionError(e);
            }
        }

        /**
         * list is "LoadedPlaylist" or "CurrentPlaylist", so this calls getLoadedPlaylist or
         * getCurrentPlaylist.
         */
        Playlist get() { return (Playlist) call("get" + list); }
        void set(Playlist p) { call("set" + list, p); }
        /**
         * status is "Loading", "Saving" or "Expanding", which calls isLoading, isSaving or
         * isExpanding with the context.
         */
        boolean is(String status, Context context) { return (Boolean) call("is" + status, context); }
    }

    /**
     * The trailing strings are the URIs, in order, that each manager's own arrays expand to.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio577143_PlaylistManager.class, Remote143.class, "LoadedPlaylist", "morning.wav", "evening.wav", "night.wav", "dawn.wav"),
        new Manager(Audio577145_PlaylistManager.class, Remote145.class, "CurrentPlaylist", "bells.wav", "rain.wav"),
        new Manager(Audio577149_PlaylistManager.class, Remote149.class, "CurrentPlaylist", "waves.wav", "wind.wav", "gulls.wav"),
    };

    /** The managers with the string arrays of remoteArrays beside their own. */
    public static class Remote143 extends Audio577143_PlaylistManager {
        @Override public Resources getResources() { return remote(super.getResources()); }
    }

    public static class Remote145 extends Audio577145_PlaylistManager {
        @Override public Resources getResources() { return remote(super.getResources()); }
    }

    public static class Remote149 extends Audio577149_PlaylistManager {
        @Override public Resources getResources() { return remote(super.getResources()); }
    }

    @SuppressWarnings("deprecation")
    static Resources remote(Resources r) {
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public String[] getStringArray(int id) {
                // Ids 1 to 4 are answered from remoteArrays when present, and every other id falls
                // through to the real resources.
                return remoteArrays.containsKey(id) ? remoteArrays.get(id) : super.getStringArray(id);
            }
        };
    }

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * slowAsked counts requests to /slow.json, and slowAnswer starts with no permits, so each of
     * those requests blocks until a release.
     */
    private final AtomicInteger slowAsked = new AtomicInteger();
    private final Semaphore slowAnswer = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
        };
        for (Manager m : MANAGERS) {
            // Each manager starts with no static list and an empty preference file, so no status
            // from an earlier test remains.
            m.set(null);
            prefs(m).edit().clear().commit();
            IntentFilter filter = new IntentFilter();
            // The five broadcast actions are added under this manager's prefix, plus the DEFAULT
            // category the managers send with.
            for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) filter.addAction(m.prefix + "broadcast." + b);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.json")) {
                slowAsked.incrementAndGet();
                // This holds the server's handler thread until the test calls release() or
                // tearDown frees it.
                slowAnswer.acquireUninterruptibly();
            }
            // A JSPF file as servers give it, each track's locations in an array
            byte[] body = ("{\"playlist\":{\"title\":\"Remote\",\"track\":[{\"location\":[\"" + base + "r1.mp3\"]},{\"location\":[\"" + base + "r2.mp3\"]}]}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Ten permits free any handlers still blocked, so stop does not hang on them.
        slowAnswer.release(10);
        server.stop(0);
    }

    private SharedPreferences prefs(Manager m) {
        // For Audio577149 the prefix
        // "com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager." loses its final dot,
        // which gives the preference name that OtherScreensTest clears.
        return app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0);
    }

    private void send(Manager m, Class<? extends Service> c, String action, String filename) {
        // The explicit component class c lets a test aim an action at either the plain service or
        // its Remote subclass.
        start(new Intent(m.prefix + "action." + action, null, app, c).putExtra(EXTRA + "FILENAME", filename));
    }

    private void start(Intent intent) {
        app.startService(intent);
        // The pump lets the started service pick up the intent before the test goes on.
        Host.pump();
    }

    /** An EXPAND of the arrays in remoteArrays. */
    private void expand(Manager m, boolean save) {
        Intent intent = new Intent(m.prefix + "action.EXPAND", null, app, m.remote).putExtra(EXTRA + "FILENAME", FILE);
        // Resource ids 1 to 4 go under each kind's _RES_ID extra, and remote() resolves them from
        // remoteArrays.
        for (int i = 0; i < 4; ++i) intent.putExtra(EXTRA + KINDS[i] + "_RES_ID", i + 1);
        start(intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
    }

    private Intent await(Manager m, String broadcast) {
        String action = m.prefix + "broadcast." + broadcast;
        // This waits up to 10000 ms for any broadcast with this action, received from any manager.
        Host.waitFor(m.name + " " + broadcast, () -> received.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        Intent i = received.stream().filter(r -> action.equals(r.getAction())).findFirst().get();
        // The first match is removed, so a later await for the same action only sees a newer
        // broadcast.
        return received.remove(i) ? i : null;
    }

    private void assertStatus(PlaylistStatus expected, Manager m, String broadcast) {
        assertEquals(m.name, expected.name(), await(m, broadcast).getStringExtra(EXTRA + "STATUS"));
    }

    /** As a screen starts its list; built with no entries, it is the list a screen hands its manager to EXPAND. */
    private Playlist.PlaylistExpander screenList(Manager m) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key "<name>/playlist" is what EXPAND reports back as PLAYLIST_ID.
        expander.key = m.name + "/playlist";
        return expander;
    }

    private static Playlist tracks(String key, int n) {
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; ++i) {
            files[i] = "t" + i + ".wav";
            types[i] = "file";
        }
        // The file names double as titles and descriptions, so the tracks differ only by index.
        return new Playlist.PlaylistExpander(key, "Title").addTracks(files, files, files, types).build();
    }

    private static String uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); ++i) uris.add(p.getUri(i));
        return String.join(",", uris);
    }

    private int array(Manager m, int kind) {
        // For kind 3 the name is "track_types", which becomes "types", giving
        // "Audio577145_track_types"; kind 0 gives "Audio577145_track_files". getIdentifier returns
        // 0 when no such array exists.
        return app.getResources().getIdentifier(m.name + "_track_" + KINDS[kind].toLowerCase().replace("track_", ""), "array", app.getPackageName());
    }

    @Test
    public void screenWithoutExpandableEntryBuildsItsListAtOnce() {
        // Audio577145 (index 1) is the only manager whose arrays are not expandable.
        for (Manager m : MANAGERS) assertEquals(m.name, m != MANAGERS[1], Playlist.isExpandable(app, array(m, 3), array(m, 0)));
        Manager m = MANAGERS[1];
        Playlist p = screenList(m).addTracks(app, array(m, 0), array(m, 1), array(m, 2), array(m, 3)).build();
        // The list's folder is the screen name taken from the key "Audio577145/playlist".
        assertEquals(Arrays.asList("bells.wav,rain.wav", "Rain", "Audio577145"), Arrays.asList(uris(p), p.getItem(1).title, p.folder));
    }

    @Test
    public void loadReportsFreshNotFoundStaleAndError() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist saved = tracks(m.name + "/playlist", 3);
            new Playlist.PlaylistLoader(saved).save(app, FILE);
            send(m, m.service, "LOAD", FILE);
            assertEquals(saved.id, await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(FRESH.name(), prefs(m).getString("STATUS", null));
            // This checks that the manager's static list now matches the saved one.
            assertTrue(m.name, saved.matches(m.get()));

            send(m, m.service, "LOAD", "missing.json");
            assertStatus(NOT_FOUND, m, "PLAYLIST_NOT_LOADED");

            // Two days old, with the one-day MAX_AGE_MILLISECS default
            assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            send(m, m.service, "LOAD", FILE);
            assertStatus(STALE, m, "PLAYLIST_NOT_LOADED");

            // An empty file name gives ERROR_LOADING through ERROR, which is a separate case from
            // NOT_FOUND through PLAYLIST_NOT_LOADED.
            send(m, m.service, "LOAD", "");
            assertStatus(ERROR_LOADING, m, "ERROR");
        }
    }

    @Test
    public void expandReplacesPlaylistEntriesByTheirTracksAndSaves() throws Exception {
        for (Manager m : MANAGERS) {
            // The manager's own arrays, then an http playlist entry
            String[] remote = { base + "list.json", "Remote", "From the server", "playlist" };
            for (int i = 0; i < 4; ++i) {
                // The manager's own arrays are copied and an http "playlist" entry is appended, so
                // the expanded list has the own tracks followed by the server's r1 and r2.
                List<String> entries = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(array(m, i))));
                entries.add(remote[i]);
                remoteArrays.put(i + 1, entries.toArray(new String[0]));
            }
            m.set(screenList(m).build());
            expand(m, true);
            assertEquals(m.name + "/playlist", await(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist p = m.get();
            // For Audio577145 this is "bells.wav,rain.wav,<base>r1.mp3,<base>r2.mp3".
            assertEquals(String.join(",", m.expanded) + "," + base + "r1.mp3," + base + "r2.mp3", uris(p));
            assertEquals(FILE, await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            // Reading the file back with a fresh loader shows that the saved list matches the
            // expanded one.
            assertTrue(m.name, p.matches(loader.getPlaylist(app)));

            m.set(null);
            // With no list set, EXPAND on the plain service must report ERROR_EXPANDING.
            send(m, m.service, "EXPAND", null);
            assertStatus(ERROR_EXPANDING, m, "ERROR");
        }
    }

    @Test
    public void saveWritesTheListThatLoadReadsBack() {
        for (Manager m : MANAGERS) {
            Playlist p = tracks(m.name + "/playlist", 6);
            p.shuffleMode = SHUFFLE;
            p.repeatMode = ALL_TRACKS;
            // Moving the current index lets the reload check that the position is restored, not
            // only the tracks.
            p.next(MANUAL);
            m.set(p);
            send(m, m.service, "SAVE", FILE);
            await(m, "PLAYLIST_SAVED");
            m.set(null);
            send(m, m.service, "LOAD", FILE);
            await(m, "PLAYLIST_LOADED");
            Playlist q = m.get();
            // The load must build a new Playlist object that has equal content.
            assertNotSame(p, q);
            assertTrue(m.name, q.matches(p));
            assertEquals(Arrays.asList("Title", SHUFFLE, ALL_TRACKS, p.getCurrentIndex()),
                    Arrays.asList(q.title, q.shuffleMode, q.repeatMode, q.getCurrentIndex()));
            assertTrue(q.hasSameOrder(p));
        }
    }

    @Test
    public void cancelWhileExpandingGivesCancelledExpanding() {
        // The four arrays, in KINDS order, describe one slow remote playlist followed by one plain
        // file.
        String[][] arrays = { { base + "slow.json", "after.wav" }, { "Slow", "After" }, { "", "" }, { "playlist", "file" } };
        for (int i = 0; i < 4; ++i) remoteArrays.put(i + 1, arrays[i]);
        for (Manager m : MANAGERS) {
            Playlist seed = screenList(m).build();
            m.set(seed);
            // The counter is shared by all managers, so the expected value is one more than before
            // this manager's request.
            int asked = slowAsked.get() + 1;
            expand(m, false);
            Host.waitFor(m.name + " asking the server", () -> slowAsked.get() == asked, 5000);
            // While the server holds the request, the stored status reads as expanding.
            assertTrue(m.is("Expanding", app));
            // CANCEL goes to the Remote subclass, the service running this expansion.
            send(m, m.remote, "CANCEL", null);
            // The blocked request is then answered, and the cancel must still win over the late
            // reply.
            slowAnswer.release();
            assertStatus(CANCELLED_EXPANDING, m, "ERROR");
            // A cancelled expansion leaves the very same seed list in place.
            assertSame(seed, m.get());
        }
    }

    @Test
    public void loadingSavingAndExpandingFollowTheStoredStatus() {
        for (Manager m : MANAGERS) {
            for (PlaylistStatus s : PlaylistStatus.values()) {
                prefs(m).edit().putString("STATUS", s.name()).commit();
                String n = s.name();
                // isLoading is true for LOADING and EXPANDING, isSaving for SAVING and EXPANDING,
                // and isExpanding only for EXPANDING.
                assertEquals(m.name, Arrays.asList(n.matches("LOADING|EXPANDING"), n.matches("SAVING|EXPANDING"), n.equals("EXPANDING")),
                        Arrays.asList(m.is("Loading", app), m.is("Saving", app), m.is("Expanding", app)));
            }
        }
    }

    @Test
    public void nextAndPreviousFollowShuffleOrderAndRepeatMode() {
        Playlist p = tracks("k", 4);
        p.setCurrentIndex(2);
        // From index 2 of 4, a manual next gives 3. At the last track, TRACK_ENDED with repeat off
        // gives -1.
        assertEquals(3, p.next(MANUAL));
        assertEquals(-1, p.next(TRACK_ENDED));
        p.repeatMode = ONE_TRACK;
        // ONE_TRACK replays index 3 when a track ends, yet a manual next past the end still gives
        // -1.
        assertEquals(3, p.next(TRACK_ENDED));
        assertEquals(-1, p.next(MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(3);
        // ALL_TRACKS wraps forward from 3 to 0, and previous then wraps back to 3.
        assertEquals(0, p.next(TRACK_ENDED));
        assertEquals(3, p.previous());
        p.repeatMode = OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        assertEquals(0, p.previous());

        // Shuffle set after the list is built, as the screens set the stored mode
        Playlist s = tracks("k", 12);
        s.shuffleMode = SHUFFLE;
        List<Integer> order = new ArrayList<>();
        // The calls to next collect the shuffled order until the list runs out at -1.
        for (int i; (i = s.next(MANUAL)) != -1; ) order.add(i);
        List<Integer> sorted = new ArrayList<>(new TreeSet<>(order));
        // The 12 indices are all distinct, none is skipped or repeated, and they are not in
        // ascending order.
        assertTrue(sorted.size() == 12 && sorted.size() == order.size() && !sorted.equals(order));
        // Going back from order[11] visits order[10] down to order[0], in reverse shuffle order.
        for (int i = 10; i >= 0; --i) assertEquals((int) order.get(i), s.previous());
        s.repeatMode = ALL_TRACKS;
        // From the first shuffled track, ALL_TRACKS wraps previous to the last shuffled track, and
        // next wraps back to the first.
        assertEquals((int) order.get(11), s.previous());
        assertEquals((int) order.get(0), s.next(MANUAL));
    }
}
