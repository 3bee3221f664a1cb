/*
 * Lookup callback bound to one AudioItem. A result, null included, goes with that item to
 * showTrackResult on whatever thread the lookup calls from. An error's message is stored in
 * trackInfoError for codes -1 and -3 only.
 */
package com.oblarix.nussadanrara;

/**
 * Track lookup callback bound to one AudioItem. It holds a reference to outer for as long as the
 * lookup runs.
 */
final class Audioplayer_1589390783_16fba859fb_TrackLookupCallback implements TrackLookup.ResultCallback{

	final Audioplayer_1589390783_16fba859fb outer;
	final AudioItem		audioItem;
	
	Audioplayer_1589390783_16fba859fb_TrackLookupCallback(Audioplayer_1589390783_16fba859fb audioplayer, AudioItem audioitem){
		super();
		
		outer = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public void onResult(TrackResult trackresult)
	{
		outer.showTrackResult(audioItem, trackresult);
	}

	@Override
	public void onError(String message, int code)
	{
		// Only the error codes -3 and -1 keep their message
		if(code == -3 || code == -1)
		{
			// Other error codes leave trackInfoError unchanged.
			outer.trackInfoError = message;
		}
	}
	
}
