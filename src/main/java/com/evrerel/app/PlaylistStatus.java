package com.evrerel.app;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
