/*
 * A thread-safe map from track URI to CacheItem, bounded by a capacity. The backing LinkedHashMap
 * keeps access order, so every get or put counts as a use, and each insert past the capacity
 * evicts the least recently used entry and deletes its cached file. The setters create an entry
 * when it is missing, change it under the lock, then report the status outside the lock. Maps can
 * be merged, written as one serialized map and read back; the cache folder is a static shared by
 * every map.
 */
package com.mivorio.dev58853.app253616;

import android.webkit.URLUtil;

import com.mivorio.dev58853.app253616.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI, with the files of cached tracks in one
 * cache folder shared by all maps. Holds at most its capacity of entries: the least recently used
 * entry goes first, its cached file is deleted and deleteCallback told. Every change to an entry
 * is reported to statusCallback. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Told of every file deleted by eviction, with the entry's URI, the full path and whether
     * File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /**
     * Capacity 0 means every put is evicted straight away: after the first put the size is 1,
     * which is more than 0, so the new entry goes again. EMPTY therefore never holds an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so setDirectory changes the folder for every map at once, including paths built
     * afterwards by existing maps.
     */
    private static String directory = "";

    /**
     * Called after each setter, outside the map's lock. Merge, readFrom and eviction never call
     * it.
     */
    StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * The third argument true selects access order, so get and put move an entry to the tail and
     * the head is the least recently used. For example, with capacity 2: put A, put B, get A, put
     * C leaves the size at 3, so B, now the eldest, is evicted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // A file is deleted only for an entry marked cached with a file name. The entry is
            // removed even if the deletion fails. This runs inside put, so the delete callback is
            // called while the map's lock is held.
            if (item.cached && item.fileName.length() > 0) {
                File file = new File(directory, item.fileName);
                boolean result = file.delete();
                if (deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), file.getAbsolutePath(), result);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the cache folder of all maps; AudioCacheService sets it when it is created.
     */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The path in the cache folder where the file of this URI is stored: the name guessed from the
     * URI, after the URI's hash so that tracks of the same name from different places don't meet.
     */
    public String makePath(String fromUri) {
        // The hash is written as 8 lowercase hex digits in two's complement, so a hash of 255
        // gives "000000ff_" and a hash of -1 gives "ffffffff_", each followed by the guessed name.
        String name = String.format("%08x_%s", fromUri.hashCode(), URLUtil.guessFileName(fromUri, null, null));
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * containsKey does not count as a use, so unlike the getters below it leaves the eviction
     * order unchanged.
     */
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * A missing URI gives CacheItem.empty() rather than null. A found item is the live object held
     * in the map, and the lookup moves it to the most recently used end.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * The cached file's path, or "" when the entry has no file name.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(directory, item.fileName).getAbsolutePath();
    }

    /**
     * Records the file of the entry by its name; the file is taken to be in the cache folder.
     */
    public void setPath(String fromUri, String path) {
        CacheStatus status;
        // itemFor may insert a new entry here and so evict another entry and delete its file. The
        // status is copied inside the lock so the report outside it matches this change.
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            item.fileName = new File(path).getName();
            status = item.status;
        }
        changed(fromUri, status);
    }

    public void setStatus(String fromUri, CacheStatus status) {
        synchronized (this) {
            itemFor(fromUri).status = status;
        }
        // The report is sent after the lock is released, so a listener that is slow or calls back
        // into the map does not keep other threads out.
        changed(fromUri, status);
    }

    public void setCached(String fromUri, boolean cached) {
        CacheStatus status;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            item.cached = cached;
            status = item.status;
        }
        changed(fromUri, status);
    }

    public void setProgress(String fromUri, int progress) {
        CacheStatus status;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            item.progress = progress;
            status = item.status;
        }
        changed(fromUri, status);
    }

    /**
     * Sets progress and status together, with one report instead of the two that separate setters
     * would send.
     */
    public void setState(String fromUri, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            item.progress = progress;
            item.status = status;
        }
        changed(fromUri, status);
    }

    /**
     * Adds the other map's entries that this map lacks; the entries this map holds stay as they are.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries as one serialized map of URI to CacheItem.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(new LinkedHashMap<>(items));
        objectOut.flush();
    }

    /**
     * Adds the entries written by writeTo.
     */
    @SuppressWarnings("unchecked")
    public synchronized void readFrom(InputStream in) throws IOException {
        try {
            // putAll inserts one entry at a time in the written order. An entry that is already
            // present is replaced, and going past the capacity evicts the oldest entries as they
            // come. A stored class that cannot be found is rethrown as an IOException.
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers must hold this map's lock. A missing URI gets a new CacheItem, which can evict the
     * least recently used entry.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheStatus status) {
        if (statusCallback != null) statusCallback.onStatusChanged(fromUri, status);
    }
}
