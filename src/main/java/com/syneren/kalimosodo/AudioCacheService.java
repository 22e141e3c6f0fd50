/*
 * Tracks which remote audio files are cached on the device and coordinates helper services that
 * download files and that save, load and update the cache index. Requests arrive as start intents
 * through onStartCommand or as direct calls; they change the current AudioCacheMap and start
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater by intent. Those services
 * report back through local broadcasts, which the four inner receivers turn into map status
 * changes and re-broadcast as this service's own actions. The service stays in the foreground
 * while activeDownloads is above zero; when the count drops to zero it saves the index if anything
 * changed and leaves the foreground. Maps are shared with the helper services through a static
 * registry keyed by cache file name, and onCreate must run before any other method because it
 * creates broadcastManager and registers the receivers.
 */
package com.syneren.kalimosodo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started or bound service that owns the current cache map. Its start actions, extras and
 * broadcast actions are the string constants declared further down.
 */
public class AudioCacheService extends Service
        implements AudioCacheController
{
    /**
     * Created in onCreate; every broadcast this class sends goes through it, so sending before
     * onCreate fails on a null reference.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set back to
     * null in onDestroy; the null checks keep a second onCreate from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is cacheMap. Save and load requests without a file name
     * fall back to it, and each download intent carries it so results can be matched to the
     * foreground cache.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds. lastChangeTime moves on every map status change and on loads;
     * lastSaveTime moves only when the saver confirms SAVED for the file being saved.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Name of the load in flight, or empty. startLoad refuses to start a second load of the same
     * name until a loader result clears it.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty. startSave refuses a second save of the same name until
     * SAVED, CANCELLED or ERROR from the saver clears it.
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends; each saver outcome starts it and resets it to
     * empty, and startLoad clears it when it starts that same name.
     */
    private String pendingFilename = "";

    /**
     * Incremented once per download started in enqueueDownload and decremented when a pending or
     * foreground download ends. It is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading, created lazily and set back to null when its last entry is
     * removed, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's delete results into broadcasts: DELETED with both URI and path on success,
     * otherwise ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted)
        {
            if(deleted)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * True only if something changed after the last confirmed save; for example a change at 1000
     * ms and a save at 900 ms gives true, while equal times give false.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use, and because it is a set, adding a URI twice keeps one
     * entry.
     */
    private void addPending(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Null-safe: with no set or a null key the answer is false, without any lookup.
     */
    boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Plain request: honours an existing cached copy, no autoplay, no PendingIntent.
     */
    public boolean download(String fromUri)
    {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Set in onCreate and used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is created once and reused, so each later setContentText or setProgress call
     * changes the same builder and carries over into the next build. Its channel id must match the
     * channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a new
     * download was started. It returns false when there is no map, the URI is null or empty, or no
     * network is available. With overwrite set, the cached copy is ignored and a new download is
     * attempted.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
    {
        // A duplicate request for a pending URI starts nothing and leaves the counter and the
        // foreground state untouched.
        if(isPending(fromUri))
            return true;

        // The notification is built before the decision. The empty content text clears a file name
        // that an earlier progress update left on the shared builder.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // From here doDownload narrows step by step; each later check runs only if the earlier
        // ones passed.
        boolean doDownload = cacheMap != null && fromUri != null && fromUri.length() > 0;
        if(doDownload && !overwrite && (cacheMap.isCached(fromUri)))
        {
            String toPath = cacheMap.getPath(fromUri);
            // The map may mark an item cached while its file is gone; in that case this branch is
            // skipped and the item is downloaded again.
            if((new File(toPath)).exists())
            {
                // A cache hit only resets the status and announces the existing path. It does not
                // touch activeDownloads or the foreground state.
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Connectivity is tested after the cache lookup, so a cached item is reported even while
        // offline.
        if(doDownload)
            doDownload = (ConnectivityChecker.isAvailable());

        if(doDownload)
        {
            // Every download started counts one active download and puts the service in the
            // foreground under the same id that progress updates later reuse.
            activeDownloads++;
            // Before Android O this call needs no channel; from O on it relies on the channel
            // created in onCreate.
            startForeground(R.id.audio_download_notification, notification);

            // The directory is created before the path is assigned so the downloader can write
            // into it; mkdirs has no effect when the directory already exists.
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();

            // A fresh path is stored in the map and then read back for the intent, so the map and
            // the downloader agree on where the file goes.
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
            downloadIntent.putExtra("com.syneren.kalimosodo.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader echoes this name back in its broadcasts, where FileDownloaderReceiver
            // compares it with currentFilename.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if(autoPlayIntent != null)
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            // The downloader is sent false here whatever overwrite was; overwrite only decides
            // whether the cached copy above is honoured.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            // Responses of type text/html are listed as unacceptable while the Accept header asks
            // for audio.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.syneren.kalimosodo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(downloadIntent);
            // The URI is marked pending after the downloader is started, and from then on repeat
            // requests return early at the top.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a map exists, the name is non-empty, a network is available and the
     * map marks the item cached. The file itself is deleted asynchronously, so true means the
     * request was accepted, not that the file is gone.
     */
    public boolean deleteCache(final String filename)
    {
        boolean doDelete = (cacheMap != null);
        if(doDelete && (filename == null || filename.length() == 0))
            doDelete = false;
        if(doDelete)
            doDelete = ConnectivityChecker.isAvailable();
        if(doDelete)
            doDelete = cacheMap.isCached(filename);

        if(doDelete)
        {
            final String toPath = cacheMap.getPath(filename);
            // An empty or null path still returns true but changes nothing in the map.
            if(toPath != null && toPath.length() > 0)
            {
                boolean fileExists = (new File(toPath)).exists();
                if(fileExists)
                {
                    // The callback runs when FileDeleter finishes: on success the item is marked
                    // not cached, set to READY and DELETED is broadcast; on failure only an error
                    // message goes out and the map is left as it was.
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if(success)
                            {
                                cacheMap.setCached(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, toPath);
                            }
                            else
                            {
                                broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    fileDeleter.execute(toPath);
                }
                else
                {
                    // The file is already missing, so the map is corrected right away and nothing
                    // is broadcast.
                    cacheMap.setCached(filename, false);
                    cacheMap.setStatus(filename, CacheItem.Status.READY);
                }
            }
        }

        return doDelete;
    }

    /**
     * Optional outside listener; mapStatusListener forwards each status change to it when it is
     * not null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * The status travels as its enum name, so receivers have to map the string back to
     * CacheItem.Status.
     */
    private Intent createStatusChangeIntent(String filename, CacheItem.Status status)
    {
        final String STATUS_CHANGE = "com.syneren.kalimosodo.AudioCache.broadcast.STATUS_CHANGE";
        final String EXTRA_STATUS = "com.syneren.kalimosodo.extra.STATUS";
        final String EXTRA_FILE = "com.syneren.kalimosodo.extra.FILE";

        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        return intent;
    }

    /**
     * After onDestroy cacheMap is null, so this and the accessors below fall back to empty or
     * false results instead of throwing.
     */
    public CacheItem getCacheItem(String fromUri)
    {
        return cacheMap != null ?
                cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Asks the map's contains, not isCached, so the result depends on the entry being present
     * rather than on its cached flag.
     */
    public boolean isDownloaded(String fromUri)
    {
        return cacheMap != null ?
                cacheMap.contains(fromUri) : false;
    }

    public boolean isCached(String fromUri)
    {
        return cacheMap != null ?
                cacheMap.isCached(fromUri) : false;
    }

    /**
     * The setters below write into the current map only; with no map they do nothing.
     */
    public void setProgress(String fromUri, int percent)
    {
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, percent);
    }

    public void setAvailable(String fromUri, boolean available)
    {
        if(cacheMap != null)
            cacheMap.setCached(fromUri, available);
    }

    public void setStatus(String fromUri, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public String getCachePath(String fromUri)
    {
        return cacheMap != null ?
                cacheMap.getPath(fromUri) : "";
    }

    /**
     * Stores the saved playback position (ms) of the uri in the map.
     */
    public void setPosition(String fromUri, int ms)
    {
        if(cacheMap != null)
            cacheMap.setPosition(fromUri, ms);
    }

    /**
     * Path of the named file in the cache directory.
     */
    public String getFilePath(String fileName)
    {
        // Returns an empty string when no map is present, so callers have to handle a path that
        // names no file.
        return cacheMap != null ?
                new File(cacheMap.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Field initializers run in textual order, so mapDeleteListener, declared above, is already
     * set here; mapStatusListener comes later, which is why onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Static, so it outlives a single service instance within the process. It maps cache file
     * names to maps and is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every status change stamps lastChangeTime, which makes the next saveIfChanged write the
     * index, then broadcasts STATUS_CHANGE and calls the outside listener if there is one.
     */
    final private AudioCacheController.StatusListener mapStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(createStatusChangeIntent(fromUri, status));
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Returning true asks the framework to call onRebind, not onBind, when clients bind again
     * after all of them unbound.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets up, in order, the broadcast manager, the notification channel, the map and its
     * listener, and then the four receivers; later methods rely on each of these.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id matches the one in
        // getNotificationBuilder and the low importance keeps progress updates silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left null by onDestroy or set to the shared EMPTY map is replaced, so status
        // changes never land on a shared placeholder.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = mapStatusListener;

        // Each receiver listens only to its helper's actions with the default category, which
        // matches the category the helpers' broadcasts are expected to carry.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syneren.kalimosodo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syneren.kalimosodo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syneren.kalimosodo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syneren.kalimosodo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syneren.kalimosodo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syneren.kalimosodo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFilename, so a save recorded
                // before a restart cannot block new saves.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syneren.kalimosodo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syneren.kalimosodo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * intent.getAction() is followed by equals, so each start intent must carry an action. START
     * and SET_ITEM do no work beyond making sure the service and its receivers exist.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(ACTION_START))
        {
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename; if that is empty too,
            // startSave ignores the request.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it,
            // the save always runs.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges())
            {
                saveFile(filename);
            }
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            startLoad(filename);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The start-intent extras map directly onto enqueueDownload; missing booleans default
            // to false and a missing PendingIntent to null.
            enqueueDownload(fromUri,
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if(action.equals(ACTION_DELETE))
        {
            // Deletion is keyed by the source URI under EXTRA_FROM_URI, the same key that download
            // requests use.
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(filename);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless more
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no helper result reaches the map while it is being
     * released. The save is started before cacheMap is set to null, because startSave needs the
     * map and publishes it to the registry for the saver.
     */
    public void onDestroy() {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            // Detaching both listeners keeps a map still held by the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Start actions and extras that onStartCommand understands; those that are only private here
     * are built elsewhere by name alone.
     */
    final private static String ACTION_START =
            "com.syneren.kalimosodo.AudioCache.action.START";
    final private static String EXTRA_FILENAME =
            "com.syneren.kalimosodo.extra.FILENAME";

    final private static String
            ACTION_SAVE_CACHE = "com.syneren.kalimosodo.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.syneren.kalimosodo.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.syneren.kalimosodo.AudioCache.action.SET_ITEM",
            EXTRA_ONLY_IF_CHANGED =
            "com.syneren.kalimosodo.extra.ONLY_IF_CHANGED";

    /**
     * Public start actions and extras used by callers that start this service or read its
     * broadcasts.
     */
    final public static String ACTION_DOWNLOAD =
            "com.syneren.kalimosodo.AudioCache.action.DOWNLOAD";

    final public static String ACTION_DELETE =
            "com.syneren.kalimosodo.AudioCache.action.DELETE";

    final public static String EXTRA_FROM_URI =
            "com.syneren.kalimosodo.extra.FROM_URI";
    final public static String EXTRA_TO_PATH =
            "com.syneren.kalimosodo.extra.TO_PATH";
    final public static String EXTRA_OVERWRITE =
            "com.syneren.kalimosodo.extra.OVERWRITE";
    final public static String EXTRA_AUTOPLAY =
            "com.syneren.kalimosodo.extra.AUTOPLAY";
    final public static String EXTRA_AUDIO_CACHE_FILENAME =
            "com.syneren.kalimosodo.extra.AUDIO_CACHE_FILENAME";
    final public static String EXTRA_AUTOPLAY_INTENT =
            "com.syneren.kalimosodo.extra.AUTOPLAY_INTENT";
    final private static String EXTRA_TIMESTAMP =
            "com.syneren.kalimosodo.extra.TIMESTAMP";

    /**
     * Broadcast actions sent through the local broadcast manager; ERROR carries EXTRA_FILE and may
     * carry EXTRA_ERROR_MESSAGE.
     */
    final public static String ACTION_DOWNLOADING =
            "com.syneren.kalimosodo.AudioCache.broadcast.DOWNLOADING";
    final public static String ACTION_DOWNLOADED =
            "com.syneren.kalimosodo.AudioCache.broadcast.DOWNLOADED";
    final public static String ACTION_LOADED =
            "com.syneren.kalimosodo.AudioCache.broadcast.LOADED";
    final public static String ACTION_CANCELLED =
            "com.syneren.kalimosodo.AudioCache.broadcast.CANCELLED";
    final public static String ACTION_DELETED =
            "com.syneren.kalimosodo.AudioCache.broadcast.DELETED";
    final public static String ACTION_ERROR =
            "com.syneren.kalimosodo.AudioCache.broadcast.ERROR";

    final public static String ACTION_SAVED =
            "com.syneren.kalimosodo.AudioCache.broadcast.SAVED";

    final public static String ACTION_ALREADY_IN_CACHE =
            "com.syneren.kalimosodo.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Saves the current file only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged()
    {
        if(hasChanges())
        {
            startSave(currentFilename, cacheMap);
        }
    }

    void saveFile(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Skips an empty name, a null map, or a file whose save is still running. The map is published
     * in the static registry under the file name before the saver starts; the intent itself
     * carries only the name.
     */
    private void startSave(String filename, AudioCacheMap cacheMapToSave)
    {
        if(filename == null || filename.length() == 0 ||
                cacheMapToSave == null || filename.equals(savingFilename))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMapToSave);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        // startForegroundService lets the saver start while the app is in the background on
        // Android O and later, where the started service must then call startForeground promptly.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Starts the loader unless the name is empty or the same file is already loading;
     * loadingFilename is set before the service starts so a quick repeat request is refused.
     */
    void startLoad(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if(filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * On a registry miss, an empty map becomes current at once and a load is started to fill it.
     * On a hit, the registered map gets this service's listeners, optionally merges with the
     * current map when they differ, and becomes current. In both cases currentFilename changes
     * last.
     */
    void selectFile(String filename, boolean merge)
    {
        AudioCacheMap fileMap = AudioCacheService.getCacheMap(filename);
        if(fileMap == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        }
        else
        {
            fileMap.deleteListener = mapDeleteListener;
            fileMap.statusListener = mapStatusListener;
            if(merge && (cacheMap != null && fileMap != cacheMap))
                fileMap.merge(cacheMap);
            cacheMap = fileMap;
        }

        currentFilename = filename;
    }

    /**
     * A null map removes the entry and an empty or null name is ignored; the second null check
     * cannot fail after the lazy creation above.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null)
            {
                if(cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename) : null;
    }

    /**
     * Name of the private preferences file holding the per-file "notfound_" flags.
     */
    final private static String savedPrefs = "AudioCacheService";

    /**
     * Records that a cache file is gone by storing true under "notfound_" plus its name; apply
     * writes in the background and returns at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(savedPrefs, Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, since length is called on it directly; an empty name gives false
     * without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notfound = false;
        if(filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(savedPrefs, Context.MODE_PRIVATE);
            if(prefs != null)
                notfound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notfound;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh LocalBinder that wraps this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Extra keys for error broadcasts; EXTRA_FILE holds the URI or file name the error is about.
     */
    final static String
            EXTRA_ERROR_MESSAGE = "com.syneren.kalimosodo.extra.ERROR_MESSAGE",
            EXTRA_FILE = "com.syneren.kalimosodo.extra.FILE";

    /**
     * The broadcast helpers below build one local broadcast each, with the default category that
     * the filters in this file also require.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message, used when no detail is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result is acted on only if it was stamped with
     * currentFilename or its URI is in the current map, so downloads for other cache files leave
     * this map alone. Each action is tested separately, and each intent has one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileForThisCache = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // foregroundCache is false when the stamp is missing; results for another cache file
            // fall back on the map lookups below.
            boolean foregroundCache = (fileForThisCache != null && fileForThisCache.equals(currentFilename));
            if("com.syneren.kalimosodo.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    // The URI is marked pending again here, so a later DOWNLOADED, CANCELLED or
                    // ERROR will also decrement activeDownloads; the clamp at zero absorbs a
                    // decrement with no matching increment.
                    if(foregroundCache || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(ACTION_DOWNLOADING);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        sendIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }
            }

            if("com.syneren.kalimosodo.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    boolean thisIsCurrentCache = (foregroundCache || cacheMap.contains(fromUri));
                    if(thisIsCurrentCache)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The cached flag is set before the status change, so the status broadcast
                        // from mapStatusListener already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay)
                        {
                            // Autoplay fires the caller's PendingIntent; a PendingIntent already
                            // cancelled is ignored and the download is still reported.
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingDownloads, because the removal
                        // would make isPending false and the counter would never be lowered.
                        boolean updateNotification = foregroundCache || isPending(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if(updateNotification)
                        {
                            // For example, with two downloads running the first completion leaves
                            // 1 and the second reaches 0, which saves the index if needed and
                            // removes the notification through stopForeground(true).
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Update cache file to notify that this file is downloaded (for next load of cache)
                    if(!foregroundCache)
                    {
                        // Runs whether or not the current map was updated above: whenever the
                        // stamped cache file is not the current one, AudioCacheUpdater is asked to
                        // mark the URI downloaded in that file.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if(fileForThisCache != null && !fileForThisCache.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent startServiceIntent = new Intent(
                                    "com.syneren.kalimosodo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // The updater gets all original extras, so autoplay and the
                            // PendingIntent come back in its SAVED broadcast, plus KEY and PATH
                            // naming the entry.
                            if(intent != null)
                                startServiceIntent.putExtras(intent.getExtras());
                            startServiceIntent.putExtra(
                                    EXTRA_AUDIO_CACHE_FILENAME, fileForThisCache);
                            startServiceIntent.putExtra(
                                    "com.syneren.kalimosodo.extra.KEY", fromUri);
                            startServiceIntent.putExtra(
                                    "com.syneren.kalimosodo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, startServiceIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the map and activeDownloads are left as they
            // are.
            if("com.syneren.kalimosodo.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    boolean thisIsCurrentCache = (foregroundCache || cacheMap.contains(fromUri));
                    if(thisIsCurrentCache)
                    {
                        long progress =
                                intent.getLongExtra("com.syneren.kalimosodo.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.syneren.kalimosodo.extra.TOTAL_BYTES", 0);
                        String filePath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // The file name is whatever follows the last separator: "/a/b/song.mp3"
                        // gives "song.mp3", "c:\\x\\t.mp3" falls back to the backslash and gives
                        // "t.mp3", and a path with no separator is used whole.
                        String fileName = "";
                        if(filePath != null) {
                            int x = filePath.lastIndexOf('/');
                            if(x < 0)
                                x = filePath.lastIndexOf('\\');
                            if(x >= 0) {
                                fileName = filePath.substring(x+1);
                            }
                            else
                            {
                                fileName = filePath;
                            }
                        }

                        // Byte counts are cast to int for setProgress; with total left at its
                        // default of 0 the bar has no maximum.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Using the foreground id replaces the foreground notification in place
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel sets CANCELLED on the item and, if this service was tracking it, releases
            // its pending slot and one active download, exactly as a completion does.
            if("com.syneren.kalimosodo.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    boolean thisIsCurrentCache = (foregroundCache || cacheMap.contains(fromUri));
                    if(thisIsCurrentCache)
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if(foregroundCache || isPending(fromUri))
                        {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error sets the ERROR status and broadcasts the downloader's message when there is
            // one, else the generic error, then releases the slot like a cancel.
            if("com.syneren.kalimosodo.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    boolean thisIsCurrentCache = (foregroundCache || cacheMap.contains(fromUri));
                    if(thisIsCurrentCache)
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                        if(foregroundCache || isPending(fromUri))
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and ignores those for any file other than savingFilename.
     * Each of the three outcomes clears savingFilename and then starts a load that was waiting on
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
            super();
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.syneren.kalimosodo.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    // Stamped on receipt: with a change at 1000 ms and SAVED received at 1500 ms,
                    // hasChanges stays false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(AudioCacheService.ACTION_SAVED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(sendIntent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The waiting load starts only after savingFilename is cleared, so the
                        // save and the load of a file do not overlap.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if("com.syneren.kalimosodo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if("com.syneren.kalimosodo.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. A load marked MERGE_AND_DELETE folds another file's map
     * into the current cache and retires that file; a plain load installs the map of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
            super();
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.syneren.kalimosodo.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.syneren.kalimosodo.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        boolean deleted = false;
                        boolean isCurrent = (filename != null && filename.length() > 0 &&
                                filename.equals(currentFilename));
                        // Folding a file into itself is skipped; without a registered map for the
                        // file nothing happens and nothing is broadcast.
                        if(!isCurrent)
                        {
                            AudioCacheMap fileMap = AudioCacheService.getCacheMap(filename);
                            if (fileMap != null) {
                                fileMap.deleteListener = mapDeleteListener;
                                fileMap.statusListener = mapStatusListener;
                                // The file's map takes the current entries through merge, becomes
                                // current and is registered under currentFilename, so the next
                                // save writes the combined entries to the current file.
                                if (fileMap != cacheMap && cacheMap != null)
                                    fileMap.merge(cacheMap);
                                cacheMap = fileMap;
                                putCacheMap(currentFilename, cacheMap);
                                // The old index lives in the app's private files directory; it is
                                // deleted asynchronously, then flagged not found and dropped from
                                // the registry, so it is not loaded again.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if(cacheFile.exists())
                                {
                                    FileDeleter fileDeleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success)
                                                {
                                                }
                                            });
                                    fileDeleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marks the merged map as changed so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename))
                    {
                        // Only a load of the current file takes effect: selectFile picks up the
                        // loaded map from the registry and merges the current entries into it.
                        selectFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Stamped as a change so that entries merged from the previous map get
                        // saved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Cancels are reported only for the file being loaded, which also frees that name for
            // a new load.
            if("com.syneren.kalimosodo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing file of a merge load is only flagged in preferences; a missing current
            // load is reported as an error and frees the loading slot.
            if("com.syneren.kalimosodo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.syneren.kalimosodo.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors of merge loads are dropped; for the file being loaded a generic error is
            // broadcast and the name is freed.
            if("com.syneren.kalimosodo.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.syneren.kalimosodo.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads finished for a cache file other than the
     * current one. SAVED fires autoplay and always broadcasts DOWNLOADED; all three outcomes
     * release the pending slot and one active download only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syneren.kalimosodo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.syneren.kalimosodo.extra.PATH");

                    // The autoplay flag and PendingIntent arrive here because the updater intent
                    // was given every extra of the original downloader broadcast.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    if(isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Same countdown as in the downloader receiver: reaching zero saves the
                        // index if it changed and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not pending here, so the download is announced while activeDownloads and
                        // the foreground state stay as they are.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syneren.kalimosodo.extra.KEY");
                // Cancels and errors only matter while the URI is pending; otherwise nothing is
                // broadcast and the counter is left alone.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if("com.syneren.kalimosodo.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.syneren.kalimosodo.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
}
