/*
 * Drives the player activity and AudioService end to end through Host. Each test launches the
 * activity, waits for the service to play, then acts through list rows, buttons, menu items and
 * the seek bar, and reads back the service state and the views. Host gives every track TRACK_MS,
 * 3000 ms, and advance moves the app clock, so track ends happen when the test decides and not in
 * real time. The play list yields five rows, and the fourth of them is streamed. One test checks
 * Playlist's next and previous rules directly, with no service.
 */
package com.syvavio.zahrat_althaloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host, whose constructor
     * clears the static state that the previous test left.
     */
    private final Host host = new Host();
    private Audio530047 activity;
    private AudioService player;

    private void launch() {
        activity = host.start(null);
        // The Host constructor has already made the service, so it can be fetched before playback
        // begins.
        player = host.service(AudioService.class);
        host.until(() -> player.isPlaying());
    }

    private void tapRow(int row) {
        // rows measures and lays out the list, so the row views exist before one is clicked.
        host.rows();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void waitFor(String title) {
        // Waits until the service is playing and names the given track.
        host.until(() -> player.isPlaying() && title.equals(player.getNowPlayingText()));
    }

    @Test
    public void freshStartListsTheTracksAndPlaysTheFirst() {
        launch();
        assertEquals(Arrays.asList("Morning Tone", "Noon Tone", "Evening Tone", "Remote Song", "Zahrat Live"), host.rows());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", host.text(R.id.track_title));
    }

    @Test
    public void rowsAndControlsDrivePlayback() {
        launch();
        tapRow(2);
        waitFor("Evening Tone");
        // One second into a 3000 ms track, the labels read 0:01 of 0:03.
        host.advance(1000);
        assertEquals("Evening Tone", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals("0:01", host.text(R.id.time_current));
        // The foreground notification names the current track.
        Notification shown = shadowOf(player).getLastForegroundNotification();
        assertEquals("Evening Tone", shown.extras.getString(Notification.EXTRA_TITLE));

        click(R.id.pause);
        host.until(() -> player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The position taken at the pause must be unchanged after the full blink cycle below,
        // which shows that time passing while paused does not move it.
        int position = player.getPosition();
        // the current time blinks: it goes on toggling while paused
        host.until(() -> visibility(R.id.time_current) == View.INVISIBLE);
        host.until(() -> visibility(R.id.time_current) == View.VISIBLE);
        host.until(() -> visibility(R.id.time_current) == View.INVISIBLE);
        assertEquals(position, player.getPosition());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 2000 ms, so the service seeks
        // there and the label shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.until(() -> player.getPosition() == 2000 && host.text(R.id.time_current).equals("0:02"));

        click(R.id.play);
        host.until(() -> player.isPlaying());
        // Resuming ends the blinking and leaves the label shown.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        host.advance(500);
        // 500 ms of play from 2000 must move the position past 2000.
        assertTrue(player.getPosition() > 2000);

        // From index 2, previous goes to index 1 and next comes back to 2.
        click(R.id.prev);
        waitFor("Noon Tone");
        click(R.id.next);
        waitFor("Evening Tone");
        assertEquals(2, player.getPlaylist().getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.until(() -> player.isStopped());
        assertEquals("", host.text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void underRepeatOffATrackEndPlaysOnAndTheLastStops() {
        launch();
        tapRow(3);
        waitFor("Remote Song");
        // Row 3 plays as a stream. 200 ms past its 3000 ms length, with repeat off, play moves on
        // to index 4, and once that last track ends the service stops and the title is cleared.
        assertTrue(player.isStreaming());
        host.advance(Host.TRACK_MS + 200);
        assertEquals(4, player.getPlaylist().getCurrentIndex());
        waitFor("Zahrat Live");
        host.advance(Host.TRACK_MS + 200);
        assertTrue(player.isStopped());
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowOrSaysNoneIsPlaying() {
        launch();
        tapRow(3);
        waitFor("Remote Song");
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        host.advance(100);
        // In the 1080 x 1920 layout, row 1 is the last row wholly shown until the menu item brings
        // row 3, the playing one, fully into view.
        assertEquals(1, rows.findLastCompletelyVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.advance(100);
        assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
        // No toast appears while a track plays, but after stop the same item shows one.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.until(() -> player.isStopped());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterARestartTheMarkedRowAndTheNextTrackFollowTheService() {
        launch();
        tapRow(2);
        waitFor("Evening Tone");
        // With the activity stopped the service plays on: one track length later, Evening Tone has
        // ended and Remote Song plays.
        host.controller.pause().stop();
        host.advance(Host.TRACK_MS);
        waitFor("Remote Song");
        // With the manager's play list cleared, the wait below holds only once it is set again, to
        // the very object the service plays.
        Audio530047_PlaylistManager.setCurrentPlaylist(null);
        host.controller.restart().resume();
        host.until(() -> player.getPlaylist() == Audio530047_PlaylistManager.getCurrentPlaylist());
        host.rows();
        // The activated row is row 3, the track the service moved to while the screen was stopped.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).isActivated());
        host.advance(Host.TRACK_MS);
        waitFor("Zahrat Live");
    }

    @Test
    public void aRestoredPositionStartsOnlyTheNextTrackPartway() {
        launch();
        player.setRestorePosition(true);
        // With restore on and a start position of 2000, the next track starts at 2000 or later.
        // The 1200 ms that follow pass its 3000 ms end, and the track after it starts below 1000,
        // so the position is applied once.
        player.startPosition = 2000;
        click(R.id.next);
        waitFor("Noon Tone");
        assertTrue(player.getPosition() >= 2000);
        host.advance(1200);
        waitFor("Evening Tone");
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void aPlayRequestWithoutATrackPlaysOnceItsPlaylistIsLoaded() {
        launch();
        // Only the play list id survives into the new Host, whose constructor clears the manager's
        // current play list and builds a new service.
        String id = player.getPlaylist().playlistId;
        host.controller.pause().stop().destroy();
        // a new process: the player has no play list yet
        Host next = new Host();
        Intent load = Audio530047_PlaylistManager.createLoadIntent(next.app, "Audio530047_playlist.json");
        // The play request carries the list id and a pending intent that loads the list file
        // through the manager; once the list is loaded, the new service plays its first track.
        next.app.startService(new Intent(player.getPlayAction(), null, next.app, AudioService.class)
            .putExtra("com.syvavio.zahrat_althaloth.extra.PLAYLIST_ID", id)
            .putExtra("com.syvavio.zahrat_althaloth.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(next.app, 0, load, 0)));
        AudioService again = next.service(AudioService.class);
        next.until(() -> again.isPlaying());
        assertEquals("Morning Tone", again.getNowPlayingText());
    }

    @Test
    public void playlistRulesChooseTheNextTrack() {
        // Three tracks at indices 0 to 2.
        Playlist p = new Playlist();
        for (String uri : new String[] {"a", "b", "c"})
            p.items.add(new AudioItem(uri, uri, "", AudioItem.Type.TRACK));
        p.setCurrentIndex(1);
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // At the last index, neither an automatic nor a manual advance moves on.
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // When repeating one track, an automatic advance stays on index 2 yet reports true, while
        // a manual one still steps from 0 to 1.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // When repeating all, index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // Shuffle follows the order 2, 0, 1: next goes from 2 to 0 to 1 and fails at the end;
        // previous goes back from 1 to 0, and it fails from 2, the first entry in the order.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.moveToPrevious());
    }

    @Test
    public void modeButtonsAndMenuSetTheModesWhichHoldAfterARestart() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // After one track length with repeat one set, the index stays 0 and Morning Tone plays
        // again.
        host.advance(Host.TRACK_MS + 200);
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        waitFor("Morning Tone");
        // The repeat button steps from one track to all tracks, and a later press steps from all
        // to off; turning shuffle on builds an order with one entry per item, five here.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
        assertEquals(5, player.getPlaylist().shuffleOrder.size());

        host.controller.pause().stop().destroy();
        // The new activity on the same Host meets the same service, which has kept both modes.
        activity = host.start(null);
        host.until(() -> host.rows().size() == 5);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, player.getPlayMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void aPlayerErrorReachesTheTitle() {
        // Set before launch, so every source raises an error 1000 ms into play, with what 1 and
        // extra 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        launch();
        host.until(() -> player.isStopped());
        assertEquals("Unable to play Morning Tone", host.text(R.id.track_title));

        // The registered IOException makes setting the remote track's source fail, a second kind
        // of failure that also reaches the title and leaves the player stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/song.wav"), new IOException("refused"));
        tapRow(3);
        host.until(() -> host.text(R.id.track_title).equals("Unable to play Remote Song"));
        assertTrue(player.isStopped());
    }
}
