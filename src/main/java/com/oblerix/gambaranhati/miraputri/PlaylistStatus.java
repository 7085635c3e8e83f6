package com.oblerix.gambaranhati.miraputri;

/**
 * The status of the playlist manager's last step, as it stores it for readStatus.
 */
public enum PlaylistStatus
{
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
