/*
 * Robolectric tests for sound setting in Audio587432. One path goes through the row context menu
 * with its write-settings and storage permission steps. Another checks the refusals that stop the
 * flow before SetRingtoneService starts. A third starts the service directly by Intent for each
 * sound type. Each test builds a Device on the application and uses start() to wait for a four-row
 * list. writeSettings switches the app-op behind Settings.System.canWrite, and confirm taps the
 * dialog that shows. read drains a stream so that the stored sound can be compared byte for byte
 * with the bundled asset.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A bundled track becomes the ringtone, notification or alarm sound after the
 * write-settings and storage permission steps; the refusals; SetRingtoneService by Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Asset path of the bundled tone. setSound passes folder "Audio587432/playlist_1" and item
     * name "tone_440hz.wav", which join to this same path, so the copied sound can be checked
     * against these bytes.
     */
    static final String TONE = "Audio587432/playlist_1/tone_440hz.wav";

    @Test
    public void contextMenuSetsRingtoneAfterBothPermissionSteps() throws Exception
    {
        Device device = new Device(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_DEFAULT leaves write access off, so choosing the menu entry must first route the
        // user to the system write-settings page.
        writeSettings(device.app, AppOpsManager.MODE_DEFAULT);
        assertFalse(Settings.System.canWrite(device.app));
        Audio587432 activity = start(device);
        ShadowActivity screen = shadowOf(activity);
        // With the rationale flag on, the storage step shows its explanation dialog before
        // requesting, which the second confirm() call depends on.
        shadowOf(device.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // Step 1: the user is sent to the system's write-settings page and allows it there.
        Device.choose(Device.openContextMenu(TrackInfoTest.row(activity, 0)), "Set as ringtone");
        // confirm() returns the dialog's message and taps OK, so this checks which request was
        // explained before leaving the app.
        assertEquals(activity.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        // The op is switched before the result is delivered, as the system page would do, so
        // canWrite is true when the activity handles the result.
        writeSettings(device.app, AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Step 2: the rationale for storage, then the system's permission request.
        assertEquals(activity.getString(R.string.file_save_permission_request), confirm());
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Until the storage permission is granted, no service may have been started.
        assertNull(device.shadow.peekNextStartedService());
        // Granting in the shadow before the callback keeps any later permission check consistent
        // with the PERMISSION_GRANTED result handed in.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Runs the queued work so the service has copied the file and set the default before it is
        // read back.
        device.run();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The content behind the new default ringtone must equal the bundled asset exactly.
        assertArrayEquals(read(device.app.getAssets().open(TONE)), read(device.app.getContentResolver().openInputStream(ringtone)));
    }

    /** The checks before the service starts, each with its toast: storage, live stream, phone service. */
    @Test
    public void refusalsShowTheirToasts() throws Exception
    {
        Device device = new Device(RuntimeEnvironment.getApplication());
        // Both permissions are in place up front, so each toast below comes only from the
        // condition being changed.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(device.app, AppOpsManager.MODE_ALLOWED);
        Audio587432 activity = start(device);

        // With storage removed, the toast is the chosen menu entry's label followed by the reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Device.choose(Device.openContextMenu(TrackInfoTest.row(activity, 0)), "Set as notification sound");
        assertEquals("Notification sound: no external storage to save the sound to", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is the live stream, which has no file that could become a sound.
        Device.choose(Device.openContextMenu(TrackInfoTest.row(activity, 2)), "Set as alarm sound");
        assertEquals("Alarm sound: a live stream can't be used as a sound", ShadowToast.getTextOfLatestToast());

        // The phone service goes away while the menu is open; a new menu offers no ringtone.
        ListView menu = Device.openContextMenu(TrackInfoTest.row(activity, 0));
        // The phone type changes after the menu was built, so the stale menu still offers the
        // ringtone entry and the choice must be refused when picked.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Device.choose(menu, "Set as ringtone");
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened afterwards is built with no phone service and leaves the ringtone entry
        // out, while the other sound types remain.
        menu = Device.openContextMenu(TrackInfoTest.row(activity, 0));
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++)
        {
            // Labels are collected so that a failed assertion prints the whole list.
            entries.add(String.valueOf(menu.getItemAtPosition(i)));
        }
        assertFalse(entries.toString(), entries.contains("Set as ringtone"));
        assertTrue(entries.toString(), entries.contains("Set as notification sound"));

        device.run();
        // After all three refusals, no service was started and no notification sound was set.
        assertNull(device.shadow.peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void serviceSetsEachTypeOrReportsError() throws Exception
    {
        Device device = new Device(RuntimeEnvironment.getApplication());
        // Collects broadcast actions in arrival order. It is final so the anonymous receiver can
        // add to it.
        final List<String> broadcasts = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // An asset item whose name, joined to the folder extra, gives the TONE path.
        AudioItem tone = new AudioItem(AudioItem.Source.ASSET, "tone_440hz.wav", "Tone A", null);
        byte[] asset = read(device.app.getAssets().open(TONE));

        // Three parallel arrays indexed by i: the sound type, the media folder its file must land
        // in, and the media-store flag that must be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            setSound(device, tone, types[i]);
            // remove(0) consumes each success, so the list is empty after the loop and the two
            // later errors are the only entries counted.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.remove(0));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, types[i]);
            assertNotNull(folders[i], sound);
            try (Cursor row = device.app.getContentResolver().query(sound, null, null, null, null))
            {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH must start with the type's folder, for example "Alarms" for
                // TYPE_ALARM.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                assertEquals("Tone A", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int j = 0; j < flags.length; j++)
                {
                    // Only the flag matching the type is 1. For i = 1 (notification),
                    // IS_NOTIFICATION is 1 while IS_RINGTONE and IS_ALARM are 0.
                    assertEquals(folders[i] + " " + flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                }
            }
            assertArrayEquals(asset, read(device.app.getContentResolver().openInputStream(sound)));
        }

        // A live stream has no file to copy; a bundled file that is missing cannot be read.
        setSound(device, new AudioItem(AudioItem.Source.LIVE, TrackInfoTest.STREAM, "Live", null), RingtoneManager.TYPE_ALARM);
        setSound(device, new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", null), RingtoneManager.TYPE_ALARM);
        // Neither bad item produced a success broadcast; each produced exactly one error.
        assertEquals(2, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(1));
    }

    private static void setSound(Device device, AudioItem item, int type) throws Exception
    {
        // The folder extra and the item name together locate the asset; the type extra picks which
        // default is replaced.
        device.app.startService(new Intent(device.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio587432/playlist_1")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // Lets the started service finish, including its broadcast, before the caller checks
        // results.
        device.run();
    }

    /** Sets the app-op the system's write-settings page switches. */
    private static void writeSettings(Context app, int mode)
    {
        // The uid and package are the app's own, which is what canWrite looks up.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps OK on the confirm dialog that shows and returns its message. */
    private static String confirm()
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog that is not showing means the flow did not ask, so this fails early.
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click, such as the next step's dialog or
        // request, has run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static Audio587432 start(Device device) throws Exception
    {
        // setup() takes the activity through create, start and resume.
        Audio587432 activity = Robolectric.buildActivity(Audio587432.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is loaded asynchronously, so the test waits until all four rows (asset, live
        // stream and remote file among them) are present.
        device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return activity;
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // try-with-resources closes the caller's stream even when a read fails.
        try (InputStream stream = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1 at end of stream; only the count
            // actually read is written.
            while ((count = stream.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
