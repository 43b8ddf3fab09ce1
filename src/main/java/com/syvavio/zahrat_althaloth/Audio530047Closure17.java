package com.syvavio.zahrat_althaloth;

final class Audio530047Closure17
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
    Audio530047Closure17(Audio530047 owner,
                         AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio530047.access$5300(owner);
        owner.infoItemTitle = item.title;

        if (trackInfo != null) {
            owner.infoTitle = trackInfo.title;
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }

        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        Audio530047.access$5100(owner);
        owner.infoDialogRequested = true;
        Audio530047.access$5500(owner);
        owner.showDialog(2);
    }
}
