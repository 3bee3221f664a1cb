/*
 * Keeps per-URI download state: path, status, progress and a downloaded flag. The state lives in a
 * LinkedHashMap ordered by access, so lookups move an entry to the end and trim can evict from the
 * front. Every setter goes through the private item() helper, so setting anything on an unknown
 * key adds it and may evict the oldest entry. The map round-trips through toJson and readJson,
 * which is how the loader, saver and updater services persist it. mergeFrom copies entries between
 * maps without holding both locks at once.
 */
package com.oblarix.nussadanrara;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * Index of cached audio files keyed by source URI. Past its capacity the least
 * recently used entry is dropped and its file deleted. The methods are
 * synchronized: the loader, saver and updater services use maps on their
 * worker threads.
 */
public class AudioCacheMap {

    /*
     * Told of an entry dropped past capacity; removed is true when its file
     * is gone.
     */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean removed);
    }

    /*
     * Placeholder for "no map".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setStatus call, including those made through setProgress; when null, no one is
     * told.
     */
    StatusListener statusListener;

    RemovalListener removalListener;

    /**
     * The most entries kept; trim cuts the map back to this after each insertion.
     */
    private final int capacity;

    /*
     * Entries in access order, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /*
     * The entry for a key, added if not yet held.
     */
    private CacheItem item(String key) {
        // Not synchronized itself. It is called only from synchronized methods, which already hold
        // this map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // For capacity 1 or more, the new entry sits at the most recent end, so trim evicts
            // older ones. With capacity 0 it evicts the new entry as well, and the returned item
            // is no longer in the map.
            trim();
        }
        return item;
    }

    /*
     * Drop least recently used entries past capacity, deleting their files.
     */
    private void trim() {
        // Removing through the iterator drops entries mid-iteration without a
        // ConcurrentModificationException. For example, size 11 with capacity 10 removes only the
        // eldest entry.
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem eldest = iterator.next();
            iterator.remove();
            File file = new File(eldest.path);
            // An entry with no path, or whose file is already gone, counts as removed; otherwise
            // removed is the result of delete. The entry leaves the map even when the delete
            // fails.
            boolean removed = eldest.path.isEmpty() || !file.exists() || file.delete();
            if (removalListener != null) {
                removalListener.onRemoved(eldest.key, eldest.path, removed);
            }
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /*
     * A copy of the entry, or CacheItem.empty() for a key not held.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Hands out a new CacheItem built from the held one rather than the held object itself.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /*
     * Status of the entry; READY for a key not held.
     */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener runs while this map's lock is held, on the caller's thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /*
     * Progress is reported while downloading, so it sets that status.
     */
    synchronized void setProgress(String key, int progress) {
        setProgress(key, progress, CacheItem.Status.DOWNLOADING);
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // Progress is stored before the status, so a status listener that reads the entry back
        // sees the new progress.
        setStatus(key, status);
    }

    synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /*
     * True when the entry's downloaded flag is set.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /*
     * Path of the entry's file; empty for a key not held.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        // A null path is stored as empty, so trim, getKey and toJson always get a string.
        item(key).path = path != null ? path : "";
    }

    /*
     * The key whose file has this name; empty if none has.
     */
    synchronized String getKey(String fileName) {
        for (CacheItem item : items.values()) {
            // Only the last path segment is compared. If files in different folders share a name,
            // the first entry in access order wins, least recently used first.
            if (!item.path.isEmpty() && new File(item.path).getName().equals(fileName)) {
                return item.key;
            }
        }
        return "";
    }

    /*
     * The download folder, under java.io.tmpdir (the app's cache directory on
     * Android).
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /*
     * Create a new, empty file in the directory for a key's download, keeping
     * the extension of the key's last path segment. Empty if it can't be made.
     */
    String createTempPath(String key) {
        // Cuts at the first ? or #, then keeps the text after the last slash. For example, the key
        // a/b/song.mp3?x=1 gives song.mp3, and then the suffix .mp3.
        String name = key.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // No dot, more than eight characters after it, or a non-alphanumeric character gives null,
        // and createTempFile then uses its default .tmp suffix.
        String suffix = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,8}") ? name.substring(dot) : null;
        try {
            // createTempFile throws an IOException when the directory is missing or can't be
            // written, and the empty string is returned then.
            return File.createTempFile("audio", suffix, new File(getDirectory())).getPath();
        } catch (IOException e) {
            return "";
        }
    }

    /*
     * Copy in the other map's entries, replacing entries with the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock and inserted under this map's lock. The
        // two locks are never held together, so two maps merging into each other can't deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // put replaces an entry with the same key and moves it to the most recent end.
                // Trimming after each put evicts this map's older entries, and earlier copies too
                // when there are more copies than capacity.
                items.put(item.key, item);
                trim();
            }
        }
    }

    /*
     * The entries as a JSON array, least recently used first.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("key", item.key);
            object.put("path", item.path);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            object.put("downloaded", item.downloaded);
            array.put(object);
        }
        return array.toString();
    }

    /*
     * Add the entries of a JSON array written by toJson().
     */
    synchronized void readJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Goes through item(), so a key already held is updated in place and a new key may
            // evict older ones. For a key repeated in the array, the last element's values win. An
            // exception midway leaves the entries read before it in the map.
            CacheItem item = item(object.getString("key"));
            item.path = object.getString("path");
            try {
                // An unknown status name is rethrown as a JSONException, so callers handle it with
                // the other parse errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status " + object.getString("status"));
            }
            item.progress = object.getInt("progress");
            item.downloaded = object.getBoolean("downloaded");
        }
    }
}
