/*
 * Callback that fills the activity's info fields for one AudioItem from a TrackInfo, then shows
 * dialog 2. The item supplies title and description. The TrackInfo supplies artist, song (from its
 * title) and album, or blanks when it is null. The playlist receiver is unregistered while the
 * fields change and registered again before dialog 2 appears.
 */
package com.oblarix.nussadanrara;

/**
 * Dialog callback that fills the info fields for one AudioItem and then shows dialog 2.
 */
final class Audioplayer_1589390783_16fba859fb_TrackInfoCallback implements DialogCallback{

	final Audioplayer_1589390783_16fba859fb outer;
	final AudioItem		audioItem;
	
	Audioplayer_1589390783_16fba859fb_TrackInfoCallback(Audioplayer_1589390783_16fba859fb audioplayer, AudioItem audioitem){
		super();
		
		outer = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
    {
		// Dialog 3 is removed before dialog 2 is shown in its place.
		outer.removeDialog(3);
		outer.unregisterReceivers();
        outer.infoItemTitle = audioItem.name;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            // infoSong takes the track's title because infoItemTitle already holds the item's
            // name.
            outer.infoSong = trackinfo.title;
            outer.infoAlbum = trackinfo.album;
        } else
        {
            outer.infoArtist = "";
            outer.infoSong = "";
            outer.infoAlbum = "";
        }
        // The comment is cleared in both cases.
        outer.infoComment = "";
        outer.infoItemDescription = audioItem.description;
        outer.reloadViews();
        // The flag is set before dialog 2 is shown.
        outer.trackInfoShown = true;
        outer.registerReceivers();
        outer.showDialog(2);
    }
	
	
}
