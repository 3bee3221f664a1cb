package com.oblarix.nussadanrara;

import android.widget.Toast;

/**
 * This dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1589390262_85176c3387$19 implements java.lang.Runnable {
      final Audioplayer_1589390262_85176c3387 this$0;

      Audioplayer_1589390262_85176c3387$19(final Audioplayer_1589390262_85176c3387 this$0) {
            this.this$0 = this$0;
        }
    
      @Override
      public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
