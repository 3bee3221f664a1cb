package com.oblarix.nussadanrara;

/**
 * A track that TrackLookup fetched: its URL and its info, which is null when the track has no tag.
 */
final class TrackResult {
    final String url;
    final TrackInfo info;

    TrackResult(String url, TrackInfo info) {
        this.url = url;
        this.info = info;
    }
}
