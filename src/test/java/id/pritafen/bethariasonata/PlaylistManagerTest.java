/*
 * Drives three IntentService playlist managers through Intents whose action strings are built from
 * each manager's prefix, and records the local broadcasts they send, in order, in heard. A test
 * sets the static current or shared playlist a manager works on, calls send, and compares the
 * broadcast names and statuses it heard. It also checks the status the manager reports and the
 * JSON file written in app storage. Two tests call the code underneath the managers directly: the
 * feed parser in Playlist.PlaylistBuilder.expand and the one-day age rule for loading a saved
 * file.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three playlist managers started by Intent, their broadcasts and stored statuses; and the
 * rules they rest on: the feed parser and the age of a saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action prefix of the Podcast38749 manager: requests append action.NAME and broadcasts arrive
     * as broadcast.NAME.
     */
    private static final String PODCAST = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.";
    private static final String AUDIO = "id.pritafen.bethariasonata.Audio587432.PlaylistManager.";
    /**
     * The third manager uses a different prefix for its actions and, through EXTRA2, for its
     * extras too.
     */
    private static final String AUDIO2 = "id.samplestudio.songbook.Audio587190.PlaylistManager.";
    private static final String EXTRA = "id.pritafen.bethariasonata.PlaylistManager.extra.";
    private static final String EXTRA2 = "id.samplestudio.songbook.PlaylistManager.extra.";
    /**
     * The podcast playlist's file name in the app's files directory; it is passed as the FILENAME
     * extra and read back by file().
     */
    private static final String FILE = "Podcast38749_playlist.json";
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000; the 24L makes the whole product long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Three items: the middle one has no enclosure and is dropped, leaving two episodes. Duration
     * 1:02:03 parses to 1*3600 + 2*60 + 3 = 3723 seconds, and 95 stays 95.
     */
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test cast</title><description>About tests</description><itunes:author>Ann</itunes:author>"
            + "<item><title>First episode</title><description>One</description>"
            + "<pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>A note without audio</title></item>"
            + "<item><title>Second episode</title><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/two.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Device device;
    /**
     * Each broadcast received, in order, as the last segment of its action plus its status when
     * present; send clears it before every request.
     */
    private final List<String> heard = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The status is looked up under both extra prefixes because the third manager sends
            // its extras under EXTRA2; a broadcast with neither is recorded by name alone.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (status == null)
            {
                status = intent.getStringExtra(EXTRA2 + "STATUS");
            }
            String action = intent.getAction();
            // For example, action ...broadcast.ERROR carrying status ERROR_EXPANDING is recorded
            // as "ERROR ERROR_EXPANDING".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp()
    {
        device = new Device(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter();
        // All 3 prefixes times 5 broadcast names, 15 actions, go into one filter, so a single
        // receiver hears every manager.
        for (String prefix : new String[] {PODCAST, AUDIO, AUDIO2})
        {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    /** The local broadcast manager outlives the test. */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
    }

    @Test
    public void podcastManagerExpandsAndSavesTheFeed() throws Exception
    {
        try (TestServer server = new TestServer().serve("/podcast.xml", "application/rss+xml", FEED))
        {
            // With no current playlist, the expansion has nothing to fill and ends in
            // ERROR_EXPANDING.
            Podcast38749_PlaylistManager.setCurrentPlaylist(null);
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expand(PODCAST, EXTRA, true, false)));

            // A bare playlist with a null name gives the manager something to expand into.
            Podcast38749_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Podcast38749", null).build());
            // podcast true selects the Podcast38749 resource arrays; save false sends no file
            // name, so nothing is written.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), send(expand(PODCAST, EXTRA, true, false)));
            assertEquals(PlaylistStatus.EXPANDED, Podcast38749_PlaylistManager.getStatus(device.app));
            // The item without an enclosure is dropped, so two episodes remain.
            assertEquals(2, Podcast38749_PlaylistManager.getCurrentPlaylist().size());
            assertFalse(file().exists());

            // With SAVE_AFTER_EXPANDING and a file name, a second broadcast follows the expansion
            // and the status ends at SAVED.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(PODCAST, EXTRA, true, true)));
            assertEquals(PlaylistStatus.SAVED, Podcast38749_PlaylistManager.getStatus(device.app));
            assertTrue(file().exists());

            // SAVE writes the playlist the manager holds; without a file name it cannot.
            Podcast38749_PlaylistManager.getCurrentPlaylist().name = "Renamed";
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(request(PODCAST, EXTRA, "SAVE", FILE)));
            assertEquals("Renamed", new JSONObject(read()).getString("name"));
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), send(request(PODCAST, EXTRA, "SAVE", null)));
            assertEquals(PlaylistStatus.ERROR_SAVING, Podcast38749_PlaylistManager.getStatus(device.app));
        }
    }

    /** A saved playlist is loaded while it is at most a day old; a later or future date is stale. */
    @Test
    public void loadFollowsTheAgeRules() throws Exception
    {
        // An empty file name is an ERROR broadcast, while a name with no file behind it gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(request(PODCAST, EXTRA, "LOAD", "")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(request(PODCAST, EXTRA, "LOAD", FILE)));
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast38749_PlaylistManager.getStatus(device.app));

        // Saved under a name so the later load can be recognised by it.
        Playlist saved = new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Podcast38749", "Saved cast").build();
        Podcast38749_PlaylistManager.setCurrentPlaylist(saved);
        // The broadcasts of this save are not checked; it only produces the file that age() then
        // rewrites.
        send(request(PODCAST, EXTRA, "SAVE", FILE));
        // Cleared so that each LOAD below has to fill the current playlist from disk.
        Podcast38749_PlaylistManager.setCurrentPlaylist(null);

        // lastModified = now - 86,340,000 ms, one minute inside the day, so the load gives FRESH.
        age(DAY - 60000);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(request(PODCAST, EXTRA, "LOAD", FILE)));
        assertEquals(PlaylistStatus.FRESH, Podcast38749_PlaylistManager.getStatus(device.app));
        assertEquals("Saved cast", Podcast38749_PlaylistManager.getCurrentPlaylist().name);

        // now - 86,460,000 ms is one minute past the day.
        age(DAY + 60000);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(request(PODCAST, EXTRA, "LOAD", FILE)));
        // age(-3600000) sets lastModified to now + 3,600,000 ms.
        age(-3600000);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(request(PODCAST, EXTRA, "LOAD", FILE)));
        assertEquals(PlaylistStatus.STALE, Podcast38749_PlaylistManager.getStatus(device.app));
        // The load intent the play requests carry accepts any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(Podcast38749_PlaylistManager.createLoadIntent(device.app, FILE)));
        assertEquals(PlaylistStatus.FRESH, Podcast38749_PlaylistManager.getStatus(device.app));

        // A file that holds no playlist is a loading error.
        Files.write(file().toPath(), "{\"lastModified\"".getBytes(StandardCharsets.UTF_8));
        // Unlike the empty file name earlier, an unreadable file gives PLAYLIST_NOT_LOADED with
        // ERROR_LOADING rather than an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request(PODCAST, EXTRA, "LOAD", FILE)));
    }

    /** CANCEL is handled at once, so the load and expansion waiting behind it end cancelled, in each manager. */
    @Test
    public void cancelEndsTheWaitingRequests() throws Exception
    {
        // Each manager gets a playlist so that its queued expansion has something to work on.
        Podcast38749_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Podcast38749", null).build());
        Audio587432_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Audio587432", null).build());
        // The third manager holds its playlist through setSharedPlaylist instead of
        // setCurrentPlaylist.
        Audio587190_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Audio587190", null).build());
        // IntentService keeps its worker looper in the private field mServiceLooper; reading it by
        // reflection lets the test pause that looper.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        for (String prefix : new String[] {PODCAST, AUDIO, AUDIO2})
        {
            // The third manager reads its extras under EXTRA2.
            String extra = AUDIO2.equals(prefix) ? EXTRA2 : EXTRA;
            IntentService manager = device.service(manager(prefix));
            // With the worker looper paused, the two onStartCommand calls below only queue their
            // intents; start ids 100 and 101 are distinct.
            shadowOf((Looper) field.get(manager)).pause();
            // Calling onStartCommand on this instance, rather than startService, puts the intents
            // on the looper that was just paused.
            manager.onStartCommand(request(prefix, extra, "LOAD", FILE), 0, 100);
            // Only the podcast manager gets the podcast arrays. save true means a file would be
            // written if the expansion were not cancelled.
            manager.onStartCommand(expand(prefix, extra, PODCAST.equals(prefix), true), 0, 101);

            // The cancelled expansion ends there: no ERROR_EXPANDING follows it.
            assertEquals(prefix, Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                    send(request(prefix, extra, "CANCEL", null)));
        }
        // Each manager's status is left at the last cancellation; the two Audio managers report it
        // through readStatus instead of getStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast38749_PlaylistManager.getStatus(device.app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio587432_PlaylistManager.readStatus(device.app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio587190_PlaylistManager.readStatus(device.app));
        // No podcast playlist file exists, since the cancelled expansion never reached its save.
        assertFalse(file().exists());
    }

    /** Audio587432's manager: its own broadcasts and status; the expanded list keeps the old one's details. */
    @Test
    public void audioManagerExpandsTheResourceList() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Audio587432", "Tones");
        builder.description = "Bundled tones";
        // The expansion starts from the playlist set here, so its description can be checked on
        // the result.
        Audio587432_PlaylistManager.setCurrentPlaylist(builder.build());

        // podcast false selects the Audio587432 arrays, and save true names Audio.json as the
        // file.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(AUDIO, EXTRA, false, true)));
        assertEquals(PlaylistStatus.SAVED, Audio587432_PlaylistManager.readStatus(device.app));
        Playlist expanded = Audio587432_PlaylistManager.getCurrentPlaylist();
        // The 4 items come from the Audio587432 resource arrays.
        assertEquals(4, expanded.size());
        assertEquals("Bundled tones", expanded.description);
        assertEquals("Tone A (440 Hz)", expanded.getItem(0).title);

        Audio587432_PlaylistManager.setCurrentPlaylist(null);
        // Loading back what the expansion saved to Audio.json restores all 4 items.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(Audio587432_PlaylistManager.createLoadIntent(device.app, "Audio.json")));
        assertEquals(PlaylistStatus.FRESH, Audio587432_PlaylistManager.readStatus(device.app));
        assertEquals(4, Audio587432_PlaylistManager.getCurrentPlaylist().size());
        // A truncated JSON object leaves the file unreadable as a playlist.
        Files.write(device.app.getFileStreamPath("Audio.json").toPath(), "{\"lastModified\"".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request(AUDIO, EXTRA, "LOAD", "Audio.json")));
    }

    /** Audio587190's manager: its own names; the shared playlist's folder and name carry over. */
    @Test
    public void sharedPlaylistManagerKeepsFolderAndName() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id.pritafen.bethariasonata.Audio587190", "Songs");
        // folder and name are set before the expansion and checked after it.
        builder.folder = "Audio587432/playlist_1";
        Audio587190_PlaylistManager.setSharedPlaylist(builder.build());

        // The third manager gets the Audio587432 arrays under its own EXTRA2 keys and saves to
        // Audio.json.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(AUDIO2, EXTRA2, false, true)));
        assertEquals(PlaylistStatus.SAVED, Audio587190_PlaylistManager.readStatus(device.app));
        Playlist expanded = Audio587190_PlaylistManager.getSharedPlaylist();
        assertEquals("Audio587432/playlist_1", expanded.folder);
        assertEquals("Songs", expanded.name);

        // Cleared so the load must restore the shared playlist from the file.
        Audio587190_PlaylistManager.setSharedPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(Audio587190_PlaylistManager.createLoadIntent(device.app, "Audio.json")));
        assertEquals(4, Audio587190_PlaylistManager.getSharedPlaylist().size());
        Files.write(device.app.getFileStreamPath("Audio.json").toPath(), "{\"lastModified\"".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(request(AUDIO2, EXTRA2, "LOAD", "Audio.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio587190_PlaylistManager.readStatus(device.app));
    }

    /** The feed parser: each item with an enclosure becomes an episode; XML that is no feed fails the expansion. */
    @Test
    public void feedParserReadsEpisodesAndRejectsBadXml() throws Exception
    {
        // The second path serves XML whose item element is never closed, so parsing fails.
        try (TestServer server = new TestServer().serve("/podcast.xml", "application/rss+xml", FEED)
                .serve("/bad.xml", "application/rss+xml", "<rss><channel><item><title>Cut off</item>"))
        {
            // The playlist name Test cast comes from the feed's channel title, not from the title
            // Cast that build passes.
            Playlist playlist = build("http://feeds.example.com/podcast.xml");
            assertEquals("Test cast", playlist.name);
            assertEquals("About tests", playlist.description);
            assertEquals("Ann", playlist.author);
            // sourceId keeps the URL the playlist was built from.
            assertEquals("http://feeds.example.com/podcast.xml", playlist.sourceId);
            assertEquals(2, playlist.size());
            AudioItem first = playlist.getItem(0);
            assertEquals("First episode", first.title);
            assertEquals("One", first.description);
            assertEquals("http://media.example.com/one.mp3", first.uri);
            assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", first.pubDate);
            // 1:02:03 is 1 h 2 min 3 s, which is 3723 seconds.
            assertEquals(3723, first.duration);
            assertEquals(AudioItem.Source.REMOTE, first.source);
            assertEquals(95, playlist.getItem(1).duration);

            // A feed that fails to parse makes build return null rather than an empty playlist.
            assertNull(build("http://feeds.example.com/bad.xml"));
        }
    }

    /**
     * Expands a new builder from one-element arrays (URL, title, empty description, type podcast);
     * each index across the four arrays describes one source.
     */
    private static Playlist build(String url)
    {
        return new Playlist.PlaylistBuilder("id", null).expand(new String[] {url}, new String[] {"Cast"},
                new String[] {""}, new String[] {"podcast"}).build();
    }

    /**
     * Clears heard, starts the service and calls device.run before copying heard, so the result
     * holds only this request's broadcasts, in order. The copy keeps the result intact when a
     * later send clears heard.
     */
    private List<String> send(Intent intent) throws Exception
    {
        heard.clear();
        device.app.startService(intent);
        device.run();
        return new ArrayList<String>(heard);
    }

    /**
     * Any prefix other than PODCAST or AUDIO maps to Audio587190's manager.
     */
    private static Class<? extends IntentService> manager(String prefix)
    {
        return PODCAST.equals(prefix) ? Podcast38749_PlaylistManager.class
                : AUDIO.equals(prefix) ? Audio587432_PlaylistManager.class : Audio587190_PlaylistManager.class;
    }

    private Intent request(String prefix, String extra, String action, String fileName)
    {
        // An explicit intent: prefix + "action." + name, no data URI, and the manager class as
        // component.
        Intent intent = new Intent(prefix + "action." + action, null, device.app, manager(prefix));
        // A null file name leaves the FILENAME extra out entirely, which the managers treat
        // differently from an empty name (see loadFollowsTheAgeRules).
        if (fileName != null)
        {
            intent.putExtra(extra + "FILENAME", fileName);
        }
        return intent;
    }

    /** EXPAND with a screen's resource arrays, as the screens send it. */
    private Intent expand(String prefix, String extra, boolean podcast, boolean save)
    {
        // A save needs a file name: FILE for the podcast manager, otherwise Audio.json; without a
        // save no name is sent.
        Intent intent = request(prefix, extra, "EXPAND", save ? (PODCAST.equals(prefix) ? FILE : "Audio.json") : null);
        // Resource ids are sent, not the arrays themselves; podcast picks the Podcast38749 arrays,
        // otherwise the Audio587432 ones, whichever manager is addressed.
        intent.putExtra(extra + "FILES_RES_ID", podcast ? R.array.Podcast38749_track_files : R.array.Audio587432_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", podcast ? R.array.Podcast38749_track_titles : R.array.Audio587432_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", podcast ? R.array.Podcast38749_track_descriptions : R.array.Audio587432_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", podcast ? R.array.Podcast38749_track_types : R.array.Audio587432_track_types);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    /**
     * getFileStreamPath resolves the name in the app's private files directory, where the managers
     * save.
     */
    private File file()
    {
        return device.app.getFileStreamPath(FILE);
    }

    private String read() throws Exception
    {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    /** Dates the saved playlist the given time back (negative: in the future). */
    private void age(long millis) throws Exception
    {
        // Only lastModified is replaced; the rest of the saved JSON is written back unchanged. For
        // example, age(DAY) sets it to exactly one day ago.
        JSONObject json = new JSONObject(read());
        json.put("lastModified", System.currentTimeMillis() - millis);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
