/*
 * Outcomes of load, expand and save requests: each has running, success and error states, and
 * loading and expanding also have a cancelled one.
 */
package com.mivorio.dev845013.app1028284;

/**
 * State of a PlaylistManager's last request. Stored by name in the manager's preferences, so the
 * constants must keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
