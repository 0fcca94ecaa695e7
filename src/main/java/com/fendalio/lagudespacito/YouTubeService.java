/*
 * Handles each intent in turn on the service's worker thread. The start broadcast goes out first.
 * readFeed then downloads the Atom feed and turns each entry into a ContentValues. storeVideos
 * writes them through the content resolver, keyed by channel and video id. A feed or XML read
 * error is logged and skips the store step, but the finish broadcast still follows.
 */
package com.fendalio.lagudespacito;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fendalio.lagudespacito.YouTubeContract.VideosTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Refreshes one channel's videos from its feed (extras URL, CHANNEL_ID, REMOVE_ITEMS_NOT_IN_FEED).
 * It broadcasts FEED_STARTING when it begins and FEED_PROCESSED (STARTING false) when it is done,
 * whether or not the feed could be read.
 */
public class YouTubeService
        extends IntentService
{
    public static final String FEED_STARTING = "com.fendalio.lagudespacito.intent.action.FEED_STARTING";
    public static final String FEED_PROCESSED = "com.fendalio.lagudespacito.intent.action.FEED_PROCESSED";

    private static final String TAG = "YouTubeService";

    public YouTubeService()
    {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra("URL");
        // The channel id is -1 when the extra is missing, and the videos are then stored under
        // channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);

        // Echoes the URL so that receivers can tell which feed the broadcast is about.
        sendBroadcast(new Intent(FEED_STARTING).putExtra("URL", url));
        try
        {
            storeVideos(channelId, readFeed(url), intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        }
        catch (IOException | XmlPullParserException e)
        {
            Log.w(TAG, "Cannot read the feed " + url, e);
        }
        sendBroadcast(new Intent(FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
    }

    /**
     * The feed's entries as rows of the videos table (title, video_id, description, pubdate, thumb).
     */
    private List<ContentValues> readFeed(String url) throws IOException, XmlPullParserException
    {
        List<ContentValues> videos = new ArrayList<ContentValues>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            InputStream in = connection.getInputStream();
            // Without namespace processing the names keep their prefixes, so the entry's title
            // and its media:title stay apart.
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            ContentValues video = null;
            // Each entry opens a fresh ContentValues; tags before the first entry, such as the
            // feed's own title, are skipped because video is still null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    if (name.equals("entry"))
                    {
                        video = new ContentValues();
                    }
                    else if (video != null)
                    {
                        switch (name)
                        {
                            case "title":
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so the loop moves on past the element.
                                video.put(VideosTable.TITLE, parser.nextText());
                                break;
                            case "yt:videoId":
                                video.put(VideosTable.VIDEO_ID, parser.nextText());
                                break;
                            case "published":
                                video.put(VideosTable.PUBDATE, toStamp(parser.nextText()));
                                break;
                            case "media:description":
                                video.put(VideosTable.DESCRIPTION, parser.nextText());
                                break;
                            case "media:thumbnail":
                                // The thumbnail URL is an attribute, not element text.
                                video.put(VideosTable.THUMB, parser.getAttributeValue(null, "url"));
                                break;
                        }
                    }
                }
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry"))
                {
                    videos.add(video);
                    video = null;
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
        return videos;
    }

    /**
     * A feed date (ISO 8601, e.g. 2017-06-01T12:00:00+00:00) as a DateUtils stamp; kept as it is
     * if it is not one.
     */
    private static String toStamp(String published)
    {
        try
        {
            // Example: "2017-06-01T12:00:00+00:00" parses, with XXX reading the +00:00 offset, and
            // is then re-formatted by DateUtils.format.
            return DateUtils.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published));
        }
        catch (ParseException e)
        {
            return published;
        }
    }

    /**
     * Updates the channel's stored videos and adds the new ones, stamping each with last_update;
     * with removeOthers the channel's videos not in the feed are deleted.
     */
    private void storeVideos(long channelId, List<ContentValues> videos, boolean removeOthers)
    {
        ContentResolver cr = getContentResolver();
        // Kept as a string for the selection arguments.
        String channel = Long.toString(channelId);
        // One timestamp for the whole batch, so every video from this read gets the same
        // last_update.
        String now = DateUtils.now();
        List<String> videoIds = new ArrayList<String>();
        for (ContentValues video : videos)
        {
            String videoId = video.getAsString(VideosTable.VIDEO_ID);
            videoIds.add(videoId);
            video.put(VideosTable.CHANNEL_ID, channelId);
            video.put(VideosTable.LAST_UPDATE, now);
            // Tries to update by channel and video id first; when nothing matches, the video is
            // new and is inserted.
            if (cr.update(VideosTable.CONTENT_URI, video, VideosTable.CHANNEL_ID + " = ? AND " + VideosTable.VIDEO_ID + " = ?", new String[] { channel, videoId }) == 0)
            {
                cr.insert(VideosTable.CONTENT_URI, video);
            }
        }
        if (removeOthers)
        {
            String selection = VideosTable.CHANNEL_ID + " = ?";
            if (!videoIds.isEmpty())
            {
                // Example: three feed videos give "channel_id = ? AND video_id NOT IN (?,?,?)"; an
                // empty feed keeps just "channel_id = ?", which deletes all of the channel's
                // videos.
                selection += " AND " + VideosTable.VIDEO_ID + " NOT IN (" + TextUtils.join(",", Collections.nCopies(videoIds.size(), "?")) + ")";
            }
            // The channel id goes first because its placeholder comes first, giving args {channel,
            // id1, id2, id3}.
            videoIds.add(0, channel);
            cr.delete(VideosTable.CONTENT_URI, selection, videoIds.toArray(new String[0]));
        }
    }
}
