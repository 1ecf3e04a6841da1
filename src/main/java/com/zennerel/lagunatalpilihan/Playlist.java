/*
 * Keeps tracks in fixed rows and moves a cursor over them. advance and moveToPrevious turn the
 * cursor into a place in the play order (positionOf), step that place, then turn it back into a
 * row (indexAt). The play order is the row order, or in SHUFFLE mode the permutation held in
 * order, built lazily on first need. The comparison methods let a screen and the service tell
 * whether their lists differ by content, by cursor or by order. The nested classes run on worker
 * threads and share one state enum; a cancel is a volatile write that finish never overwrites, so
 * a late DONE or FAILED cannot hide it.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), repeat and shuffle modes and the header
 * fields of the playlist it came from. The activity and the AudioService may share one instance.
 * Builder makes one from the resource arrays, PlaylistExpander replaces "playlist" entries by the
 * tracks their .m3u files list, and PlaylistLoader saves one as JSON and reads it back.
 */
public class Playlist {

    /**
     * OFF stops at either end. ONE_TRACK repeats only when a track completes, so a manual skip
     * still moves. ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Rows never move in SHUFFLE; only the order in which the cursor walks them changes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * How entries that need it are expanded: by the playlist manager, on its worker thread.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the cursor moves on: the user asked (MANUAL), or the track finished playing (COMPLETED).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Assets folder of the bundled tracks; asset uris are relative to it.
     */
    static final String MUSIC_FOLDER = "music";

    /**
     * One generator shared by all playlists, used only by shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * id is what isSameAs compares; name, set by Builder to the activity class name, is not
     * compared.
     */
    public String id;
    public String name;
    /**
     * readPlaylist sets it from the file, so it is null for a file without the key.
     */
    public String folder = MUSIC_FOLDER;
    /**
     * The header fields from title to version are filled by PlaylistExpander and kept through a
     * save and load by PlaylistLoader; Builder leaves them null.
     */
    public String title;
    public String description;
    public String genre;
    public String author;
    public String copyright;
    public String version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * When the content was first saved (ms since the epoch), 0 if never. A later save keeps it, so
     * a list loaded from its file and saved again still ages from the time it was fetched.
     */
    long savedTimestamp;

    /**
     * The constructor uses the list as given, and nothing here copies or changes it, so the rows
     * held in currentIndex and order stay valid for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid row: setCurrentIndex maps bad input to -1, and the moves take their
     * rows from indexAt.
     */
    private int currentIndex = -1;
    /**
     * Play order used in SHUFFLE mode (item indices); null until shuffle() builds it.
     */
    private int[] order;

