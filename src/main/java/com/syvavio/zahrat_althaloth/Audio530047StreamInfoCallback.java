package com.syvavio.zahrat_althaloth;

/**
 * Hands the stream info for one item to the owner.
 */
final class Audio530047StreamInfoCallback
    implements PlaylistListener.Callback {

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
    Audio530047StreamInfoCallback(Audio530047 owner,
                                  AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage,
                              int errorType) {
        // Only a bad reply or a bad HTTP status keeps its message in lastBadHtml; other errors are
        // dropped.
        switch (errorType) {
            case PlaylistListener.ERROR_BAD_REPLY:
            case PlaylistListener.ERROR_HTTP_STATUS:
                // Falls through to the default break; nothing more is done.
                owner.lastBadHtml = errorMessage;
            default:
                break;
        }
    }
}
