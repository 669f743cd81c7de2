package com.evrerel.app;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order (sequential or shuffled), repeat mode and
 * current track. Built from the screen's track arrays by {@link PlaylistBuilder} and saved to
 * and read from a JSON file in the app's files directory by {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: AUTOMATIC is the screen's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random RANDOM = new Random();

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The sub-folder of assets/ that holds the asset tracks: the playlist's name. */
    public String folder;
    /** The owner screen's class name. */
    public String id;
    /** The playlist's key, e.g. "Audio594811/playlist_1". */
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String link;
    public String artist;
    public String created;

    PlaylistSource source = PlaylistSource.AUTOMATIC;

    private final List<AudioItem> items;
    /** The shuffled play order: order[position] is an item index. */
    private int[] order;
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Called by the screens before they reconcile their playlist with the service's. A playlist
     * holds all its tracks once built, so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the track arrays hold a playlist entry, which must be expanded from the server
     * (by the screen's playlist manager) before the tracks are known.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioSourceMode.fromType(types[i]) == AudioSourceMode.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at an index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a track current; an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that matches the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); ++i) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same owner and key, whatever its tracks. Null-safe. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The very same playlist object. */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    /**
     * Draws a new random play order. The current track comes first, so playing goes on with it
     * and then through the other tracks once each.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, RANDOM);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; ++i) {
            order[i] = indexes.get(i);
        }
    }

    /** True when the other playlist plays the same tracks in the same order. */
    public boolean sharesTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); ++position) {
            if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** True when the row holds a track that can be played (not an unexpanded playlist entry). */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && items.get(index).sourceMode != AudioSourceMode.PLAYLIST;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The cache key of a row: its item's url. */
    public String getFilename(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /**
     * Moves to the track before the current one in play order. From the first track it wraps to
     * the last when a repeat mode is on, and stays otherwise.
     */
    public void previous() {
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (position == 0 && repeatMode != RepeatMode.OFF) {
            currentIndex = indexAt(items.size() - 1);
        }
    }

    /**
     * Moves to the next track in play order and says whether there is one to play. When a track
     * ended with ONE_TRACK on, it stays on that track. After the last track it wraps to the
     * first when a repeat mode is on; with repeat OFF it stays and answers false.
     */
    public boolean advance(AdvanceReason reason) {
        int position = positionOf(currentIndex);
        if (position < 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        if (repeatMode != RepeatMode.OFF) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /** The item index at a position of the play order. */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** The position of an item index in the play order, or -1. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; ++position) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
     * types). The playlist manager's addTracks reads playlist entries from the server (on its
     * worker thread) while the main thread may cancel, so the state is volatile.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String link;
        public String artist;
        public String created;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the arrays as they are; a playlist entry stays one item (only
         * the playlist manager expands, see {@link #addTracks(String[], String[], String[], String[])}).
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioSourceMode.fromType(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, replacing each playlist entry by the tracks of the .m3u
         * file it names, read over HTTP. A playlist that cannot be read makes build() fail.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    AudioSourceMode mode = AudioSourceMode.fromType(types[i]);
                    if (mode == AudioSourceMode.PLAYLIST) {
                        items.addAll(readPlaylist(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], mode));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an extended M3U playlist: "#EXTINF:seconds,title" lines, each before its url. */
        private List<AudioItem> readPlaylist(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUrl = new URL(connection.getURL(), line).toString();
                        tracks.add(new AudioItem(trackUrl, (title != null ? title : trackUrl),
                                description, AudioSourceMode.FILE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        /** The playlist, or null when it was cancelled or a playlist entry could not be read. */
        public Playlist build() {
            pending = false;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.name = name;
            playlist.folder = name;
            playlist.id = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.link = link;
            playlist.artist = artist;
            playlist.created = created;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return pending;
        }

        /** Adding tracks now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist saved as a JSON file in the app's files directory, with the time it was written.
     * Read and written on a playlist manager's worker thread; the main thread may set state to
     * CANCELLED at any time, which a read then reports instead of its result.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
        public void read(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONObject json;
                FileInputStream in = context.openFileInput(filename);
                try {
                    json = new JSONObject(readText(in));
                } finally {
                    in.close();
                }
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            start();
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist last read (or the one given to the constructor). */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        private synchronized boolean start() {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        /** A cancel that came while running is kept. */
        private synchronized void finish(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("link", playlist.link);
            json.put("artist", playlist.artist);
            json.put("created", playlist.created);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("sourceMode", item.sourceMode.name());
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), AudioSourceMode.valueOf(entry.getString("sourceMode")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.link = json.optString("link", null);
            playlist.artist = json.optString("artist", null);
            playlist.created = json.optString("created", null);
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length() && i < playlist.order.length; ++i) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }
}
