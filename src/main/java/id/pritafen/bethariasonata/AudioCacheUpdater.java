package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, which
 * is not the live one: the registered map of that name, or else its file. The map is then
 * written to its file and SAVED broadcast; CANCELLED when the named cache exists neither as a
 * map nor as a file, ERROR when it cannot be read or written. Each broadcast carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "id.pritafen.bethariasonata.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with ContextCompat.startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("id.pritafen.bethariasonata.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.pritafen.bethariasonata.extra.KEY");
        String path = intent.getStringExtra("id.pritafen.bethariasonata.extra.PATH");
        File file = getFileStreamPath(fileName);
        String action;
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        try {
            if (cache == null && file.exists()) {
                cache = AudioCacheMap.read(file);
            }
            if (cache == null) {
                action = "id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.write(file);
                action = "id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            action = "id.pritafen.bethariasonata.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
