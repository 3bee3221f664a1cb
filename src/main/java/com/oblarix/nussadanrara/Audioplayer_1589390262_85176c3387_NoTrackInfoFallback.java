/*
 * Runnable that loads one clip into the owner with no metadata. It removes dialog 3 and cancels
 * the notification. It then points the owner's track fields at the clip's path and name, leaves
 * title, artist, album and comment empty, and refreshes the notification. Last, it marks info
 * ready, loads the item and shows dialog 2.
 */
package com.oblarix.nussadanrara;

/**
 * This is a fallback that loads the clip with no metadata, leaving title, artist and album empty.
 */
final class Audioplayer_1589390262_85176c3387_NoTrackInfoFallback implements java.lang.Runnable {
      final Audioplayer_1589390262_85176c3387 owner;
      final AudioItem clip;

      Audioplayer_1589390262_85176c3387_NoTrackInfoFallback(final Audioplayer_1589390262_85176c3387 owner, final AudioItem clip) {
            this.owner = owner;
            this.clip = clip;
        }
    
      @Override
      public final void run() {
            this.owner.removeDialog(3);
            this.owner.cancelNotification();
            this.owner.trackLocation = this.clip.path;
            this.owner.trackTitle = "";
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackComment = "";
            this.owner.trackName = this.clip.name;
            // The notification is rebuilt only after every track field is set, so any field it
            // uses already holds the new clip's values.
            this.owner.updateNotification();
            this.owner.trackInfoReady = true;
            this.owner.loadItem();
            this.owner.showDialog(2);
        }
    }
