/*
 * Reads a remote track's tags on a background thread and hands them, or null, to the listener on
 * the main thread.
 */
package com.syvavio.zahrat_althaloth;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on a server; execute(uri). */
class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws a RuntimeException here; the retriever is then
            // handed to release, and null goes to the listener.
            retriever.setDataSource(uris[0], new HashMap<>());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null is passed on as it is; the listener takes it to mean that nothing could be read.
        listener.onTrackInfo(trackInfo);
    }
}
