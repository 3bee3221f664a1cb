/*
 * Runnable posted when a result has no TrackInfo. It removes dialog 3 and registers the playlist
 * receiver afresh. It fills the info fields with the item's name and description and blank tags,
 * then refreshes the list and any existing dialog before showing dialog 2.
 */
package com.oblarix.nussadanrara;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All track fields are
 * empty.
 */
final class Audioplayer_1589390783_16fba859fb_NoTrackInfoFallback implements Runnable{

	final Audioplayer_1589390783_16fba859fb 	outer;
	final AudioItem		audioItem;
	
	
	Audioplayer_1589390783_16fba859fb_NoTrackInfoFallback(Audioplayer_1589390783_16fba859fb audioplayer, AudioItem audioitem) {
		super();
		
		outer = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public void run()
    {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.unregisterReceivers();
        outer.registerReceivers();
        outer.infoItemTitle = audioItem.name;
        outer.infoArtist = "";
        outer.infoSong = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemDescription = audioItem.description;
        outer.reloadViews();
        outer.trackInfoShown = true;
        // showDialog(2) triggers onPrepareDialog, which rebuilds the text from the fields set
        // above.
        outer.showDialog(2);
    }
	
}
