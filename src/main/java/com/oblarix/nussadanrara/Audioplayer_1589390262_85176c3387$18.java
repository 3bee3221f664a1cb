package com.oblarix.nussadanrara;

/**
 * This is a fallback that loads the clip with no metadata, leaving title, artist and album empty.
 */
final class Audioplayer_1589390262_85176c3387$18 implements java.lang.Runnable {
      final Audioplayer_1589390262_85176c3387 this$0;
      final AudioItem val$theclip;

      Audioplayer_1589390262_85176c3387$18(final Audioplayer_1589390262_85176c3387 this$0, final com.oblarix.nussadanrara.AudioItem val$theclip) {
            this.this$0 = this$0;
            this.val$theclip = val$theclip;
        }
    
      @Override
      public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.cancelNotification();
            this.this$0.trackLocation = this.val$theclip.path;
            this.this$0.trackTitle = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackComment = "";
            this.this$0.trackName = this.val$theclip.name;
            this.this$0.updateNotification();
            this.this$0.trackInfoReady = true;
            this.this$0.loadItem();
            this.this$0.showDialog(2);
        }
    }
