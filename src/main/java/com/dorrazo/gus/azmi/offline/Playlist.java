package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor. The id is the builder's file name, e.g.
 * "Audioplayer_1588499108_d4243323de/playlist_37"; the asset folder and the owning screen's class
 * name follow from it.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** Track type of an entry that names further tracks: an M3U file in the playlist's folder. */
    static final String TYPE_PLAYLIST = "PLAYLIST";

    public enum Trigger { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: next/previous pressed. TRACK_COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static Random random = new Random();

    /**
     * The expander gets no Context, so asset playlists are opened through the application
     * context kept here by every call that takes one.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String description;
    public String image;
    public String creator;
    public String info;
    public String folder;
    public String ownerName;
    public Trigger trigger = Trigger.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were read from the resources (epoch ms); saving keeps it. */
    public long timestamp;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order under SHUFFLE: positions to item indexes. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.folder = folderOf(id);
        this.ownerName = ownerOf(folder);
        this.timestamp = System.currentTimeMillis();
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** "a/b/playlist_37" gives "a/b"; an id without a folder gives "". */
    static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /** The screen named after the folder, e.g. "com.dorrazo.gus.azmi.offline.Audioplayer_1588499108_d4243323de". */
    static String ownerOf(String folder) {
        return folder == null || folder.isEmpty() ? null : Playlist.class.getPackage().getName() + "." + folder;
    }

    /** The asset path of a file in a playlist folder; the uri alone when the folder is empty. */
    static String assetPath(String folder, String uri) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** A new random seed for the shuffles that follow. */
    public static void reseedShuffle() {
        random = new Random();
    }

    /** True if any entry's type is one that expands into further tracks. */
    public static boolean canExpand(Context context, int trackTypesRes, int filesRes) {
        keepContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a track for each entry of the four arrays; a PLAYLIST entry adds the tracks its M3U
     * file names. Stops early, returning false, when the expander is cancelled.
     */
    private static boolean readTracks(List<AudioItem> out, String folder, String[] files, String[] titles,
                                      String[] descriptions, String[] types, PlaylistExpander expander)
            throws IOException {
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                return false;
            }
            String type = i < types.length ? types[i].trim().toUpperCase(Locale.US) : AudioItem.Source.ASSET.name();
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            if (TYPE_PLAYLIST.equals(type)) {
                if (!readM3u(out, folder, files[i], description, expander)) {
                    return false;
                }
            } else {
                try {
                    out.add(new AudioItem(files[i], title, description, AudioItem.Source.valueOf(type)));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown track type " + type);
                }
            }
        }
        return true;
    }

    /** Reads an M3U asset: "#EXTINF:secs,Title" lines give titles; other lines are track uris. */
    private static boolean readM3u(List<AudioItem> out, String folder, String file, String description,
                                   PlaylistExpander expander) throws IOException {
        Context context = appContext;
        if (context == null) {
            throw new IOException("No context to open " + file);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(assetPath(folder, file)), StandardCharsets.UTF_8))) {
            String title = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (expander != null && expander.isCancelled()) {
                    return false;
                }
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    AudioItem.Source source;
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        source = AudioItem.Source.STREAM;
                    } else if (line.startsWith("/") || line.startsWith("file:")) {
                        source = AudioItem.Source.FILE;
                    } else {
                        source = AudioItem.Source.ASSET;
                    }
                    out.add(new AudioItem(line, title, description, source));
                    title = null;
                }
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null out of range. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null out of range. */
    public String indexOfUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] newOrder = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            newOrder[position++] = currentIndex;
        }
        for (int index : rest) {
            newOrder[position++] = index;
        }
        order = newOrder;
    }

    /** Item index at a play position. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** Play position of an item index. */
    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. A completed track repeats under
     * ONE_TRACK; past the last track the cursor wraps under ALL_TRACKS, otherwise it stays and -1
     * is returned.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track the
     * cursor wraps under ALL_TRACKS, otherwise it stays and -1 is returned.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Builds a playlist, from the resource arrays or empty (the seed of an expansion). */
    public static class Builder {
        public String fileName;
        public Trigger trigger = Trigger.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            keepContext(context);
        }

        /** Adds the tracks of the four arrays; a PLAYLIST entry adds the tracks its file names. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                     int trackTypesRes) {
            keepContext(context);
            Resources resources = context.getResources();
            try {
                readTracks(items, folderOf(fileName), resources.getStringArray(filesRes),
                        resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes),
                        resources.getStringArray(trackTypesRes), null);
            } catch (IOException e) {
                Log.w(TAG, "Playlist " + fileName + " is incomplete", e);
            }
            return this;
        }

        public Playlist build() {
            int slash = fileName != null ? fileName.lastIndexOf('/') : -1;
            Playlist playlist = new Playlist(fileName, fileName != null ? fileName.substring(slash + 1) : null,
                    new ArrayList<>(items));
            playlist.trigger = trigger;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (ownerName != null) {
                playlist.ownerName = ownerName;
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four resource arrays, expanding PLAYLIST entries. Runs on the
     * manager's worker thread; cancel() may come from the main thread.
     */
    public static class PlaylistExpander {
        private enum State { NEW, STARTED, RUNNING, DONE, CANCELLED, FAILED }

        public String description;
        public String image;
        public String creator;
        public String info;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.NEW;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.NEW) {
                return this;
            }
            moveTo(State.STARTED);
            try {
                moveTo(State.RUNNING);
                if (readTracks(items, folderOf(id), files, titles, descriptions, trackTypes, this)) {
                    moveTo(State.DONE);
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand " + id, e);
                moveTo(State.FAILED);
            }
            return this;
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /** The expanded playlist, or null when cancelled or failed. */
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * The playlist saved as JSON in the app's private files. Its timestamp is the playlist's own
     * (when its tracks were read from the resources), so saving again does not make it fresh.
     */
    public static class PlaylistFile {
        public enum LoadState { NEW, STARTED, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread to stop a read. */
        public volatile LoadState state = LoadState.NEW;
        /** The playlist's timestamp (epoch ms), set by read. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
        public void read(Context context, String fileName) throws IOException {
            keepContext(context);
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.STARTED;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                state = LoadState.RUNNING;
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public void write(Context context, String fileName) throws IOException {
            keepContext(context);
            String text;
            try {
                text = toJson(playlist).toString(2);
            } catch (JSONException e) {
                throw new IOException("Unable to write " + fileName, e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            timestamp = playlist.timestamp;
        }

        /** The playlist read, or null before a successful read. */
        public Playlist toPlaylist(Context context) {
            keepContext(context);
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                String source = track.optString("source", AudioItem.Source.ASSET.name());
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Source.valueOf(source));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist result = new Playlist(string(json, "id"), string(json, "name"), items);
            result.description = string(json, "description");
            result.image = string(json, "image");
            result.creator = string(json, "creator");
            result.info = string(json, "info");
            result.folder = json.has("folder") ? string(json, "folder") : result.folder;
            result.ownerName = json.has("ownerName") ? string(json, "ownerName") : result.ownerName;
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.timestamp = timestamp;
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        private static String string(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("folder", playlist.folder);
            json.put("ownerName", playlist.ownerName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source != null ? item.source.name() : null);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        public boolean isStarted() {
            return state == LoadState.STARTED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
