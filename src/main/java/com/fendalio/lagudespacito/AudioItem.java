/*
 * Describes one playlist track and carries it between components as a Parcelable. A track's
 * identity is its type plus its url, so title, description, artist, album and year never affect
 * sameTrackAs or isSameTrack. An item from empty() therefore matches only other FILE items with an
 * empty url. writeToParcel and CREATOR must use the same order: the three constructor strings,
 * then artist, album and year, then the type's name.
 */
package com.fendalio.lagudespacito;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it lives (a bundled asset, a file on a server or a live stream),
 * its address and the text shown for it.
 */
public class AudioItem
        implements Parcelable
{
    /**
     * Where a track lives; the names are the values of the track-types resource arrays.
     */
    public enum Type
    {
        ASSET, FILE, STREAM;

        /**
         * AudioService passes the negation of this to PlaybackControls when a track is prepared,
         * so only STREAM items get false there.
         */
        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no address, which is the same track as no real item.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * Only files on a server can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return type == Type.FILE;
    }

    /**
     * Whether the share text gives the track's address: only tracks played from a URL have one
     * that others can open.
     */
    public boolean showUrl()
    {
        // Any asset gives false whatever its url, and so does an item whose url is null or empty.
        return !isAsset() && !TextUtils.isEmpty(url);
    }

    public boolean sameTrackAs(AudioItem other)
    {
        // Compares type and url only; TextUtils.equals treats two null urls as equal, so two items
        // of the same type with null urls match.
        return other != null && type == other.type && TextUtils.equals(url, other.url);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Two nulls match; a null and a non-null never match, in either order, because sameTrackAs
        // rejects a null other.
        return a == null ? b == null : a.sameTrackAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by its name, so type must be set before an item is parcelled.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // type starts out null and is filled from the last string, because the parcel holds it
            // after the three optional fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is no constant of Type, so renaming a constant makes
            // previously parcelled names unreadable.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
