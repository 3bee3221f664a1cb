/*
 * Lookup callback bound to one clip. A result, a null one included, is passed with that clip to
 * the owner's handleTrackResult. An error only records its message on the owner, and only for
 * codes -1 and -3.
 */
package com.oblarix.nussadanrara;

/**
 * This receives the track result for one clip and forwards it to the player.
 */
final class Audioplayer_1589390262_85176c3387_TrackLookupCallback implements TrackLookup.ResultCallback {
      final Audioplayer_1589390262_85176c3387 owner;
      final AudioItem clip;

      Audioplayer_1589390262_85176c3387_TrackLookupCallback(final Audioplayer_1589390262_85176c3387 owner, final AudioItem clip) {
            this.owner = owner;
            this.clip = clip;
        }

      @Override
      public final void onResult(final TrackResult trackResult) {
            // The clip comes from the constructor, so each lookup needs its own callback instance
            // to keep results matched to their clips.
            this.owner.handleTrackResult(this.clip, trackResult);
        }
        
      @Override
      public final void onError(final String message, final int code) {
            // Only error codes -1 and -3 store the message for later display; all other codes are
            // ignored.
            switch (code) {
                case -1:
                case -3: {
                    this.owner.lookupErrorMessage = message;
                    break;
                }
            }
        }
    }
