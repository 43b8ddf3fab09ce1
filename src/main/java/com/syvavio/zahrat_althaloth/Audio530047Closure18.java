package com.syvavio.zahrat_althaloth;

final class Audio530047Closure18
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
    Audio530047Closure18(Audio530047 owner,
                         AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio530047.access$5300(owner);
        Audio530047.access$5500(owner);
        owner.infoItemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemDescription = item.description;
        Audio530047.access$5100(owner);
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
