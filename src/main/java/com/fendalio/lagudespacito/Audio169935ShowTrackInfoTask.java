/*
 * When run on an Audio169935 screen, it removes the progress dialog and opens the track info
 * dialog using only the item's own title and description, with no lookup result.
 */
package com.fendalio.lagudespacito;

final class Audio169935ShowTrackInfoTask implements Runnable {
    final Audio169935 activity;
    final AudioItem item;

    Audio169935ShowTrackInfoTask(final Audio169935 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's title and description. Every looked-up field is
        // blanked so nothing from an earlier track remains.
        this.activity.removeDialog(3);
        this.activity.clearPendingTrackInfo();
        // The dialog is prepared before the fields are filled here. The lookup callback prepares
        // it afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // The flag is raised before showDialog(2), so it already reads true while the dialog is
        // being shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
