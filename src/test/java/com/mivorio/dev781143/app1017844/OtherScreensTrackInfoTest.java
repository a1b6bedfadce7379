/*
 * Robolectric tests open the Track info dialog from a row's context menu on Audio577145 and
 * Audio577149 and check which sections each screen shows and what they hold. setUp makes every
 * asset file descriptor resolve to one shadow data source with fixed artist, album, year and genre
 * tags. It also starts a local ShoutcastServer whose URI is saved as a "stream" track. The
 * trackInfo helper waits until the progress dialog gives way to the info dialog. section() returns
 * null for a hidden section, so assertEquals(null, ...) checks visibility. The two screens place
 * the stream status in different sections: Audio577145 uses shoutcast_text and Audio577149 uses
 * comment_text.
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from a row's context menu of Audio577145 and Audio577149: an asset's tags and a
 * SHOUTcast stream's status, as each screen's callbacks set them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTrackInfoTest {
    /**
     * This is the SHOUTcast server for the stream tracks, restarted for each test and stopped in
     * tearDown.
     */
    private ShoutcastServer server;
    private String stream;

    @Before
    public void setUp() throws Exception {
        OtherScreensTest.reset();
        // Every asset the screens open reads as one file with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tide Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // These arguments are what the assertions expect: "Night Song" appears in the stream's
        // title, with 32 maximum listeners and 128 kbps.
        server = new ShoutcastServer("Night Song", 32, 128);
        server.start();
        // The server URI as a string becomes a track file entry of type "stream" in the saved
        // lists.
        stream = String.valueOf(server.getStreamUri());
    }

    @After
    public void tearDown() {
        server.stop();
        // This drops the file descriptor transform so the "asset" mapping does not reach other
        // test classes.
        DataSource.reset();
    }

    /**
     * Track info of a row, once its dialog 2 shows; the progress dialog shows meanwhile.
     */
    private static Dialog trackInfo(Activity screen, int row) {
        OtherScreensTest.trackInfo(screen, row);
        // The progress dialog must show at once, as soon as the menu item is picked and before any
        // result arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The wait ends when a newer dialog, the info dialog, replaces the progress dialog as the
        // latest one, or after 5000 ms.
        Host.waitFor("track info", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A section's text, or null when the section is hidden.
     */
    private static String section(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A view that is GONE or INVISIBLE both give null. A missing id would make findViewById
        // return null and throw here.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void assertStreamStatus(String status) {
        // The status string is passed as the assertion message, so a failure prints the full text;
        // it must begin exactly with "Stream is online" and a newline.
        assertTrue(status, status.startsWith("Stream is online\n") && status.contains("Maximum listeners: 32")
                && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void audio577145ShowsTagsAndStreamStatus() throws Exception {
        // The two rows come from the screen's own arrays, Bells and Rain.
        Audio577145 screen = OtherScreensTest.open(Audio577145.class, 2);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Bells", section(info, R.id.title_text));
        assertEquals("Tide Band", section(info, R.id.artist_text));
        assertEquals("Coast", section(info, R.id.album_text));
        assertEquals("2019", section(info, R.id.year_text));
        // An asset track has no stream, so the shoutcast section stays hidden.
        assertEquals(null, section(info, R.id.shoutcast_text));
        assertEquals("A bell tone.", section(info, R.id.description_text));
        info.dismiss();

        // A stream in a list the screen's manager loads.
        OtherScreensTest.saveList("Audio577145", new String[] { stream }, new String[] { "Radio" },
                new String[] { "stream" });
        // The load intent from the manager's static factory replaces the screen's list with the
        // saved one, so the rows drop to the single stream row.
        screen.startService(Audio577145_PlaylistManager.createLoadIntent(screen, "Audio577145_playlist.json"));
        Host.waitFor("stream row", () -> OtherScreensTest.rows(screen).size() == 1, 5000);
        info = trackInfo(screen, 0);
        // For a stream, the row title and the server's song name are joined with a blank line
        // between them.
        assertEquals("Radio\n\nNight Song", section(info, R.id.title_text));
        assertStreamStatus(section(info, R.id.shoutcast_text));
        assertEquals(null, section(info, R.id.artist_text));
        assertEquals("About Radio", section(info, R.id.description_text));
    }

    @Test
    public void audio577149ShowsTagsAndStreamStatusAsComment() throws Exception {
        OtherScreensTest.saveList("Audio577149", new String[] { "waves.wav", stream },
                new String[] { "Waves", "Radio" }, new String[] { "file", "stream" });
        Audio577149 screen = OtherScreensTest.open(Audio577149.class, 2);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Waves", section(info, R.id.title_text));
        assertEquals("Tide Band", section(info, R.id.artist_text));
        assertEquals("Coast", section(info, R.id.album_text));
        assertEquals("Ambient", section(info, R.id.genre_text));
        // The retriever does hold a year ("2019"), but this screen shows genre and leaves year
        // hidden.
        assertEquals(null, section(info, R.id.year_text));
        assertEquals(null, section(info, R.id.comment_text));
        assertEquals("About Waves", section(info, R.id.description_text));
        info.dismiss();

        info = trackInfo(screen, 1);
        assertEquals("Radio\n\nNight Song", section(info, R.id.title_text));
        // On this screen the stream status goes into the comment section, while shoutcast_text
        // stays hidden.
        assertStreamStatus(section(info, R.id.comment_text));
        assertEquals(null, section(info, R.id.shoutcast_text));
        assertEquals(null, section(info, R.id.genre_text));
    }
}
