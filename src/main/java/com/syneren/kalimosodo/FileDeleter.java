package com.syneren.kalimosodo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the main thread and reports whether it
 * was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    /**
     * Called on the main thread once the deletion has been tried.
     */
    public interface DeleteCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onComplete(deleted);
    }
}
