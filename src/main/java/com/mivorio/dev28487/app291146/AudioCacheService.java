/*
 * Keeps an in-memory map from remote audio URIs to local cached files for one current cache file,
 * and drives the helper services that download, load, save and update those files. Clients either
 * send actions to onStartCommand or call the bound instance. FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater report back over local broadcasts to the four inner
 * receivers registered in onCreate, which update the map and send AudioCache.broadcast.* events.
 * Every status change stamps lastChangeTime and every finished save stamps lastSaveTime, so
 * saveIfChanged writes only after newer changes. The service enters the foreground when a download
 * starts and leaves it when the activeDownloads counter falls back to zero.
 */
package com.mivorio.dev28487.app291146;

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

import com.mivorio.dev28487.app291146.AudioCacheMap.RemoveCallback;
import com.mivorio.dev28487.app291146.CacheItem.CacheState;
import com.mivorio.dev28487.app291146.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and as a bound service. The inner receivers are registered with
 * LocalBroadcastManager, which delivers on the main thread, so they share the fields below with
 * the public methods without any locking.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the cache file whose map is active, or empty before the first changeFile. SAVE_CACHE
     * and LOAD_CACHE use it when no name is given, and downloads are tagged with it so their
     * results can later be matched to the map they belong to.
     */
    private String currentFile = "";
    /**
     * File whose load is deferred until the pending save ends; each saver result starts loading it
     * and then clears it, and loadFile clears it as well.
     */
    private String nextFile = "";
    /**
     * Name handed to the saver and not yet answered, or empty. startSaver refuses a second save of
     * the same name while it is set, and the saver receiver ignores results for any other name.
     */
    private String pendingSaveFile;
    /**
     * File the loader was last started for, or empty. loadFile will not start the same name twice,
     * and normal loader results for other names are ignored.
     */
    private String loadingFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time in milliseconds of the last status change or load; compared with lastSaveTime by
     * isSaveNeeded.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted since the service went foreground: incremented in startDownload,
     * decremented when a result ends one, and at zero the map is saved and the notification
     * removed.
     */
    private int activeDownloads;

    private StatusCallback listener;

    /**
     * Registry of maps keyed by cache file name. Being static, it is shared by every instance and
     * outlives the service, so a map kept for one file survives switching to another. Created
     * lazily on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs this service treats as being downloaded. It is set back to null whenever it becomes
     * empty, so every reader must allow for null, as isDownloading does.
     */
    private Set<String> downloadingFiles;

    LocalBroadcastManager broadcastManager;

    /**
     * An empty or null key is ignored, and a null map removes the key, because a ConcurrentHashMap
     * cannot store null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() == 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null) cacheMaps.put(key, cacheMap);
        else cacheMaps.remove(key);
    }

    /**
     * Returns null both when nothing is registered for the key and when the registry has never
     * been created.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Turns the map's removal results into a DELETED broadcast or an ERROR broadcast carrying a
     * localized message with the path.
     */
    private RemoveCallback mapCallback = new RemoveCallback() {
        @Override
        public void onRemoved(String fromUri, String path, boolean success) {
            if (success) broadcastDeleted(fromUri, path);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance, so a map already exists when onCreate runs; onCreate still
     * replaces it if it is null or the shared empty map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; this one has the id "audio_cache" that
        // getNotificationBuilder uses, low importance, hidden on the lock screen, and no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY_MAP is a shared instance, so status changes are never attached to it; a private
        // map takes its place before the callback is set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) cacheMap = new AudioCacheMap(mapCallback);
        // Wiring the callback here means every status change in the map stamps lastChangeTime and
        // is broadcast.
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev28487.app291146.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no pending save, so the first startSaver is not blocked by a leftover
            // name.
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load in progress, so the first loadFile for any name goes ahead.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending name here is what lets the saveIfChanged call below go ahead
            // even if a save of the same file is still running.
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of currentFile only when lastChangeTime is newer than lastSaveTime.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.mapCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.START")) {
            // Do nothing but stay in memory
        } else if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.SAVE_CACHE")) {
            // Save file
            String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while currentFile is "main" saves "main". If
            // both are empty, startSaver rejects the empty name and nothing happens.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it, the save always runs.
            if (!onlyIfChanged || isSaveNeeded()) saveCache(fileName);
        } else if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.LOAD_CACHE")) {
            // Load file
            String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.DOWNLOAD")) {
            // Download file
            String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is passed on to FileDownloader and is fired later by a
            // DOWNLOADED or updater SAVED handler.
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev28487.app291146.AudioCache.action.DELETE")) {
            // Delete file
            String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Makes fileName's map the active one. With no registered map, a new empty map is registered
     * and a load is started, and the LOADED handler later calls this again. With a registered map,
     * the callbacks move to it and, if mergeCache is set, the entries of the outgoing map are
     * merged into it.
     */
    private void setCurrentFile(String fileName, boolean mergeCache) {
        AudioCacheMap targetMap = getCacheMap(fileName);
        if (targetMap == null) {
            // No cache map for this file, create an empty one
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusCallback;
            // Registering before the load means a second call for the same name finds this map
            // instead of creating another one.
            registerCacheMap(fileName, cacheMap);
            // Load this file
            loadFile(fileName);
        } else {
            targetMap.mapCallback = mapCallback;
            targetMap.statusCallback = statusCallback;
            // The merge is skipped when the target already is the active map, so a map never
            // merges into itself.
            if (mergeCache && cacheMap != null && targetMap != cacheMap) targetMap.mergeFrom(cacheMap);
            cacheMap = targetMap;
        }
        // Set only after the map switch, so the currentFile tag always names the map that is now
        // active.
        currentFile = fileName;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel
        // to the service.
        return new LocalBinder<>(this);
    }

    private boolean isSaveNeeded() {
        // A strict comparison: both start at 0, so a new service with no status change needs no
        // save, and equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Text and progress set on it stay until they are set again, which is
     * why startDownload resets the text to an empty string before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate, or the notification has no
            // channel on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Rejects an empty name, a missing map, or a name whose save is still pending, so two
        // saver runs for one file are never started together.
        if (fileName == null || fileName.length() == 0 || cacheMap == null || fileName.equals(pendingSaveFile)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under fileName before the saver starts, so getCacheMap(fileName)
        // returns this exact map while the save runs.
        registerCacheMap(fileName, cacheMap);
        saverIntent.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
        pendingSaveFile = fileName;
        // ContextCompat starts a foreground service on API 26 and later and a plain service before
        // that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a file is absent or already
     * merged, under the key "notfound_" plus the name. apply writes asynchronously, and
     * mergeAndDelete reads the flag to skip the loader.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName==null || fileName.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if (prefs==null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor==null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Switches the active cache file. Asking for the current file again does nothing. If a named
     * file was active, its map is registered and saved first and the new file's map is used
     * without merging; if no file was named yet, the unsaved in-memory entries are merged into the
     * new file's map.
     */
    public final void changeFile(String fileName) {
        if (fileName.length() <= 0) return;
        boolean mergeCache;
        if (cacheMap != null) {
            if (fileName.equals(currentFile)) return;
            // Example: currentFile is "" and the map holds fresh downloads; changeFile("main")
            // with "main" registered merges those downloads into the map for "main" instead of
            // dropping them.
            if (currentFile != null && currentFile.length() > 0) {
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
                mergeCache = false;
            } else mergeCache = true;
        } else { //switching from null
            // mergeCache is set here too, but setCurrentFile merges only from a non-null map, so
            // nothing is merged when the active map is null.
            mergeCache = true;
        }

        setCurrentFile(fileName, mergeCache);
    }

    /**
     * Asks the loader to read fileName so that its entries can be absorbed into the current cache
     * and the file removed. Skipped when the name is current or was earlier flagged by
     * markNotFound, since the loader would find nothing more to do.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;

        boolean alreadyLoaded=false;

        SharedPreferences prefs = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if (prefs!=null) {
            alreadyLoaded = prefs.getBoolean("notfound_"+fileName, false);
        }

        if (!alreadyLoaded && !fileName.equals(currentFile)) {
            // Start loader service
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
            // The flag sends the result down the merge branch of AudioCacheLoaderReceiver instead
            // of the normal load branch.
            loaderIntent.putExtra("com.mivorio.dev28487.app291146.extra.MERGE_AND_DELETE", true);

            startService(loaderIntent);
        }
    }

    /**
     * Starts the loader unless the name is empty or already loading. loadingFile is cleared again
     * by the CANCELLED, FILE_NOT_FOUND and ERROR handlers and by LOADED for the current file.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFile)) return;

        // Start loader service
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loaderIntent);
        // Clearing a matching deferred name stops the saver receiver from starting the same load a
        // second time.
        if (fileName.equals(nextFile)) nextFile = "";
    }

    final boolean isDownloading(String fromUri) {
        // Safe when the set has been reset to null or the URI is null.
        return downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri);
    }

    /**
     * Creates the set on first use; adding a URI that is already there leaves it unchanged.
     */
    private void markDownloading(String fromUri) {
        if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
        downloadingFiles.add(fromUri);
    }

    /**
     * Runs for each status change in the active map: stamps lastChangeTime so the next
     * saveIfChanged writes, sends STATUS_CHANGE with the state's enum name, and tells the listener
     * when one is set.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // Send broadcast
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev28487.app291146.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            // Call callback
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Shorthand for a download that reuses an existing file and has no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already downloading, is already cached, or a download was
     * started; returns false if there is no map, the URI is empty, or caching is disabled. Only
     * the started case increments activeDownloads and goes foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Example: two calls for the same URI before any result; the second returns true here, so
        // activeDownloads stays at one for the single download.
        if (isDownloading(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Reuse is possible only without overwrite, when the map has an entry and its file
                // still exists; the status becomes READY and ALREADY_IN_CACHE gives the existing
                // path.
                if (cacheMap.hasEntry(fromUri)) {
                    // Check if we can reuse existing file
                    String availablePath = cacheMap.getFilePath(fromUri);
                    File file = new File(availablePath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", availablePath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }

            // Checked after the reuse path, so existing files are still served while caching is
            // disabled, but no new download starts.
            if (!CachePreferences.isCachingEnabled()) return false;

            // First set status so new status is communicated to view
            cacheMap.setStatus(fromUri, CacheState.QUEUED);

            // Create directory if needed
            File dir = new File(cacheMap.getDirectory());
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            dir.mkdirs();

            // Get new file name
            String newFileName = cacheMap.createFileName(fromUri);
            // A fresh file name is stored before the path is read below, so the downloader writes
            // to the new name.
            cacheMap.setFileName(fromUri, newFileName);

            // Start downloader
            // Start download service for this file
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev28487.app291146.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", autoPlay);
            // This tag is what receivers compare with currentFile: a result whose tag no longer
            // matches after changeFile goes to AudioCacheUpdater instead.
            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) intent.putExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT", autoPlayIntent);
            // OVERWRITE is always passed as false to the downloader, whatever the caller asked.
            intent.putExtra("com.mivorio.dev28487.app291146.extra.OVERWRITE", false);

            // MIME types the downloader is told not to accept; here only text/html.
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev28487.app291146.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

            // Show the download notification and go foreground, only now that a download starts
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Counted before startForeground; the DOWNLOADED, CANCELLED and ERROR handlers
            // decrement it, and at zero the map is saved and stopForeground removes this
            // notification.
            activeDownloads++;
            // Uses the same id that the PROGRESS handler notifies with, so progress updates
            // replace this notification.
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);

            // Marked after startService, so a repeated call is stopped by the isDownloading check
            // at the top.
            markDownloading(fromUri);
            return true;
        }

        return false;
    }

    /**
     * Returns false if there is no map, the URI is empty, caching is disabled or the URI has no
     * entry; otherwise true. An entry with no path counts as done. A missing file is fixed in the
     * map at once, without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // First delete file, then change cache and then change status
        final String path;

        if (cacheMap == null) return false;

        if (fromUri == null || fromUri.length() == 0) return false;

        if (!CachePreferences.isCachingEnabled()) return false;
        if (!cacheMap.hasEntry(fromUri)) return false;
        path = cacheMap.getFilePath(fromUri);
        // An empty path leaves the entry as it is.
        if (path==null || path.length() == 0) return true;
        File file = new File(path);
        if (!file.exists()) {
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheState.READY);
            return true;
        }

        // The map changes only once the delete task reports success, so a failed delete leaves the
        // entry marked downloaded and sends an error instead. The callback reads the cacheMap
        // field when it runs, so it updates whichever map is active then.
        FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });

        task.execute(path);
        return true;
    }

    /**
     * A generic ERROR with an empty FILE and no message, used for loader and saver failures and
     * for downloader errors with no text.
     */
    final void broadcastError() {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastError but names the URI and carries a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String error) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results. Merge-and-delete results are matched by their flag and not by
     * loadingFile, while normal results count only for the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction())) {
                // Load complete
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) return;
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.MERGE_AND_DELETE", false);
                // On a merge-and-delete result, the loaded map, if it is registered and not the
                // current file, absorbs the active entries and becomes the active map. The source
                // file is then deleted from the app's private files, flagged not found and removed
                // from the registry.
                if (mergeDelete) {
                    AudioCacheMap targetMap = null;
                    if (fileName.length()>0 && !fileName.equals(currentFile)) {
                        targetMap = AudioCacheService.getCacheMap(fileName);
                        if (targetMap != null) {
                            targetMap.mapCallback = mapCallback;
                            targetMap.statusCallback = statusCallback;
                            if (targetMap != cacheMap && cacheMap != null) {
                                targetMap.mergeFrom(cacheMap);
                            }
                            cacheMap = targetMap;
                            // Example: currentFile "main", merged file "old". The map loaded for
                            // "old" takes in main's entries and is registered as "main", and the
                            // "old" key is removed below, so later saves of "main" write the
                            // combined entries.
                            AudioCacheService.registerCacheMap(currentFile, cacheMap);

                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The result of the deletion is ignored; the entries already live
                                // in the active map.
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                fileDeleteTask.execute(path);
                            }

                            // Flagged so a later mergeAndDelete for this name does not start the
                            // loader again.
                            markNotFound(AudioCacheService.this, fileName);
                            if (AudioCacheService.cacheMaps!=null) AudioCacheService.cacheMaps.remove(fileName);
                        } else { //targetMap==null
                            return;
                        }
                    } else { //file==currentFile
                        return;
                    }

                    // Stamping the change time makes the next saveIfChanged write the merged map.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    return;
                }

                // A normal load result is used only for the current file. setCurrentFile with
                // merge on adopts the registered map and merges in any entries gathered while the
                // load ran.
                if (fileName.equals(currentFile)) {
                        setCurrentFile(fileName, true);
                    if (fileName.equals(nextFile)) nextFile = "";
                    // Stamped so the merged result counts as unsaved.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                // Only a cancel of the load still in progress is passed on.
                if (fileName == null || !fileName.equals(loadingFile)) return;
                // Send broadcast
                broadcastCancelled(fileName);
                loadingFile = "";
            } else if ("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    // A merge source that does not exist is flagged, so mergeAndDelete will not
                    // ask for it again; markNotFound ignores a null name.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFile)) return;
                // Send empty broadcast
                broadcastError();
                loadingFile = "";
            } else if ("com.mivorio.dev28487.app291146.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    // A failed merge load is dropped without a flag, so a later mergeAndDelete
                    // tries again.
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFile)) return;
                // Send empty broadcast
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Tells clients that fileName's entries are now in the active map.
     */
    final void broadcastLoaded(String fileName) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a different cache file
     * tag. Each outcome ends the URI's in-flight state if this service still tracks it and, when
     * no downloads remain, saves and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.SAVED".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;

                String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                // The autoplay intent travels with the copied downloader extras; a cancelled
                // PendingIntent is ignored, as its target is gone.
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                if (isDownloading(fromUri)) {
                    // isDownloading has just proved the set is non-null and holds the URI, so
                    // remove is safe here.
                    downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    // Send broadcast
                    broadcastDownloaded(fromUri, path);

                    activeDownloads--;
                    // Clamped at zero because decrements can outnumber increments: the DOWNLOADING
                    // handler marks URIs as downloading without counting them, for example
                    // downloads started by another instance.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save file
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A URI that is not in flight still gets a DOWNLOADED broadcast, but the
                    // counter is untouched.
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.CANCELLED".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;

                if (isDownloading(fromUri)) {
                    downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save file
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.mivorio.dev28487.app291146.AudioCacheUpdater.broadcast.ERROR".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;

                if (isDownloading(fromUri)) {
                    downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save file
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    final void broadcastDownloaded(String fromUri, String path) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles saver results, but only for the name in pendingSaveFile. Every outcome clears that
     * name and then starts any deferred load in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())) {
                // Save complete
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile)) return;
                // Send broadcast
                lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev28487.app291146.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
            } else if ("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile)) return;
                // Send broadcast
                broadcastCancelled(fileName);
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
            } else if ("com.mivorio.dev28487.app291146.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile)) return;
                // Send broadcast
                broadcastError();
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    loadFile(nextFile);
                    nextFile = "";
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. For each action, a result counts if its tag equals
     * currentFile or the current map tracks the URI; other results are ignored, except DOWNLOADED,
     * which is forwarded to the updater when the tag differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Update cache map
            if ("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADING".equals(intent.getAction())) {
                boolean match;

                String cacheFile = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
                if (cacheFile != null && cacheFile.equals(currentFile)) match = true;
                else match = false;

                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                // DOWNLOADING marks the URI in flight but does not touch activeDownloads, so only
                // startDownload counts downloads.
                if (match || cacheMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                    markDownloading(fromUri);

                    // Send broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev28487.app291146.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev28487.app291146.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Update cache map
            if ("com.mivorio.dev28487.app291146.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction())) {
                boolean match;

                String cacheFile = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
                if (cacheFile != null && cacheFile.equals(currentFile)) match = true;
                else match = false;

                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (match || cacheMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.TO_PATH");
                    // The file is marked downloaded before the status changes, so observers of the
                    // DOWNLOADED status see a complete entry.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291146.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Computed before the URI is removed from the set below, because after removal
                    // isDownloading would always be false.
                    boolean mainDownload;
                    if (match) mainDownload= true;
                    else if (isDownloading(fromUri)) mainDownload = true;
                    else mainDownload = false;

                    if (downloadingFiles != null) downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    // Send broadcast
                    broadcastDownloaded(fromUri, path);

                    // Only a matched or in-flight download decrements the counter, so results for
                    // unrelated URIs never drive it down.
                    if (mainDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save file
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache file is handed to AudioCacheUpdater with
                // the SET_DOWNLOADED action, the tag, the URI and the path. Example: started while
                // currentFile was "a", finished after changeFile("b"). This happens even if the
                // URI was also tracked and handled above.
                if (!match) {
                    // Start updater service
                    String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.TO_PATH");

                    // The updater gets nothing unless the tag, the URI and the path are all
                    // non-empty, so an untagged result is never forwarded.
                    if (cacheFile != null && cacheFile.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.setAction("com.mivorio.dev28487.app291146.AudioCacheUpdater.action.SET_DOWNLOADED");
                        // All downloader extras are copied so AUTOPLAY and AUTOPLAY_INTENT travel
                        // along; the updater SAVED handler reads these same keys.
                        if (intent!=null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        updaterIntent.putExtra("com.mivorio.dev28487.app291146.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev28487.app291146.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // Update notification progress
            if ("com.mivorio.dev28487.app291146.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
                boolean match;

                String cacheFile = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
                if (cacheFile != null && cacheFile.equals(currentFile)) match = true;
                else match = false;

                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!match && !cacheMap.isTracked(fromUri)) return;

                // Both sizes default to 0 when absent, and they are cast to int for setProgress.
                long progressBytes = intent.getLongExtra("com.mivorio.dev28487.app291146.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev28487.app291146.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.TO_PATH");
                // Shows only the last path part. Example: "/data/cache/abc.mp3" gives "abc.mp3"; a
                // path with only backslashes splits on the last one; a path with no separator is
                // shown whole; a null path shows "".
                String fileName = "";
                if (path != null) {
                    fileName = path;
                    int i = path.lastIndexOf('/');
                    if (i < 0) i = path.lastIndexOf('\\');
                    if (i >= 0) fileName = path.substring(i + 1);
                }

                Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Notifying with the foreground id updates the shown notification in place, and
                // setOnlyAlertOnce keeps each update silent.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Update cache map
            if ("com.mivorio.dev28487.app291146.FileDownloader.broadcast.CANCELLED".equals(intent.getAction())) {
                boolean match;

                String cacheFile = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
                if (cacheFile != null && cacheFile.equals(currentFile)) match = true;
                else match = false;

                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!match && !cacheMap.isTracked(fromUri)) return;
                // The status is set for any counted result, but the counter drops only for a
                // matched or in-flight download, as with DOWNLOADED.
                cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                if (match || isDownloading(fromUri)) {
                    if (downloadingFiles != null) downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save file
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Update cache map
            if ("com.mivorio.dev28487.app291146.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                boolean match;

                String cacheFile = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME");
                if (cacheFile != null && cacheFile.equals(currentFile)) match = true;
                else match = false;

                String fromUri = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!match && !cacheMap.isTracked(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheState.ERROR);

                String error = intent.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE");
                // A message, when present, chooses the broadcast that names the URI; otherwise the
                // generic error is sent.
                if (error == null || error.length() == 0) {
                    // Send broadcast
                    broadcastError();
                } else {
                    // Send broadcast
                    broadcastErrorMessage(fromUri, error);
                }

                if (match || isDownloading(fromUri)) {
                    if (downloadingFiles != null) downloadingFiles.remove(fromUri);
                    if (downloadingFiles != null && downloadingFiles.isEmpty()) downloadingFiles = null;

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save file
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Asks FileDownloader to cancel, but only while the URI is QUEUED or DOWNLOADING. The map and
     * the counter change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() == 0) return;

        // Check current status - should be downloading or queued to be able to cancel
        CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev28487.app291146.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev28487.app291146.extra.TIMESTAMP", System.currentTimeMillis());
            // The tag lets the CANCELLED result be matched with currentFile again.
            intent.putExtra("com.mivorio.dev28487.app291146.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        } else return CacheItem.empty();
    }

    /**
     * The read accessors below delegate to the active map and return false or an empty path when
     * there is none.
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) return cacheMap.isTracked(fromUri);
        else return false;
    }

    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) return cacheMap.hasEntry(fromUri);
        else return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) return cacheMap.getFilePath(fromUri);
        else return "";
    }

    /**
     * The setters below do nothing when there is no active map.
     */
    public final void setStatus(String fromUri, CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
    }

}
