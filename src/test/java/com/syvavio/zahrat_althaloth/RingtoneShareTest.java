/*
 * Robolectric tests for the context-menu actions that copy a playlist track into public storage
 * and set it as the default ringtone, notification or alarm sound, the cases that refuse to set
 * one, and the share action. Each test first starts the activity and its AudioService, and waits
 * until the player is playing and five rows are listed. Media records each inserted row so the
 * tests can read back the path and flags stored behind the Uri that RingtoneManager reports as the
 * default. The remote-track cases serve the copied asset from a local HttpServer.
 */
package com.syvavio.zahrat_althaloth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /** The system's media store, as far as RingtoneManager asks it: the rows added and their MIME type. */
    public static class Media extends ContentProvider {
        /**
         * Row ids are one-based list positions. The first insert returns id 1 and maps to
         * rows.get(0), and the fourth maps to rows.get(3).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new size, so it matches the row's position plus one as long as rows
            // are only ever appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert's numbering by subtracting one from the id. An id with no row throws
            // instead of returning null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private Media media;
    private Audio530047 activity;
    private AudioService player;

    @Before
    public void start() {
        host = new Host();
        // Registers Media under the authorities string, so RingtoneManager's inserts and type
        // lookups reach this provider.
        media = Robolectric.setupContentProvider(Media.class, "media;0@media");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.start(null);
        player = host.service(AudioService.class);
        // Every test reads rows 0, 3 and 4, so the list must be complete before any menu is built.
        host.until(() -> player.isPlaying() && host.rows().size() == 5);
    }

    private MenuItem entry(int row, int group) {
        // The return value is unused; the call is made before the RecyclerView's children are
        // read.
        host.rows();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Items are matched by group id rather than position. Groups 1 to 3 set the ringtone,
        // notification and alarm sounds in that order, and group 4 shares. Null means the row's
        // menu has no item in that group.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private String shared() {
        // Takes the next activity started by the activity under test, which must be an ACTION_SEND
        // intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachTypeSetsItsDefaultToTheCopiedTrack() throws IOException {
        byte[] track;
        try (InputStream in = host.app.getAssets().open("Audio530047/playlist_970531_851123_530047/track1.wav")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                          MediaStore.Audio.AudioColumns.IS_ALARM};
        // Index i pairs types[i], folders[i] and flags[i], and group i + 1 selects that type's
        // menu item.
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            assertTrue(activity.onContextItemSelected(entry(0, i + 1)));
            host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            // The default's Uri id leads back to the inserted row. For the alarm, the third insert
            // gives id 3 and rows.get(2).
            ContentValues row = media.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav"), copy);
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            for (String flag : flags)
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
        }

        // a remote track that isn't downloaded is copied from its address
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        try {
            // Row 3 is the remote track, so the copy has to be fetched from the local server on
            // port 8765.
            assertTrue(activity.onContextItemSelected(entry(3, 3)));
            // The three asset copies used ids 1 to 3, so the remote copy becomes the fourth row
            // with id 4.
            host.until(() -> ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM)) == 4);
        } finally {
            server.stop(0);
        }
        File copy = new File(media.rows.get(3).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.wav"), copy);
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aLiveStreamNoStorageOrNoPhoneSetsNothing() {
        // Row 4 is the live stream. Group 2 asks for the notification sound and is refused with a
        // toast.
        activity.onContextItemSelected(entry(4, 2));
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(entry(0, 3));
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The item is taken while the phone type still allows it, because the menu built
        // afterwards no longer offers it.
        MenuItem ringtone = entry(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone: no ringtone to set.", ShadowToast.getTextOfLatestToast());
        // After the clock moves on, no row has been inserted and no default has been set by any of
        // the three refusals.
        host.advance(100);
        assertTrue(media.rows.isEmpty());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        AudioItem first = player.getPlaylist().getItem(0);
        first.album = "Dawn";
        first.year = "2021";
        first.artist = "Syvavio";
        assertTrue(activity.onContextItemSelected(entry(0, 4)));
        // An asset track is shared as its title followed by album, year and artist in parentheses.
        assertEquals("Listening to Morning Tone (Dawn, 2021, Syvavio)", shared());
        activity.onContextItemSelected(entry(3, 4));
        // Row 3 has no album, year or artist set, so its title is followed by its address instead.
        assertEquals("Listening to Remote Song http://127.0.0.1:8765/song.wav", shared());

        activity.onContextItemSelected(entry(3, 14));
        // After the group 14 item on row 3, the test waits until the player is playing that remote
        // item.
        host.until(() -> player.isPlaying() && player.getCurrentItem().isRemote());
        // The toolbar share item sends the track being played, giving the same text as sharing row
        // 3.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Song http://127.0.0.1:8765/song.wav", shared());
    }
}
