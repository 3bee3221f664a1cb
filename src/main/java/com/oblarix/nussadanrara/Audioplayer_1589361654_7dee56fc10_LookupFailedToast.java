/*
 * Runs on the UI thread after a lookup yields no result. It closes the lookup dialog 3 and shows a
 * long toast, leaving the owner's info fields as they were.
 */
package com.oblarix.nussadanrara;

import android.widget.Toast;

// Reports that the track information could not be obtained.
final class Audioplayer_1589361654_7dee56fc10_LookupFailedToast implements Runnable {
	final Audioplayer_1589361654_7dee56fc10 owner;
	Audioplayer_1589361654_7dee56fc10_LookupFailedToast(Audioplayer_1589361654_7dee56fc10 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
