package com.syvavio.zahrat_althaloth;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's metadata. The activity keeps the running
 * one, whichever kind it is, so that it can cancel it.
 *
 * @param <P> what the task reads from (a file descriptor or an address)
 * @param <R> what it hands on
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads title, artist and album from a retriever whose data source is set,
     * then releases it.
     *
     * @return the tags, or null when the track has none of them
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (info.title == null && info.artist == null && info.album == null) {
                return null;
            }
            return info;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing left to free
        }
    }
}
