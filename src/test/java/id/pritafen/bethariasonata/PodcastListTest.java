/*
 * Exercises the Podcast38749 screen against a local TestServer: start() launches it the way a
 * launcher does, and helpers lay out its RecyclerView at 480x800 to read row texts or long-press
 * rows for their context menu. The tests cover the saved playlist (expand and save, reload while
 * fresh, refetch when stale, manual refresh), opening an episode, and the context-menu actions on
 * AudioService and AudioCacheService. They also cover the options menu and an unreachable feed.
 * The screen fields hold the latest started screen so tearDown can destroy it if still alive, then
 * close the server.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The podcast list screen, started the way the launcher starts it, on the feed
 * http://feeds.example.com/podcast.xml served by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest
{
    private static final String FEED_PATH = "/podcast.xml";
    private static final String RSS = "application/rss+xml";
    private static final String ONE = "http://media.example.com/one.mp3";
    private static final String TWO = "http://media.example.com/two.mp3";
    /** The context-menu groups of Podcast38749. */
    private static final int SHARE = 4, STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19;

    private Device device;
    private TestServer server;
    /**
     * Set by start(); always the most recently started screen.
     */
    private ActivityController<Podcast38749> controller;
    private Podcast38749 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        device = new Device(RuntimeEnvironment.getApplication());
        server = new TestServer();
    }

    /** The local broadcast manager outlives the test: the screen's receivers must go with it. */
    @After
    public void tearDown()
    {
        // Skipped when the test has already destroyed the screen itself.
        if ((activity != null) && !activity.isDestroyed())
        {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    /** The first start downloads and saves the feed; a later start loads the file while it is fresh. */
    @Test
    public void feedIsExpandedSavedThenLoadedUntilStaleAndRefreshed() throws Exception
    {
        // The second pubDate is not a date; the assertion below shows its text is shown as it
        // stands.
        server.serve(FEED_PATH, RSS, feed("First episode|Mon, 07 Dec 2026 10:00:00 GMT", "Second episode|Spring 2026"));
        ActivityController<Podcast38749> first = start();
        assertEquals(Arrays.asList("First episode", "Second episode"), titles());
        // A parseable date is reformatted, so the text must be non-empty and no longer contain the
        // raw time.
        String date = text(0, R.id.date_text);
        assertTrue(date, date.length() > 0 && !date.contains("Dec 2026 10:00"));
        assertEquals("Spring 2026", text(1, R.id.date_text));
        assertTrue(saved().exists());
        first.pause().stop().destroy();

        // The feed now differs, so the titles below show which source the second start used.
        server.serve(FEED_PATH, RSS, feed("Third episode|Tue, 08 Dec 2026 10:00:00 GMT"));
        ActivityController<Podcast38749> second = start();
        assertEquals("the saved playlist, not the feed", Arrays.asList("First episode", "Second episode"), titles());
        second.pause().stop().destroy();
        device.run();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms back, twice the age a saved playlist may have, so
        // the next start fetches the feed again.
        json.put("lastModified", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("stale: the feed again", Arrays.asList("Third episode"), titles());

        server.serve(FEED_PATH, RSS, feed("Fourth episode|Wed, 09 Dec 2026 10:00:00 GMT"));
        // The refresh item's action view serves as the animation: null before the request, set
        // while it runs, cleared after device.run.
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull("refresh animation", refresh.getActionView());
        device.run();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Fourth episode"), titles());
    }

    /** A tap on an episode opens the episode screen on it. */
    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception
    {
        // Empty pubDates work because feed() splits with limit -1.
        server.serve(FEED_PATH, RSS, feed("First episode|", "Second episode|"));
        start();
        // row() lays the list out first, so a view holder exists for position 1.
        row(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast38749_Episode.class.getName(), next.getComponent().getClassName());
        // TRACK_INDEX carries the adapter position that was tapped.
        assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Second episode", Podcast38749_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    /** Each entry of an episode's context menu, as a long press shows it. */
    @Test
    public void contextMenuStreamsPausesStopsRewindsPlaysDeletesAndShares() throws Exception
    {
        // Set before start, so the screen and services see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only one.mp3 is served (4096 zero bytes), so only the first episode can be downloaded.
        server.serve(FEED_PATH, RSS, feed("First episode|", "Second episode|")).serve("/one.mp3", "audio/mpeg", new byte[4096]);
        start();
        AudioService player = device.service(AudioService.class);
        AudioCacheService cache = device.service(AudioCacheService.class);

        // Before any playback or download, row 0's menu holds exactly STREAM and then SHARE.
        assertEquals(Arrays.asList(STREAM, SHARE), groups(0));
        select(0, STREAM);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(ONE, player.getCurrentItem().uri);
        select(0, PAUSE);
        assertTrue(player.isPaused());
        select(0, STOP);
        assertTrue(player.isStopped());

        // A stored position of 4000 for TWO lets REWIND be seen resetting it to 0.
        cache.setProgress(TWO, 4000);
        select(1, REWIND);
        assertEquals(0, cache.getProgress(TWO));

        cache.download(ONE, false);
        device.runUntil(() -> cache.isCached(ONE));
        assertEquals(device.app.getString(R.string.status_downloaded), text(0, R.id.status_text));
        // Coming back to the screen re-checks the downloads on disk: the episode stays downloaded.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The completed-task count before the restart; waiting for it to grow with the pool idle
        // ensures the re-check on AsyncTask's pool has run.
        long done = tasks.getCompletedTaskCount();
        controller.pause().stop().start().resume();
        device.runUntil(() -> tasks.getCompletedTaskCount() > done && tasks.getActiveCount() == 0);
        assertTrue(cache.isCached(ONE));
        assertEquals(device.app.getString(R.string.status_downloaded), text(0, R.id.status_text));
        // Once the episode is cached, PLAY uses the local file instead of streaming.
        select(0, PLAY);
        assertTrue(player.isPlaying() && player.isPlayingCachedFile());
        // The path is taken before DELETE, so the file's removal can be checked after the cache
        // forgets it.
        File file = new File(cache.getFilePath(ONE));
        select(0, DELETE);
        device.runUntil(() -> !cache.isCached(ONE));
        assertFalse(file.exists());

        // Share is tried on row 1, which was never played.
        select(1, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Second episode"));
    }

    /** The options menu. */
    @Test
    public void optionsMenuEntries() throws Exception
    {
        server.serve(FEED_PATH, RSS, feed("First episode|", "Second episode|"));
        start();
        AudioService player = device.service(AudioService.class);

        menu().performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing played yet, go-to-current-track shows a toast instead of opening a screen.
        assertEquals(device.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Streaming row 1 makes it the current track for the share and go-to entries below.
        select(1, STREAM);
        menu().performIdentifierAction(R.id.share, 0);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Second episode") && text.contains(TWO));
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast38749_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen receives the index of the streamed track.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The repeat mode is also stored, by RepeatMode name, in the shared preferences file named
        // after SoundBoardActivity.
        assertEquals("ALL_TRACKS", device.app.getSharedPreferences("id.pritafen.bethariasonata.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        menu().performIdentifierAction(R.id.stop, 0);
        // The stop is only checked after device.run.
        device.run();
        assertTrue(player.isStopped());
    }

    /** A feed that cannot be fetched ends in ERROR_EXPANDING; the animation stops, refresh still works. */
    @Test
    public void unreachableFeedEndsInErrorExpanding() throws Exception
    {
        // No feed is served, so the expansion at start fails.
        start();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast38749_PlaylistManager.getStatus(activity));
        // titles() gives an empty list when the adapter is null or has no items.
        assertEquals(0, titles().size());
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        device.run();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast38749_PlaylistManager.getStatus(activity));

        // Serving the feed only now shows that refresh fetches again after a failure.
        server.serve(FEED_PATH, RSS, feed("First episode|"));
        menu().performIdentifierAction(R.id.refresh, 0);
        device.run();
        assertEquals(Arrays.asList("First episode"), titles());
    }

    /** An RSS feed of "title|pubDate" items, each with an enclosure one.mp3, two.mp3, ... */
    private static String feed(String... items)
    {
        // Enclosure names exist for three items only; a fourth item would throw
        // ArrayIndexOutOfBoundsException.
        String[] names = {"one", "two", "three"};
        StringBuilder rss = new StringBuilder("<rss><channel><title>Test cast</title>");
        for (int i = 0; i < items.length; i++)
        {
            // Limit -1 keeps a trailing empty pubDate: "First episode|" splits into two parts,
            // whereas the default limit gives one part and parts[1] would throw.
            String[] parts = items[i].split("\\|", -1);
            rss.append("<item><title>").append(parts[0]).append("</title><pubDate>").append(parts[1])
                    .append("</pubDate><enclosure url=\"http://media.example.com/").append(names[i])
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Starts the screen as the launcher does and lets the app finish what it started. */
    private ActivityController<Podcast38749> start() throws Exception
    {
        // Main action, launcher category and new-task flag, as a launcher sends them.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, Podcast38749.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(Podcast38749.class, launch).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        device.run();
        return controller;
    }

    private File saved()
    {
        return device.app.getFileStreamPath("Podcast38749_playlist.json");
    }

    private Menu menu()
    {
        // The menu items live on the toolbar, so they are read from its menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The row of the list at the position, laid out as on a 480x800 screen. */
    private View row(int position)
    {
        // A fresh measure and layout on each call keeps the view holders current after data
        // changes. A position not laid out within 800 px has no holder, and .itemView then throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int viewId)
    {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    private List<String> titles()
    {
        List<String> titles = new ArrayList<String>();
        // With no adapter yet, the count is 0.
        int count = (list.getAdapter() != null) ? list.getAdapter().getItemCount() : 0;
        for (int i = 0; i < count; i++)
        {
            titles.add(text(i, R.id.title_text));
        }
        return titles;
    }

    /** Long-presses the row; returns the context menu dialog's entries (their group ids). */
    private ListView contextMenu(int position)
    {
        row(position).performLongClick();
        // The newest dialog is taken to be the context menu opened by the long press.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("context menu", dialog);
        // Cast to AlertDialog to reach its ListView, whose adapter entries are the MenuItems.
        return ((android.app.AlertDialog) dialog).getListView();
    }

    private List<Integer> groups(int position)
    {
        ListAdapter entries = contextMenu(position).getAdapter();
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < entries.getCount(); i++)
        {
            // Entries are told apart by group id, the values of SHARE, STREAM and the other
            // constants.
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        // Dismissed, since this helper only reads the menu and chooses no entry.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    /** Chooses the entry of the group in the row's context menu and lets the app act on it. */
    private void select(int position, int group) throws Exception
    {
        ListView entries = contextMenu(position);
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
        {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group)
            {
                // Clicking through the shadow runs the menu's item handler; device.run then lets
                // the resulting work finish before the caller checks it.
                shadowOf(entries).performItemClick(i);
                device.run();
                return;
            }
        }
        // Reached only when no entry has the group; the message names the group and the row.
        fail("no entry " + group + " in the context menu of row " + position);
    }
}
