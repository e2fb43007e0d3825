/*
 * Robolectric tests for the "Track info" entry of Audio592432-style row menus in Audio587432. They
 * cover row 0 (bundled tone), row 2 (live stream at STREAM) and row 3 (remote MP3). Each test
 * wraps a TestServer that answers the stream's /7.html status page or the MP3 path through the
 * proxy settings. A progress dialog shows first, then waitForInfo waits for the AlertDialog whose
 * text views are checked. A bad status page is remembered in lastBadHtml so the stream is not
 * asked again. statusPageParser drives BadHtmlTask directly, and id3 builds a tagged MP3 body for
 * the remote test.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * "Track info" from the context menu of Audio587432 (bundled asset, live stream and its status
 * page, remote file and its tags); the status-page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Host and port stay as written; the proxy properties set by TestServer route the status page
     * request for this stream to the local server.
     */
    static final String STREAM = "http://stream.example.com:8000/live";

    @Test
    public void trackInfoShowsAssetAndLiveStreamInfo() throws Exception
    {
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>5,1,9,100,3,128,Band - Song, live</body></html>"))
        {
            Device device = new Device(RuntimeEnvironment.getApplication());
            Audio587432 activity = start(device);

            // The bundled WAV tone: read through its asset descriptor (8 kHz, 8 bit mono).
            Device.choose(Device.openContextMenu(row(activity, 0)), "Track info");
            // The progress dialog shows while the info is read off the main thread.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Dialog info = waitForInfo(device);
            assertEquals("Tone A (440 Hz)", text(info, R.id.title_text));
            assertEquals("Half a second of a 440 Hz tone", text(info, R.id.description_text));
            // 8000 samples per second at 8 bits and one channel gives 64000 bits per second, shown
            // as 64 kbps.
            assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
            close(activity, info);

            // The live stream: its status page gives the song, the listeners and the bitrate.
            Device.choose(Device.openContextMenu(row(activity, 2)), "Track info");
            info = waitForInfo(device);
            String newLine = System.getProperty("line.separator");
            // The song from the status page follows the track name after a blank line, using the
            // platform line separator.
            assertEquals("Live Stream" + newLine + newLine + "Band - Song, live", text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.contains("The stream is online"));
            // From "5,1,9,100,3,128,...": 5 current, 1 online, 9 peak, 100 maximum, 3 unique, 128
            // kbps.
            assertTrue(status, status.contains("Listeners: 5 (3 unique)"));
            assertTrue(status, status.contains("Peak listeners: 9"));
            assertTrue(status, status.contains("Maximum listeners: 100"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
            assertEquals("The station's live broadcast", text(info, R.id.description_text));
            // A good page leaves no bad stream recorded.
            assertNull(activity.lastBadHtml);
        }
    }

    @Test
    public void badStatusPageIsRememberedAndNotAskedAgain() throws Exception
    {
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><head><title>Server status</title></head><body>Welcome</body></html>"))
        {
            Device device = new Device(RuntimeEnvironment.getApplication());
            Audio587432 activity = start(device);
            Device.choose(Device.openContextMenu(row(activity, 2)), "Track info");
            Dialog info = waitForInfo(device);
            // The stream's URL is remembered as bad, and the dialog falls back to the track name
            // with the status view hidden.
            assertEquals(STREAM, activity.lastBadHtml);
            assertEquals("Live Stream", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            close(activity, info);

            // Now the page would be good, but the stream is not asked again.
            server.serve("/7.html", "text/html", "<html><body>5,1,9,100,3,128,Song</body></html>");
            Device.choose(Device.openContextMenu(row(activity, 2)), "Track info");
            info = waitForInfo(device);
            assertEquals("Live Stream", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void remoteTrackInfoReadsTheFilesTags() throws Exception
    {
        // Row 3 is the remote file, served as audio/mpeg with an ID3 tag.
        try (TestServer server = new TestServer()
                .serve("/audio/evening_song.mp3", "audio/mpeg", id3("TIT2", "Tagged title", "TPE1", "Tagged artist")))
        {
            Device device = new Device(RuntimeEnvironment.getApplication());
            Audio587432 activity = start(device);
            Device.choose(Device.openContextMenu(row(activity, 3)), "Track info");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = waitForInfo(device);
            String newLine = System.getProperty("line.separator");
            // The tag's title and artist are joined with " - " under the track name.
            assertEquals("Evening Song" + newLine + newLine + "Tagged title - Tagged artist", text(info, R.id.title_text));
        }
    }

    /** Status pages: the seven fields of a good one (commas stay in the song title); anything else is bad. */
    @Test
    public void statusPageParser() throws Exception
    {
        try (TestServer server = new TestServer())
        {
            Device device = new Device(RuntimeEnvironment.getApplication());
            // The title keeps its own commas because everything after the sixth comma is taken as
            // one field.
            Object[] result = status(device, server, "<HTML><BODY>12,1,40,500,9,96,The Band, live - Song</BODY></HTML>");
            TrackInfo info = (TrackInfo) result[1];
            assertNull(result[0]);
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(40, info.peakListeners);
            assertEquals(500, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(96, info.bitrate);
            assertEquals("The Band, live - Song", info.title);

            // The three bad pages have no body, too few fields, and a non-number ("forty") in a
            // numeric field.
            String[] bad = {"<html><head><title>Status</title></head></html>",
                    "<html><body>12,1,40</body></html>",
                    "<html><body>12,1,forty,500,9,96,Song</body></html>"};
            for (String page : bad)
            {
                result = status(device, server, page);
                assertEquals(page, STREAM, result[0]);
                // A bad page yields the shared TrackInfo.empty() instance together with the
                // stream's URL.
                assertSame(page, TrackInfo.empty(), result[1]);
            }
        }
    }

    /** Runs BadHtmlTask on the stream with the page served: {bad stream URI or null, info}. */
    private static Object[] status(Device device, TestServer server, String page) throws Exception
    {
        server.serve("/7.html", "text/html", page);
        final Object[] result = new Object[2];
        // The callback hands back the bad URL (null when the page is good) and the info; the array
        // lets the lambda store both.
        new BadHtmlTask((html, info) -> {
            result[0] = html;
            result[1] = info;
        }).execute(STREAM);
        // Waits on result[1], since result[0] is null for a good page even after the callback ran.
        device.runUntil(() -> result[1] != null);
        return result;
    }

    private static Audio587432 start(Device device) throws Exception
    {
        Audio587432 activity = Robolectric.buildActivity(Audio587432.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return activity;
    }

    /** The row at the position, the list laid out as on a 480x800 screen. */
    static View row(Activity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An 800 px tall list lays out enough rows that all four positions get view holders; a
        // position not laid out would return null here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the track info dialog to show, the progress dialog gone. */
    private static Dialog waitForInfo(Device device) throws Exception
    {
        // Done only once the latest dialog is the showing AlertDialog, meaning the progress dialog
        // has been replaced.
        device.runUntil(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps OK. Robolectric's showDialog prepares a managed dialog only when it creates it, where
     * Android prepares it on every show: the dialog is dropped so the next show prepares it.
     */
    private static void close(Activity activity, Dialog info)
    {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** An ID3v2.3 tag of text frames (id, text, ...) and some audio bytes after it. */
    private static byte[] id3(String... frames)
    {
        // Each frame is a 4-byte id, a 4-byte big-endian size, 2 flag bytes, then an encoding byte
        // 0 (ISO-8859-1) and the text. The 7 bytes written after the id hold size, flags and
        // encoding. Size counts the encoding byte plus the text, so "Tagged title" (12 chars)
        // gives 13.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2)
        {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            int size = text.length + 1;
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
            body.write(text, 0, text.length);
        }
        // The two frames total 10+13 plus 10+14, which is 47 bytes.
        int size = body.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header "ID3", version 3.0, no flags, then the body size spread over four bytes of 7 bits
        // each. For 47 this gives 0, 0, 0, 47.
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f),
                (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        file.write(body.toByteArray(), 0, size);
        // 512 zero bytes follow the tag as the audio data.
        file.write(new byte[512], 0, 512);
        return file.toByteArray();
    }
}
