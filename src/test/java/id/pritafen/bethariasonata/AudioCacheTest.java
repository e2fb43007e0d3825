/*
 * Drives the audio cache service under Robolectric, by Intents and by direct calls, with a local
 * TestServer serving the files it downloads. The assertions check the stored bytes, cache
 * statuses, foreground state, named cache files and the broadcasts a local receiver records. setUp
 * builds the state every test reads: a Device with the service, three served paths, and the
 * broadcasts and errors lists that the receiver appends to in the order the broadcasts arrive.
 * Most tests call current() first, so a named cache is current and the setup's own broadcasts are
 * cleared before anything is asserted.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.bethariasonata.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven by Intents and through its binding, with FileDownloader
 * fetching from a local server into the cache directory and AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater keeping the named cache files; the rules of AudioCacheMap and of the
 * service's receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of every extra key used below; an extra's full key is this prefix plus its name, as
     * in X + "FROM_URI".
     */
    private static final String X = "id.pritafen.bethariasonata.extra.";
    private static final String ONE = "http://media.example.com/one.mp3";
    private static final String TWO = "http://media.example.com/two.mp3";

    private Device device;
    private TestServer server;
    private AudioCacheService service;
    /**
     * audio is filled in setUp and differs from newer in both length and content, so
     * assertArrayEquals on the stored file shows which of the two versions the service kept.
     */
    private final byte[] audio = new byte[30000];
    private final byte[] newer = new byte[20000];
    /**
     * Holds the last segment of each recorded broadcast action in arrival order; errors holds the
     * ERROR_MESSAGE extra of each ERROR broadcast.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        // External storage is marked mounted because the download test expects the fetched file
        // under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EpisodeTest.forgetCaches();
        for (int i = 0; i < audio.length; i++)
        {
            audio[i] = (byte) (i * 3);
        }
        // /page.mp3 is served with a text/html type so its download is refused, and that type
        // comes back as the error message; missing.mp3 is never served, so fetching it gives 404.
        server = new TestServer().serve("/one.mp3", "audio/mpeg", audio).serve("/two.mp3", "audio/mpeg", newer)
                .serve("/page.mp3", "text/html", "<html>moved</html>");
        device = new Device(RuntimeEnvironment.getApplication());
        service = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; an action outside this list never reaches the
        // receiver.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
        {
            filter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast." + action);
        }
        // An intent that carries categories matches only a filter that lists each of them, so
        // broadcasts sent with CATEGORY_DEFAULT would miss this receiver without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Keeps what follows the last dot, so
                // "id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED" is stored as
                // "DOWNLOADED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                if (action.endsWith("ERROR"))
                {
                    errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        server.close();
        EpisodeTest.forgetCaches();
    }

    /** Makes the shared cache current, as the screens do; its file is not there yet. */
    private void current() throws Exception
    {
        // Named caches are kept in the app's files directory under this name; the file does not
        // exist until a save.
        service.setCurrent("audio_cache.dat");
        // The queued work from setCurrent runs first, and the lists are cleared afterwards, so the
        // tests see only the broadcasts caused by their own steps.
        device.run();
        broadcasts.clear();
        errors.clear();
    }

    private Intent command(String action)
    {
        // Explicit intent for AudioCacheService whose action is the command prefix plus the name,
        // e.g. "DOWNLOAD".
        return new Intent("id.pritafen.bethariasonata.AudioCache.action." + action, null, device.app, AudioCacheService.class);
    }

    private void start(Intent intent) throws Exception
    {
        // Pending work runs before returning, so the command's effects are in place for the next
        // assertion.
        device.app.startService(intent);
        device.run();
    }

    private boolean inForeground()
    {
        // True while the last foreground notification the shadow recorded is still attached, i.e.
        // the service has not left the foreground.
        return shadowOf(service).isLastForegroundNotificationAttached();
    }

    private File appFile(String name)
    {
        // The app's private files directory, where named cache files such as audio_cache.dat are
        // written and read.
        return device.app.getFileStreamPath(name);
    }

    /** DOWNLOAD by Intent fetches the file and plays it through the autoplay intent; OVERWRITE; DELETE. */
    @Test
    public void downloadsAndDeletesByIntent() throws Exception
    {
        current();
        AudioService player = device.service(AudioService.class);
        // The player holds a one-track list with ONE at index 0, so the autoplay intent below,
        // PLAY with TRACK_INDEX 0, plays the file that was just downloaded.
        player.setPlaylist(AudioServiceTest.playlist("test.Cast", new String[] {"remote"}, new String[] {ONE}));
        Intent play = new Intent("id.pritafen.bethariasonata.audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 0);
        start(command("DOWNLOAD").putExtra(X + "FROM_URI", ONE).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(device.app, 1, play, 0)));
        File file = new File(service.getFilePath(ONE));
        // A downloaded file is stored under the external storage directory, not the app's files
        // directory.
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(ONE));
        assertTrue(service.isCached(ONE));
        assertTrue(player.isPlaying() && player.isPlayingCachedFile());
        assertFalse(inForeground());

        // A changed file on the server is fetched again only with OVERWRITE.
        server.serve("/one.mp3", "audio/mpeg", newer);
        // ONE is already cached, so a plain DOWNLOAD keeps the old bytes, reports READY and sends
        // ALREADY_IN_CACHE, which shows up between the two download pairs in the list checked
        // below.
        start(command("DOWNLOAD").putExtra(X + "FROM_URI", ONE));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.READY, service.getStatus(ONE));
        assertFalse(inForeground());
        start(command("DOWNLOAD").putExtra(X + "FROM_URI", ONE).putExtra(X + "OVERWRITE", true));
        assertArrayEquals(newer, Files.readAllBytes(file.toPath()));
        assertEquals("[DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED]", broadcasts.toString());

        start(command("DELETE").putExtra(X + "FROM_URI", ONE));
        // Deletion finishes later than one run of the queue, so this waits until the DELETED
        // broadcast has arrived.
        device.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(ONE));
        // After a delete the status goes back to READY, not NONE.
        assertEquals(CacheStatus.READY, service.getStatus(ONE));
    }

    /** A refused MIME type and a failing server end in ERROR, a cancelled download in CANCELLED; no part file is left. */
    @Test
    public void failedAndCancelledDownloadsEnd() throws Exception
    {
        current();
        String page = "http://media.example.com/page.mp3";
        String missing = "http://media.example.com/missing.mp3";
        start(command("DOWNLOAD").putExtra(X + "FROM_URI", page));
        start(command("DOWNLOAD").putExtra(X + "FROM_URI", missing));
        assertEquals(CacheStatus.ERROR, service.getStatus(page));
        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        assertEquals("[DOWNLOADING, ERROR, DOWNLOADING, ERROR]", broadcasts.toString());
        // The screens show the downloader's reason, which comes under ERROR_MESSAGE.
        assertEquals("[text/html, 404 Not Found]", errors.toString());
        // The refused download leaves no file at the path the cache gave for it.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page) || service.isCached(missing));

        // The cancel reaches the downloader while the download still waits for its worker.
        assertTrue(service.download(ONE, false));
        // download() only queues a start; taking the intent off the queue lets the cancel be
        // processed before the downloader ever sees the download.
        Intent download = device.shadow.getNextStartedService();
        service.cancelDownload(ONE);
        device.run();
        device.deliver(download);
        device.run();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(ONE));
        assertFalse(new File(service.getFilePath(ONE)).exists());
        assertFalse(inForeground());

        // The cancel is reported after a switch to a cache without the entry: the foreground still ends.
        assertTrue(service.download(TWO, false));
        download = device.shadow.getNextStartedService();
        service.cancelDownload(TWO);
        // Switching to other.dat before the queue runs means the cancelled download is reported
        // while a cache without its entry is current.
        service.setCurrent("other.dat");
        device.run();
        device.deliver(download);
        device.run();
        assertFalse(inForeground());
    }

    /** Foreground rule: the service stays in the foreground until its last download ends, and only for a started one. */
    @Test
    public void foregroundEndsWithTheLastDownload() throws Exception
    {
        current();
        service.download(ONE, false);
        service.download(TWO, false);
        Intent first = device.shadow.getNextStartedService();
        Intent second = device.shadow.getNextStartedService();
        device.deliver(first);
        device.run();
        // The first download has ended but the second is still pending, so the service stays in
        // the foreground.
        assertTrue(inForeground());
        device.deliver(second);
        device.run();
        assertFalse(inForeground());

        // Already in the cache, or no network: nothing starts and the foreground is not entered.
        assertTrue(service.download(ONE, false));
        // ONE is already cached: download returns true but nothing is started.
        assertFalse(inForeground());
        // Without an active network, download returns false.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://media.example.com/three.mp3", false));
        assertFalse(inForeground());
        // Neither of the last two calls queued a start intent.
        assertNull(device.shadow.peekNextStartedService());
    }

    /** SAVE_CACHE only with changes, LOAD_CACHE; statuses, flags and positions outlive the service. */
    @Test
    public void cacheIsSavedAndLoadedAcrossARestart() throws Exception
    {
        current();
        File saved = appFile("audio_cache.dat");
        // Nothing has changed since current(), so a save with ONLY_IF_CHANGED writes no file.
        start(command("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertFalse(saved.exists());
        service.setProgress(ONE, 4321, CacheStatus.PAUSED);
        service.setFlag(ONE, true);
        start(command("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(saved.exists());
        // Third save, with no change since the second; it is delivered directly, and it queues no
        // further start.
        device.app.startService(command("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        device.deliver(device.shadow.getNextStartedService());
        assertNull(device.shadow.peekNextStartedService());

        // Change and save times are kept in milliseconds: the next change comes after the save.
        final long savedAt = System.currentTimeMillis();
        // The clock has to move past the save so that TWO's change gets a later millisecond stamp
        // and onDestroy has a newer change to write; the restarted service reading STOPPED for TWO
        // shows that it did.
        device.runUntil(() -> System.currentTimeMillis() > savedAt);
        service.setStatus(TWO, CacheStatus.STOPPED);
        service.onDestroy();
        device.run();
        // The process ends: only the file is left.
        AudioCacheService.registerCache("audio_cache.dat", null);
        device = new Device(device.app);
        // LOAD_CACHE reads the file back into a registered cache, and setCurrent then makes it
        // current.
        start(command("LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
        AudioCacheService restarted = device.service(AudioCacheService.class);
        restarted.setCurrent("audio_cache.dat");
        assertEquals(CacheStatus.PAUSED, restarted.getStatus(ONE));
        // ONE was never downloaded here; isCached reports true because of the flag set before the
        // save.
        assertTrue(restarted.isCached(ONE));
        assertEquals(4321, restarted.getProgress(ONE));
        assertEquals(CacheStatus.STOPPED, restarted.getStatus(TWO));
    }

    /** setCurrent switches named caches; a download that ends for a cache no longer current goes to AudioCacheUpdater; mergeCache folds a named file in once. */
    @Test
    public void namedCachesSwitchMergeAndTakeLateDownloads() throws Exception
    {
        current();
        // The download is queued under audio_cache.dat but runs only after the switch to
        // other.dat, so its result goes to the earlier cache.
        service.download(ONE, false);
        service.setCurrent("other.dat");
        device.run();
        assertEquals(CacheStatus.NONE, service.getStatus(ONE));
        AudioCacheMap first = AudioCacheService.findCache("audio_cache.dat");
        assertTrue(first.isCached(ONE));
        assertEquals(CacheStatus.DOWNLOADED, first.getStatus(ONE));
        // Reading the file directly shows that the result was written to disk and not only kept in
        // memory.
        assertTrue(AudioCacheMap.read(appFile("audio_cache.dat")).isCached(ONE));
        assertArrayEquals(audio, Files.readAllBytes(new File(first.getFilePath(ONE)).toPath()));
        assertFalse(inForeground());
        assertTrue(broadcasts.contains("DOWNLOADED"));

        // A result for that cache of a download this instance did not start: stored there too, no foreground slot freed.
        Intent late = new Intent("id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat").putExtra(X + "FROM_URI", TWO).putExtra(X + "TO_PATH", "/x/two.mp3");
        // A FileDownloader result that names audio_cache.dat is stored in that file at the given
        // path, even though this service never started the download; the current cache, other.dat,
        // keeps NONE.
        LocalBroadcastManager.getInstance(device.app).sendBroadcast(late);
        device.run();
        assertEquals("/x/two.mp3", AudioCacheMap.read(appFile("audio_cache.dat")).getFilePath(TWO));
        assertEquals(CacheStatus.NONE, service.getStatus(TWO));

        // Capacity 8 and no deletion listener.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress(TWO, 1234, CacheStatus.PAUSED);
        old.write(appFile("old.dat"));
        service.mergeCache("old.dat");
        // The merge deletes old.dat when it is done, so this waits for the file to disappear.
        device.runUntil(() -> !appFile("old.dat").exists());
        assertEquals(CacheStatus.PAUSED, service.getStatus(TWO));
        assertEquals(1234, service.getProgress(TWO));
        // old.dat is written again, but a second merge of the same name starts nothing.
        old.write(appFile("old.dat"));
        service.mergeCache("old.dat");
        assertNull(device.shadow.peekNextStartedService());
    }

    /** AudioCacheMap rules: least recently used entries beyond capacity go with their files; merge replaces; status changes are told once. */
    @Test
    public void cacheMapKeepsItsRules() throws Exception
    {
        final List<String> told = new ArrayList<String>();
        final List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener logs each removed key with the flag it is given.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        File file = new File(device.app.getCacheDir(), "a.mp3");
        new FileOutputStream(file).close();
        map.setFilePath("a", file.getPath());
        map.setStatus("a", CacheStatus.DOWNLOADED);
        // Setting the same status again does not call statusListener a second time; setProgress on
        // b calls it not at all.
        map.setStatus("a", CacheStatus.DOWNLOADED);
        map.setProgress("b", 10);
        // c is a third entry while the capacity is 2, so a, the least recently used entry, is
        // removed and its file is deleted; the listener logs "a true".
        map.setStatus("c", CacheStatus.QUEUED);
        device.runUntil(() -> !deleted.isEmpty());
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists() || map.hasEntry("a"));
        assertEquals("[a DOWNLOADED, c QUEUED]", told.toString());

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setProgress("b", 99);
        other.setStatus("d", CacheStatus.READY);
        // The merge replaces this map's entries with other's: b takes 99, d arrives, c is gone.
        map.merge(other);
        // other is changed after the merge and map still reads 0 for d, so the merge did not leave
        // the two maps sharing that entry.
        other.setProgress("d", 5);
        assertEquals(99, map.getProgress("b"));
        assertEquals(CacheStatus.READY, map.getStatus("d"));
        assertEquals(0, map.getProgress("d"));
        assertFalse(map.hasEntry("c"));
    }

    /**
     * The context-menu item's id is the row position and its group id picks the action; the return
     * value says whether the screen handled it.
     */
    private static boolean choose(Audio587432 screen, int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** The audio list's context groups 11-19, with no cache service bound to the screen. */
    @Test
    public void audioListContextGroupsActThroughCacheIntents() throws Exception
    {
        AudioService player = device.service(AudioService.class);
        // The service holds the screen's list, here with a remote track at 2.
        player.setPlaylist(AudioServiceTest.playlist(Audio587432.class.getName(), new String[] {"asset", "asset", "remote"},
                new String[] {"tone_440hz.wav", "tone_660hz.wav", ONE}));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.app, Audio587432.class);
        ActivityController<Audio587432> controller = Robolectric.buildActivity(Audio587432.class, launch).setup();
        Audio587432 screen = controller.get();
        device.run();
        // Launching the screen plays track 0.
        assertTrue(player.isPlaying() && player.currentTrackIndex == 0);

        // Group 16 pauses, 15 resumes, 18 brings a 5 s position back under 1 s, 17 stops, and 14
        // plays the chosen row.
        assertTrue(choose(screen, 16, 0));
        device.run();
        assertTrue(player.isPaused());
        choose(screen, 15, 0);
        device.run();
        assertTrue(player.isPlaying());
        player.seekTo(5000);
        choose(screen, 18, 0);
        assertTrue(player.getPosition() < 1000);
        choose(screen, 17, 0);
        device.run();
        assertTrue(player.isStopped());
        choose(screen, 14, 1);
        device.run();
        assertTrue(player.isPlaying() && player.currentTrackIndex == 1);

        // Group 12 on the remote row downloads ONE into the cache while track 1 goes on playing.
        choose(screen, 12, 2);
        device.run();
        File file = new File(service.getFilePath(ONE));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(player.currentTrackIndex == 1);
        choose(screen, 13, 2);
        // Group 13 on the cached row queues no start intent.
        assertNull(device.shadow.peekNextStartedService());
        choose(screen, 19, 2);
        // Group 19 deletes the cached file; the deletion finishes after one run of the queue,
        // hence the wait.
        device.runUntil(() -> !file.exists());
        assertFalse(service.isCached(ONE));
        // Group 11 downloads the file again and plays row 2.
        choose(screen, 11, 2);
        device.run();
        assertTrue(service.isCached(ONE) && file.exists());
        assertTrue(player.isPlaying() && player.currentTrackIndex == 2);
        controller.pause().stop().destroy();
    }
}
