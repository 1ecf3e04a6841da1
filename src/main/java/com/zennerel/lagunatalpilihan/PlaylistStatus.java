/*
 * Fourteen job states, grouped by job. Loading, expanding and saving each have a running state, a
 * success state and an error state, and loading and expanding also have a cancelled state.
 */
package com.zennerel.lagunatalpilihan;

/**
 * Last job state of a playlist manager. The managers store it by name() in their preferences and
 * read it back with valueOf, so the names must not change.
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
