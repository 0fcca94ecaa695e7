/*
 * Names the provider authority, the two table URIs and their columns. YouTubeProvider uses them to
 * build and match its schema, and YouTubeService uses them to write rows.
 */
package com.fendalio.lagudespacito;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The tables of YouTubeProvider: the feed channels and the videos read from their feeds.
 */
public final class YouTubeContract
{
    /**
     * Must equal the authority the provider is registered under, or these URIs resolve to no
     * provider.
     */
    public static final String AUTHORITY = "com.fendalio.lagudespacito.youtube";

    public static final class ChannelsTable implements BaseColumns
    {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static final String TITLE = "title";
        /** The feed URL; one row per link. */
        public static final String LINK = "link";
        /** When the feed was last refreshed (DateUtils.now), or empty. */
        public static final String LAST_UPDATE = "last_update";
    }

    public static final class VideosTable implements BaseColumns
    {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        /** The _id of the channel whose feed holds the video. */
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        /**
         * The feed's video id; together with CHANNEL_ID, it identifies a video when the service
         * updates rows.
         */
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        /** The publish date (DateUtils format). */
        public static final String PUBDATE = "pubdate";
        /** The thumbnail URL. */
        public static final String THUMB = "thumb";
        /** When the video was last read from the feed (DateUtils.now). */
        public static final String LAST_UPDATE = "last_update";
    }
}
