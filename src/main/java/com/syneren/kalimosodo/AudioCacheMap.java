package com.syneren.kalimosodo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the remote uri. Cached files live in one
 * directory (getDirectory); an entry keeps only its file's name. The methods are synchronized
 * because the saver and the updater read and write a map on their worker threads.
 */
public class AudioCacheMap
{
    /**
     * Shared empty map; it is only compared against and never given listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when setPath replaces a file and the old one has been deleted, or could not be.
     */
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the uri, created READY when missing.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if(item == null)
        {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * True when the uri has an entry whose file is marked available.
     */
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.available;
    }

    /**
     * The entry itself, or a new empty item (not added) when the uri has none.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Full path of the uri's cached file, or "" when it has none.
     */
    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0 ?
                new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * Records the file for the uri. A different file recorded before is deleted and the delete
     * listener is told the outcome.
     */
    public synchronized void setPath(String uri, String path)
    {
        String oldPath = getPath(uri);
        item(uri).fileName = new File(path).getName();
        File oldFile = new File(oldPath);
        if(oldPath.length() > 0 && !oldPath.equals(getPath(uri)) && oldFile.exists())
        {
            boolean deleted = oldFile.delete();
            if(deleteListener != null)
                deleteListener.onDeleted(uri, oldPath, deleted);
        }
    }

    /**
     * The path in getDirectory() that the uri's download goes to: its last path segment after a
     * hash of the whole uri, so that uris ending alike do not share a file.
     */
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's cache folder on external storage (where the system puts getExternalCacheDir()),
     * with "audio" below it.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syneren.kalimosodo/cache/audio").getPath();
    }

    /**
     * Tells the status listener when the status changes.
     */
    public void setStatus(String uri, CacheItem.Status status)
    {
        synchronized(this)
        {
            CacheItem item = item(uri);
            if(item.status == status)
                return;
            item.status = status;
        }
        if(statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        item(uri).available = cached;
    }

    public synchronized void setProgress(String uri, int percent)
    {
        item(uri).progress = percent;
    }

    public synchronized void setPosition(String uri, int ms)
    {
        item(uri).position = ms;
    }

    /**
     * Adds copies of the other map's entries for uris this map does not hold; entries already
     * here are kept as they are.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized(other)
        {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem item = entry.getValue(), copy = CacheItem.empty();
                copy.status = item.status;
                copy.available = item.available;
                copy.fileName = item.fileName;
                copy.progress = item.progress;
                copy.position = item.position;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : copies.entrySet())
            {
                if(!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name: the entry count, then per entry the
     * uri and the item's fields.
     */
    public synchronized void write(Context context, String filename) throws IOException
    {
        try(DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.available);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
    }

    /**
     * Reads the app's private file of that name, in the form write gives, adding its entries to
     * (or replacing them in) this map. A missing file throws FileNotFoundException; an unknown
     * status name throws IllegalArgumentException.
     */
    public synchronized void read(Context context, String filename) throws IOException
    {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            for(int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = CacheItem.empty();
                String uri = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.position = in.readInt();
                items.put(uri, item);
            }
        }
    }
}
