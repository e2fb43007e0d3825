/*
 * Tracks, in memory, the download state of audio URIs and runs the services that download files
 * and that save, load, merge and update named cache files, reporting each change as a local
 * broadcast. Public methods such as download, deleteDownload, cancelDownload and setCurrent change
 * the active AudioCacheMap and start the other services by intent. Those services answer with
 * local broadcasts, which four inner receivers registered in onCreate turn into status changes,
 * pending-URL bookkeeping and foreground-notification updates. A static registry maps cache file
 * names to maps, so switching between named caches can reuse a map already in memory. The
 * changedAt and savedAt timestamps decide whether a save is still due, and onDestroy saves if it
 * is.
 */
package id.pritafen.bethariasonata;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance from onBind and call the public methods
 * directly. Started intents reach the same download, delete, save and load operations through
 * onStartCommand.
 */
public class AudioCacheService extends Service implements CacheBinder {

    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered here goes through
     * it, so the helper methods must not run before onCreate. Its broadcasts stay inside the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that the active map belongs to. Empty means no name has been chosen
     * yet, and setCurrent then merges the working map into the first named cache. download hands
     * this name to the downloader, and FileDownloaderReceiver compares the same extra against it.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSaver skips a second save of the same name.
     * AudioCacheSaverReceiver clears the field to empty when it gets SAVED, CANCELLED or ERROR for
     * that name. Results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used by loadCache in the same way. AudioCacheLoaderReceiver
     * clears it on a plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR that matches this name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * When non-null, it receives every status change of the active map, right after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * A cache name waiting to be loaded. After any save result, AudioCacheSaverReceiver loads it
     * and resets it to empty. loadCache also clears it when it starts a load of that same name.
     */
    private String pendingFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this instance is waiting on. addPending creates the set lazily, and every removal path
     * sets it back to null when it becomes empty. Null and empty therefore mean the same thing,
     * and isPending accepts null.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that share the one foreground notification. startForegroundNotification
     * adds one. Each finished, cancelled or failed current-cache or pending download takes one
     * away, clamped at 0. Reaching 0 saves if changed and stops the foreground state. Example: two
     * downloads start, giving 2; the first DOWNLOADED gives 1 and the notification stays; the
     * second gives 0, a save starts and the notification goes away.
     */
    private int activeDownloads;
    /**
     * Attached to every map this service uses, so a deletion the map reports becomes a DELETED
     * broadcast. A failed deletion becomes an ERROR broadcast whose text has the file path filled
     * into a string resource.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The initialiser runs before onCreate, so a map exists as soon as the object is built. The
     * status listener is not attached here; onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Attached to the active map as its status listener. Each change stamps changedAt, broadcasts
     * STATUS_CHANGE with the key and the status, then forwards the change to the optional
     * listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // isChanged compares this stamp with savedAt. Without it, no status change would make
            // saveIfChanged write the cache.
            changedAt = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels by its enum constant name, not its ordinal.
            intent.putExtra("id.pritafen.bethariasonata.extra.STATUS", status.name());
            intent.putExtra("id.pritafen.bethariasonata.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * savedAt is set when AudioCacheSaverReceiver gets SAVED for the tracked name. changedAt is
     * set on each status change and after a load or merge. Example: a change at 1000 and a save
     * confirmed at 1500 make isChanged false; a further change at 1700 makes it true again.
     */
    private long savedAt;
    private long changedAt;

