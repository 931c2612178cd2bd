/*
 * Declares nineteen lowercase action constants, so name() returns exactly these words.
 */
package com.tt.android.dm.view;

public enum ItemActionTypes {
    /**
     * Declaration order sets each ordinal(), so reordering or inserting constants shifts them.
     */
    ringtone,
    notification,
    alarm,
    wallpaper,
    open,
    delete,
    share,
    install,
    play,
    watch,
    view,
    remove,
    playlist,
    resume,
    pause,
    restart,
    rename,
    zip,
    unzip;
}
