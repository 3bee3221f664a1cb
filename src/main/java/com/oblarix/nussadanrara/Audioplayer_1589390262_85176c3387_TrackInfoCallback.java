/*
 * DialogCallback that copies a looked-up TrackInfo into the owner's track fields for one clip,
 * then has the owner load and display it. A null TrackInfo ends the same way as a clip with no
 * tags: empty title, artist and album, with the clip's own path and name.
 */
package com.oblarix.nussadanrara;

/**
 * This fills the player's track fields for the clip once track info arrives, then loads and shows
 * it.
 */
final class Audioplayer_1589390262_85176c3387_TrackInfoCallback implements DialogCallback {
      final Audioplayer_1589390262_85176c3387 owner;
      final AudioItem clip;

      Audioplayer_1589390262_85176c3387_TrackInfoCallback(final Audioplayer_1589390262_85176c3387 owner, final AudioItem clip) {
            this.owner = owner;
            this.clip = clip;
        }
        
      @Override
      public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is dismissed and the current notification cleared before the fields change.
            this.owner.removeDialog(3);
            this.owner.cancelNotification();
            // The location comes from the clip held since construction, not from trackInfo, so it
            // is set even when trackInfo is null.
            this.owner.trackLocation = this.clip.path;
            if (trackInfo != null) {
                this.owner.trackTitle = trackInfo.title;
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
            }
            else {
                this.owner.trackTitle = "";
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
            }
            // Comment is blanked in both branches; nothing from trackInfo goes into it.
            this.owner.trackComment = "";
            this.owner.trackName = this.clip.name;
            this.owner.updateNotification();
            // trackInfoReady is set before loadItem and showDialog, which may depend on it.
            this.owner.trackInfoReady = true;
            this.owner.loadItem();
            this.owner.showDialog(2);
        }
    }
