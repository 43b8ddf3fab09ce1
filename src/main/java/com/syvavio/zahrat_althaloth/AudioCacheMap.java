package com.syvavio.zahrat_althaloth;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state (CacheItem) of each track, keyed by the track's address.
 * Thread-safe: CacheSyncTask reads and updates it from a background thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Shared instance; an entry written into it is seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Changing VERSION makes read() refuse files written with the old layout.
     */
    private static final int VERSION = 1;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies in the entries of other; they win over this map's entries for the same key.
     * A replaced entry's file is deleted when the new entry names another file.
     */
    final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            // Entries are copied, so later changes to other do not reach this map.
            CacheItem item = copy(entry.getValue());
            CacheItem old = items.get(key);
            // Only an old entry that has a file can lose that file or hand it on.
            if (old != null && old.filename.length() > 0) {
                if (item.filename.length() == 0) {
                    // the newer entry knows no file: keep the downloaded one
                    item.filename = old.filename;
                    // keep carries over, so a file once kept stays kept.
                    item.keep = item.keep || old.keep;
                } else if (!item.filename.equals(old.filename)) {
                    File file = new File(getDirectory(), old.filename);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onDeleted(key, file.getPath(), deleted);
                        }
                    }
                }
            }
            items.put(key, item);
        }
    }

    final boolean containsKey(String key) {
        // A null key counts as absent rather than as an error.
        return key != null && items.containsKey(key);
    }

    /** the entry for key, or CacheItem.empty() when there is none */
    final CacheItem get(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Callers read fields straight off the result, so a missing key gives CacheItem.empty()
        // rather than null.
        return item != null ? item : CacheItem.empty();
    }

    final CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    final void setStatus(String key, CacheItem.Status status) {
        // Setting a status creates the entry when it is missing; a null or empty key does nothing.
        CacheItem item = entry(key);
        // The listener hears only real changes: the same status set twice fires once.
        if (item != null && item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    final void setKeep(String key, boolean keep) {
        CacheItem item = entry(key);
        if (item != null) {
            item.keep = keep;
        }
    }

    final void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** true when the key has a file that is kept */
    final boolean isCached(String key) {
        CacheItem item = get(key);
        // A file name alone is not enough; a file not marked keep counts as not cached.
        return item.filename.length() > 0 && item.keep;
    }

    /**
     * The full path of the key's file; a bare file name of a cached entry
     * resolves to its full path as well. "" when there is none.
     */
    final String getPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        // First tried as a key.
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
        }
        // Then as a bare file name, by scanning every entry.
        for (CacheItem other : items.values()) {
            if (keyOrFileName.equals(other.filename)) {
                return new File(getDirectory(), other.filename).getPath();
            }
        }
        return "";
    }

    /** stores the file name of the full path for key */
    final void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (item != null) {
            // Only the last path part is stored, e.g. /x/y/abc.mp3 stores abc.mp3; the folder
            // always comes from getDirectory(). A null path clears it.
            item.filename = path != null ? new File(path).getName() : "";
        }
    }

    /** the folder of the app's downloads on external storage */
    static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "zahrat_althaloth/audio").getPath();
    }

    /** the full path in getDirectory() for key; always the same for the same key */
    static String createPath(String key) {
        String name = key;
        int end = name.length();
        // Query and fragment are cut off; a '#' that comes before the '?' ends the name first.
        int q = name.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = name.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 64 characters, so the extension survives.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // The hash of the full key keeps apart addresses that end in the same file name.
        // String.hashCode is fixed, so the path is stable.
        String hash = Integer.toHexString(key.hashCode());
        // An empty name, e.g. from a key ending in '/', leaves just the hash.
        return new File(getDirectory(), name.length() > 0 ? hash + "_" + name : hash).getPath();
    }

    /** writes the cache-file format: version, count, then per entry key, filename, status, keep, progress */
    final void write(DataOutputStream out) throws IOException {
        // Snapshot first, so the count written matches the entries written even if the map changes
        // meanwhile.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // writeUTF throws an IOException for strings over 65535 encoded bytes, e.g. a very
            // long key.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            // Status is stored by name; renaming a Status constant makes read() refuse older
            // files.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.keep);
            out.writeInt(item.progress);
        }
    }

    /** reads a map written by write(); no listeners are told */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        // A file of any other version is refused whole.
        if (in.readInt() != VERSION) {
            throw new IOException("unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            try {
                // An unknown status name becomes an IOException, like any other broken file.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.keep = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /** the entry for key, created when missing; null for no key */
    private CacheItem entry(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent keeps a single entry when two threads create the same key at once; the
            // later thread uses the earlier one's entry.
            CacheItem raced = items.putIfAbsent(key, item);
            if (raced != null) {
                item = raced;
            }
        }
        return item;
    }

    /**
     * Copies field by field; a field added to CacheItem must also be added here and in write and
     * read.
     */
    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.keep = from.keep;
        item.filename = from.filename;
        item.status = from.status;
        item.progress = from.progress;
        return item;
    }
}
