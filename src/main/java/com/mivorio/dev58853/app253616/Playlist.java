/*
 * Holds an ordered list of AudioItems plus a cursor, currentIndex, that next and previous move
 * through in list order or in a shuffled order, following the repeat mode. PlaylistBuilder turns
 * four parallel string arrays into a Playlist and fetches podcast RSS feeds over HTTP on the
 * calling thread; another thread can cancel it. PlaylistFile writes a Playlist, including its
 * cursor, modes and shuffle order, to a private JSON file and reads it back, tracking its progress
 * in a shared state field. The static Random used for shuffling is created lazily by prepare,
 * which playOrder also calls.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a soundboard with the track the player is on, its repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistOrigin {
        MANUAL
    }

    /**
     * MANUAL is a tap on next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it.
     */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    /**
     * Shared by all playlists and created once by prepare; it is null until then.
     */
    private static Random random;

    public String id;
    public String title;
    /** Where the playlist comes from, e.g. "Audio614712/playlist_4". */
    public String path;
    /** The assets folder that holds its ASSET tracks. */
    public String folder;
    public String description;
    public int options;
    public PlaylistOrigin origin;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The play order in SHUFFLE mode: track indexes. */
    public int[] shuffleOrder;

    /**
     * The list passed to the constructor, stored as is, so later changes the caller makes to that
     * list show up here.
     */
    private final List<AudioItem> items;
    /**
     * An index into items, not into the play order. It is -1 for an empty playlist and otherwise
     * holds whatever setCurrentIndex or a loaded file gives it.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Sets up what the shuffle order needs; callers run it before using playlists.
     */
    public static synchronized void prepare() {
        // The check and the creation run under the class lock, so two threads cannot each create a
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types hold a podcast feed, which expanding turns into its episodes.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Only entries that have both a type and a file are looked at. An unknown type name makes
        // valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Comparison goes through AudioItem.matches; when tracks repeat, the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have no id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        // Order matters: the same tracks in another order do not match.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of the list it wraps when repeating all
     * tracks; otherwise it stays and returns false. At the end of a track repeating one track
     * stays on it.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance with a valid current track repeats it; a manual next under
        // ONE_TRACK moves on as it would under OFF.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // currentIndex is mapped to its position in the play order. An index that is not in the
        // order, such as -1, gives -1, so the step below lands on order[0].
        int position = positionOf(order, currentIndex);
        // Example, SEQUENTIAL with 3 tracks and currentIndex 2: the position is 2, and 2+1 is not
        // below 3, so it wraps to 0 under ALL_TRACKS and otherwise returns false and stays on
        // track 2.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; from the first it wraps to the last when
     * repeating all tracks, otherwise it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        // Position -1 (cursor not in the order) also fails this test, so it goes to the last track
        // under ALL_TRACKS or returns false.
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Generated only on first use in SHUFFLE mode or after the track count has changed;
            // switching to SEQUENTIAL and back reuses the old order.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                prepare();
                shuffleOrder = new int[items.size()];
                for (int i = 0; i < shuffleOrder.length; i++) {
                    // Inside-out shuffle: each i goes to a random slot j in 0..i and the value
                    // that was in slot j moves to slot i, which yields a permutation of 0..n-1.
                    // Example with two tracks: i=0 gives [0]; then i=1 gives [1,0] when j=0 and
                    // [0,1] when j=1.
                    int j = random.nextInt(i + 1);
                    shuffleOrder[i] = shuffleOrder[j];
                    shuffleOrder[j] = i;
                }
            }
            return shuffleOrder;
        }
        // The sequential order is built anew on each call and never stored.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Returned when index does not appear in order.
        return -1;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types).
     * build() fetches each PODCAST feed and adds one REMOTE track per item with an audio
     * enclosure; every other entry becomes one track as it is.
     */
    public static class PlaylistBuilder {

        private enum BuildState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public String id;
        public String title;
        public String path;
        public String folder;
        public String description;
        public int options;
        public PlaylistOrigin origin;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile so that a cancel from another thread is seen by the loops in build and
         * readFeed, which read it without the lock.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = context.getResources();
            return withEntries(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist, or null when a feed cannot be read or the build was cancelled.
         */
        public Playlist build() {
            // The check and the switch to RUNNING run under the same lock that cancel uses, so a
            // cancel made before build starts always makes it return null.
            synchronized (this) {
                if (state == BuildState.CANCELLED) {
                    return null;
                }
                state = BuildState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                // The loop is bounded by files and trackTypes only; a missing title or description
                // becomes null. An unknown type name throws IllegalArgumentException out of build.
                for (int i = 0; i < files.length && i < trackTypes.length; i++) {
                    if (state == BuildState.CANCELLED) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A feed adds zero or more tracks, so the track count can differ from the
                        // number of entries.
                        readFeed(files[i], items);
                    } else {
                        AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : null, type);
                        item.description = i < descriptions.length ? descriptions[i] : null;
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Any feed that fails or is rejected drops the whole playlist, not just that
                // feed's tracks.
                finish();
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.path = path;
            // A playlist without its own folder has its assets looked up under path.
            playlist.folder = folder != null ? folder : path;
            playlist.description = description;
            playlist.options = options;
            playlist.origin = origin;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            finish();
            // A cancel that arrives after the loop still discards the finished playlist.
            return state == BuildState.CANCELLED ? null : playlist;
        }

        private synchronized void finish() {
            // CANCELLED is final: finish never overwrites it.
            if (state != BuildState.CANCELLED) {
                state = BuildState.FINISHED;
            }
        }

        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            // Blocks the calling thread; it allows up to 15 s to connect and 15 s for each read.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any answer other than 200 throws, and build turns that into a null result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosureUrl = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // A cancel stops parsing between events. The tracks read so far stay in items,
                    // but build then returns null.
                    if (state == BuildState.CANCELLED) {
                        return;
                    }
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // The fields are reset for each item, so one item's title or enclosure
                            // never carries into the next. Tags outside an item, such as the
                            // channel title, are ignored.
                            itemTitle = null;
                            itemDescription = null;
                            enclosureUrl = null;
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            String type = parser.getAttributeValue(null, "type");
                            // Only audio enclosures count, and one with no type attribute is
                            // skipped. A later audio enclosure in the same item replaces an
                            // earlier one.
                            if (type != null && type.startsWith("audio/")) {
                                enclosureUrl = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item with no audio enclosure adds nothing.
                        if (enclosureUrl != null) {
                            AudioItem item = new AudioItem(enclosureUrl, itemTitle, AudioItem.TrackType.REMOTE);
                            item.description = itemDescription;
                            items.add(item);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist saved as a private file (JSON), with the time it was saved.
     */
    public static class PlaylistFile {

        public enum State {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Public and volatile: a caller can set CANCELLED from another thread to stop a load
         * between buffer reads.
         */
        public volatile State state = State.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file, set by load and used by read; it is null until a load succeeds.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, one that holds no saved
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Assigned directly rather than through setState, so starting a load replaces an
            // earlier CANCELLED.
            state = State.LOADING;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads in 8 KB chunks and stops early once state turns CANCELLED.
                    for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == State.CANCELLED) {
                    return;
                }
                // Decodes as UTF-8, which matches what save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as holding no saved playlist and ends in
                // FAILED.
                timestamp = json.getLong("timestamp");
                setState(State.LOADED);
            } catch (JSONException e) {
                // The file is there but is no saved playlist.
                e.printStackTrace();
                setState(State.FAILED);
            } catch (IOException e) {
                // A missing or unreadable file sets the state back to IDLE before the exception is
                // passed on.
                setState(State.IDLE);
                throw e;
            }
        }

        /**
         * The playlist of the loaded file.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // Requires a successful load first. The keys tracks, type, repeatMode, shuffleMode
                // and currentIndex must be present; any other key may be missing and then reads
                // back as null or 0.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.description = track.optString("description", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.path = json.optString("path", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.options = json.optInt("options");
                result.origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The cursor is restored as saved, with no check against the track count.
                result.currentIndex = json.getInt("currentIndex");
                // Left null when none was saved, so playOrder builds a new one if the playlist is
                // in SHUFFLE mode.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException e) {
                // A missing required key or a bad value marks the file FAILED and reaches the
                // caller as an IOException.
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist; playlist is dereferenced right below.
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The stamp is the save time, which a later load puts in timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // Android's JSONObject.put removes a key whose value is null, so null fields are
                // left out of the file and read back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("path", playlist.path);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("options", playlist.options);
                // Written only when it is set; read uses the key's presence to choose between null
                // and valueOf.
                if (playlist.origin != null) {
                    out.put("origin", playlist.origin.name());
                }
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffleOrder) {
                        order.put(index);
                    }
                    out.put("shuffleOrder", order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of this name in the app's private
                // storage.
                FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                setState(State.SAVED);
            } catch (JSONException e) {
                // Both kinds of failure end in FAILED and are rethrown; a JSON failure is wrapped
                // as an IOException.
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        private synchronized void setState(State newState) {
            // Once CANCELLED is set it stays, and every later result is dropped.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
