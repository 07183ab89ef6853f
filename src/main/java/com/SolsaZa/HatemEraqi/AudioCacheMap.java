/*
 * Keeps one CacheItem per track URI in a HashMap and reports status changes to a single listener.
 * Getters never return a null item: an unknown URI reads as CacheItem.empty(), while setters
 * create the entry first. writeTo and readFrom define one byte format, used both for the cache
 * file and for the parcel, so the two always stay in step.
 */
package com.SolsaZa.HatemEraqi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of AudioCacheService, by track URI. A setter creates the entry it needs.
 * Synchronized, because the screens' sync tasks use it from a worker thread. Travels in intents
 * to and from AudioCacheSaver and AudioCacheLoader; its listener stays behind.
 */
final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    @Override
    public synchronized void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized itself. It is reached only from the synchronized setters, and from readFrom
     * on a map no other thread can see yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        // An unknown URI reads as the empty item rather than throwing.
        return getItem(uri).isDownloaded();
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public synchronized String getPartialPath(String uri) {
        // It differs from createFilePath's result only by the .part suffix, so both files share a
        // name and a directory.
        return createFilePath(uri) + ".part";
    }

    /**
     * The file for uri in the cache directory: a name made from the URI's hash, with the URI's
     * extension.
     */
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode())
            + (dot != -1 ? name.substring(dot) : "");
    }

    @Override
    public String getCacheDirectory() {
        // This is under the external storage root, apart from the app's private files where
        // AudioCacheSaver stores the map itself.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.SolsaZa.HatemEraqi/cache").getPath();
    }

    @Override
    public synchronized CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized void setStatus(String uri, CacheItemStatus status) {
        CacheItem item = entry(uri);
        // Setting the status an item already has does nothing, so the listener hears only real
        // changes.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                // Called on the caller's thread while this map's lock is held.
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public synchronized void setProgressStatus(String uri, int progress, CacheItemStatus status) {
        // Progress is stored first, so a listener that looks the item up during onStatusChanged
        // already sees it. setProgress alone never notifies.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so hasItem stays false for this URI.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the entries for AudioCacheSaver.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: an int count, then per entry the URI, the status name and the file path as
        // modified UTF-8, the progress int and the downloaded boolean. readFrom must read in
        // exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads what writeTo wrote, for AudioCacheLoader.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a count larger than the data ends in an
        // EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            // valueOf throws IllegalArgumentException for a name with no matching constant.
            item.status = CacheItemStatus.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * In a parcel the entries travel as the bytes that writeTo makes.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw a checked exception, so an IOException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // writeByteArray also stores the length, which createByteArray reads back below.
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // This goes through readFrom, so the result has no listener until a receiver sets
                // one.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
