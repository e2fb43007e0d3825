package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled or local track to the shared ringtones, notifications or alarms folder,
 * registers it with the media store and makes it the default sound of that type. Ends with a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "id.pritafen.bethariasonata.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "id.pritafen.bethariasonata.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "id.pritafen.bethariasonata.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done;
        try
        {
            done = setSound(item, folder, type);
        }
        catch (IOException | SecurityException e)
        {
            done = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Copies the item out, registers it and sets it as the default of the type. False when the
     * item is neither bundled nor a local file, or the media store does not take it.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        if ((item == null) || !(item.isAsset() || item.isLocal()))
        {
            return false;
        }
        InputStream in;
        if (item.isAsset())
        {
            // Asset URIs are relative to the playlist folder, as where the screens open them.
            String assetPath = item.uri;
            if ((folder != null) && !"".equals(folder))
            {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        }
        else
        {
            in = new FileInputStream(item.uri);
        }

        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else
        {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = new File(item.uri).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri soundUri;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10 the media store makes the file in the shared folder and hands
                // out a stream to fill; it takes no file path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null)
                {
                    return false;
                }
                copy(in, getContentResolver().openOutputStream(soundUri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null)
                {
                    return false;
                }
            }
        }
        finally
        {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Copies the stream into out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
