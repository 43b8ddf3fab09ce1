package com.syvavio.zahrat_althaloth;

final class Audio530047TrackInfoCallback
    implements TrackInfoListener {

    /** The object that is a reference back to the instantiating object. */
    final Audio530047 owner;

    /** The item or track. */
    final AudioItem item;

    /**
     * Constructor.
     * 
     * @param owner The object that is a reference back to the instantiating
     *            object.
     * @param item The item or track.
     */
    Audio530047TrackInfoCallback(Audio530047 owner,
                                 AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio530047.PROGRESS_DIALOG);
        owner.metadataTask = null;
        // Starts from the item's title; a tag title may be added below.
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            // A missing or empty tag title leaves the item title as it is.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String lineSep = System.getProperty("line.separator");
                // E.g. item title Live and tag title Song give Live, two line separators, then
                // Song.
                owner.trackInfoTitle = item.title + lineSep + lineSep + trackInfo.title;
            }
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }

        // Year and Shoutcast fields are always cleared here.
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio530047.TRACK_INFO_DIALOG);
    }
}
