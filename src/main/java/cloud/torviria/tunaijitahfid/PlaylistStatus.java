/*
 * Constants fall into loading, expanding and saving phases, each with an error value; renaming one
 * stops valueOf from reading stored names.
 */
package cloud.torviria.tunaijitahfid;

/**
 * The playlist managers' status. The names are persisted in the managers' preferences and sent
 * in their broadcasts, and read back with valueOf.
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
