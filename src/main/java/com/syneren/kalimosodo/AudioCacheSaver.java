package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap gives for FILENAME to that file in the app's
 * private files on its worker thread, then broadcasts SAVED, CANCELLED (no map is registered
 * under the name, so nothing was written) or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.syneren.kalimosodo.extra.FILENAME";
    private static final String BROADCAST = "com.syneren.kalimosodo.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Every start comes through ContextCompat.startForegroundService, so each one enters the
     * foreground at once; the notification goes when the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if(cacheMap != null)
        {
            try
            {
                cacheMap.write(this, filename);
                result = "SAVED";
            }
            catch(IOException ex)
            {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
