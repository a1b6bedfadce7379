/*
 * Exercises playback through the Audio577143 screen and AudioService under Robolectric, where
 * Host's media player plays any source for 2000 ms. setUp creates the service through Host before
 * the screen opens, and each open waits for the screen's four rows. Tests act as a user would,
 * through row taps, buttons, row context menus by group and options-menu items, each followed by
 * Host.settle so started intents and posted work run. Assertions compare the service's state,
 * index and position with the screen's title, seek bar, menu checks and row colours. Several tests
 * close and reopen the screen to show the service keeps its list and modes.
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Id of the screen's own playlist, which the PLAY in playOfAnotherListLoadsItFirst names.
     */
    private static final String LIST_ID = "Audio577143/playlist_1017844_781143_577143";
    private ActivityController<Audio577143> controller;
    private Audio577143 activity;
    /**
     * Created in setUp before the screen binds, and kept across close and open because Host.start
     * runs only in setUp.
     */
    private AudioService service;

    @Before
    public void setUp() {
        Host.start();
        service = Host.service(AudioService.class);
        open(new Intent(RuntimeEnvironment.getApplication(), Audio577143.class));
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume; settling then lets the binding and the list load
        // finish.
        controller = Robolectric.buildActivity(Audio577143.class, intent).setup();
        activity = controller.get();
        Host.settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        Host.waitFor("rows", () -> recycler.getChildCount() == 4, 5000);
    }

    private void close() {
        controller.pause().stop().destroy();
        Host.settle();
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        Host.settle();
    }

    /**
     * Group comes first here and row second, the reverse of AudioCacheTest.menu.
     */
    private void menu(int group, int index) {
        activity.onContextItemSelected(Host.contextMenuItem(row(index), group));
        Host.settle();
    }

    /**
     * A new MenuBuilder filled by create and prepare, so its checked items show the modes at the
     * time of the call.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the service's state and index and the title the screen shows in one place, so a
     * screen out of step with the service fails.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void rowTapAndPlayButtonPlay() {
        tap(row(1));
        assertPlaying(1, "Evening");
        // The seek bar maximum of 2000 and the total of 0:02 both come from the duration Host
        // gives every source.
        assertEquals(Host.DURATION_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop the service reports a duration of -1.
        assertEquals(-1, service.getDuration());
        // Play after stop starts the same track again, index 1.
        tap(activity.findViewById(R.id.play));
        assertPlaying(1, "Evening");
    }

    @Test
    public void buttonsPauseResumeNextPrevious() {
        tap(row(0));
        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, service.getState());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view changes visibility between two 500 ms steps; after
        // play it is visible again.
        Host.idleFor(500);
        int first = time.getVisibility();
        Host.idleFor(500);
        assertNotEquals(first, time.getVisibility());
        tap(activity.findViewById(R.id.play));
        assertPlaying(0, "Morning");
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(activity.findViewById(R.id.next));
        assertPlaying(1, "Evening");
        tap(activity.findViewById(R.id.next));
        assertPlaying(2, "Night");
        tap(activity.findViewById(R.id.prev));
        assertPlaying(1, "Evening");
    }

    @Test
    public void rowContextMenu() {
        // Group 14 on row 2 plays that row.
        menu(14, 2);
        assertPlaying(2, "Night");
        // Pause, stop and seek act on the current track only.
        menu(16, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        // One second of playback, so the pause below keeps a position of at least 1000 ms.
        Host.idleFor(1000);
        menu(16, 2);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(service.getCurrentPosition() >= 1000);
        // Group 18 seeks to 0, and the seek bar follows.
        menu(18, 2);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        menu(14, 2);
        assertPlaying(2, "Night");
        // Group 17 stops and clears the title.
        menu(17, 2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDragSeeks() {
        tap(row(0));
        // After 1000 ms of main-thread time the seek bar reads 1000 within 50, and the clock shows
        // 0:01.
        Host.idleFor(1000);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getProgress(), 50);
        assertEquals("0:01", text(R.id.time_current));
        // Calling the listener with fromUser true acts as a drag to 1500 ms; the service seeks
        // there and the bar keeps that value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, seekBar.getProgress());
    }

    @Test
    public void errorShowsInTitle() {
        // A provider that returns no media info for any source; the tap is expected to end Stopped
        // with the error in the title.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tap(row(0));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Morning", text(R.id.track_title));
    }

    /**
     * Lets the playing track end and checks that the player moved as the list's modes say.
     */
    private int endTrack() {
        // Asks the list for the index that a TRACK_ENDED advance gives, then restores the current
        // index, so the player's own advance starts from the same place and must land on the same
        // index.
        Playlist list = service.getPlaylist();
        int current = list.getCurrentIndex();
        int expected = list.next(Playlist.AdvanceReason.TRACK_ENDED);
        list.setCurrentIndex(current);
        // Idling 2100 ms, 100 past the track length, lets the track end and the next one start.
        Host.idleFor(Host.DURATION_MILLIS + 100);
        // -1 means the list has no next track, and the player must then be stopped.
        if (expected == -1) {
            assertEquals(AudioService.State.Stopped, service.getState());
        } else {
            assertPlaying(expected, list.getItem(expected).title);
        }
        return expected;
    }

    @Test
    public void endedTrackAdvancesByModes() {
        tap(row(0));
        // With both modes off, ending track 0 moves to 1.
        assertEquals(1, endTrack());
        // One tap on the repeat indicator sets ONE_TRACK, so the track now at index 1 plays again.
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(1, endTrack());
        tap(activity.findViewById(R.id.indicator_repeat));
        tap(activity.findViewById(R.id.indicator_shuffle));
        Set<Integer> played = new HashSet<>();
        // A second repeat tap sets ALL_TRACKS; with shuffle on, four track ends reach four
        // different indices.
        for (int i = 0; i < 4; ++i) played.add(endTrack());
        assertEquals(4, played.size());
        option(R.id.repeat_mode_off);
        option(R.id.shuffle_mode_off);
        // With both modes off again, ending the last row, index 3, gives -1 and the player stops.
        tap(row(3));
        assertEquals(-1, endTrack());
    }

    /**
     * Checks that the service's modes, the checked options-menu items and the repeat indicator's
     * drawable all agree.
     */
    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int checkedShuffle,
                             int checkedRepeat, int repeatIcon) {
        assertEquals(shuffle, service.getShuffleMode());
        assertEquals(repeat, service.getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(checkedShuffle).isChecked());
        assertTrue(menu.findItem(checkedRepeat).isChecked());
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        assertEquals(repeatIcon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatModes() {
        // Each indicator tap shows a toast; repeat goes from off to one track, to all tracks, then
        // back to off.
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.id.shuffle_mode_on,
                R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp);
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, R.id.shuffle_mode_on,
                R.id.repeat_mode_all, R.drawable.ic_repeat_black_24dp);
        // The ONE_TRACK mode chosen before closing, with shuffle still on, is what the reopened
        // screen shows.
        option(R.id.repeat_mode_single);
        close();
        open(new Intent(RuntimeEnvironment.getApplication(), Audio577143.class));
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, R.id.shuffle_mode_on,
                R.id.repeat_mode_single, R.drawable.ic_repeat_one_black_24dp);
    }

    @Test
    public void serviceAndScreenKeepOneList() {
        tap(row(1));
        close();
        Application app = RuntimeEnvironment.getApplication();
        // With the screen closed, the service's next action moves from Evening at index 1 to Night
        // at index 2.
        app.startService(new Intent(service.getNextAction(), null, app, AudioService.class));
        Host.settle();
        assertEquals("Night", service.getNowPlayingText());
        // The reopened screen loads its saved list; the service keeps its track in it.
        open(new Intent(app, Audio577143.class));
        assertPlaying(2, "Night");
        tap(activity.findViewById(R.id.next));
        assertPlaying(3, "Dawn");
        // 50 ms lets the row backgrounds update, after which row 3 has the current-track colour.
        Host.idleFor(50);
        assertEquals(activity.getResources().getColor(R.color.current_track),
                ((ColorDrawable) row(3).getBackground()).getColor());
    }

    @Test
    public void refreshKeepsThePlayingTrack() {
        tap(row(1));
        Playlist before = service.getPlaylist();
        // Refresh replaces the service's playlist object, so the wait is for a new instance; the
        // track at index 1 then stays current and highlighted.
        option(R.id.refresh);
        Host.waitFor("refreshed list", () -> service.getPlaylist() != before, 5000);
        Host.idleFor(50);
        assertPlaying(1, "Evening");
        assertEquals(activity.getResources().getColor(R.color.current_track),
                ((ColorDrawable) row(1).getBackground()).getColor());
        // After the refresh, a track end still advances from index 1 to 2.
        assertEquals(2, endTrack());
        tap(activity.findViewById(R.id.next));
        assertPlaying(3, "Dawn");
    }

    @Test
    public void autoPlayTrackPlaysOnOpen() {
        close();
        // The AutoPlayTrack extra makes the opened screen play track 3.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio577143.class).putExtra("AutoPlayTrack", 3));
        assertPlaying(3, "Dawn");
        // a rotation after Stop leaves the player stopped
        option(R.id.stop);
        activity = controller.recreate().get();
        Host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void refreshReachesThePlayerWhenTheScreenIsLeft() {
        tap(row(1));
        Playlist before = service.getPlaylist();
        // The refresh is chosen without settling and the screen is stopped at once, yet the
        // service still gets the new list, with 4 tracks and index 1.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        Host.waitFor("refreshed list", () -> service.getPlaylist() != before, 5000);
        assertEquals(4, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playOfAnotherListLoadsItFirst() {
        close();
        // The service first holds another list, so the PLAY for LIST_ID must load the screen's
        // list through the PendingIntent before playing index 2.
        service.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
        Application app = RuntimeEnvironment.getApplication();
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev781143.app1017844.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev781143.app1017844.extra.PLAYLIST_ID", LIST_ID)
                .putExtra("com.mivorio.dev781143.app1017844.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio577143_PlaylistManager.createLoadIntent(app, "Audio577143_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        Host.waitFor("playing", () -> service.isPlaying(), 5000);
        assertEquals(LIST_ID, service.getPlaylist().id);
        assertEquals("Night", service.getNowPlayingText());
        // The list the service plays is the same object the playlist manager loaded.
        assertSame(service.getPlaylist(), Audio577143_PlaylistManager.getLoadedPlaylist());
    }
}
