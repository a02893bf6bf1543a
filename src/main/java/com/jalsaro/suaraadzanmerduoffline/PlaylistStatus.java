package com.jalsaro.suaraadzanmerduoffline;

/**
 * Where the playlist manager is with its last job; kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes a stored status unreadable.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
