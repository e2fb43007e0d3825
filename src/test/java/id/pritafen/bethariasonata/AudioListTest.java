/*
 * Starts the audio list screen the way the launcher does and drives it with row taps, control
 * buttons, seek-bar touches and its menus, with AudioService playing behind it under Robolectric.
 * The assertions check the service's track index and state, the data source of the newest
 * MediaPlayer, the rows' now-playing markers and the screen's texts. players collects each
 * MediaPlayer the service makes, so a count shows whether a new one was created. Every test calls
 * open() and device.run() before it asserts anything, so track 0 is already playing. tearDown
 * takes down any screen that was opened.
 */
package id.pritafen.bethariasonata;

import static id.pritafen.bethariasonata.AudioServiceTest.FOLDER;
import static id.pritafen.bethariasonata.AudioServiceTest.assetSource;
import static id.pritafen.bethariasonata.AudioServiceTest.sourceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The audio list screen started as the launcher starts it, driven by taps, the
 * seek bar and its menus, with AudioService playing behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest
{
    /**
     * Expected data sources for rows 2 and 3.
     */
    private static final String LIVE = "http://stream.example.com:8000/live";
    private static final String REMOTE = "http://media.example.com/audio/evening_song.mp3";

    private Device device;
    private AudioService service;
    private ActivityController<Audio587432> controller;
    private Audio587432 screen;
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception
    {
        device = new Device(RuntimeEnvironment.getApplication());
        service = device.service(AudioService.class);
        AudioServiceTest.recordPlayers(players);
    }

    @After
    public void tearDown()
    {
        // Null when a test fails before open().
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the screen from the launcher; it binds the service (and asks to auto-play track 0). */
    private void open()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(device.app, Audio587432.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs the screen's lifecycle until it is resumed; the service request it sends is
        // handled only at the next device.run().
        controller = Robolectric.buildActivity(Audio587432.class, launch).setup();
        screen = controller.get();
    }

    private <T extends View> T view(int id)
    {
        return screen.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /** Lays the screen out and gives the row at the position. */
    private View row(int position)
    {
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 800 makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for a row that has not been bound.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = view(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean rowPlays(int position)
    {
        // A row is marked as playing when its now_playing view is visible.
        return row(position).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception
    {
        // The click is followed by a run of the queue, so the service has handled the request
        // before the next assertion.
        view(id).performClick();
        device.run();
    }

    private void menu(int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    /** The options menu as the toolbar holds it after the screen prepared it again. */
    private Menu optionsMenu()
    {
        // The toolbar menu is rebuilt only after the main looper idles, and only then do the items
        // carry their checked states.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private String sharedText()
    {
        // Share sends an ACTION_SEND activity intent whose text holds the message.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private MediaPlayer player()
    {
        // The newest player is the one that was given the current track.
        return players.get(players.size() - 1);
    }

    @Test
    public void opensWithTheTracksControlsAndNoTrack() throws Exception
    {
        open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio587432_track_titles);
        RecyclerView list = view(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            // Row titles come in the order of the Audio587432_track_titles array.
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertTrue(view(R.id.music_controls) instanceof LinearLayout);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertNotNull(view(R.id.seekbar));
        assertEquals("No track", text(R.id.track_title));

        // A fresh start plays track 0 once the service delivers the request.
        device.run();
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        // The title view changes from "No track" to the track title only after the play request
        // has been handled.
        assertEquals(titles[0], text(R.id.track_title));

        // Started again from the launcher while the service plays this list: the track goes on.
        row(1).performClick();
        device.run();
        // The screen is torn down and launched again while track 1 is playing; the launch leaves
        // the service on track 1 instead of playing track 0 again.
        controller.pause().stop().destroy();
        open();
        device.run();
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheBroadcastsShowIt() throws Exception
    {
        open();
        device.run();
        row(1).performClick();
        device.run();
        assertEquals(1, service.currentTrackIndex);
        assertEquals(assetSource(screen, FOLDER + "/tone_660hz.wav"), sourceOf(player()));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Tone E (660 Hz)", text(R.id.track_title));
        // Each track lasts 10 s, so the total reads "0:10" and the seek bar's maximum is 10000 ms.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertTrue(rowPlays(1));
        assertFalse(rowPlays(0));

        // Letting 3000 ms pass on the main looper moves playback and the screen's updates forward;
        // dividing by 1000 allows the progress to be off by less than a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        row(2).performClick();
        device.run();
        assertEquals(DataSource.toDataSource(LIVE), sourceOf(player()));
        assertTrue(service.isStreaming());
        assertEquals("Live Stream", text(R.id.track_title));
        assertTrue(rowPlays(2));

        // The stream fails: the ERROR broadcast puts its message in the title, play comes back.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // MEDIA_ERROR_SERVER_DIED is 100 in Android, giving "Error: MediaPlayer error 100, 0"; the
        // row loses its marker and play comes back.
        device.run();
        assertEquals("Error: MediaPlayer error 100, 0", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertFalse(rowPlays(2));

        // The remote file streams from its URL.
        row(3).performClick();
        device.run();
        assertEquals(DataSource.toDataSource(REMOTE), sourceOf(player()));
        assertTrue(service.isStreaming());
        assertEquals("Evening Song", text(R.id.track_title));
        assertTrue(rowPlays(3));
    }

    @Test
    public void controlButtonsDriveTheService() throws Exception
    {
        open();
        device.run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Pause and play reuse the same MediaPlayer; no second one is made.
        assertEquals(1, players.size());
        click(R.id.next);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(rowPlays(1));
        click(R.id.prev);
        assertEquals(0, service.currentTrackIndex);
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);

        // The service moves to an episode of the podcast screen. Back on the list, no row shows it
        // plays, and next only moves this list's current row.
        try (TestServer server = new TestServer().serve("/podcast.xml", "application/rss+xml", LauncherStartTest.FEED))
        {
            // Only stopped, not destroyed, so that restart() can bring the same list screen back
            // afterwards.
            controller.pause().stop();
            ActivityController<Podcast38749> podcast = Robolectric.buildActivity(Podcast38749.class, new Intent(Intent.ACTION_MAIN)).setup();
            RecyclerView episodes = podcast.get().findViewById(R.id.recycler);
            // Waits until both episodes from the feed are in the list.
            device.runUntil(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 2);
            Device.choose(Device.openContextMenu(TrackInfoTest.row(podcast.get(), 0)), "Stream");
            device.run();
            // The service now plays the podcast's first episode, not a track of this list.
            assertEquals("http://media.example.com/one.mp3", service.getCurrentItem().uri);
            podcast.pause().stop().destroy();
        }
        controller.restart().resume();
        device.run();
        assertFalse(rowPlays(0));
        // With the service on another list, next queues no start intent and only moves the list's
        // activated row from 0 to 1.
        click(R.id.next);
        assertNull(device.shadow.peekNextStartedService());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatModesAreShownStoredAndFollowed() throws Exception
    {
        open();
        device.run();
        // The screen keeps its modes in this preferences file, under REPEAT_MODE and
        // PLAYLIST_MODE.
        SharedPreferences modes = screen.getSharedPreferences("id.pritafen.bethariasonata.AudioActivity", 0);

        // One tap sets ONE_TRACK and shows the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        int made = players.size();
        completeTrack();
        assertEquals(0, service.currentTrackIndex);
        // Repeat-one replays track 0 with a new MediaPlayer, so the count grows by exactly one.
        assertEquals(made + 1, players.size());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // The order was drawn with track 0 first; a tapped track heads a fresh one and every
        // other track follows it once.
        menu(R.id.repeat_mode_off);
        // With repeat off, tapping row 1 starts a fresh shuffled order headed by that row.
        row(1).performClick();
        device.run();
        List<Integer> played = new ArrayList<Integer>();
        // At most 5 completions; with four tracks the loop records four distinct indexes starting
        // with 1, and then stops because playback has stopped.
        for (int i = 0; (i < 5) && service.isPlaying(); i++)
        {
            played.add(service.currentTrackIndex);
            completeTrack();
        }
        assertEquals(1, (int) played.get(0));
        assertEquals(played.toString(), 4, new HashSet<Integer>(played).size());
        assertEquals(4, played.size());
        assertTrue(service.isStopped());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu options = optionsMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // Row 3 is the last track; with ALL_TRACKS its completion wraps to track 0 and playback
        // goes on.
        row(3).performClick();
        device.run();
        completeTrack();
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    /** Lets the track in the player play to its end (every track lasts 10 s). */
    private void completeTrack() throws Exception
    {
        // 10000 ms covers a whole track, so it ends and the next step follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        device.run();
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        open();
        device.run();
        // The row is used only to lay the screen out, so that the seek bar has a width to compute
        // from.
        row(0);
        SeekBar seekBar = view(R.id.seekbar);
        // The middle of the track area inside the padding is half of the 10000 ms maximum, giving
        // 5000 ms.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
        {
            // Down, move and up at the same point make one drag that ends at that point.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        device.run();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception
    {
        open();
        device.run();
        menu(R.id.share);
        // The options-menu share names the playing track in "Listening to <title>".
        assertEquals("Listening to Tone A (440 Hz)", sharedText());

        Device.choose(Device.openContextMenu(row(2)), "Share");
        // Sharing a stream row from its context menu appends its URL to the text.
        assertEquals("Listening to Live Stream " + LIVE, sharedText());
    }

    @Test
    public void optionsMenuStopsGoesToTrackAndOffersNoRefresh() throws Exception
    {
        open();
        device.run();
        Menu options = optionsMenu();
        // This screen has no refresh item.
        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.share));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Stopping from the options menu also puts the seek bar back to 0.
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }
}
