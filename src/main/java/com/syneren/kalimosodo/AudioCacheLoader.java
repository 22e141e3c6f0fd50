package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in FILENAME from the app's private files into a new AudioCacheMap on
 * its worker thread, registers the map with AudioCacheService.putCacheMap under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename. MERGE_AND_DELETE is echoed when
 * the request carried it.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.syneren.kalimosodo.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.syneren.kalimosodo.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.syneren.kalimosodo.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try
        {
            cacheMap.read(this, filename);
            AudioCacheService.putCacheMap(filename, cacheMap);
            result = "LOADED";
        }
        catch(FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | IllegalArgumentException ex)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if(intent.hasExtra(EXTRA_MERGE_AND_DELETE))
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
