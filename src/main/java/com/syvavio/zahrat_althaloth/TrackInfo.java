package com.syvavio.zahrat_althaloth;

/** The tags read from a track file; any of them may be null. */
class TrackInfo {
    String title;
    String artist;
    String album;
}
