package com.oblarix.nussadanrara;

/**
 * This fills the player's track fields for the clip once track info arrives, then loads and shows
 * it.
 */
final class Audioplayer_1589390262_85176c3387$17 implements DialogCallback {
      final Audioplayer_1589390262_85176c3387 this$0;
      final AudioItem val$theclip;

      Audioplayer_1589390262_85176c3387$17(final Audioplayer_1589390262_85176c3387 this$0, final com.oblarix.nussadanrara.AudioItem val$theclip) {
            this.this$0 = this$0;
            this.val$theclip = val$theclip;
        }
        
      @Override
      public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is dismissed and the current notification cleared before the fields change.
            this.this$0.removeDialog(3);
            this.this$0.cancelNotification();
            this.this$0.trackLocation = this.val$theclip.path;
            if (trackInfo != null) {
                this.this$0.trackTitle = trackInfo.title;
                this.this$0.trackArtist = trackInfo.artist;
                this.this$0.trackAlbum = trackInfo.album;
            }
            else {
                this.this$0.trackTitle = "";
                this.this$0.trackArtist = "";
                this.this$0.trackAlbum = "";
            }
            this.this$0.trackComment = "";
            this.this$0.trackName = this.val$theclip.name;
            this.this$0.updateNotification();
            // trackInfoReady is set before loadItem and showDialog, which may depend on it.
            this.this$0.trackInfoReady = true;
            this.this$0.loadItem();
            this.this$0.showDialog(2);
        }
    }
