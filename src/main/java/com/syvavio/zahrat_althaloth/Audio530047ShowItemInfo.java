package com.syvavio.zahrat_althaloth;

/**
 * Shows the info dialog from the item's own title and description, without reading any tags from
 * the track.
 */
final class Audio530047ShowItemInfo
    implements Runnable {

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
    Audio530047ShowItemInfo(Audio530047 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears the pending request and blanks the tag fields, so nothing from an earlier track
        // shows.
        owner.removeDialog(Audio530047.PROGRESS_DIALOG);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio530047.TRACK_INFO_DIALOG);
    }
}
