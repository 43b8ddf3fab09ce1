/*
 * Tests the play list manager service through the broadcasts it sends, the status it stores and
 * the list file it writes in the app's files directory. A receiver registered on
 * LocalBroadcastManager records each broadcast in events; each helper clears that list before it
 * acts and then waits on it. The cases cover the first expansion and save, loading the saved file,
 * expanding again when the file is unreadable or stale, cancelling a load or an expansion, and the
 * spinner on the refresh menu item.
 */
package com.syvavio.zahrat_althaloth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action names: broadcasts are PM + "broadcast." + a name, and the
     * cancel request is PM + "action.CANCEL"; without the final dot, it is also the name of the
     * manager's shared preferences.
     */
    private static final String PM = "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.";
    private static final String FILE = "Audio530047_playlist.json";
    private static final List<String> TITLES = asList("Morning Tone", "Noon Tone", "Evening Tone", "Remote Song", "Zahrat Live");

    private final Host host = new Host();
    /**
     * getFileStreamPath names the same private file that openFileOutput writes below.
     */
    private final File file = host.app.getFileStreamPath(FILE);
    /** The manager's broadcasts, "ACTION:STATUS" with the status extra; PLAYLIST_LOADED with the status it has reached. */
    private final List<String> events = new ArrayList<>();

    /**
     * Field initializers run first, so Host has already reset the LocalBroadcastManager singleton,
     * and the receiver joins the fresh instance made for this test.
     */
    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
            filter.addAction(PM + "broadcast." + action);
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix, so the full ERROR action becomes "ERROR".
                String action = intent.getAction().substring(PM.length() + "broadcast.".length());
                String status = intent.getStringExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.STATUS");
                // For a load, the status stored at delivery replaces the extra, giving e.g.
                // "PLAYLIST_LOADED:FRESH"; the other broadcasts give e.g.
                // "ERROR:CANCELLED_LOADING", or just "PLAYLIST_SAVED" when there is no status.
                if (action.equals("PLAYLIST_LOADED"))
                    status = status().name();
                events.add(status != null ? action + ":" + status : action);
            }
        }, filter);
    }

    private Audio530047 startAndSave() {
        events.clear();
        Audio530047 activity = host.start(null);
        host.until(() -> events.contains("PLAYLIST_SAVED"));
        return activity;
    }

    /** Leaves the activity: it saves the play list when it stops. */
    private void leave() {
        events.clear();
        host.controller.pause().stop();
        host.until(() -> events.contains("PLAYLIST_SAVED"));
        // The activity is destroyed only after the save caused by the stop has been broadcast.
        host.controller.destroy();
    }

    private static MenuItem refreshItem(Audio530047 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static boolean clickRefresh(Audio530047 activity) {
        // Returns true when the menu handled the item, which the tests assert.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
    }

    private void sendCancel() {
        // Host hands this intent to the running manager, or creates one for it.
        host.app.startService(new Intent(PM + "action.CANCEL", null, host.app, Audio530047_PlaylistManager.class));
    }

    private PlaylistStatus status() {
        return Audio530047_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesLeavingSavesNextStartLoads() {
        startAndSave();
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(file.exists());
        assertEquals(TITLES, host.rows());
        List<AudioItem> expanded = Audio530047_PlaylistManager.getCurrentPlaylist().items;

        assertTrue(file.delete());
        leave();
        assertTrue(file.exists());

        startAndSave();
        assertEquals(asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(expanded, Audio530047_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(TITLES, host.rows());
    }

    @Test
    public void anUnreadableOrStaleFileIsExpandedAgain() throws Exception {
        // Mode 0 makes a private file. Its bytes are no play list, so the load fails with
        // ERROR_LOADING and the list is expanded anew.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("garbage".getBytes());
        }
        startAndSave();
        // the first-commit manager answers an unreadable file with PLAYLIST_NOT_LOADED, not ERROR
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(TITLES, host.rows());
        leave();

        // the time the file was saved (the long after its 4-byte mark): two days ago
        try (RandomAccessFile saved = new RandomAccessFile(file, "rw")) {
            saved.seek(4);
            // 2 * 86400000 = 172800000 ms back, which the next load reports as STALE.
            saved.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        }
        startAndSave();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(TITLES, host.rows());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() {
        // holding the manager's status write keeps its worker inside the step while CANCEL comes
        Object statusWrite = ReflectionHelpers.getField(host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0),
                                                        "mWritingToDiskLock");
        Audio530047 activity;
        // The host is stepped inside the block, so the manager runs while its preferences write is
        // held, and the cancel arrives during that step.
        synchronized (statusWrite) {
            activity = host.start(null);
            host.until(() -> status() == PlaylistStatus.LOADING);
            sendCancel();
            host.advance(100);
        }
        // Host destroys the manager once it has stopped itself after its last start; the wait
        // needs that and at least one broadcast.
        host.until(() -> !events.isEmpty() && host.service(Audio530047_PlaylistManager.class) == null);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), events);
        // The cancelled load leaves the list empty.
        assertEquals(asList(), host.rows());

        events.clear();
        MenuItem refresh = refreshItem(activity);
        synchronized (statusWrite) {
            assertTrue(clickRefresh(activity));
            host.until(() -> status() == PlaylistStatus.EXPANDING);
            // The refresh spinner shows while the expansion is held and is gone once the cancel
            // lands, and CANCELLED_EXPANDING stays stored.
            assertTrue(refresh.isActionViewExpanded());
            sendCancel();
            host.advance(100);
        }
        host.until(() -> !events.isEmpty() && host.service(Audio530047_PlaylistManager.class) == null);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList(), host.rows());
    }

    @Test
    public void theRefreshItemSpinsWhileItExpandsAgain() {
        Audio530047 activity = startAndSave();
        MenuItem refresh = refreshItem(activity);
        assertFalse(refresh.isActionViewExpanded());

        events.clear();
        assertTrue(clickRefresh(activity));
        // Clicking expands the item at once, before any host step, with a ProgressBar. The rerun
        // then broadcasts only EXPANDED and SAVED, with no load step, and the spinner collapses
        // after the save.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.until(() -> events.contains("PLAYLIST_SAVED"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(TITLES, host.rows());
    }
}
