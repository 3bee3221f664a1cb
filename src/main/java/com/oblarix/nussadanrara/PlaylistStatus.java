/*
 * Loading, expanding and saving each have an in-progress value followed by outcome values; UNKNOWN
 * belongs to none of the three.
 */
package com.oblarix.nussadanrara;

/**
 * The status of the last playlist load, expand or save. The playlist services store its name in
 * shared preferences and add it to their broadcasts.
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
