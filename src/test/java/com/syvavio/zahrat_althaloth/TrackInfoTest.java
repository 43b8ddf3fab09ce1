/*
 * Robolectric tests of the track info dialog opened from a row's long-press menu for an asset
 * track, a remote track and a live stream. trackInfo drives the menu, checks the progress dialog
 * and returns the info dialog. assertLines then reads which text lines are shown. Tags come from
 * ShadowMediaMetadataRetriever keyed by data source, and the stream's server state comes from a
 * local HttpServer. close has to run between two openings of the dialog so the next one is built
 * again.
 */
package com.syvavio.zahrat_althaloth;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its text lines with the platform line separator, so expected strings use
     * the same one.
     */
    private static final String SEP = System.getProperty("line.separator");

    private final Host host = new Host();
    private Audio530047 activity;
    private HttpServer server;

    @After
    public void stopServer() {
        // Only the live-stream test creates a server, so the others leave it null.
        if (server != null)
            server.stop(0);
    }

    private void startApp() {
        activity = host.start(null);
        // Rows 0, 3 and 4 are used, so all five rows must be listed first.
        host.until(() -> host.rows().size() == 5);
    }

    /** Long-presses a row, picks "Track info" in its menu and waits for the track info dialog. */
    private Dialog trackInfo(int row) {
        host.rows();
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getListView().getItemAtPosition(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be the one the activity registered under PROGRESS_DIALOG while
        // the info is gathered.
        assertTrue(progress instanceof ProgressDialog && progress == shadowOf(activity).getDialogById(Audio530047.PROGRESS_DIALOG));
        host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                         && ShadowDialog.getLatestDialog().isShowing());
        // the progress dialog is removed (Robolectric's removeDialog forgets it without dismissing it)
        assertNull(shadowOf(activity).getDialogById(Audio530047.PROGRESS_DIALOG));
        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> !info.isShowing());
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it at each show
        activity.removeDialog(Audio530047.TRACK_INFO_DIALOG);
    }

    /** The text of a line of the dialog, or null when the line is hidden. */
    private static String line(Dialog info, int id) {
        TextView view = info.findViewById(id);
        // Hidden lines count as null so that absent fields can be compared with plain nulls.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertLines(Dialog info, String title, String artist, String album, String shoutcast, String description) {
        // The fourth expected entry is always null: the year line is hidden for every track tested
        // here.
        assertEquals(Arrays.asList(title, artist, album, null, shoutcast, description),
                     Arrays.asList(line(info, R.id.title_text), line(info, R.id.artist_text), line(info, R.id.album_text),
                                   line(info, R.id.year_text), line(info, R.id.shoutcast_text), line(info, R.id.description_text)));
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFile() throws Exception {
        startApp();
        // a file descriptor stands for its asset by where the asset starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio530047/playlist_970531_851123_530047/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Sunrise");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Day Tones");
        }
        Dialog info = trackInfo(0);
        // The title line is the playlist title, a blank line, then the file's title tag.
        assertLines(info, "Morning Tone" + SEP + SEP + "Sunrise", "Tone Maker", "Day Tones", null, "A short tone at 440 Hz.");
    }

    @Test
    public void aRemoteTrackShowsTheTagsAtItsAddress() {
        // This is the remote track's address in the playlist. Metadata is keyed by it, and no
        // server is started for this test.
        String uri = "http://127.0.0.1:8765/song.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Far Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Far Band");
        startApp();
        Dialog info = trackInfo(3);
        assertLines(info, "Remote Song" + SEP + SEP + "Far Song", "Far Band", null, null, "A song downloaded from the server.");
    }

    @Test
    public void aLiveStreamShowsItsServerStateAndABadReplyIsNotAskedAgain() throws Exception {
        // The first reply gives, in order: current listeners 3, an online flag of 1, peak 10,
        // maximum 100, unique listeners 2, bitrate 128 and the song title. The second reply does
        // not follow that format.
        Queue<String> replies = new ArrayDeque<>(Arrays.asList(
            "<html><body>3,1,10,100,2,128,Song &amp; Dance</body></html>", "<html>Not here</html>"));
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = replies.remove().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        startApp();

        Dialog info = trackInfo(4);
        // "&amp;" in the reply is shown as "&", and the song title is added under the stream's
        // name.
        assertLines(info, "Zahrat Live" + SEP + SEP + "Song & Dance", null, null,
                    String.join(SEP, "The stream is online.", "Current listeners: 3 (2 unique)", "Peak listeners: 10",
                                "Maximum listeners: 100", "Bitrate: 128 kbps"),
                    "The live stream.");
        close(info);

        // a reply that is not a 7.html line: the stream's own info, and its server is not asked again
        for (int i = 0; i < 2; i++) {
            info = trackInfo(4);
            // A bad reply leaves only the stream's own title and description, and the activity
            // records the stream address as lastBadHtml.
            assertLines(info, "Zahrat Live", null, null, null, "The live stream.");
            assertEquals("http://127.0.0.1:8765/stream", activity.lastBadHtml);
            close(info);
        }
        // One request for the good reply and one for the first bad reply. The second loop pass
        // must not ask the server again.
        assertEquals(2, asked.get());
    }
}
