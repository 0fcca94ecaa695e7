/*
 * Receives a track info lookup result for one item and shows it in dialog 2 of Audio169931, after
 * removing the progress dialog. Artist, album and year come from the result, and the Shoutcast
 * line is always blanked.
 */
package com.fendalio.lagudespacito;

final class Audio169931TrackInfoCallback implements TrackInfoListener {
    final Audio169931 activity;
    final AudioItem item;

    Audio169931TrackInfoCallback(Audio169931 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens. The title and description always come from
        // the item, not from the lookup result.
        this.activity.removeDialog(3);
        // Pending lookup state is cleared before any field is written.
        this.activity.clearPendingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, but with artist, album and year blanked so values
        // from an earlier track do not stay visible.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed from the new fields before the dialog is prepared and shown.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Preparation comes after the flag and fields are set here, the reverse of the order in
        // Audio169931ShowTrackInfoTask.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