    /**
     * The one capacity value passed to each AudioCacheMap this service creates, whether from the
     * field initialiser, onCreate or switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
    }

    /**
     * Both setProgress overloads forward to the active map. After onDestroy the map is null and
     * the call does nothing.
     */
    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Returns -1 when no map is attached, for example after onDestroy.
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Falls back to NONE when no map is attached, so callers never get null from this method.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Changes only the map's cached flag. It leaves the status and the file on disk alone.
     */
    public final void setFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    /**
     * Shortcut for a download with no overwrite and no autoplay PendingIntent.
     */
    public final boolean download(String fromUri, boolean autoPlay) {
        return download(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true if the URI is already pending, if it is cached and its file exists (status set
     * to READY and ALREADY_IN_CACHE sent), or if a download was started. Returns false for a null
     * or empty URI, when no map is attached, or when NetworkSettings refuses the download.
     * Example: a cached URI whose file was removed from disk passes the cache check, is downloaded
     * again and returns true.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // Checked first, so a repeated request for a URI in flight neither starts a second
        // downloader nor bumps activeDownloads again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not trusted: the file must also exist, or the code falls
            // through to a fresh download. When overwrite is true this check is skipped entirely.
            if (!overwrite && cache.isCached(fromUri)) {

                String filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // Comes after the cache lookup, so files already on disk are served even when
            // downloads are not allowed.
            if (!NetworkSettings.isDownloadAllowed(this)) {
                return false;
            }

            // show the download notification and go to the foreground
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // QUEUED is set before the downloader starts, so cancelDownload, which acts only on
            // QUEUED or DOWNLOADING, can cancel it at once.
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            File dir = new File(cache.getDirectory());

            // Creates the cache directory and any missing parents before a path inside it is
            // handed out. An existing directory is left as it is.
            dir.mkdirs();

            // The path is stored in the map before the intent is built, so TO_PATH below reads
            // back this same path and the download receivers can find the entry by URI.
            String toPath = cache.createFilePath(fromUri);

            cache.setFilePath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
            intent.putExtra("id.pritafen.bethariasonata.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("id.pritafen.bethariasonata.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", autoPlay);
            // FileDownloaderReceiver reads this same extra from the downloader's broadcasts and
            // compares it with currentFileName. That tells it whether a result belongs to the
            // active cache or must be handed to AudioCacheUpdater.
            intent.putExtra("id.pritafen.bethariasonata.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("id.pritafen.bethariasonata.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                // Added only when given. On DOWNLOADED with AUTOPLAY true the receivers read it
                // back and send it.
                intent.putExtra("id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("id.pritafen.bethariasonata.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("id.pritafen.bethariasonata.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);

            // Marking the URI pending makes later download calls for it return early. It also lets
            // the receivers free its share of the foreground notification when it ends.
            addPending(fromUri);

            return true;
        }
        return false;
    }

    /**
     * Returns false for a null or empty URI, no attached map, downloads not allowed, or a URI that
     * is not cached. Otherwise it returns true at once, even when the stored path is empty or the
     * file is already gone. The outcome of an actual deletion arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteDownload(final String fromUri) {

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is gated by the same NetworkSettings check as downloading.
            if (!NetworkSettings.isDownloadAllowed(this) || !cache.isCached(fromUri)) {
                return false;
            }

            final String path = cache.getFilePath(fromUri);
            // With an empty or null path nothing is changed, yet the method still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // the task reports back to this listener, which broadcasts DELETED or ERROR
                    new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // On success the cached flag is cleared and the status set to READY,
                            // which also fires STATUS_CHANGE, and then DELETED is broadcast. On
                            // failure the map is left untouched and only the ERROR broadcast goes
                            // out.
                            if (deleted) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // file is already gone: clear the cached flag
                    cache.setCached(fromUri, false);
                    // The status ends as READY here too, as after a real deletion, but no DELETED
                    // broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * fileName must not be null, because length() is called on it first. An empty name is ignored
     * and the same name does nothing. With no current name, the unnamed working map is merged into
     * the target. Otherwise the current map is registered and saved under its old name, then the
     * switch happens without merging. If no map is attached, the method switches without merging
     * or saving.
     */
    public final void setCurrent(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // that's what we already have
                    return;
                }

                // The first switch away from the unnamed state keeps entries collected so far by
                // passing merge as true.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // not currently loaded
                    switchCache(fileName, true);
                    return;
                } else {
                    // save current cache
                    saveCurrent();
                }
            }

            switchCache(fileName, false);
        }
    }

    /**
     * Registers before saving, so after the switch the registry still holds this map under the old
     * name and findCache can return it later.
     */
    private void saveCurrent() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Accepts a null set and a null URI, returning false for either.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * When the registry has a map for the name, that map is reused with this service's callbacks
     * attached, and the old map is optionally merged into it. Otherwise a new map is built,
     * registered and a load started. Example: the first setCurrent("a") finds nothing, so it
     * registers a new map as "a", starts AudioCacheLoader and sets currentFileName to "a".
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            // The new map becomes active at once. Lookups for this name see whatever it holds
            // until the loader reports LOADED.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);

            loadCache(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the registry
            // already holds the active map.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last, after the active map has been replaced, so the name and the map always change
        // together.
        currentFileName = fileName;
    }

    /**
     * Returns an empty string when no map is attached.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Each broadcast helper builds an intent with an action, CATEGORY_DEFAULT and extras, and
     * sends it locally. An intent that carries a category matches only filters listing that
     * category, so listeners must add CATEGORY_DEFAULT as the receivers here do.
     */
    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.bethariasonata.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download for the active map finishes, and when AudioCacheUpdater reports SAVED.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.bethariasonata.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful deletion, both from deleteDownload's task and from the map's delete
     * callback.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.bethariasonata.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.pritafen.bethariasonata.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The form of ERROR used when there is no message: FILE is empty and ERROR_MESSAGE is absent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers. It carries the cache file name, not a URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current cache and after a merge-and-delete load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries; any other status is ignored without a broadcast.
     * It only asks FileDownloader to cancel. The CANCELLED status is set later, when
     * FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("id.pritafen.bethariasonata.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
                intent.putExtra("id.pritafen.bethariasonata.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.pritafen.bethariasonata.extra.AUDIO_CACHE_FILENAME", currentFileName);

                // start cancellation using FileDownloader service
                startService(intent);
            }
        }
    }

    /**
     * Every call uses the same notification id, so all downloads share one notification. The
     * counter records how many of them still need it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver. Only one name is tracked:
     * starting a save of another name replaces savingFileName, and a later result for the earlier
     * name then no longer matches in the saver receiver.
     */
    private void startSaver(final String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName)) {
                // fileName is already being saved
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            intent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", fileName);

            savingFileName = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a name that is already loading. Clearing pendingFileName here means a save result will
     * not start the same load a second time.
     */
    final void loadCache(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheName.equals(loadingFileName)) {
                // cacheName is already loading
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", cacheName);

            loadingFileName = cacheName;

            startService(intent);

            if (cacheName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * fileName must not be null. It starts AudioCacheLoader with MERGE_AND_DELETE for another
     * cache file. Names marked not found in SharedPreferences are skipped, and so is the current
     * name, which the normal load path handles.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", fileName);
                intent.putExtra("id.pritafen.bethariasonata.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * These read-through accessors fall back to false, an empty string or an empty item when no
     * map is attached, for example after onDestroy.
     */
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getAltPath(String fromUri) {
        if (cache != null) {
            return cache.getAltPath(fromUri);
        }
        return "";
    }

    public final boolean hasEntry(String fromUri) {
        if (cache != null) {
            return cache.hasEntry(fromUri);
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers can read the item without a
     * null check.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * A new ServiceBinder is made for each bind. It holds this service so clients can call its
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is fetched first because receiver registration below needs it. The
     * notification channel is created only on Android O and later, where channels exist. Its id
     * "audio_cache" must match the one getNotificationBuilder uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The low-importance channel hides the notification on the lock screen and has no
            // badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY instance with a new one. The status listener is
        // then attached to whichever map is active.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance. Receivers are inner classes, so
        // they read and change this service's fields directly.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("id.pritafen.bethariasonata.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.bethariasonata.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Before this line savingFileName is null. startSaver's equals check against null
                // returns false, so a save requested earlier is not blocked.
                savingFileName = ""; // indicate that no file is currently being saved
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = ""; // indicate that no file is currently being loaded
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no late broadcast touches a map about to be
     * detached. A pending change is then saved under currentFileName. Because startSaver registers
     * the map, it stays reachable through the static registry after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // With the field null, the public methods fall back to their defaults instead of reaching
        // a detached map.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Always saves the active map, whatever name it is given. A null or empty name is ignored by
     * startSaver.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The intent and its action must not be null, since getAction().equals is called directly.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("id.pritafen.bethariasonata.AudioCache.action.START")) {
        } else if (action.equals("id.pritafen.bethariasonata.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
            // A missing name falls back to currentFileName. If both are empty, startSaver ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("id.pritafen.bethariasonata.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED, as sent by requestSave, skips the save when nothing has changed
            // since the last confirmed save.
            if (!onlyIfChanged || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("id.pritafen.bethariasonata.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("id.pritafen.bethariasonata.AudioCache.action.SET_ITEM")) {
            // nothing is done for this action
        } else if (action.equals("id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD")) {

            // start downloading a URI
            // args: FROM_URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT
            String url = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the intent lacks them. A missing or
            // empty FROM_URI makes download return false without doing anything.
            boolean overwrite = intent.getBooleanExtra("id.pritafen.bethariasonata.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoPlay, pendingIntent);

        } else if (action.equals("id.pritafen.bethariasonata.AudioCache.action.DELETE")) {

            // start deleting a URI
            // args: FROM_URI
            String url = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");

            deleteDownload(url);
        }

        // Every action, recognised or not, ends here.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built once and reused. Content text and progress set on it carry over to later builds. For
     * example, download clears the file name with setContentText("") but leaves any progress bar
     * from the last PROGRESS broadcast.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a URI that is already there changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }

        pendingUrls.add(fromUri);
    }

    /**
     * Static and process-wide, so it outlives any one service instance. ConcurrentHashMap rejects
     * null keys and values, so registerCache only stores non-empty names with non-null maps.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * A null map removes the name's entry. A null or empty name is ignored, so registering under
     * an empty currentFileName does nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {

            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(fileName, cache);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Stores the flag under "notfound_" plus the name, in a private preferences file named after
     * this class. apply writes it in the background. Once set, mergeCache skips that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when the key is absent.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(fileName);
            }
        }

        return null;
    }

    /**
     * Saves the active map under currentFileName only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveCache(currentFileName);
        }
    }

    /**
     * The comparison is strict. Example: changedAt 1000 and savedAt 1000 count as saved; changedAt
     * 1001 counts as changed. A new instance starts with both at 0, so it counts as unchanged.
     */
    private boolean isChanged() {
        return changedAt > savedAt;
    }

    /**
     * Calls the live instance directly when there is one. Otherwise it starts this service with
     * SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to
     * currentFileName. If that start creates a fresh instance, both timestamps are 0 and nothing
     * is saved.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("id.pritafen.bethariasonata.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("id.pritafen.bethariasonata.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Turns the downloader's broadcasts into map updates, local broadcasts and notification
     * changes. A result counts as belonging to the active cache when its AUDIO_CACHE_FILENAME
     * equals currentFileName. Every branch needs a non-empty FROM_URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);

            // This branch has no return, but the checks that follow compare against other actions,
            // so none of them runs for DOWNLOADING.
            if ("id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("id.pritafen.bethariasonata.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Also marks the URI pending, so a download call for it made while it runs
                        // returns early.
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("id.pritafen.bethariasonata.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Marks the entry cached and DOWNLOADED, sends the autoplay PendingIntent if asked,
            // drops the URI from pending and broadcasts DOWNLOADED. It frees the foreground share
            // only for the current cache or a pending URI.
            if ("id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inCurrentCache = isCurrentCache;
                    if (inCurrentCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("id.pritafen.bethariasonata.extra.TO_PATH");

                        cache.setCached(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    // If the PendingIntent was cancelled, the exception is
                                    // swallowed and autoplay simply does not happen.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Widens the test, so a URI started here but tied to another cache name
                        // still frees its share of the notification.
                        if (inCurrentCache || isPending(fromUri)) {
                            inCurrentCache = true;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (inCurrentCache) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tied to another cache name is handed to AudioCacheUpdater with the
                    // original extras plus name, key and path. This can also happen after the
                    // branch above ran, when the URI is in the live map under a different name.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("id.pritafen.bethariasonata.extra.TO_PATH");

                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("id.pritafen.bethariasonata.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying all extras passes AUTOPLAY and AUTOPLAY_INTENT along
                                // with the updater request.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("id.pritafen.bethariasonata.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("id.pritafen.bethariasonata.extra.KEY", fromUri);
                            updaterIntent.putExtra("id.pritafen.bethariasonata.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Updates only the shared notification and sends no broadcast. The text is the part of
            // the path after the last '/', or after '\\' if there is no '/'. Example:
            // "/cache/a/track.mp3" shows "track.mp3".
            if ("id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("id.pritafen.bethariasonata.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("id.pritafen.bethariasonata.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("id.pritafen.bethariasonata.extra.TO_PATH");

                        String toFile = "";
                        if (toPath != null) {
                            toFile = toPath;
                            int pos = toFile.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toFile.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                toFile = toFile.substring(pos + 1);
                            }
                        }
                        // The long byte counts are cast to int, so values above Integer.MAX_VALUE
                        // wrap. A missing total gives 0, and setProgress(0, 0, false) shows no
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Only URIs tied to the current cache, present in the live map or pending here are
            // handled. The foreground slot is released only for the current cache or a pending URI.
            if ("id.pritafen.bethariasonata.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The CANCELLED status is set only when the URI relates to the active cache. A
                    // pending URI outside it still goes on, so that its notification share is
                    // freed.
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    } else if (!isPending(fromUri)) {
                        return;
                    }
                } else {
                    return;
                }

                boolean inCurrentCache = false;
                if (isCurrentCache || isPending(fromUri)) {
                    inCurrentCache = true;
                }

                if (inCurrentCache) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Same matching rules as CANCELLED. It also forwards the downloader's message, or the
            // message-less ERROR broadcast when none was given.
            if ("id.pritafen.bethariasonata.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    } else if (!isPending(fromUri)) {
                        return;
                    }
                } else {
                    return;
                }

                String errorMessage = intent.getStringExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("id.pritafen.bethariasonata.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                boolean inCurrentCache = false;
                if (isCurrentCache || isPending(fromUri)) {
                    inCurrentCache = true;
                }

                if (inCurrentCache) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Only results for savingFileName count. Each of SAVED, CANCELLED and ERROR clears that name
     * and then loads pendingFileName, if set. Only SAVED stamps savedAt, which makes isChanged
     * false until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The stamp is taken when the broadcast arrives, not when the save began.
                    savedAt = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.pritafen.bethariasonata.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.pritafen.bethariasonata.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = ""; // no file is currently being saved

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = ""; // no file is currently being saved

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("id.pritafen.bethariasonata.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = ""; // no file is currently being saved

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two modes. With MERGE_AND_DELETE, a loaded file's map is merged with the active map
     * and the file is retired. Without it, a LOADED for the current name activates the registered
     * map. CANCELLED and FILE_NOT_FOUND/ERROR outside merge mode are matched against
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("id.pritafen.bethariasonata.extra.MERGE_AND_DELETE", false)) {
                        boolean cacheLoaded = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by name. If it is
                            // missing, nothing changes and no LOADED is broadcast.
                            AudioCacheMap cache = findCache(fileName);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                if (cache != AudioCacheService.this.cache) {
                                    if (AudioCacheService.this.cache != null) {
                                        // The active map's entries are merged into the loaded map,
                                        // which then becomes active. Callbacks are moved over
                                        // first so its later changes are reported.
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = cache;

                                // The merged map now stands under the current name. With an empty
                                // currentFileName, registerCache ignores this call.
                                registerCache(currentFileName, AudioCacheService.this.cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }

                                // Marked so that later mergeCache calls skip this name. Removing
                                // it from the registry leaves its entries only in the merged map.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0) {
                                    if (audioCaches != null) {
                                        audioCaches.remove(fileName);
                                    }
                                }
                                cacheLoaded = true;
                            }
                        }
                        if (cacheLoaded) {
                            // Stamping changedAt makes isChanged true, so the next saveIfChanged
                            // writes the merged result.
                            changedAt = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Passing merge true folds the map that was active during the load into
                        // the loaded one, unless they are the same map.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        changedAt = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = ""; // no file is currently being loaded
                    }
                }
                return;
            }

            // A cancellation for a name other than the one loading is ignored.
            if ("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = ""; // no file is currently being loaded
                }
                return;
            }

            // In merge mode the name is marked so mergeCache will not try it again. Otherwise it
            // is reported as a message-less ERROR, but only when it matches the load in flight.
            if ("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (intent.getBooleanExtra("id.pritafen.bethariasonata.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // no file is currently being loaded
                }
                return;
            }

            // Errors from merge-mode loads are dropped without a broadcast. loadingFileName is not
            // involved in merges.
            if ("id.pritafen.bethariasonata.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                if (!intent.getBooleanExtra("id.pritafen.bethariasonata.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = ""; // no file is currently being loaded
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of writing a download into a cache file other than the current one. SAVED
     * always broadcasts DOWNLOADED and sends autoplay if asked. SAVED, CANCELLED and ERROR free a
     * foreground share only for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("id.pritafen.bethariasonata.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A URI not pending here still gets DOWNLOADED, but activeDownloads is left
                    // alone, since no share was taken for it on this path.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.KEY");
                // No broadcast is sent for a cancelled update. Only the pending bookkeeping and
                // the foreground share are released.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.bethariasonata.extra.KEY");
                // Like CANCELLED, an update error sends no ERROR broadcast. It only frees the
                // pending URI and its notification share.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
