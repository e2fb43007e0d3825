package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast carries the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "id.pritafen.bethariasonata.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap cache = AudioCacheMap.read(getFileStreamPath(fileName));
            AudioCacheService.registerCache(fileName, cache);
            action = "id.pritafen.bethariasonata.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "id.pritafen.bethariasonata.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "id.pritafen.bethariasonata.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
