package com.oblarix.nussadanrara;

/**
 * Track lookup callback bound to one AudioItem. It holds a reference to outer for as long as the
 * lookup runs.
 */
final class Audioplayer_1589390783_16fba859fb$16 implements TrackLookup.ResultCallback{

	final Audioplayer_1589390783_16fba859fb outer;
	final AudioItem		audioItem;
	
	Audioplayer_1589390783_16fba859fb$16(Audioplayer_1589390783_16fba859fb audioplayer, AudioItem audioitem){
		super();
		
		outer = audioplayer;
		audioItem = audioitem;
	}

	@Override
	public void onResult(TrackResult trackresult)
	{
		Audioplayer_1589390783_16fba859fb.access$3300(outer, audioItem, trackresult);
	}

	@Override
	public void onError(String s, int i)
	{
		// Only the error codes -3 and -1 keep their message
		if(i == -3 || i == -1)
		{
			// Other error codes leave trackInfoError unchanged.
			outer.trackInfoError = s;
		}
	}
	
}
