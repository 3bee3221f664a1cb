/*
 * Runnable posted by showTrackResult when the lookup returned no result. On the UI thread it
 * removes dialog 3 and shows a long toast, using the activity as Context.
 */
package com.oblarix.nussadanrara;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a message when track info cannot be fetched.
 */
final class Audioplayer_1589390783_16fba859fb_LookupFailedToast implements Runnable{

	final Audioplayer_1589390783_16fba859fb outer;
	
	Audioplayer_1589390783_16fba859fb_LookupFailedToast(Audioplayer_1589390783_16fba859fb audioplayer) {
		super();
		outer = audioplayer;
	}

	@Override
	public void run()
    {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
