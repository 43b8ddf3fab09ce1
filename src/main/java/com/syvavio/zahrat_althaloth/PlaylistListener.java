package com.syvavio.zahrat_althaloth;

/** Results of asking a live stream's server about itself (ShoutcastMetadataTask). */
interface PlaylistListener {

    /**
     * The server answered, but not with a /7.html line. The message is the
     * stream's address: the caller keeps it so as not to ask that server again.
     */
    int ERROR_BAD_REPLY = -1;

    /** The server could not be reached or read (maybe for now only); the message says why. */
    int ERROR_NO_REPLY = -2;

    /**
     * The server answered with an HTTP error (it has no /7.html). The message
     * is the stream's address, as for ERROR_BAD_REPLY.
     */
    int ERROR_HTTP_STATUS = -3;

    /** Called on the main thread; not called when the task was cancelled. */
    interface Callback {

        /** The server's state, or ShoutcastInfo.empty() after onError. */
        void onResult(ShoutcastInfo info);

        /** Called before onResult(ShoutcastInfo.empty()) when the look-up failed. */
        void onError(String errorMessage, int errorType);
    }
}
