package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records KEY as downloaded and available at PATH in the cache
 * file named in AUDIO_CACHE_FILENAME, which need not be the one selected now. The map registered
 * under that name is changed when there is one (so it does not later overwrite the record), else
 * the file is read (a missing file starts empty); the result is written back to the file. Then
 * SAVED goes out with all the extras it was given, or ERROR when the file could not be read or
 * written.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.syneren.kalimosodo.extra.AUDIO_CACHE_FILENAME";
    private static final String BROADCAST = "com.syneren.kalimosodo.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with ContextCompat.startForegroundService, so each start enters the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.updating_audio_cache))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.syneren.kalimosodo.extra.KEY");
        String result;
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if(cacheMap == null)
            {
                cacheMap = new AudioCacheMap(null);
                try
                {
                    cacheMap.read(this, filename);
                }
                catch(FileNotFoundException ex)
                {
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.syneren.kalimosodo.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(this, filename);
            result = "SAVED";
        }
        catch(IOException | IllegalArgumentException ex)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
