/*
 * In-memory listing keyed by URI, kept in insertion order. Getters fall back to CacheItem.empty()
 * without adding anything, while every setter creates the item through item(). Item access is
 * guarded by the map's own monitor, which AudioCacheSaver also takes while writing, and the
 * listener is called outside that lock. Parcelling writes the same fields in the same order as the
 * saver's file.
 */
package com.fendalio.lagudespacito;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.fendalio.lagudespacito.CacheItem.CacheItemState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache listing held in memory: one {@link CacheItem} per URI. Setting anything on a URI
 * it doesn't know adds that URI; every status set is told to the listener. It travels between the
 * cache service and its loader and saver as a parcel, without the listener.
 */
public class AudioCacheMap
        implements AudioCache, Parcelable
{
    /**
     * A shared map that is never filled; the service replaces it with a fresh map before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheLoader and AudioCacheSaver can read and fill it directly.
     * LinkedHashMap keeps items in the order they were first added, which is also the order they
     * are written out.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not parcelled, so a copy made by createFromParcel starts with no listener.
     */
    private StatusListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * The item of a URI, added to the listing if it isn't there yet.
     */
    private CacheItem item(String path)
    {
        // Not synchronized itself; every caller holds the map's lock.
        CacheItem item = items.get(path);
        if (item == null)
        {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    @Override
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key is not added; the caller gets CacheItem.empty() instead.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String path)
    {
        return items.containsKey(path);
    }

    /**
     * Whether the item is marked saved; the file itself is not looked at.
     */
    @Override
    public boolean isCached(String path)
    {
        return getItem(path).saved;
    }

    @Override
    public CacheItemState getStatus(String path)
    {
        return getItem(path).state;
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getDirectory()
    {
        // Rebuilt on every call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fendalio.lagudespacito/cache").getPath();
    }

    /**
     * The item's file in the cache directory, or "" while it has no file name.
     */
    @Override
    public String getFilePath(String path)
    {
        String name = getFileName(path);
        // A stored name of abc.mp3 gives the cache directory joined with abc.mp3. An empty name
        // gives "" rather than the directory itself.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    @Override
    public String getFileName(String path)
    {
        return getItem(path).path;
    }

    /**
     * A file name not used before, with the URI's extension.
     */
    @Override
    public String createFileName(String path)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // A URI ending in song.mp3 gives a random UUID followed by .mp3. Without an extension, the
        // name is the UUID alone.
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public synchronized void setProgress(String path, int progress)
    {
        item(path).progress = progress;
    }

    @Override
    public void updateItem(String path, int progress, CacheItemState status)
    {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(path, progress);
        setStatus(path, status);
    }

    @Override
    public void setStatus(String path, CacheItemState status)
    {
        // Only the write is locked. The listener runs after the lock is released, so it does not
        // hold the map's lock while it works.
        synchronized (this)
        {
            item(path).state = status;
        }
        if (listener != null) listener.onStatusChanged(path, status);
    }

    @Override
    public synchronized void setPath(String path, String fileName)
    {
        item(path).path = fileName;
    }

    @Override
    public synchronized void setSaved(String path, boolean saved)
    {
        item(path).saved = saved;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        // The field order must match createFromParcel below.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // The saved flag travels as 1 or 0, and any nonzero value reads back as true.
            out.writeInt(item.saved ? 1 : 0);
            // The state travels by its enum name and is read back with valueOf.
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--)
            {
                CacheItem item = new CacheItem();
                String key = in.readString();
                item.path = in.readString();
                item.saved = in.readInt() != 0;
                // An unknown name throws IllegalArgumentException, and nothing here catches it.
                item.state = CacheItemState.valueOf(in.readString());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
