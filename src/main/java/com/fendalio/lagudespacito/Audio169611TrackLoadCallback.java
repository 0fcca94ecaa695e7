/*
 * Listener for an HtmlFetchTask lookup that is bound to one item. A success passes the Shoutcast
 * info and that item to the owner, and a failure may record the URL.
 */
package com.fendalio.lagudespacito;

/**
 * Forwards Shoutcast info for one item to the owning activity.
 */
final class Audio169611TrackLoadCallback
        implements HtmlFetchTask.TrackLoadListener
{
    public Audio169611TrackLoadCallback(final Audio169611 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(ShoutcastInfo shoutcast)
    {
        // The item passed on is the one fixed at construction, not one chosen when the result
        // arrives.
        owner.showTrackInfo(item, shoutcast);
    }
    
    @Override
    public void onLookupFailed(final String url, final int responseCode)
    {
        // Keep the stream's address for these two error codes
        switch (responseCode)
        {
            // Only these two codes keep the address in lastBadUrl. Any other error code is dropped
            // without changing the owner.
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;
        }
    }
    
    final Audio169611 owner;
    final AudioItem item;
}
