/*
 * Robolectric tests of downloading a remote track into the audio cache through the list row's
 * context menu. A local HttpServer serves 60000 seeded random bytes as song.wav. The tests check
 * the item's cache status, the row's status text and menu entries, the files on disk, and the
 * SAVED, LOADED and DELETED broadcasts. Each test first calls start, which waits for playback and
 * then stops it, so every download runs with the player stopped.
 */
package com.syvavio.zahrat_althaloth;

import static com.syvavio.zahrat_althaloth.CacheItem.Status.CANCELLED;
import static com.syvavio.zahrat_althaloth.CacheItem.Status.DOWNLOADED;
import static com.syvavio.zahrat_althaloth.CacheItem.Status.DOWNLOADING;
import static com.syvavio.zahrat_althaloth.CacheItem.Status.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Must match the host, port and context path that serve sets up.
     */
    private static final String SONG = "http://127.0.0.1:8765/song.wav";
    /**
     * Index among the RecyclerView's laid-out children, not an adapter position.
     */
    private static final int ROW = 3;
    private final byte[] body = new byte[60000];
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it; hold
     * is volatile for the same reason.
     */
    private volatile String type = "audio/x-wav";
    /** when set, the server sends half of the song and waits for it */
    private volatile CountDownLatch hold;
    private HttpServer server;
    private Host host;
    private final List<Intent> heard = new ArrayList<>();
    private Audio530047 activity;
    private AudioCacheService cache;

    @Before
    public void serve() throws IOException {
        host = new Host();
        // The fixed seed gives the same bytes on every run, so assertArrayEquals can compare the
        // saved file.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Content-Length announces the full body even when the handler pauses after the first
            // half.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // With a latch set, the handler flushes the first 30000 bytes and blocks for up to
                // 10 seconds, so a test can watch DOWNLOADING and cancel mid-transfer.
                if (hold != null)
                    hold.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Releasing the latch lets a handler that is still waiting finish instead of blocking its
        // thread for up to 10 seconds.
        if (hold != null)
            hold.countDown();
        server.stop(0);
    }

    private void start() {
        IntentFilter filter = new IntentFilter(AudioCacheService.SAVED);
        filter.addAction(AudioCacheService.LOADED);
        filter.addAction(AudioCacheService.DELETED);
        // A filter matches only intents whose categories it all lists, so DEFAULT is added to
        // match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the activity starts, so broadcasts sent during startup are recorded
        // too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        activity = host.start(null);
        cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        // Waits until the player is playing and the cache service's currentFile is
        // audio_cache.dat, then stops playback through the menu.
        host.until(() -> player.isPlaying() && "audio_cache.dat".equals(cache.currentFile));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.until(() -> player.isStopped());
    }

    private boolean heard(String action, String uri) {
        // A null uri accepts a broadcast with any FROM_URI extra, or none.
        return heard.stream().anyMatch(i -> i.getAction().equals(action)
                                            && (uri == null || uri.equals(i.getStringExtra(AudioCacheService.FROM_URI))));
    }

    private CacheItem.Status status() {
        return cache.getItem(SONG).status;
    }

    /** the remote track's row in the list */
    private View row() {
        host.rows();
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(ROW);
    }

    private String rowStatus() {
        return ((TextView) row().findViewById(R.id.row_status)).getText().toString();
    }

    /** the remote track's context menu entry of group, as a long press builds the menu */
    private MenuItem entry(int group) {
        // The menu is rebuilt on each call, so it reflects the item's current state; the result is
        // the first item of the group, or null, which tests use to check that an entry is absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row().createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void choose(int group) {
        assertTrue(activity.onContextItemSelected(entry(group)));
    }

    private void assertNoFile() {
        // Both the final file and its .part sibling must be missing, so a cut-off download leaves
        // neither behind.
        String path = AudioCacheMap.createPath(SONG);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadShowsItsStatusEndsDownloadedAndSurvivesSaveAndLoad() throws IOException {
        start();
        // The latch is set only after start, so just the download chosen next is held at half.
        hold = new CountDownLatch(1);
        choose(12);
        host.until(() -> status() == DOWNLOADING);
        assertEquals("Downloading…", rowStatus());
        assertNotNull(entry(13));
        assertNull(entry(12));
        hold.countDown();
        host.until(() -> status() == DOWNLOADED && heard(AudioCacheService.SAVED, null));
        // All 60000 bytes must arrive in order, across the pause.
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getItemPath(SONG)).toPath()));
        assertEquals("Downloaded", rowStatus());
        assertNotNull(entry(19));

        // the saved cache is all that is left of it after a restart
        cache.cacheMap = new AudioCacheMap(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.loadCache("audio_cache.dat");
        host.until(() -> heard(AudioCacheService.LOADED, null));
        assertEquals(DOWNLOADED, status());
        assertTrue(cache.isItemCached(SONG));
        assertEquals(AudioCacheMap.createPath(SONG), cache.getItemPath(SONG));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainAfterARestart() {
        start();
        choose(12);
        host.until(() -> status() == DOWNLOADED && heard(AudioCacheService.SAVED, null));
        // The activity is destroyed and the file deleted; a new Host stands for a new process,
        // whose cache still knows SONG but no longer counts it as cached.
        host.controller.pause().stop().destroy();
        assertTrue(new File(cache.getItemPath(SONG)).delete());
        // a new process: new services, and the cache is read from its file
        host = new Host();
        activity = host.start(null);
        cache = host.service(AudioCacheService.class);
        host.until(() -> cache.containsItem(SONG) && !cache.isItemCached(SONG));
        assertEquals("", rowStatus());
        assertNotNull(entry(11));
        assertNotNull(entry(12));
    }

    @Test
    public void aDownloadRefusedForWantOfStorageLeavesNoNotificationBehind() {
        start();
        // The first choice is made while storage is unmounted; the service must still have called
        // stopForeground once the second download completes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(12);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(12);
        host.until(() -> status() == DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedOrCancelledDownloadLeavesNoFile() {
        start();
        // An HTML content type makes the download end in ERROR, and it must leave no file.
        type = "text/html; charset=utf-8";
        choose(12);
        host.until(() -> status() == ERROR);
        assertNoFile();

        type = "audio/x-wav";
        hold = new CountDownLatch(1);
        choose(12);
        host.until(() -> status() == DOWNLOADING);
        // Group 13 is chosen while the server holds the second half, so the cancel lands
        // mid-transfer.
        choose(13);
        host.advance(100);
        hold.countDown();
        host.until(() -> status() == CANCELLED);
        assertNoFile();
        assertNotNull(entry(12));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        start();
        // Group 11 ends with the player playing SONG from the downloaded file rather than
        // streaming it.
        choose(11);
        AudioService player = host.service(AudioService.class);
        host.until(() -> player.isPlaying());
        assertEquals(SONG, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertTrue(new File(cache.getItemPath(SONG)).exists());
    }

    @Test
    public void anOlderCacheIsMergedAndRemovedAndDeleteRemovesTheFile() throws IOException {
        // A downloaded, kept SONG is written to Audio530047_cache.dat before start, which must
        // merge it into the cache and delete that file.
        File song = new File(AudioCacheMap.createPath(SONG));
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), body);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(SONG, song.getPath());
        old.setKeep(SONG, true);
        old.setStatus(SONG, DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio530047_cache.dat", 0))) {
            old.write(out);
        }
        start();
        host.until(() -> !host.app.getFileStreamPath("Audio530047_cache.dat").exists());
        assertTrue(cache.isItemCached(SONG));
        assertEquals("Downloaded", rowStatus());

        // Group 19 must send DELETED for SONG, remove the file, clear the row status and offer
        // group 12 again.
        choose(19);
        host.until(() -> heard(AudioCacheService.DELETED, SONG));
        assertFalse(song.exists());
        assertFalse(cache.isItemCached(SONG));
        assertEquals("", rowStatus());
        assertNotNull(entry(12));
    }
}
