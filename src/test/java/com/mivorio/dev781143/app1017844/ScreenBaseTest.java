/*
 * Robolectric tests of the Audio577143 playlist screen: toolbar tinting, sharing, setting a track
 * as ringtone, notification or alarm sound, the refresh spinner and scrolling to the current
 * track. They also cover AspectRatioImageView measuring, the list dropping its adapter and Glide's
 * decode format. Each test opens a screen with open, which builds a fresh activity and waits for
 * the given row count. Tests that open a second screen first pause, stop and destroy the first one
 * through controller. saveList writes the playlist file the screen then loads, so it has to run
 * before open. The sound tests pick context-menu items by group number and check the MediaStore
 * insert recorded by the shadow content resolver.
 */
package com.mivorio.dev781143.app1017844;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * The Robolectric application, used for shadows, assets, the content resolver and saving the
     * playlist.
     */
    private Application app;
    /**
     * Controller of the screen most recently built by open; tests use it to tear that screen down
     * before opening another.
     */
    private ActivityController<Audio577143> controller;

    /**
     * Host.start() runs before each test and before any screen is built.
     */
    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume. The wait counts laid-out child
     * views, not adapter items, so every expected row must fit on screen: 4 for the default list,
     * or the number of tracks after saveList.
     */
    private Audio577143 open(int rows) {
        controller = Robolectric.buildActivity(Audio577143.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        Host.waitFor(rows + " rows", () -> list.getChildCount() == rows, 5000);
        return controller.get();
    }

    /**
     * Saves the screen's playlist file with these tracks (uri, title, type each), so the screen
     * loads it instead of expanding its arrays.
     */
    private void saveList(int current, String... tracks) throws Exception {
        // Tracks come in triples, so a trailing incomplete triple is dropped; for example 7
        // strings give 2 tracks.
        int n = tracks.length / 3;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; ++i) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio577143/playlist_1017844_781143_577143", "Morning Sounds");
        // Descriptions are passed as an array of n nulls.
        e.addTracks(files, titles, new String[n], types);
        // shareSendsListeningToText passes 1, so the second track (Radio) is the one the share
        // menu names.
        e.currentIndex = current;
        // Saving goes through the application rather than an activity, so it can run while no
        // screen exists.
        new Playlist.PlaylistLoader(e.build()).save(app, "Audio577143_playlist.json");
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Returns the context-menu item of the given group for a row's item view. These tests use
     * group 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. The holder is looked
     * up by adapter position, so the row must be bound. The result is null when that group is not
     * offered, as after the phone type is set to none.
     */
    private static MenuItem rowItem(Audio577143 a, int row, int group) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return Host.contextMenuItem(list.findViewHolderForAdapterPosition(row).itemView, group);
    }

    /**
     * Each call consumes the next started intent, so there is one call per share action.
     */
    private static String sharedText(Activity a) {
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid to MODE_ALLOWED or MODE_ERRORED. With
     * MODE_ERRORED, the ringtone flow first shows the write-settings explanation.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Checks the latest dialog's message and presses its positive button. Idling the main looper
     * then lets whatever the click posts run before the caller goes on.
     */
    private static void clickDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects the last request to use code (1 for ringtone, 2 for notification here) and to ask
     * for WRITE_EXTERNAL_STORAGE first.
     */
    private static void grantAndAnswer(Audio577143 a, int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted before the answer is dispatched, so a permission check made
        // while handling the answer already sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The system's permission screen answers through the activity's result dispatch.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
    }

    /**
     * The sound of that type is a new MediaStore entry in the type's shared folder, flagged for
     * that type only, holding the track.
     */
    private void assertDefaultSound(int type, String folder, String fileName) throws Exception {
        // Waits up to 5000 ms for the default URI of this type to be set. Only the last recorded
        // insert is inspected, so the sound's insert must be the most recent one.
        Host.waitFor("default sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(fileName, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Only the flag matching the type is true; for TYPE_ALARM, IS_RINGTONE and IS_NOTIFICATION
        // must be false and IS_ALARM true.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Reading back through the default URI must give exactly the bytes of the asset of the
        // same name under Audio577143/.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            assertArrayEquals(read("Audio577143/" + fileName), read(in));
        }
    }

    /**
     * Accepts an asset path, opened from the app's assets, or an InputStream, and copies it byte
     * by byte until read returns -1. Any other type fails the cast.
     */
    private byte[] read(Object from) throws Exception {
        InputStream in = from instanceof String ? app.getAssets().open((String) from) : (InputStream) from;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void toolbarShowsTitleAndTintsControls() {
        Audio577143 a = open(4);
        assertEquals(a.getString(R.string.Audio577143_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        // The toolbar theme (ThemeOverlay.AppCompat.Dark.ActionBar) has white text, secondary at 70 %.
        int primary = 0xffffffff, secondary = 0xb3ffffff;
        // The alpha 0xb3 is 179 of 255, about 0.70. Primary is opaque white and applies to the
        // title and total-time texts.
        assertEquals(primary, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(primary, ((TextView) a.findViewById(R.id.time_total)).getCurrentTextColor());
        // Play, previous and next are tinted with an SRC_IN filter in the primary colour; the
        // shuffle indicator gets the secondary colour.
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next }) {
            assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(id)).getColorFilter());
        }
        assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        Audio577143 a = open(4);
        // Shared from the toolbar with no row chosen, the text names the app.
        menu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Mivorio Audio", sharedText(a));
        // Group 4 on row 1 shares that row, titled Evening in the default list.
        a.onContextItemSelected(rowItem(a, 1, 4));
        assertEquals("Listening to Evening", sharedText(a));
        // Host.settle() lets the destroyed screen's pending work finish before the saved list is
        // written and a second screen opened.
        controller.pause().stop().destroy();
        Host.settle();

        // Index 1 makes Radio current. For this remote URI the share text appends the URI after
        // the title, whereas the Evening row was shared by title alone.
        saveList(1, "morning.wav", "Morning", "file", "http://localhost/radio.mp3", "Radio", "file");
        a = open(2);
        menu(a).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Radio http://localhost/radio.mp3", sharedText(a));
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        Audio577143 a = open(4);
        ShadowActivity screen = shadowOf(a);
        // Ringtone: the write-settings screen first, then the storage permission request.
        canWriteSettings(false);
        // Row 0, group 1 asks to set the ringtone; with the app-op refused, a dialog explains the
        // write-settings request first.
        a.onContextItemSelected(rowItem(a, 0, 1));
        clickDialog(a.getString(R.string.write_settings_permission_request));
        // Pressing that dialog's button starts ACTION_MANAGE_WRITE_SETTINGS for a result.
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so the screen's check on return passes and
        // it moves on to the storage request with code 1.
        canWriteSettings(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantAndAnswer(a, 1);
        // Row 0 is morning.wav, stored in the Ringtones folder.
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav");

        // Notification sound: the storage permission was refused before, so its reason is shown.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, the file-save explanation dialog comes before the storage
        // request, which uses code 2 for the notification.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        a.onContextItemSelected(rowItem(a, 1, 2));
        clickDialog(a.getString(R.string.file_save_permission_request));
        grantAndAnswer(a, 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening.wav");

        // Alarm sound, both granted: set at once, here a track of the expanded playlist file.
        a.onContextItemSelected(rowItem(a, 2, 3));
        // Row 2 is night.wav; both permissions are still held from the steps above, so no dialog
        // comes first.
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night.wav");
    }

    @Test
    public void setsWebLinkOrBroadcastsError() throws Exception {
        byte[] wav = read("Audio577143/morning.wav");
        // A local server on an ephemeral port answers every path. Paths ending in .html get a
        // three-byte "<p>" body as text/html; all others get the morning asset as audio/x-wav.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/x-wav");
            // The declared length matches the bytes written: 3 for the page, wav.length for the
            // track.
            exchange.sendResponseHeaders(200, page ? 3 : wav.length);
            exchange.getResponseBody().write(page ? "<p>".getBytes() : wav);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // Both tracks are remote URIs typed file: one real audio file and one HTML page.
            saveList(-1, base + "morning.wav", "Morning", "file", base + "page.html", "Page", "file");
            Audio577143 a = open(2);
            List<String> results = new ArrayList<>();
            // The service reports outcomes as local broadcasts whose actions start with this
            // prefix. The receiver keeps only the suffix, so results reads like [RINGTONE_SET,
            // ERROR].
            String prefix = "com.mivorio.dev781143.app1017844.SetRingtoneService.";
            IntentFilter filter = new IntentFilter(prefix + "RINGTONE_SET");
            filter.addAction(prefix + "ERROR");
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent.getAction().substring(prefix.length()));
                }
            }, filter);
            // Storage is granted up front, so the alarm request needs no dialog.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            a.onContextItemSelected(rowItem(a, 0, 3));
            assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning.wav");
            // An HTML page in place of the track is refused.
            a.onContextItemSelected(rowItem(a, 1, 2));
            // The refusal arrives asynchronously, so the test waits for the second outcome; the
            // order must be the alarm's success, then the page's error.
            Host.waitFor("error", () -> results.size() == 2, 5000);
            assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
            // The refused notification leaves its default unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unsettableSoundsShowToasts() throws Exception {
        // Row 1 is typed stream, which the screen refuses as a notification sound with the toast
        // below.
        saveList(-1, "morning.wav", "Morning", "file", "http://localhost/live", "Live", "stream");
        Audio577143 a = open(2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onContextItemSelected(rowItem(a, 1, 2));
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // The ringtone item is taken while the phone type still offers it. After PHONE_TYPE_NONE
        // the row no longer offers group 1, yet selecting the held item still reaches the screen,
        // which answers with the wifi toast.
        MenuItem ringtone = rowItem(a, 0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowItem(a, 0, 1));
        a.onContextItemSelected(ringtone);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the alarm request is refused by toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.onContextItemSelected(rowItem(a, 0, 3));
        assertEquals("Storage is not available to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        // After settling, none of the three refused requests has inserted anything into
        // MediaStore.
        Host.settle();
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void refreshShowsSpinnerWhileExpanding() {
        Audio577143 a = open(4);
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Refresh expands the item into a ProgressBar while the list is rebuilt. It collapses when
        // done, and the default list still has 4 items.
        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.waitFor("expanded list", () -> !refresh.isActionViewExpanded(), 5000);
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void gotoCurrentTrackScrollsToItOrShowsToast() throws Exception {
        Audio577143 a = open(4);
        // The default list has no current track, so the action only shows a toast.
        menu(a).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        Host.settle();
        String[] tracks = new String[90];
        // Builds 30 triples of the same asset titled Track 0 to Track 29; each arraycopy writes
        // one triple at offset 3*i of the 90 slots.
        for (int i = 0; i < 30; ++i) System.arraycopy(new String[] { "morning.wav", "Track " + i, "file" }, 0, tracks, 3 * i, 3);
        saveList(-1, tracks);
        // The activity is built directly, not through open, because 30 rows will not all be laid
        // out. Waiting on the AudioService's playback shows that AutoPlayTrack 25 has taken
        // effect.
        Audio577143 b = Robolectric.buildActivity(Audio577143.class,
                new Intent(app, Audio577143.class).putExtra("AutoPlayTrack", 25)).setup().get();
        Host.waitFor("playing", () -> Host.service(AudioService.class).isPlaying(), 5000);
        // Row 25 starts below the last visible row; after the action and a settle, it must lie
        // inside the visible range.
        assertTrue(b.layoutManager.findLastVisibleItemPosition() < 25);
        menu(b).performIdentifierAction(R.id.goto_current_track, 0);
        Host.settle();
        assertTrue(b.layoutManager.findFirstVisibleItemPosition() <= 25 && b.layoutManager.findLastVisibleItemPosition() >= 25);
    }

    @Test
    public void aspectRatioImageViewFollowsImageAndAncestor() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        // Width mode: the height follows the width.
        AspectRatioImageView free = new AspectRatioImageView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").build());
        free.setImageDrawable(image);
        // The image is 200x100 and the exact width is 300, so the height is 300 × 100 / 200 = 150,
        // within the AT_MOST bound of 1000.
        free.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, free.getMeasuredHeight());
        // Both modes, within half the width and a quarter of the height of a 400x300 ancestor.
        FrameLayout ancestor = new FrameLayout(a);
        // ratioView finds the ancestor by this id, so it must match the attribute below.
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        LinearLayout parent = new LinearLayout(a);
        ancestor.addView(parent);
        AspectRatioImageView capped = new AspectRatioImageView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height")
                .addAttribute(R.attr.ratioView, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build());
        capped.setImageDrawable(image);
        parent.addView(capped);
        // Caps from the 400x300 ancestor are width 400 × 0.5 = 200 and height 300 × 0.25 = 75.
        // Keeping the 2:1 image ratio, the height cap binds: a height of 75 gives a width of 150,
        // under 200.
        capped.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
        assertEquals(150, capped.getMeasuredWidth());
        assertEquals(75, capped.getMeasuredHeight());
    }

    @Test
    public void recyclerDropsAdapterWhenDetached() {
        Audio577143 a = open(4);
        RecyclerView list = a.findViewById(R.id.recycler);
        // After destroy the list is detached from the window and its adapter is null.
        controller.pause().stop().destroy();
        assertFalse(list.isAttachedToWindow());
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesConfiguredDecodeFormat() throws Exception {
        // Glide 3.7.0 keeps the builder's format in Glide.getDecodeFormat(), visible to its own package only.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The method is not public, so reflection needs setAccessible before invoke.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
