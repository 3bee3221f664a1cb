package com.oblarix.nussadanrara;

/**
 * This receives the track result for one clip and forwards it to the player.
 */
final class Audioplayer_1589390262_85176c3387$16 implements TrackLookup.ResultCallback {
      final Audioplayer_1589390262_85176c3387 this$0;
      final AudioItem val$theclip;

      Audioplayer_1589390262_85176c3387$16(final Audioplayer_1589390262_85176c3387 this$0, final com.oblarix.nussadanrara.AudioItem val$theclip) {
            this.this$0 = this$0;
            this.val$theclip = val$theclip;
        }

      @Override
      public final void onResult(final TrackResult trackResult) {
            this.this$0.handleTrackResult(this.val$theclip, trackResult);
        }
        
      @Override
      public final void onError(final String message, final int n) {
            // Only error codes -1 and -3 store the message for later display; all other codes are
            // ignored.
            switch (n) {
                case -1:
                case -3: {
                    this.this$0.lookupErrorMessage = message;
                    break;
                }
            }
        }
    }
