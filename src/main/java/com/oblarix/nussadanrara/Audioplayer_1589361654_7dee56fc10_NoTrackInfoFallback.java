/*
 * Runs on the UI thread when a track was found but has no tag. It closes dialog 3, fills the
 * owner's fields with the row's name and path and blanks the tag fields, refreshes the views and
 * shows dialog 2.
 */
package com.oblarix.nussadanrara;

// Shows the track information dialog without looked-up information.
final class Audioplayer_1589361654_7dee56fc10_NoTrackInfoFallback implements Runnable {
	final Audioplayer_1589361654_7dee56fc10 owner;
	final AudioItem item;
	Audioplayer_1589361654_7dee56fc10_NoTrackInfoFallback(Audioplayer_1589361654_7dee56fc10 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Unregistering and registering again at once leaves the playlist receiver registered as
		// before.
		owner.unregisterActivityReceivers();
		owner.registerActivityReceivers();
		owner.infoName = item.name;
		owner.infoTitle = owner.infoArtist = owner.infoAlbum = owner.infoCopyright = "";
		owner.infoPath = item.path;
		owner.reloadViewsFromUIThread();
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