    /**
     * Builder passes a copy of its list; the expander and the loader pass a list built for this
     * call.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * True when an entry of the arrays is a playlist file that must be expanded before use. The
     * arguments are the types array, then the files array; only entries present in both count.
     */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Example: with three types and two files only the first two types are checked; the file
        // names themselves are never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook the screens call before comparing their list with the service's. Playlists share no
     * static state, so there is nothing to check.
     */
    static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // On an empty list every index, 0 included, is invalid.
        return index >= 0 && index < items.size();
    }

    /**
     * The track at that index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the track at that index (its cache key), or null for an index out of range.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moves the cursor without playing anything; an index out of range clears it to -1.
     */
    public void setCurrentIndex(int index) {
        // Example: setCurrentIndex(5) on a three-track list leaves -1, so no track is current.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when nothing is current.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * First index holding the same track (see AudioItem.isSameTrack), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First index whose track has this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no row.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order (the shuffled order in SHUFFLE mode).
     * With no current track it goes to the first. ONE_TRACK with COMPLETED stays on the track. At
     * the end ALL_TRACKS wraps to the first; otherwise the cursor stays on the last track and
     * false is returned. False too for an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Only an automatic advance repeats the track. With no current track, ONE_TRACK falls
        // through and starts at the first.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // positionOf(-1) is -1, so with no current track this is position 0, the first of the play
        // order. Example in SHUFFLE with order [2,0,1] and row 0 current: position 1 becomes 2,
        // and indexAt gives row 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            // Example: three tracks in SEQUENTIAL with row 2 current give position 3, past the
            // end. OFF and ONE_TRACK return false and stay on row 2; ALL_TRACKS moves to row 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order. With no current track it goes to
     * the first. At the start ALL_TRACKS wraps to the last; otherwise the cursor stays and false
     * is returned.
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // From no current track this goes straight to position 0 and never reaches the wrap below.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last place of the play order, which in SHUFFLE need not be the last
            // row.
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a new random play order with the current track first, so it keeps playing and the
     * others follow in random order. The rows keep their places. When more than one order is
     * possible the new one always differs from the previous (or from the sequential) order.
     */
    public void shuffle() {
        int count = items.size();
        // Without a previous order the sequential one stands in, so the first shuffle also differs
        // from row order.
        int[] previous = order;
        if (previous == null) {
            previous = new int[count];
            for (int i = 0; i < count; i++) {
                previous[i] = i;
            }
        }
        // Tracks free to move: the current one is pinned to place 0 and does not count.
        int free = isValidIndex(currentIndex) ? count - 1 : count;
        int[] newOrder = previous.clone();
        do {
            // A Fisher–Yates pass: each place i, from the end, swaps with a random place in 0..i,
            // so every permutation is equally likely.
            for (int i = count - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                int swap = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = swap;
            }
            if (isValidIndex(currentIndex)) {
                // Swaps the current row into place 0; the row that was there takes its old place.
                for (int p = 0; p < count; p++) {
                    if (newOrder[p] == currentIndex) {
                        newOrder[p] = newOrder[0];
                        newOrder[0] = currentIndex;
                        break;
                    }
                }
            }
        } while (free > 1 && Arrays.equals(newOrder, previous));
        order = newOrder;
    }

    /**
     * True when both have the same shuffled play order (both none counts as the same). Always true
     * for the same instance, so a list shared with the service is not shuffled twice.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares order alone, not shuffleMode, and order stays set once built. Arrays.equals
        // counts two nulls as equal and arrays of different lengths as different.
        return other != null && (other == this || Arrays.equals(order, other.order));
    }

    /**
     * The weak test: same id and the same track uris in the same rows. False for null.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // equal treats two null ids as the same. Titles and descriptions are not compared, so a
        // list whose track texts changed still counts as the same.
        if (!equal(id, other.id) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!equal(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The strict test: this exact list, so nothing needs copying from one to the other. True for
     * the same instance, or for an equal one: same id, the same tracks (isSameTrack) in the same
     * rows, the same current index and the same play order. False for null.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // isSameAs runs first and rejects null and lists of another size, which keeps the row loop
        // below inside other.items.
        if (!isSameAs(other) || currentIndex != other.currentIndex || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Place of an item index in the play order; -1 stays -1.
     */
    private int positionOf(int index) {
        // When no SHUFFLE order is in use, the row is its own place. usesShuffleOrder may build
        // order here, with the current row first.
        if (index != -1 && usesShuffleOrder()) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
            // A row missing from order gives -1, which advance then treats like no current track.
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; both callers keep it there.
        return usesShuffleOrder() ? order[position] : position;
    }

    /**
     * In SHUFFLE mode the play order is the shuffled one, built on first use when the mode was set
     * without calling shuffle() (a loaded or expanded list gets its modes assigned).
     */
    private boolean usesShuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The lazy build runs shuffle, so even a lookup such as positionOf can fix a new order.
        if (order == null) {
            shuffle();
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls are equal, null and a string are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Builds a playlist straight from the four parallel resource arrays. Entries of type
     * "playlist" stay as one PLAYLIST_FILE item each; expanding them is the manager's job (see
     * PlaylistExpander). With no fromResources call, build() gives an empty list that carries the
     * id, name and modes.
     */
    public static class Builder {
        /**
         * Becomes the playlist's id, the key isSameAs compares.
         */
        public String id;
        /**
         * Class name of the owning activity; build() makes it the playlist's name.
         */
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Kept across calls, so a second fromResources appends its tracks after the first's.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The resources are read from the context given to fromResources.
         */
        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The loop runs over files; titles, descriptions and types must be at least as long,
            // or indexing them throws ArrayIndexOutOfBoundsException. Example: four files and
            // three titles fail on the fourth entry.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The copy lets the builder go on adding without changing a playlist already built.
            // Header fields stay null, and folder keeps MUSIC_FOLDER.
            Playlist playlist = new Playlist(id, activityClassName, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a list on the manager's worker thread: normal entries are kept, and each "playlist"
     * entry is replaced by the tracks its .m3u file lists (fetched over HTTP; #EXTINF lines give
     * the titles, each track is a remote file with the entry's description). cancel() may come
     * from another thread; it also drops a fetch under way.
     */
    public static class PlaylistExpander {
        /**
         * Used for both the connect and the read timeout of each .m3u fetch, in milliseconds.
         */
        private static final int TIMEOUT_MS = 15000;

        /**
         * Header fields copied into the expanded playlist; nothing in this class fills them.
         */
        public String title;
        public String description;
        public String genre;
        public String author;
        public String copyright;
        public String version;

        private final String id;
        private final String name;
        /**
         * Empty until setTracks, so expand before it gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile because cancel writes it from another thread while expand reads it between
         * entries and lines.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The fetch under way, published so cancel can disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four parallel arrays of the resources: files, titles, descriptions, types.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given; titles, descriptions and types must be at least as
            // long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns the expanded playlist (with this expander's id, name and header fields), or null
         * when a playlist file could not be read or the expansion was cancelled.
         */
        public Playlist expand() {
            // One-shot: only a PENDING expander runs, so a second call, or a call after cancel,
            // returns null.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // Cancellation is checked between entries; when it hits, the items gathered so far
                // are dropped.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.parse(types[i]);
                    if (type == TrackType.PLAYLIST_FILE) {
                        // The .m3u tracks go in where the entry stood, keeping the order of the
                        // arrays.
                        readPlaylistFile(files[i], descriptions[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file drops the whole expansion, not just its entry. A
                // cancel that made the read fail can also land here; finish then keeps CANCELLED.
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
                return null;
            } catch (RuntimeException e) {
                // cancel() disconnecting a request under way can make the connection itself
                // throw (its client is gone); that is the cancellation, not a fault.
                if (!isCancelled()) {
                    throw e;
                }
                return null;
            }
            // A cancel that came after the last entry still discards the result.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.version = version;
            finish(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        public void cancel() {
            // The state is set before the disconnect. The expand thread, woken by the failure the
            // disconnect causes, therefore already sees the cancel and treats the exception as
            // that cancel.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, because readPlaylistFile may clear the field between the
            // check and the call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(PlaylistLoader.LoaderState end) {
            // Only CANCELLED is final; DONE and FAILED are written only over PENDING or RUNNING.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Adds one REMOTE_FILE item per uri line of the .m3u file at that URL. A relative uri is
         * taken relative to the playlist's URL; a track without #EXTINF title is titled by its uri.
         */
        private void readPlaylistFile(String url, String trackDescription, List<AudioItem> items) throws IOException {
            URL playlistUrl = new URL(url);
            // The cast assumes an http or https url.
            HttpURLConnection c = (HttpURLConnection) playlistUrl.openConnection();
            // Published before the request is sent, so a cancel during connect or read can reach
            // it.
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request. Only 200 is accepted; any other code, such as
                // 204 or 404, fails the whole expansion.
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String entryTitle = null;
                    String line;
                    // Cancellation is checked before each line, so a long file stops early.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Example: #EXTINF:215,Artist - Song gives the title Artist - Song; a
                            // line with no comma gives no title.
                            entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Blank lines and other # lines such as #EXTM3U are skipped and leave
                            // a pending title in place. Relative lines resolve against the
                            // playlist's URL: songs/b.mp3 in a file at .../lists/a.m3u becomes
                            // .../lists/songs/b.mp3, while absolute uris stay as they are.
                            String uri = new URL(playlistUrl, line).toString();
                            String trackTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : uri;
                            items.add(new AudioItem(uri, trackTitle, trackDescription, TrackType.REMOTE_FILE));
                            // The title applies to the next uri line only.
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel finds nothing to disconnect;
                // this also runs on failure.
                connection = null;
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files:
     * {"header": {"timestamp": ms}, "playlist": {id, name, folder, title, description, genre,
     * author, copyright, version, repeatMode, shuffleMode, "tracks": [{uri, title, description,
     * album, artist, year, type}]}}. The manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the manager may write CANCELLED from another thread while a load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Time the file was saved (ms since the epoch), known after loadHeader or save.
         */
        public long timestamp;

        /**
         * Null on a reading loader; save needs the one-argument constructor.
         */
        private final Playlist playlist;
        /**
         * The parsed file, kept from loadHeader for readPlaylist; null until a load succeeds.
         */
        private JSONObject document;

        /**
         * For reading: loadHeader, then readPlaylist.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * For saving that playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist, stamped with the time it was first saved (now, for a list never
         * saved before).
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // Example: a list never saved has savedTimestamp 0 and is stamped now; a list read
            // from a file keeps its file's time.
            long time = (playlist.savedTimestamp != 0) ? playlist.savedTimestamp : System.currentTimeMillis();
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", time);
                JSONObject body = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out
                // and come back as null through optString.
                body.put("id", playlist.id);
                body.put("name", playlist.name);
                body.put("folder", playlist.folder);
                body.put("title", playlist.title);
                body.put("description", playlist.description);
                body.put("genre", playlist.genre);
                body.put("author", playlist.author);
                body.put("copyright", playlist.copyright);
                body.put("version", playlist.version);
                // Enum values are stored by name and restored through valueOf, so renaming a
                // constant makes files saved under the old name fail to load.
                body.put("repeatMode", playlist.repeatMode.name());
                body.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.trackType.name());
                    tracks.put(track);
                }
                body.put("tracks", tracks);
                JSONObject file = new JSONObject();
                file.put("header", header);
                file.put("playlist", body);
                // MODE_PRIVATE replaces any file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped, so callers handle IOException alone.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Stamped only after the write succeeded, so a failed save leaves savedTimestamp as it
            // was.
            playlist.savedTimestamp = time;
            timestamp = time;
            finish(LoaderState.DONE);
        }

        /**
         * Reads the file and its header's timestamp. A missing file throws FileNotFoundException,
         * an unreadable one IOException. Does nothing once cancelled.
         */
        public void loadHeader(Context context, String fileName) throws IOException {
            // Once cancelled it returns without reading, so without an earlier load document stays
            // null and readPlaylist then throws.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The whole file is read into memory before parsing.
                    while ((count = in.read(buffer)) != -1) {
                        content.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                document = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // A missing header or timestamp throws JSONException, which ends the load as
                // FAILED.
                timestamp = document.getJSONObject("header").getLong("timestamp");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        /**
         * Builds the playlist from the file read by loadHeader; it keeps the file's timestamp.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a successful loadHeader first; this method never changes state.
            if (document == null) {
                throw new IOException("no playlist file read");
            }
            try {
                JSONObject body = document.getJSONObject("playlist");
                JSONArray tracks = body.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // type is required: a missing key or an unknown name throws, and the exception
                    // is turned into an IOException below.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(body.optString("id", null), body.optString("name", null), items);
                // Optional keys come back null when absent.
                result.folder = body.optString("folder", null);
                result.title = body.optString("title", null);
                result.description = body.optString("description", null);
                result.genre = body.optString("genre", null);
                result.author = body.optString("author", null);
                result.copyright = body.optString("copyright", null);
                result.version = body.optString("version", null);
                // The modes are required, like each track's type.
                result.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                // Carries the file's time, so saving this list again keeps it.
                result.savedTimestamp = timestamp;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from valueOf on an unknown enum name.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * True when the last loadHeader or save ended without usable data.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }
}
