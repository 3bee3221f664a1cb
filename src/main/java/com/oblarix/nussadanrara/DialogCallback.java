/*
 * Single-method callback that receives a looked-up TrackInfo; the shown implementations accept
 * null.
 */
package com.oblarix.nussadanrara;

/**
 * Told the info of a looked-up track, to show it in a player screen's dialog.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
