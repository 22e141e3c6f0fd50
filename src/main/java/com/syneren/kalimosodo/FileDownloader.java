package com.syneren.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, sending
 * ACCEPT_HEADER as the Accept header and refusing a response whose MIME type is among
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast carries all the request's
 * extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT among them).
 * CANCEL is acted on in onStartCommand on the main thread: it cancels the queued or running
 * download of its FROM_URI. A file left incomplete is deleted.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.syneren.kalimosodo.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.syneren.kalimosodo.FileDownloader.broadcast.";
    private static final String EXTRA = "com.syneren.kalimosodo.extra.";

    /**
     * Uris of the downloads queued or running, each with whether it has been cancelled.
     */
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if(ACTION_CANCEL.equals(intent.getAction()))
            downloads.replace(fromUri, true);
        else
            downloads.put(fromUri, false);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String result, errorMessage = null;
        try
        {
            result = download(intent, fromUri, new File(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
        catch(IOException ex)
        {
            result = "ERROR";
            errorMessage = getString(R.string.download_failed, fromUri, ex.getMessage());
        }
        downloads.remove(fromUri);

        Intent broadcast = createBroadcast(intent, result);
        if(errorMessage != null)
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean isCancelled(String fromUri)
    {
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    private Intent createBroadcast(Intent request, String result)
    {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    /**
     * Returns DOWNLOADED or CANCELLED; an HTTP status other than 200, a refused MIME type or an
     * I/O failure throws with the message to report. PROGRESS goes out about every percent (every
     * 64 KB at least).
     */
    private String download(Intent intent, String fromUri, File file) throws IOException
    {
        if(isCancelled(fromUri))
            return "CANCELLED";
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));

        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
                throw new IOException(code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException(getString(R.string.download_unacceptable_type, mimeType));

            long total = connection.getContentLengthLong(), done = 0, next = 0;
            boolean complete = false;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for(int count; (count = in.read(buffer)) >= 0; )
                {
                    if(isCancelled(fromUri))
                        return "CANCELLED";
                    out.write(buffer, 0, count);
                    done += count;
                    if(done >= next)
                    {
                        Intent progress = createBroadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                        next = done + Math.max(total / 100, 65536);
                    }
                }
                complete = true;
            }
            finally
            {
                if(!complete)
                    file.delete();
            }
            return "DOWNLOADED";
        }
        finally
        {
            connection.disconnect();
        }
    }
}
