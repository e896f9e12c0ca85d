/*
 * Lists the steps a playlist goes through when it is loaded, expanded and saved, with their
 * outcomes.
 */
package com.mivorio.dev58853.app253616;

/**
 * What a PlaylistManager is doing or last did; stored by name in its preferences and sent by name
 * in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
