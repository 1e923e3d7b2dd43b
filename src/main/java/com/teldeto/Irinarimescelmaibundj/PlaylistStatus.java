/*
 * Constants fall into load, expand and save groups after UNKNOWN. Only the names are stored and
 * read back, so inserting a constant shifts ordinals without breaking saved values.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The names are persisted in shared
 * preferences and sent as broadcast extras, then read back with valueOf, so they must not change.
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
