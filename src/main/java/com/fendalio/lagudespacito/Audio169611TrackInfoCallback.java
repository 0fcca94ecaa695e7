/*
 * Takes the result of a track info lookup for one item. It closes the progress popup, copies
 * artist, album and year from the result or blanks them, and takes the title and description from
 * the item. It then refreshes the views and opens the info popup.
 */
package com.fendalio.lagudespacito;

/**
 * Fills the owner's info fields from loaded track info, then shows the track info popup.
 */
final class Audio169611TrackInfoCallback
        implements TrackInfoListener
{
    public Audio169611TrackInfoCallback(final Audio169611 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is the progress popup, dialog 2 the track info popup
        owner.removeDialog(3);
        owner.hideProgressIndicator();
        // The title always comes from the item, never from the lookup result.
        owner.infoTitle = item.title;
        // A null result still opens the popup; only the title and description are filled.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The Shoutcast line is always cleared on this path.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The views are refreshed from the new field values before the popup is requested.
        owner.refreshTrackInfoViews();
        // This flag is set before the popup is requested.
        owner.showingTrackInfo = true;
        // Pending lookup state is cleared only after every field is set, just before the popup
        // opens.
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }
    
    final Audio169611 owner;
    final AudioItem item;
}
