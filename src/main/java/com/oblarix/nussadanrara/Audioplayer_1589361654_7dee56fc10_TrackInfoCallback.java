/*
 * Runs on the UI thread, where onServerTrackLoaded posts it, with the tag a lookup found. It
 * closes dialog 3 and copies the row's name and path plus the tag's title, artist and album into
 * the owner's fields. It then refreshes the views and shows dialog 2.
 */
package com.oblarix.nussadanrara;

// Called with the track information that was looked up.
final class Audioplayer_1589361654_7dee56fc10_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1589361654_7dee56fc10 owner;
	final AudioItem item;
	Audioplayer_1589361654_7dee56fc10_TrackInfoCallback(Audioplayer_1589361654_7dee56fc10 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The playlist receiver is off while the fields change and back on before dialog 2 opens.
		owner.unregisterActivityReceivers();
		owner.infoName = item.name;
		if (trackInfo != null) {
			owner.infoTitle = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
		}
		else {
			// A null tag blanks the three fields rather than leaving an earlier track's values.
			owner.infoTitle = owner.infoArtist = owner.infoAlbum = "";
		}
		owner.infoCopyright = "";
		owner.infoPath = item.path;
		owner.reloadViewsFromUIThread();
		// infoDialogShown is set before showDialog(2) is called.
		owner.infoDialogShown = true;
		owner.registerActivityReceivers();
		owner.showDialog(2);
	}
}
