/*
 * Immutable holder of three tag strings; when TrackLookup builds one, each is a trimmed, non-null
 * field.
 */
package com.oblarix.nussadanrara;

/**
 * The title, artist and album of a track, as its ID3v1 tag gives them.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
