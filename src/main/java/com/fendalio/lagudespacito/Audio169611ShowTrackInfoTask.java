/*
 * When run, it closes the progress popup, fills the owner's info fields straight from the item and
 * opens the info popup, with no lookup result involved.
 */
package com.fendalio.lagudespacito;

/**
 * Shows the track info popup using only the item's own title and description; artist, album, year
 * and Shoutcast are blanked.
 */
final class Audio169611ShowTrackInfoTask
        implements Runnable
{
    public Audio169611ShowTrackInfoTask(final Audio169611 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        // Dialog 3 is the progress popup, dialog 2 the track info popup
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        // Pending lookup state is cleared before the fields are filled. The callback path clears
        // it only after.
        owner.clearPendingTrackInfo();
        owner.infoTitle = item.title;
        // The looked-up fields are blanked so values from a previously shown track don't stay
        // visible.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio169611 owner;
    final AudioItem item;
}
