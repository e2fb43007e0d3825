/*
 * Each command here is queued by startService and reaches the single AudioService instance only
 * when Device.run delivers it and idles the main looper. setUp keeps every broadcast the service
 * sends, and recordPlayers keeps every MediaPlayer it creates. Tests therefore check playback
 * through the shadow players' data sources and states and through the broadcast extras that
 * received reads back as strings. Device makes every source a 10 s track that is ready at once, so
 * timing is driven only by idling the main looper.
 */
package id.pritafen.bethariasonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven by Intents as the screens drive it, and the playback rules it rests on:
 * data sources per track type, repeat and shuffle order, index bounds, broadcasts, errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    static final String PREFIX = "id.pritafen.bethariasonata.";
    static final String FOLDER = "Audio587432/playlist_1";

    /**
     * Built fresh for each test; its constructor also clears the shared LocalBroadcastManager, so
     * receivers registered by earlier tests do not see this test's broadcasts.
     */
    private Device device;
    private AudioService service;
    /**
     * Shared with recordPlayers' create listener, so players.size() counts how many times the
     * service built a new player, e.g. a resume adds none and a repeated track adds one.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception
    {
        device = new Device(RuntimeEnvironment.getApplication());
        // Taken from Device so that the instance the tests inspect is the same one that delivered
        // Intents and bindings reach.
        service = device.service(AudioService.class);
        recordPlayers(players);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter matches only when every category of the Intent is listed in it, so
        // broadcasts that carry the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Collects every MediaPlayer made; a bundled asset's source reads "asset@" + its offset. */
    static void recordPlayers(List<MediaPlayer> players)
    {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Turns each file descriptor source into "asset@" plus its offset; assetSource builds the
        // same string from an asset's start offset, so two bundled files compare unequal when
        // their offsets differ.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    static DataSource assetSource(Context context, String path) throws IOException
    {
        // The descriptor is only needed for its start offset and is closed when the try block
        // ends.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(path))
        {
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        }
    }

    static DataSource sourceOf(MediaPlayer player)
    {
        return shadowOf(player).getDataSource();
    }

    /** A playlist of the given track types; track i is called "Track i". */
    static Playlist playlist(String id, String[] types, String[] files)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test");
        // Asset paths are resolved under this folder, as the expected source FOLDER +
        // "/tone_660hz.wav" in the tests shows.
        builder.folder = FOLDER;
        builder.files = files;
        builder.trackTypes = types;
        builder.titles = new String[files.length];
        builder.descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            builder.titles[i] = "Track " + i;
            builder.descriptions[i] = "";
        }
        return builder.build();
    }

    private Playlist threeTones()
    {
        Playlist list = playlist("test.Tones", new String[] {"asset", "asset", "asset"},
                new String[] {"tone_440hz.wav", "tone_660hz.wav", "tone_440hz.wav"});
        // Installed directly instead of by Intent, so later commands act on a known three-track
        // list whose first and last tracks share a file.
        service.setPlaylist(list);
        return list;
    }

    private Intent command(String action)
    {
        // The explicit component is required because Device.deliver finds the target service from
        // intent.getComponent().
        return new Intent(PREFIX + "audio.action." + action, null, device.app, AudioService.class);
    }

    private void send(Intent intent) throws Exception
    {
        // startService only queues the Intent in the shadow application; run then delivers it and
        // any services started in reaction, until none are left.
        device.app.startService(intent);
        device.run();
    }

    private void play(int index) throws Exception
    {
        send(command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    /** Lets the playing 10 s track run to its end. */
    private void complete() throws Exception
    {
        // Advancing the clock by the full 10000 ms track length reaches the end of a track started
        // from position 0, which fires completion; run then delivers whatever that completion
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        device.run();
    }

    private List<String> received(String name, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(PREFIX + "broadcast." + name))
            {
                // String.valueOf makes numbers, enum states and absent extras comparable as
                // strings, e.g. a missing extra reads "null".
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void intentsAndBindingDriveThePlayer() throws Exception
    {
        final List<IBinder> bound = new ArrayList<IBinder>();
        // The START action is registered in Device as bindable, and the binder it returns comes
        // from this same service's onBind; the connection fires while run idles the looper.
        device.app.bindService(command("START"), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                bound.add(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        send(command("START"));
        // The binder is expected to point back at the very instance Device created, not at a copy.
        assertSame(service, ((ServiceBinder<?>) bound.get(0)).serviceReference.get());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        threeTones();
        send(command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.SEEK_TO", 4000)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 2));
        assertEquals(assetSource(device.app, FOLDER + "/tone_660hz.wav"), sourceOf(players.get(0)));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // SEEK_TO of 4000 places the new player at 4000 ms of the 10000 ms track.
        assertEquals(4000, service.getPosition());
        assertEquals(10000, service.getDuration());
        assertEquals(Arrays.asList("1"), received("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        // PLAYER_TYPE from the request is echoed in both the Preparing and the Playing broadcast.
        assertEquals(Arrays.asList("2", "2"), received("STATE_CHANGED", "PLAYER_TYPE"));
        // The newest broadcast carries the current AudioItem, whose uri is the bare file name
        // rather than the folder path.
        assertEquals("tone_660hz.wav", ((AudioItem) broadcasts.get(broadcasts.size() - 1)
                .getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")).uri);
        assertEquals(Arrays.asList("Track 1"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // One more second of play after the 4000 ms seek gives the 5000 reported by PAUSE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(command("PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(Arrays.asList("5000"), received("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(Arrays.asList("tone_660hz.wav"), received("POSITION_CHANGED", "FILE"));

        // PLAY without an index resumes the paused track in the same player.
        send(command("PLAY"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Still one player: resuming reuses the paused player instead of preparing the track
        // again.
        assertEquals(1, players.size());
        assertEquals(5000, service.getPosition());

        send(command("NEXT"));
        assertEquals(2, service.currentTrackIndex);
        send(command("PREVIOUS"));
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send(command("STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // With no track left after STOP, the position reads -1, and the last player ends in the
        // END state of a released MediaPlayer.
        assertEquals(-1, service.getPosition());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void playForAnotherPlaylistWaitsForTheManagerToLoadIt() throws Exception
    {
        threeTones();
        String id = Audio587432.class.getName();
        // Naming a playlist other than the current one makes the service ask the manager to load
        // it through the PendingIntent, whose load Intent reads the given JSON file.
        Intent request = command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", id)
                .putExtra(PREFIX + "extra.TITLE", "Requested")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio587432_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1,
                        Audio587432_PlaylistManager.createLoadIntent(device.app, "Audio587432_playlist.json"), 0));

        // No saved playlist yet: the manager answers NOT_LOADED and the request is dropped.
        send(request);
        assertEquals(Arrays.asList("Requested"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("test.Tones", service.getPlaylist().playlistId);
        assertTrue(players.isEmpty());

        // The second attempt finds the playlist saved from the resource arrays, so the manager can
        // answer with a loaded list of four tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tones");
        builder.folder = FOLDER;
        builder.loadResources(device.app, R.array.Audio587432_track_files, R.array.Audio587432_track_titles,
                R.array.Audio587432_track_descriptions, R.array.Audio587432_track_types);
        new Playlist.PlaylistFile(builder.build()).write(device.app, "Audio587432_playlist.json");
        send(request);
        assertEquals(id, service.getPlaylist().playlistId);
        assertEquals(4, service.getPlaylist().size());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(assetSource(device.app, FOLDER + "/tone_660hz.wav"), sourceOf(players.get(0)));
    }

    @Test
    public void eachTrackTypeReachesTheMediaPlayer() throws Exception
    {
        String path = device.app.getFilesDir() + "/local.mp3";
        service.setPlaylist(playlist("test.Types", new String[] {"asset", "file", "remote", "live"},
                new String[] {"tone_440hz.wav", path, "http://media.example.com/one.mp3", "http://stream.example.com:8000/live"}));
        // Slot 0 is never read: the asset track is checked against assetSource, and every other
        // type is expected to reach the player as the stored path or URL.
        String[] expected = {null, path, "http://media.example.com/one.mp3", "http://stream.example.com:8000/live"};
        for (int i = 0; i < 4; i++)
        {
            play(i);
            assertEquals(i == 0 ? assetSource(device.app, FOLDER + "/tone_440hz.wav") : DataSource.toDataSource(expected[i]),
                    sourceOf(players.get(i)));
            // Only the remote and live tracks, indexes 2 and 3, count as streaming.
            assertEquals(i >= 2, service.isStreaming());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
        }
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception
    {
        Playlist list = threeTones();
        // With repeat off, completion of track 0 moves on to track 1 and keeps playing, while
        // completion of the last track, 2, stops.
        play(0);
        complete();
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        play(2);
        complete();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        // With ONE_TRACK the completed track starts again in a new player, so the count rises by
        // exactly one while the index stays 1.
        int made = players.size();
        complete();
        assertEquals(1, service.currentTrackIndex);
        assertEquals(made + 1, players.size());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // NEXT by hand leaves the repeated track.
        send(command("NEXT"));
        assertEquals(2, service.currentTrackIndex);

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completion of the last track, 2, wraps to track 0.
        complete();
        assertEquals(0, service.currentTrackIndex);

        // Shuffled from the last track: the other two still follow, each once, then it stops.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(2);
        complete();
        // The shuffled successor of track 2 must be another track; PREVIOUS returns to 2 and NEXT
        // leads to the same successor again, so the order is fixed once drawn.
        int second = service.currentTrackIndex;
        assertNotEquals(2, second);
        send(command("PREVIOUS"));
        assertEquals(2, service.currentTrackIndex);
        send(command("NEXT"));
        assertEquals(second, service.currentTrackIndex);
        complete();
        // Start track, successor and third track together form {0, 1, 2}, so each track plays once
        // before the next completion stops playback.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)),
                new HashSet<Integer>(Arrays.asList(2, second, service.currentTrackIndex)));
        complete();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void indexesOutsideTheListPlayNothing() throws Exception
    {
        // Nothing is built before a playlist is set.
        play(0);
        assertTrue(players.isEmpty());

        Playlist list = threeTones();
        // Index 3 is one past the end of the three tracks and -2 is below zero; both are ignored
        // without any broadcast.
        play(3);
        play(-2);
        assertTrue(players.isEmpty());
        assertTrue(broadcasts.isEmpty());

        // Without an index or a current track, startIndex plays.
        service.startIndex = 2;
        send(command("PLAY"));
        assertEquals(2, service.currentTrackIndex);
        // NEXT from the last track and PREVIOUS from the first do nothing with repeat off, so only
        // the startIndex play and play(0) built players, giving 2.
        send(command("NEXT"));
        play(0);
        send(command("PREVIOUS"));
        assertEquals(0, service.currentTrackIndex);
        assertEquals(2, players.size());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, PREVIOUS from track 0 wraps to 2 and NEXT from 2 wraps back to 0.
        send(command("PREVIOUS"));
        assertEquals(2, service.currentTrackIndex);
        send(command("NEXT"));
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void failingSourcesEndInError() throws Exception
    {
        service.setPlaylist(playlist("test.Broken", new String[] {"remote", "asset", "asset"},
                new String[] {"http://media.example.com/gone.mp3", "missing.wav", "tone_440hz.wav"}));
        // setDataSource for this URL throws the given IOException, so track 0 fails before it can
        // prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/gone.mp3"), new IOException("unreachable"));
        play(0);
        play(1);
        play(2);
        // Track 2 starts normally and then fails through the player's error listener with the what
        // and extra codes shown in the third message.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        device.run();

        List<String> errors = received("ERROR", "ERROR_MESSAGE");
        assertEquals(errors.toString(), 3, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Error: ") && errors.get(0).contains("unreachable"));
        assertTrue(errors.get(1), errors.get(1).contains("missing.wav"));
        assertEquals("Error: MediaPlayer error 100, 0", errors.get(2));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The two source failures each broadcast only Stopped, while the listener failure follows
        // Preparing and Playing before Stopped.
        assertEquals(Arrays.asList("Stopped", "Stopped", "Preparing", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
    }
}
