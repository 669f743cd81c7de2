package com.evrerel.app;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file: a CacheItem per item url, at most `capacity` of them (the least
 * recently used record goes first, and its downloaded file is deleted with it). Every state set
 * is told to statusListener. Saved to and read from the cache file as JSON. Safe to use from the
 * saver's and updater's worker threads.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Where the downloaded files go, under the app's own folder of the shared storage. */
    private static final String DIRECTORY = "Android/data/com.evrerel.app/files/audio_cache";

    public FileDeleteCallback deleteCallback;
    public CacheSession.StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Told of each file the map deletes on its own (when it drops a record to stay within its
     * capacity).
     */
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<>(16, 0.75f, true);
    }

    /** Takes every record of other, replacing the records of the same urls. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** Sets the kept-file flag; a change counts as a change of the item, told as its state. */
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.pinned != downloaded) {
                item.pinned = downloaded;
                state = item.state;
            }
        }
        if (state != null)
            notifyStatus(uri, state);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized void setFilePath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.path = path != null ? path : "";
        item.fileName = new File(item.path).getName();
    }

    /**
     * The path of the file of the item with this url, or of the item whose file has this name;
     * "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        for (CacheItem other : items.values())
            if (key.equals(other.fileName))
                return other.path;
        return "";
    }

    /** The path of the file of the item with this url, "" when there is none. */
    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * A path in the cache directory for the url's file: the url's last segment, made unique by
     * the url's hash.
     */
    public String createFilePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    final synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("url", entry.getKey());
            json.put("state", item.state.name());
            json.put("pinned", item.pinned);
            json.put("path", item.path);
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /** Reads a map saved by toJson; a state name it does not know is an error. */
    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown state " + object.getString("state"));
            }
            item.pinned = object.getBoolean("pinned");
            item.path = object.getString("path");
            item.fileName = new File(item.path).getName();
            item.progress = object.getInt("progress");
            map.put(object.getString("url"), item);
        }
        return map;
    }

    /** The item of the url, created when missing. Called with the lock held. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /** Adds or replaces a record, then drops the least recently used ones beyond capacity. */
    private synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            if (eldest.getValue() == item)
                continue;
            it.remove();
            String path = eldest.getValue().path;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onFileDeleted(eldest.getKey(), path, success);
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }
}
