package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name and broadcasts
 * SAVED, or ERROR when it cannot be written, or CANCELLED when no map is registered under the
 * name. Each broadcast carries FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "id.pritafen.bethariasonata.extra.FILENAME";

    private static final int NOTIFICATION_ID = NotificationIds.nextId();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services while they run in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with ContextCompat.startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String action;
        if (cache == null) {
            action = "id.pritafen.bethariasonata.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                cache.write(getFileStreamPath(fileName));
                action = "id.pritafen.bethariasonata.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "id.pritafen.bethariasonata.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
