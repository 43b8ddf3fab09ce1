package com.syvavio.zahrat_althaloth;

/** How remote tracks are played: streamed as they download. */
public enum PlaybackMode {
    STREAM
}
