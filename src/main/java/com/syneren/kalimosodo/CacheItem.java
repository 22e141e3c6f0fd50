package com.syneren.kalimosodo;

/**
 * One entry of an AudioCacheMap: the state of a remote track's cached copy.
 */
public class CacheItem
{
    /**
     * READY means not downloaded (or nothing going on); QUEUED to CANCELLED and ERROR follow a
     * download; PLAYING to STOPPED follow the player for the track.
     */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.READY;
    /**
     * True while the downloaded file is believed to be on disk.
     */
    public boolean available;
    /**
     * Name of the cached file inside the cache directory; empty when there is none.
     */
    public String fileName = "";
    /**
     * Download progress in percent.
     */
    public int progress;
    /**
     * Saved playback position in milliseconds.
     */
    public int position;

    /**
     * A new item with nothing cached.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
