/*
 * Bridges a TrackLookup to the player screen. Any result, null included, goes to
 * onServerTrackLoaded with the tapped item, and an error stores the URL for the listed status
 * codes.
 */
package com.oblarix.nussadanrara;

// Called when a track loads or fails to load.
final class Audioplayer_1589361654_7dee56fc10_TrackLookupCallback implements TrackLookup.ResultCallback {
	final Audioplayer_1589361654_7dee56fc10 owner;
	final AudioItem item;
	Audioplayer_1589361654_7dee56fc10_TrackLookupCallback(Audioplayer_1589361654_7dee56fc10 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult resolvedTrack) {
		owner.onServerTrackLoaded(item, resolvedTrack);
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		// Only status codes -1 and -3 record the URL. Other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.failedTrackUrl = url;
		}
	}
}
