/*
 * Drives the episode screen of the Podcast38749 playlist, which is expanded from a feed served by
 * TestServer, and checks its views, buttons and menus together with the AudioService and
 * AudioCacheService instances that Device keeps. setUp builds the feed, the audio bytes and the
 * current playlist; open starts a screen on one track and runs the services it starts. Downloads
 * travel through the services to a cache file that is compared byte for byte with the served
 * audio, and Device's 10 s media length gives seek positions of known size. tearDown closes the
 * server and clears the static cache registry and current playlist so the next test starts empty.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import id.pritafen.bethariasonata.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The episode screen on a playlist expanded from a served feed, with its downloads going
 * through AudioCacheService and FileDownloader to the cache directory.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest
{
    static final String ONE = "http://media.example.com/one.mp3";
    static final String TWO = "http://media.example.com/two.mp3";

    private Device device;
    private TestServer server;
    /**
     * Filled with a varying byte pattern so that a cached copy differing from the served file
     * fails the byte comparison.
     */
    private final byte[] audio = new byte[40000];

    @Before
    public void setUp() throws Exception
    {
        // Storage is reported as mounted so the cache service has somewhere to write downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetCaches();
        for (int i = 0; i < audio.length; i++)
        {
            audio[i] = (byte) (i * 7);
        }
        // pubDate is written in the RFC 822 form feeds use, in GMT; set three days back, the
        // screen shows "3 days ago".
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The first item has a description, a date and an itunes duration of 1:05; the second has
        // none of them, which the first test uses to check the fallback text and the hidden date.
        String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test cast</title>"
                + "<item><title>First episode</title><description>About the first</description>"
                + "<pubDate>" + rfc822.format(new Date(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS)) + "</pubDate>"
                + "<itunes:duration>1:05</itunes:duration><enclosure url=\"" + ONE + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Second episode</title><enclosure url=\"" + TWO + "\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        server = new TestServer().serve("/podcast.xml", "application/rss+xml", feed)
                .serve("/one.mp3", "audio/mpeg", audio).serve("/two.mp3", "audio/mpeg", audio);
        device = new Device(RuntimeEnvironment.getApplication());

        // The playlist the podcast screen has the manager expand: its own resource arrays, the feed read over http.
        Resources res = device.app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast38749.class.getName(), null);
        // The episode class is named as the item class of the expanded playlist.
        builder.itemClassName = Podcast38749_Episode.class.getName();
        Podcast38749_PlaylistManager.setCurrentPlaylist(builder.expand(res.getStringArray(R.array.Podcast38749_track_files),
                res.getStringArray(R.array.Podcast38749_track_titles), res.getStringArray(R.array.Podcast38749_track_descriptions),
                res.getStringArray(R.array.Podcast38749_track_types)).build());
    }

    @After
    public void tearDown() throws Exception
    {
        // Stops the served URLs and clears the static state set in setUp, so no test sees
        // another's feed, cache maps or playlist.
        server.close();
        forgetCaches();
        Podcast38749_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The cache registry is static: no test sees the maps of another. */
    static void forgetCaches()
    {
        // Registering null under each cache file name drops any map a previous test left in the
        // static registry.
        for (String name : new String[] {"audio_cache.dat", "Podcast38749_cache.dat", "Audio587432_cache.dat", "other.dat", "old.dat"})
        {
            AudioCacheService.registerCache(name, null);
        }
    }

    private ActivityController<Podcast38749_Episode> open(int track) throws Exception
    {
        // TRACK_INDEX picks the episode shown; setup() takes the activity to resumed, and run
        // delivers the services it started.
        Intent intent = new Intent(device.app, Podcast38749_Episode.class).putExtra("TRACK_INDEX", track);
        ActivityController<Podcast38749_Episode> controller = Robolectric.buildActivity(Podcast38749_Episode.class, intent).setup();
        device.run();
        return controller;
    }

    private static String text(Podcast38749_Episode activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The episode named by TRACK_INDEX, with its header, description, duration, cache status and controls. */
    @Test
    public void opensOnTheEpisodeOfTrackIndex() throws Exception
    {
        AudioCacheService cache = device.service(AudioCacheService.class);
        // Marking the second URL downloaded beforehand shows the cached status without any
        // download.
        cache.setCurrent("audio_cache.dat");
        cache.setStatus(TWO, CacheStatus.DOWNLOADED);
        Podcast38749_Episode first = open(0).get();
        assertEquals("First episode", text(first, R.id.title_text));
        assertEquals("1 of 2", text(first, R.id.track_text));
        assertEquals("3 days ago", text(first, R.id.date_text));
        assertEquals("About the first", text(first, R.id.description_text));
        assertEquals("1:05", text(first, R.id.time_total));
        assertNotNull(first.findViewById(R.id.seekbar));
        assertEquals(View.VISIBLE, first.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.pause).getVisibility());

        Podcast38749_Episode second = open(1).get();
        assertEquals("Second episode", text(second, R.id.title_text));
        assertEquals("2 of 2", text(second, R.id.track_text));
        assertEquals(View.GONE, second.findViewById(R.id.date_text).getVisibility());
        assertEquals("No description", text(second, R.id.description_text));
        assertEquals("Downloaded", text(second, R.id.status_text));
    }

    /** Play downloads or streams by the preference; pause; the seek bar seeks and its position is kept per episode. */
    @Test
    public void playFollowsTheDefaultPlayMode() throws Exception
    {
        AudioService player = device.service(AudioService.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        // commit() writes synchronously, so the play button already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ActivityController<Podcast38749_Episode> controller = open(0);
        final Podcast38749_Episode episode = controller.get();
        final ProgressBar bar = episode.findViewById(R.id.download_progress);
        final List<String> shown = new ArrayList<String>();
        IntentFilter progress = new IntentFilter("id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each PROGRESS broadcast records the status text and bar as they stand at that
                // moment; a single entry showing the full size means the whole file was reported
                // in one step.
                shown.add(text(episode, R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax());
            }
        }, progress);
        episode.findViewById(R.id.play).performClick();
        device.run();
        String size = Formatter.formatFileSize(device.app, audio.length);
        assertEquals("[Downloading " + size + " of " + size + " 39/39]", shown.toString());
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(ONE)).toPath()));
        // The autoplay intent plays the downloaded copy.
        assertTrue(player.isPlaying() && player.isPlayingCachedFile() && player.currentTrackIndex == 0);
        assertEquals("Downloaded", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Halfway along the bar of a 10000 ms track is about 5000 ms, hence the check for a value
        // between 4000 and 6000.
        drag(seekBar, 0.5f);
        device.run();
        int position = seekBar.getProgress();
        assertTrue(position > 4000 && position < 6000);
        assertEquals(position, player.getPosition());
        controller.pause().stop().destroy();

        // Switched to STREAM, the uncached second episode plays from its URL.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        ActivityController<Podcast38749_Episode> second = open(1);
        second.get().findViewById(R.id.play).performClick();
        device.run();
        assertTrue(player.isPlaying() && player.isStreaming() && player.currentTrackIndex == 1);
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.pause).getVisibility());
        second.pause().stop().destroy();

        // Shown again, and a cached episode plays from disk, from there.
        Podcast38749_Episode again = open(0).get();
        // The position dragged to on episode 0 is restored when that episode is shown again, and
        // playing it resumes from at least that point.
        assertEquals(position, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        assertEquals(TimeFormatter.formatMillis(position), text(again, R.id.time_current));
        again.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(player.isPlaying() && player.isPlayingCachedFile() && player.currentTrackIndex == 0);
        assertTrue(player.getPosition() >= position);
    }

    /** The options menu's and the context menu's download, cancel, delete, rewind, stop, share, preferences and go-to entries. */
    @Test
    public void menusDoWhatTheirCasesSay() throws Exception
    {
        AudioService player = device.service(AudioService.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        Podcast38749_Episode episode = open(0).get();

        // The cancel reaches the downloader while the download still waits for its worker.
        shadowOf(episode).clickMenuItem(R.id.download);
        File file = new File(cache.getFilePath(ONE));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The first queued start is held back while the second, the cancel, is delivered first;
        // only then does the download run, finding itself already cancelled.
        Intent download = device.shadow.getNextStartedService();
        device.deliver(device.shadow.getNextStartedService());
        device.deliver(download);
        device.run();
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertFalse(file.exists());

        shadowOf(episode).clickMenuItem(R.id.download);
        device.run();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertFalse(player.isPlaying());

        Device.choose(Device.openContextMenu(episode.findViewById(R.id.play)), device.app.getString(R.string.audio_context_menu_delete));
        // runUntil polls in real time for up to 10 s, because the deletion is finished only once
        // both the file is gone and the status shows it.
        device.runUntil(() -> !file.exists() && "Download deleted".equals(text(episode, R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isCached(ONE));

        // With the cached copy deleted, play streams, and the drag to half seeks past 4000 ms.
        episode.findViewById(R.id.play).performClick();
        device.run();
        drag((SeekBar) episode.findViewById(R.id.seekbar), 0.5f);
        device.run();
        assertTrue(player.isStreaming() && player.getPosition() > 4000);
        // Another episode's download ends meanwhile: it does not take this episode's position.
        Podcast38749_Episode other = open(1).get();
        shadowOf(other).clickMenuItem(R.id.download);
        device.run();
        assertEquals("Downloaded", text(other, R.id.status_text));
        // The finished download of episode 1 leaves its own stored progress at 0 instead of taking
        // the position of the streaming episode 0.
        assertEquals(0, cache.getProgress(TWO));
        Device.choose(Device.openContextMenu(episode.findViewById(R.id.play)), device.app.getString(R.string.audio_context_menu_rewind));
        device.run();
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        // Rewind resets the seek bar, the player and the stored progress of episode 0 together.
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(ONE));

        shadowOf(episode).clickMenuItem(R.id.stop);
        device.run();
        assertTrue(player.isStopped());

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the episode title and the feed title and ends with the
        // episode URL.
        assertTrue(shared, shared.startsWith("Listening to First episode (Test cast, ") && shared.endsWith(") " + ONE));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        Podcast38749_Episode second = open(1).get();
        // Opened on track 1, going to the current track switches the screen to episode 0 of the
        // shared playlist.
        shadowOf(second).clickMenuItem(R.id.goto_current_track);
        assertEquals("First episode", text(second, R.id.title_text));
        assertEquals("1 of 2", text(second, R.id.track_text));
    }

    /** Drags the seek bar's thumb from its start to the fraction of its track, as a finger does. */
    private static void drag(SeekBar bar, float fraction)
    {
        // Touches run along the vertical middle of the bar.
        float y = bar.getHeight() / 2f;
        float start = bar.getPaddingLeft();
        // Worked example: width 100 with padding 10 on each side and fraction 0.5 gives x = 10 +
        // 0.5 × 80 = 50.
        float x = start + fraction * (bar.getWidth() - start - bar.getPaddingRight());
        long time = SystemClock.uptimeMillis();
        // Down at the start of the track, then a move and an up at x 50 ms apart, so the bar sees
        // a drag rather than a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
