package id.pritafen.bethariasonata;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: bundled assets, local files, cached copies of
 * remote files, remote files and live streams. Screens bind to it through ServiceBinder and drive
 * it with START, PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back through local
 * broadcasts.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "id.pritafen.bethariasonata.audio.action.START";
    private static final String ACTION_PLAY = "id.pritafen.bethariasonata.audio.action.PLAY";
    private static final String ACTION_PAUSE = "id.pritafen.bethariasonata.audio.action.PAUSE";
    private static final String ACTION_STOP = "id.pritafen.bethariasonata.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "id.pritafen.bethariasonata.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "id.pritafen.bethariasonata.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "id.pritafen.bethariasonata.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "id.pritafen.bethariasonata.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.bethariasonata.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "id.pritafen.bethariasonata.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "id.pritafen.bethariasonata.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.pritafen.bethariasonata.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "id.pritafen.bethariasonata.extra.SEEK_TO";
    private static final String EXTRA_STATE = "id.pritafen.bethariasonata.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "id.pritafen.bethariasonata.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "id.pritafen.bethariasonata.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "id.pritafen.bethariasonata.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "id.pritafen.bethariasonata.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "id.pritafen.bethariasonata.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "id.pritafen.bethariasonata.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "id.pritafen.bethariasonata.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "id.pritafen.bethariasonata.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "id.pritafen.bethariasonata.broadcast.ERROR";

    /**
     * The cache file every screen makes current in AudioCacheService; its map tells whether a
     * remote file has a downloaded copy.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Track played when a PLAY intent names no track and the playlist has no current one.
     */
    int startIndex;
    /**
     * Which screen kind plays: 0 the audio list, 2 the podcast screens. Sent with every state.
     */
    int playerType;
    /**
     * Index of the track in the player, kept after a stop; -1 before the first track.
     */
    int currentTrackIndex = -1;
    PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle = "";
    private MediaPlayer player;
    /**
     * Position (ms) to seek to once the player is prepared; -1 for none.
     */
    private int startPosition = -1;
    private boolean streaming;
    private boolean cachedFile;
    private boolean autoPlay = true;
    private boolean reloadOnPlay;
    private boolean active;

    /**
     * A PLAY request waiting for its playlist to be loaded by a playlist manager.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private BroadcastReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            if (startPosition > 0)
            {
                mediaPlayer.seekTo(startPosition);
            }
            startPosition = -1;
            if (autoPlay)
            {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                setState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            // The playlist's repeat and shuffle modes decide the next track.
            if ((playlist != null) && playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC))
            {
                playCurrent();
            }
            else
            {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
        {
            fail("MediaPlayer error " + what + ", " + extra);
            return true;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded. A PLAY
     * request waiting for that playlist is played now.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if ((service != null) && (loaded != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist as it was before it
     * was expanded. If the service holds that playlist, the next PLAY that brings a load intent
     * reloads it first.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;
        if ((service != null) && (expanded != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if ((service.playlist != null) && service.playlist.isSamePlaylist(expanded))
                    {
                        service.reloadOnPlay = true;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        clearPendingPlay();
        stop();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // Without the extra the type set by the bound screen stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        // Any new command replaces a play request still waiting for its playlist.
        if (!ACTION_START.equals(action))
        {
            clearPendingPlay();
        }

        if (ACTION_PLAY.equals(action))
        {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if ((playlist != null) && playlist.moveToPrevious())
            {
                playCurrent();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if ((playlist != null) && playlist.advance(Playlist.PlaylistAddMode.MANUAL))
            {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist the service leaves is left stopped, so its rows show no playing track.
     */
    public void setPlaylist(Playlist playlist)
    {
        if ((this.playlist != null) && (this.playlist != playlist))
        {
            this.playlist.state = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    /**
     * The player is prepared: playing or paused.
     */
    public boolean isPrepared()
    {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * The track in the player comes from the network.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * The track in the player is the downloaded copy of a remote file.
     */
    public boolean isPlayingCachedFile()
    {
        return cachedFile;
    }

    /**
     * Playback was asked for and not stopped since.
     */
    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * A track is in the player (preparing, playing or paused).
     */
    public boolean hasTrack()
    {
        return state != PlaybackState.Stopped;
    }

    /**
     * The track in the player, or the last one; an empty item before the first.
     */
    public AudioItem getCurrentItem()
    {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /**
     * The title of the track in the player, or the no_track text.
     */
    public String getTrackTitle()
    {
        return (trackTitle.length() > 0) ? trackTitle : getString(R.string.no_track);
    }

    /**
     * Whether a prepared track starts playing at once (otherwise it waits paused).
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /**
     * Whether the next PLAY that brings a playlist load intent loads the playlist again first.
     */
    public void setReloadOnPlay(boolean reloadOnPlay)
    {
        this.reloadOnPlay = reloadOnPlay;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks the prepared track to the position in milliseconds; while preparing, the position is
     * kept for when it is prepared.
     */
    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            sendPosition(position);
        }
        else if (isPreparing())
        {
            startPosition = position;
        }
    }

    /**
     * Position in milliseconds, -1 when no track is prepared.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds, -1 when no track is prepared.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // A request naming a playlist the service does not hold, or holds in an outdated form, has
        // the playlist manager load it; the track plays when onPlaylistLoaded hands it over.
        if ((playlistId != null) && (loadIntent != null) &&
                ((playlist == null) || reloadOnPlay || !playlistId.equals(playlist.playlistId)))
        {
            waitForPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index, seekTo);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
            {
                trackTitle = title;
                sendNowPlayingText();
            }
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
            }
            return;
        }
        play(index, seekTo);
    }

    /**
     * Plays the track at the index (-1: the playlist's current track, else startIndex). The track
     * already in the player is resumed, not loaded again. seekTo is a position in ms or -1.
     */
    private void play(int index, int seekTo)
    {
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            index = playlist.getCurrentIndex();
        }
        if (index == -1)
        {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        active = true;
        if ((state != PlaybackState.Stopped) && (index == currentTrackIndex) && AudioItem.areSame(item, currentItem))
        {
            if (seekTo >= 0)
            {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        {
            // A chosen track heads a fresh order, so the others each follow it once.
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        load(index, item, seekTo);
    }

    /**
     * Loads and plays the playlist's current track from its start.
     */
    private void playCurrent()
    {
        int index = playlist.getCurrentIndex();
        active = true;
        load(index, playlist.getItem(index), -1);
    }

    private void load(int index, AudioItem item, int seekTo)
    {
        releasePlayer();
        currentTrackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        trackTitle = ((item.title != null) && (item.title.length() > 0)) ? item.title : getString(R.string.track_has_no_title);
        startPosition = seekTo;
        streaming = false;
        cachedFile = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        sendTrackChanged(index);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else if (item.isLocal())
            {
                player.setDataSource(item.uri);
            }
            else
            {
                String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
                if (cachedPath != null)
                {
                    player.setDataSource(cachedPath);
                    cachedFile = true;
                }
                else
                {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException e)
        {
            fail(e.toString());
        }
    }

    /**
     * The downloaded copy of a remote file, or null.
     */
    private static String getCachedPath(String uri)
    {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
        if ((cache != null) && cache.isCached(uri))
        {
            return cache.getFilePath(uri);
        }
        return null;
    }

    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            sendPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        streaming = false;
        cachedFile = false;
        active = false;
        trackTitle = "";
        setState(PlaybackState.Stopped);
    }

    private void fail(String detail)
    {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, detail));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void playLoadedPlaylist(Playlist loaded)
    {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.playlistId))
        {
            int index = pendingTrackIndex;
            int seekTo = pendingSeekTo;
            clearPendingPlay();
            setPlaylist(loaded);
            reloadOnPlay = false;
            play(index, seekTo);
        }
    }

    /**
     * Keeps the request until the playlist arrives; the manager's NOT_LOADED or ERROR broadcast
     * (its action prefix came with the request) drops it.
     */
    private void waitForPlaylist(String playlistId, String managerPrefix, int index, int seekTo)
    {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        if (managerPrefix != null)
        {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    clearPendingPlay();
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    private void clearPendingPlay()
    {
        pendingPlaylistId = null;
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * The playlist shows the state too, for screens that read it there.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged(int index)
    {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }
}
