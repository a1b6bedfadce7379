/*
 * Robolectric tests open Audio577145 and Audio577149 the way the launcher does and check their
 * action bar titles, their list rows, the expand-then-save-then-load cycle of Audio577149's
 * playlist, and the toast shown when track info fails. Each test starts from reset(), which clears
 * the managers' static playlists, their preference files and their saved JSON files. Without that,
 * a list from one test would carry into the next. The static helpers are also called by
 * OtherScreensTrackInfoTest. Rows and files appear asynchronously, so the tests poll with
 * Host.waitFor rather than asserting right away.
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio577145 and Audio577149 as the launcher opens them: their lists, and a track whose info
 * cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * A fresh system with neither manager holding a list, a status or a saved file.
     */
    static void reset() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        // Both managers hold their playlist in static state that outlives an activity, so a screen
        // opened later would otherwise reuse the previous test's list.
        Audio577145_PlaylistManager.setCurrentPlaylist(null);
        Audio577149_PlaylistManager.setCurrentPlaylist(null);
        for (String screen : new String[] { "Audio577145", "Audio577149" }) {
            // This is the same preference file that holds each manager's stored status, for
            // example "com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager".
            context.getSharedPreferences("com.mivorio.dev781143.app1017844." + screen + ".PlaylistManager", 0)
                    .edit().clear().commit();
            // With no saved file, Audio577149 finds nothing to load and expands its arrays
            // instead.
            context.deleteFile(screen + "_playlist.json");
        }
    }

    /**
     * Saves a screen's playlist file, one track for each file, described as "About " + its title.
     */
    static void saveList(String screen, String[] files, String[] titles, String[] types) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops "Audio", so for "Audio577149" the key is
        // "Audio577149/playlist_1017844_781143_577149".
        expander.key = screen + "/playlist_1017844_781143_" + screen.substring(5);
        String[] descriptions = new String[titles.length];
        // For example, the title "Gone" gets the description "About Gone".
        for (int i = 0; i < titles.length; ++i) descriptions[i] = "About " + titles[i];
        Playlist list = expander.addTracks(files, titles, descriptions, types).build();
        // It uses the same file name that reset deletes, so the next screen opened loads this
        // list.
        new Playlist.PlaylistLoader(list).save(context, screen + "_playlist.json");
    }

    /**
     * Opens a screen as the launcher does and waits for its rows.
     */
    static <T extends Activity> T open(Class<T> screen, int rows) {
        // setup() takes the activity through create, start and resume, so the screen has begun
        // building or loading its list.
        final T activity = Robolectric.buildActivity(screen).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // This counts the RecyclerView's child views, which exist only after layout, and gives up
        // after 5000 ms.
        Host.waitFor(rows + " rows", () -> recycler.getChildCount() == rows, 5000);
        return activity;
    }

    static List<String> rows(Activity screen) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // It reads titles from the adapter rather than from the views, so items that were not laid
        // out still count; with no adapter the list is empty.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i) titles.add(adapter.getItem(i).title);
        return titles;
    }

    /**
     * Picks Track info from a row's context menu.
     */
    static void trackInfo(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // It builds the menu item with id 6 for the row's view and passes it straight to
        // onContextItemSelected, with no real long press.
        screen.onContextItemSelected(Host.contextMenuItem(recycler.getChildAt(row), 6));
    }

    @Test
    public void audio577145ListsItsArraysAtOnce() {
        // There is no wait here: the rows must already be present once setup returns.
        Audio577145 screen = Robolectric.buildActivity(Audio577145.class).setup().get();
        assertEquals("Bells and Rain", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Bells", "Rain"), rows(screen));
        // No service start means the screen built its list without its manager.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void audio577149ExpandsWhenNotFoundSavesOnStopAndLoadsNextTime() {
        final int[] expanded = { 0 };
        // The receiver is matched on both this exact action and the DEFAULT category, and
        // expanded[0] counts each expand broadcast.
        IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1017844.Audio577149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded[0]++;
            }
        }, filter);
        // The controller is kept so the test can later drive pause, stop and destroy on the same
        // activity.
        ActivityController<Audio577149> c = Robolectric.buildActivity(Audio577149.class).setup();
        assertEquals("Sea Sounds", c.get().getSupportActionBar().getTitle());
        final RecyclerView recycler = c.get().findViewById(R.id.recycler);
        Host.waitFor("3 rows", () -> recycler.getChildCount() == 3, 5000);
        List<String> tracks = Arrays.asList("Waves", "Wind", "Gulls");
        assertEquals(tracks, rows(c.get()));
        assertEquals(1, expanded[0]);
        final File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio577149_playlist.json");
        Host.waitFor("saved after expanding", saved::exists, 5000);
        // The file written after expanding is deleted, so when it reappears after stop, that
        // proves the screen saved again on stop.
        assertTrue(saved.delete());
        c.pause().stop();
        Host.waitFor("saved on stop", saved::exists, 5000);
        c.destroy();

        // The second screen finds the saved file and loads it, so the counter must still read 1.
        assertEquals(tracks, rows(open(Audio577149.class, 3)));
        assertEquals("loaded, not expanded again", 1, expanded[0]);
    }

    @Test
    public void aTrackWhoseInfoCannotBeReadShowsAToast() throws Exception {
        // The list holds one "file" track whose info the screen cannot read.
        saveList("Audio577149", new String[] { "gone.wav" }, new String[] { "Gone" }, new String[] { "file" });
        Audio577149 screen = open(Audio577149.class, 1);
        trackInfo(screen, 0);
        // The progress dialog is already the latest dialog at this point, before the track info
        // work has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Host.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The failure path must dismiss the progress dialog as well as showing the toast.
        assertFalse(progress.isShowing());
    }
}
