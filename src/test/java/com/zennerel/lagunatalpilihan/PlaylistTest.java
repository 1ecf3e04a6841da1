/*
 * Exercises Playlist and AudioItem directly, without screens. It covers cursor moves under each
 * repeat mode and shuffle, the two list comparisons, hasExpandableTracks, JSON save and load
 * through PlaylistLoader, PlaylistExpander against a local HTTP server, and parceling an
 * AudioItem. list() builds items with predictable uri, title and description, and walk() records
 * the order that advance visits until it returns false. The expander test serves one m3u body and
 * a second path whose handler cancels the expander while its request is open.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.zennerel.lagunatalpilihan.Playlist.AdvanceReason.COMPLETED;
import static com.zennerel.lagunatalpilihan.Playlist.AdvanceReason.MANUAL;
import static com.zennerel.lagunatalpilihan.Playlist.RepeatMode.ALL_TRACKS;
import static com.zennerel.lagunatalpilihan.Playlist.RepeatMode.ONE_TRACK;
import static com.zennerel.lagunatalpilihan.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Playlist rules the screens rest on: moving the cursor under each repeat mode and the
 * shuffle order, the weak and strict list tests, the JSON copy, the expansion of a playlist file
 * and the AudioItem parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies the resources and the files directory for the loader
     * tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("id", 3);
        // From no current track, a manual advance lands on index 0.
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the repeat mode as built, completing the last track does not wrap: advance returns
        // false and the cursor stays at 2.
        assertFalse(p.advance(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Previous from index 0 does not wrap either.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = ONE_TRACK;
        // ONE_TRACK: completion replays the current track, but a manual advance still moves from 0
        // to 1.
        assertTrue(p.advance(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous from 0 goes back to
        // 2.
        assertTrue(p.advance(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        // An empty list has nowhere to advance to.
        assertFalse(list("id", 0).advance(MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsWalkedBothWays() {
        Playlist p = list("id", 5);
        p.setCurrentIndex(3);
        p.shuffleMode = SHUFFLE;
        // Shuffling with the cursor at 3 puts 3 first in the shuffle order.
        p.shuffle();
        List<Integer> order = walk(p);
        assertEquals(3, (int) order.get(0));
        // Five distinct indices in five steps: each track is visited once before advance stops.
        assertEquals(5, new HashSet<>(order).size());
        assertEquals(order.get(4), (Integer) p.getCurrentIndex());
        // moveToPrevious walks the same order backwards, from position 3 down to 0.
        for (int i = 3; i >= 0; i--) {
            assertTrue(p.moveToPrevious());
            assertEquals(order.get(i), (Integer) p.getCurrentIndex());
        }
        p.shuffle();
        // After walking back, a second shuffle from the same cursor must give a different walk.
        assertFalse(order.equals(walk(p)));
        assertTrue(p.hasSameOrder(p));
        // hasSameOrder compares play order, so an unshuffled list of the same tracks differs.
        assertFalse(list("id", 5).hasSameOrder(p));

        // A list given SHUFFLE without shuffle() (a loaded one) still plays every track once.
        Playlist loaded = list("id", 3);
        loaded.shuffleMode = SHUFFLE;
        // SHUFFLE without shuffle() must still let advance move, and the walk then covers all
        // three tracks once.
        assertTrue(loaded.advance(MANUAL));
        assertEquals(3, new HashSet<>(walk(loaded)).size());
    }

    @Test
    public void isSameAsComparesTracksWhileIsIdenticalToAlsoComparesCursorAndTitles() {
        Playlist a = list("id", 3);
        Playlist b = list("id", 3);
        // Fresh lists with the same id and tracks pass both tests.
        assertTrue(a.isSameAs(b) && a.isIdenticalTo(b));
        b.setCurrentIndex(1);
        assertTrue(a.isSameAs(b));
        // A different cursor breaks only the strict test.
        assertFalse(a.isIdenticalTo(b));
        b.setCurrentIndex(-1);
        // With the cursor reset to -1, a renamed title still passes isSameAs but fails
        // isIdenticalTo.
        b.getItem(0).title = "Renamed";
        assertTrue(a.isSameAs(b));
        assertFalse(a.isIdenticalTo(b));
        // A different id or a different track count fails even the weak test, and null fails both.
        assertFalse(a.isSameAs(list("other", 3)));
        assertFalse(a.isSameAs(list("id", 2)));
        assertFalse(a.isSameAs(null) || a.isIdenticalTo(null));
    }

    @Test
    public void onlyAPlaylistEntryMakesTheArraysExpandable() {
        // Only the Audio219443 types include a playlist entry, so only those arrays count as
        // expandable.
        assertTrue(Playlist.hasExpandableTracks(context, R.array.Audio219443_track_types, R.array.Audio219443_track_files));
        assertFalse(Playlist.hasExpandableTracks(context, R.array.Audio219227_track_types, R.array.Audio219227_track_files));
    }

    @Test
    public void jsonCopyKeepsTracksModesAndTheTimeOfTheFirstSave() throws Exception {
        Playlist p = list("id", 2);
        p.title = "Header";
        p.getItem(1).album = "Album";
        p.repeatMode = ALL_TRACKS;
        p.shuffleMode = SHUFFLE;
        long before = System.currentTimeMillis();
        // A loader built from a list saves it and stamps the time of that first save.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "p.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        File file = new File(context.getFilesDir(), "p.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Sets the timestamp to 1000 by text replacement, which needs the field written exactly as
        // "timestamp":value.
        Files.write(file.toPath(), json.replace("\"timestamp\":" + saver.timestamp, "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // loadHeader reads the header and its timestamp before readPlaylist builds the list.
        reader.loadHeader(context, "p.json");
        assertEquals(1000, reader.timestamp);
        Playlist q = reader.readPlaylist(context);
        assertTrue(q.isSameAs(p) && q.getItem(0).isSameTrack(p.getItem(0)) && q.getItem(1).isSameTrack(p.getItem(1)));
        // The folder reads back as music though the test never set it.
        assertEquals(Arrays.asList("Header", "Album", "d1", "music", ALL_TRACKS, SHUFFLE),
                Arrays.asList(q.title, q.getItem(1).album, q.getItem(1).description, q.folder, q.repeatMode, q.shuffleMode));

        // Saved again, a loaded copy keeps its age.
        Playlist.PlaylistLoader again = new Playlist.PlaylistLoader(q);
        // Saving a loaded copy keeps its timestamp of 1000, not the current time, so the copy does
        // not look fresh.
        again.save(context, "p.json");
        reader = new Playlist.PlaylistLoader();
        reader.loadHeader(context, "p.json");
        assertEquals(1000, reader.timestamp);

        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            // Unparseable content makes loadHeader throw IOException and marks the loader failed.
            broken.loadHeader(context, "p.json");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
    }

    @Test
    public void expanderReplacesThePlaylistEntryByItsTracksAndCancels() throws Exception {
        // A one-element array lets the handler lambda reach the expander assigned later.
        final Playlist.PlaylistExpander[] hanging = new Playlist.PlaylistExpander[1];
        // Port 0 takes a free port, read back below to build the base URL.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/list.m3u", exchange -> {
            // Header, one #EXTINF giving 12 s and First Song, an absolute URL, a blank line, a
            // comment, then a relative path.
            byte[] body = "#EXTM3U\n#EXTINF:12,First Song\nhttp://h/a.wav\n\n# note\nsub/b.wav\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.createContext("/hang.m3u", exchange -> {
            // Cancels the expander while its request is still open, then closes without a
            // response.
            hanging[0].cancel();
            exchange.close();
        });
        host.start();
        try {
            String base = "http://127.0.0.1:" + host.getAddress().getPort() + "/";
            Playlist.PlaylistExpander expander = expander(base + "list.m3u");
            expander.title = "Header";
            Playlist p = expander.expand();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                rows.add(p.getItem(i).title + "|" + p.getItem(i).uri + "|" + p.getItem(i).description);
            }
            // The playlist entry at index 1 is replaced in place by its two tracks: #EXTINF titles
            // the first, the second takes its resolved URL as title, and both keep the entry's
            // description dl.
            assertEquals(Arrays.asList("One|track1.wav|d1", "First Song|http://h/a.wav|dl",
                    base + "sub/b.wav|" + base + "sub/b.wav|dl", "Radio|http://h/stream|d3"), rows);
            // Expanded tracks become REMOTE_FILE, while asset and stream map to ASSET and
            // LIVE_STREAM.
            assertEquals(Arrays.asList(TrackType.ASSET, TrackType.REMOTE_FILE, TrackType.REMOTE_FILE, TrackType.LIVE_STREAM), types(p));
            // The id comes from the constructor and the title from the field set before expand.
            assertEquals(Arrays.asList("x", "Header"), Arrays.asList(p.id, p.title));

            Playlist.PlaylistExpander missing = expander(base + "missing.m3u");
            // A missing list gives null without marking the expander cancelled.
            assertNull(missing.expand());
            assertFalse(missing.isCancelled());

            hanging[0] = expander(base + "hang.m3u");
            // Cancelled during its request, expand returns null and isCancelled is true.
            assertNull(hanging[0].expand());
            assertTrue(hanging[0].isCancelled());
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void audioItemSurvivesAParcelAndMatchesByTrack() {
        AudioItem item = new AudioItem("http://h/a.wav", "A", "About A", TrackType.REMOTE_FILE);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // Written, rewound to position 0 and read back, as a parcel round trip needs.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(item.isSameTrack(copy));
        assertEquals(Arrays.asList("About A", "Album", "Artist", "1999"),
                Arrays.asList(copy.description, copy.album, copy.artist, copy.year));
        copy.title = "B";
        assertFalse(AudioItem.isSameTrack(item, copy));
        // isSameTrack is false for null and for two empty items.
        assertFalse(AudioItem.isSameTrack(null, item) || AudioItem.empty().isSameTrack(AudioItem.empty()));
    }

    /** A list of n remote files u0, u1 … titled t0, t1 … described d0, d1 … */
    private static Playlist list(String id, int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("http://h/u" + i, "t" + i, "d" + i, TrackType.REMOTE_FILE));
        }
        return new Playlist(id, "name", items);
    }

    /** The current index, then each one advance reaches until it stops. */
    private static List<Integer> walk(Playlist p) {
        List<Integer> order = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        // Ends when advance returns false, so it needs a list whose advance stops, as the callers
        // set up.
        while (p.advance(MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        return order;
    }

    private static List<TrackType> types(Playlist p) {
        List<TrackType> types = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            types.add(p.getItem(i).trackType);
        }
        return types;
    }

    private static Playlist.PlaylistExpander expander(String url) {
        // An asset, the playlist at url and a stream, with descriptions d1, dl and d3 that the
        // expected rows repeat.
        return new Playlist.PlaylistExpander("x", "name").setTracks(new String[] {"track1.wav", url, "http://h/stream"},
                new String[] {"One", "List", "Radio"}, new String[] {"d1", "dl", "d3"}, new String[] {"asset", "playlist", "stream"});
    }
}
