package com.syvavio.zahrat_althaloth;

/** The state that loading, expanding or saving a play list has reached. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    SAVED,
    EXPANDED,
    /**
     * Errors and cancellations name the operation that stopped.
     */
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
