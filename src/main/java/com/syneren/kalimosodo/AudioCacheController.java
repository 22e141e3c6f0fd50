package com.syneren.kalimosodo;

/**
 * What an audio cache offers its users: AudioCacheService implements it, and its maps report
 * status changes through the nested StatusListener.
 */
public interface AudioCacheController
{
    /**
     * Told of every change of a cached uri's download or playback status.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
