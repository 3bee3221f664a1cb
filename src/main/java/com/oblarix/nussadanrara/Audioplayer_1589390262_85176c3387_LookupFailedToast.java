/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be fetched. The owner also serves as the toast's Context.
 */
package com.oblarix.nussadanrara;

import android.widget.Toast;

/**
 * This dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1589390262_85176c3387_LookupFailedToast implements java.lang.Runnable {
      final Audioplayer_1589390262_85176c3387 owner;

      Audioplayer_1589390262_85176c3387_LookupFailedToast(final Audioplayer_1589390262_85176c3387 owner) {
            this.owner = owner;
        }
    
      @Override
      public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
