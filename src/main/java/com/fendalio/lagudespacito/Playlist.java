package com.fendalio.lagudespacito;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A player screen's list of tracks with its current track and its shuffle and repeat modes. It is
 * built from the screen's resource arrays by a {@link PlaylistExpander} and saved to and loaded
 * from an app-private JSON file by a {@link PlaylistStorage}.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadBehavior
    {
        AUTOMATIC
    }

    /**
     * Why the list moves on: a user's skip (MANUAL) or the end of the current track (COMPLETED).
     * Only a completed track is repeated under ONE_TRACK.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * Source of the shuffle orders, shared by every list.
     */
    private static Random random = new Random();

    /** The key the screen builds the list under; the same key means the same list. */
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String source;
    /** Folder of the bundled assets, null or empty for the top of the assets. */
    public String folder;
    public String launcher;
    public LoadBehavior loadBehavior;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's playback state, copied so the rows can show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The shuffled play order: indexes into items. */
    private int[] order;

    Playlist(List<AudioItem> items)
    {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the list named by these arrays goes through its PlaylistManager: true when any track
     * is not a bundled asset. Lists of assets only are built straight from the arrays.
     */
    public static boolean hasSavedTracks(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            if (parseType(types[i]) != AudioItem.Type.ASSET)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the shuffle orders afresh.
     */
    public static void reset()
    {
        random = new Random();
    }

    static AudioItem.Type parseType(String type)
    {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Whether the other list is this list (the same id), so the service's copy can be adopted.
     */
    public boolean matches(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean sameAs(Playlist other)
    {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).sameTrackAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Whether the row at this index is the list's current track.
     */
    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).sameTrackAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (TextUtils.equals(items.get(i).url, url))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new play order for shuffle mode; each call gives a new one.
     */
    public void shuffle()
    {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /**
     * Moves to the next track in play order. At the end of the list it wraps round unless repeat
     * is off; a completed track under ONE_TRACK stays current.
     * @return false when there is no next track, leaving the index as it is
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping to the last unless repeat is off.
     * @return false when there is no previous track, leaving the index as it is
     */
    public boolean previous()
    {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction)
    {
        int[] playOrder = playOrder();
        int position = -1;
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == currentIndex)
            {
                position = i;
            }
        }
        if (position == -1)
        {
            currentIndex = playOrder[0];
            return true;
        }
        position += direction;
        if (position < 0 || position >= playOrder.length)
        {
            if (repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (order == null || order.length != items.size())
            {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
        {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Builds a Playlist: a screen sets it up (key, modes, owner) and fills it from its four
     * resource arrays, and a PlaylistManager fills it from the same arrays for a list it expands,
     * copying the list's metadata. The manager's cancel() may come from another thread.
     */
    public static class PlaylistExpander
    {
        public String key;
        public String title;
        public String description;
        public String artwork;
        public String category;
        public String source;
        public LoadBehavior loadBehavior;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen that owns the list. */
        public String launcher;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String key, String title)
        {
            this.key = key;
            this.title = title;
        }

        /**
         * Adds the tracks of the four resource arrays (files, titles, descriptions, types).
         */
        public PlaylistExpander parseRes(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                         int typesResId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = PlaylistStorage.StorageState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            if (!isCancelled())
            {
                state = PlaylistStorage.StorageState.DONE;
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            playlist.loadBehavior = loadBehavior;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.launcher = launcher;
            return playlist;
        }

        public boolean isPending()
        {
            return state == PlaylistStorage.StorageState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistStorage.StorageState.RUNNING;
        }

        public void cancel()
        {
            state = PlaylistStorage.StorageState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistStorage.StorageState.CANCELLED;
        }
    }

    /**
     * Saves a Playlist as JSON to an app-private file, or loads one back. A load first reads the
     * file and its time (load), then makes the Playlist (createPlaylist). Another thread may
     * cancel the work by setting state to CANCELLED.
     */
    public static class PlaylistStorage
    {
        public enum StorageState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile StorageState state = StorageState.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStorage()
        {
        }

        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == StorageState.PENDING;
        }

        public boolean isRunning()
        {
            return state == StorageState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == StorageState.FAILED;
        }

        /**
         * Reads the file and its time.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a saved playlist
         */
        public void load(Context context, String filename) throws IOException
        {
            state = StorageState.RUNNING;
            try (InputStream in = context.openFileInput(filename))
            {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled())
                {
                    return;
                }
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                state = StorageState.DONE;
            }
            catch (IOException | JSONException e)
            {
                if (!isCancelled())
                {
                    state = StorageState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Makes the Playlist that load read, or null when cancelled.
         */
        public Playlist createPlaylist(Context context) throws IOException
        {
            try
            {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.source = json.optString("source", null);
                loaded.folder = json.optString("folder", null);
                loaded.launcher = json.optString("launcher", null);
                if (json.has("loadBehavior"))
                {
                    loaded.loadBehavior = LoadBehavior.valueOf(json.getString("loadBehavior"));
                }
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor to the file.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = StorageState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject saved = new JSONObject();
                saved.put("id", playlist.id);
                saved.put("title", playlist.title);
                saved.put("description", playlist.description);
                saved.put("artwork", playlist.artwork);
                saved.put("category", playlist.category);
                saved.put("source", playlist.source);
                saved.put("folder", playlist.folder);
                saved.put("launcher", playlist.launcher);
                saved.put("loadBehavior", playlist.loadBehavior != null ? playlist.loadBehavior.name() : null);
                saved.put("shuffleMode", playlist.shuffleMode.name());
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                saved.put("items", tracks);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                state = StorageState.DONE;
            }
            catch (JSONException e)
            {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = StorageState.FAILED;
                throw e;
            }
        }
    }
}
