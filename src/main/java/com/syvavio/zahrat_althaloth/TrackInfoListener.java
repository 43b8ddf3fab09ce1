package com.syvavio.zahrat_althaloth;

/** Receives the result of an AssetMetadataTask or RemoteMetadataTask. */
interface TrackInfoListener {

    /**
     * Called on the main thread (not when the task was cancelled).
     *
     * @param trackInfo the track's tags, or null when nothing could be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
