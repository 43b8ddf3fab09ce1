/*
 * Reads the tags of one asset track off the UI thread and hands the TrackInfo to the listener on
 * the UI thread. The listener receives null when the retriever cannot open the asset.
 */
package com.syvavio.zahrat_althaloth;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets; execute(assetFileDescriptor). */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the track's slice, since an asset descriptor can cover a
            // larger file. The finally block closes the descriptor whether or not setting the
            // source worked.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
                // already unusable
            }
        }
        return readTrackInfo(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
