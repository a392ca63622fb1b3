/*
 * A single-method callback through which a caller gets a TrackInfo, or null.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * Receives the track info read for a track, or null when its tag could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
