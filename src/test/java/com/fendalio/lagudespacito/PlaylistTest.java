package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(String id, int size)
    {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "http://h/" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "Songs").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        Playlist list = playlist("a", 3);
        assertEquals(0, list.getCurrentIndex());
        // OFF stops at both ends.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // ALL_TRACKS wraps round both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK repeats a completed track; a skip still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrderEachTime()
    {
        Playlist list = playlist("a", 10);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> first = walk(list);
        assertEquals(10, new HashSet<>(first).size());
        list.shuffle();
        assertNotEquals(first, walk(list));
    }

    private static List<Integer> walk(Playlist list)
    {
        List<Integer> order = new ArrayList<>();
        list.setCurrentIndex(-1);
        while (list.advance(Playlist.AdvanceReason.MANUAL))
        {
            order.add(list.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void matchesByIdAndFindsTracksByItemAndUrl()
    {
        Playlist list = playlist("a", 3);
        Playlist copy = playlist("a", 3);
        assertTrue(list.matches(copy) && !list.sameAs(copy) && list.hasSameTracks(copy));
        assertFalse(list.matches(playlist("b", 3)) || list.matches(null));
        assertFalse(list.hasSameTracks(playlist("a", 2)));
        assertEquals(2, list.indexOf(copy.getItem(2)));
        assertEquals(1, list.indexOf("http://h/1.mp3"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertEquals(-1, list.indexOf("http://h/9.mp3"));
        assertFalse(list.isValidIndex(3) || list.isCurrentIndex(1));
        assertNull(list.getItem(-1));
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
    }

    @Test
    public void screenListsComeFromTheArraysAndOnlyAssetListsSkipTheManager()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.hasSavedTracks(app, R.array.Audio169611_track_types, R.array.Audio169611_track_files));
        Playlist list = new Playlist.PlaylistExpander(app).parseRes(app, R.array.Audio169935_track_files,
                R.array.Audio169935_track_titles, R.array.Audio169935_track_descriptions,
                R.array.Audio169935_track_types).build();
        assertEquals("http://127.0.0.1:8765/stream", list.getUrl(1));
        assertTrue(list.getItem(1).type.isLiveStream() && list.getItem(0).isCacheable());
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "About A", AudioItem.Type.STREAM);
        item.artist = "Ann";
        item.album = "Al";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
        assertTrue(back.sameTrackAs(item));
        assertEquals("A|About A|Ann|Al|1999", back.title + "|" + back.description + "|" + back.artist + "|"
                + back.album + "|" + back.year);
    }
}
