/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download or delete it. The shown episode is currentTrack, an index into playlist, and loadItem
 * fills the header, times and status from the AudioItem at that index. onStart binds to
 * AudioService for playback, starts and binds AudioCacheService for downloads and saved positions,
 * and registers three local broadcast receivers; onStop releases all of them, so any code that
 * touches a service must cope with it being null. Commands go out as intents or direct service
 * calls, and state, position, track and download changes come back as broadcasts that redraw the
 * controls and menu items.
 */
package id.pritafen.bethariasonata;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import id.pritafen.bethariasonata.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Player type 2 goes into every bind and play intent and is checked on incoming state broadcasts,
 * so the controls only follow playback that this kind of screen started.
 */
public class Podcast38749_Episode extends AndromoActivity {

    /**
     * Position of this activity's class name in the activity_000_classes array, found once in
     * onCreate; it stays -1 when the name is not listed there.
     */
    int classIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ReachabilityChecker parentHelper = new AndromoActivity.ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable (this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound becomes true only once onServiceConnected holds a live AudioService, while
     * audioBindRequested becomes true as soon as bindService is called. onStart checks both so a
     * pending bind is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;
    /**
     * Same pair of flags for the cache service connection, with the same meaning and the same
     * handling in onStart and onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private Playlist playlist;
    /**
     * Static, so shared by all instances. It gates the download entries of the context menu and
     * all three cache entries in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
    /**
     * -1 means no episode is shown. Only loadItem changes it, and only when the playlist has an
     * item at the new index; onSaveInstanceState stores it under "Track".
     */
    private int currentTrack = -1;

    /**
     * Last swatch colour applied to the controls and header backgrounds by onToolbarSwatchReady.
     */
    private int headerColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick so the current time
     * alternates between shown and hidden while paused.
     */
    private boolean blinkOn;

    // Toggles the current time display on and off
    private BlinkRunnable blinker = new BlinkRunnable( new Runnable() {
        @Override
        public void run() {
            // The null check lets ticks run without effect before the current time view has been
            // looked up.
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * When false, onCreateOptionsMenu removes the share item instead of giving it an icon.
     */
    private boolean shareEnabled = true;

    /**
     * References kept from onCreateOptionsMenu so status changes can show or hide these entries
     * later. They stay null until the menu is created, and every use checks for that.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Mode used by the play button, the buttons row and context item 15; onStart replaces it from
     * PodcastPreferences. In startPlayback only STREAM plays a non-cached remote file directly,
     * any other mode downloads it first.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created with the activity on the main thread, so the delayed status refresh after a deletion
     * runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Tint for the play and pause icons and the header texts; starts as a partly transparent white
     * and is replaced by applyToolbarColor.
     */
    private int trackColor = 0xDFFFFFFF;

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast38749_activity_title );

        // Initialize the music controls
        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( controlsStub != null ){
            // The stub is replaced by the episode controls layout. With NO_ID the inflated root
            // keeps the id its own layout gives it instead of taking one from the stub.
            controlsStub.setLayoutResource( R.layout.episode_controls );
            controlsStub.setInflatedId( View.NO_ID );

            View mainView = controlsStub.inflate();
            // On a null result the stub is hidden rather than left in the layout.
            if ( mainView == null ) {
                controlsStub.setVisibility( View.GONE );
            }
        }

        // Set up the listeners and context menus etc.

        if ( playButton == null ) {
            // Each view is looked up only while its field is still null, the same lazy pattern
            // setPlayPauseVisible uses. Registering the play, pause and buttons views for context
            // menus makes a long press open the menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            registerForContextMenu( playButton );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }

        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }

        if ( buttonsView != null ) {
            registerForContextMenu( buttonsView );
        }

        // Determine this class's index in the classes array
        if ( classIndex == -1 ) {
            // Example: with package id.pritafen.bethariasonata, an array entry "Podcast38749"
            // matches the full class name, so its array index becomes classIndex. The labelled
            // break leaves both loops at the first match; with no match position stays -1.
            int[] classArrays = { R.array.activity_000_classes };
            int position = -1;
            search:
            for ( int index = 0; index < classArrays.length; index++ ) {
                String[] classNames = getResources().getStringArray( classArrays[ index ] );
                String classPrefix = getPackageName() + ".";
                for ( int i = 0, l = classNames.length; i < l; i++ ) {
                    if ( "id.pritafen.bethariasonata.Podcast38749".equals( classPrefix + classNames[ i ] ) ) {
                        position = i;
                        break search;
                    }
                }
            }
            classIndex = position;
        }

        // The restored track is set before onStart runs, so onStart loads this episode and does
        // not fall back to the intent's TRACK_INDEX.
        if ( savedInstanceState != null ) {
            currentTrack = savedInstanceState.getInt ( "Track" );
            if ( playlist != null ) {
                if ( currentTrack != -1 ) {
                    loadItem ( currentTrack );
                }
            }
        }

        if ( playlist != null && currentTrack == -1 ) {
            Intent intent = getIntent();
            if ( intent != null ) {
                int trackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
                playlist = Podcast38749_PlaylistManager.getCurrentPlaylist();

                loadItem ( trackIndex );
            }
        }

        // Ads are loaded into the content ad layout here and again whenever onDelayedAdLoad is
        // called.
        AdLoader.load ( this, (LinearLayout) findViewById ( R.id.contentAdLayout ) );

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // -1 asks applyToolbarColor to take the toolbar theme's primary colour.
        applyToolbarColor ( -1 );

    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        // Save current view state
        super.onSaveInstanceState( savedInstanceState );

        // Only the track index is saved; the playlist is fetched again from
        // Podcast38749_PlaylistManager in onStart.
        savedInstanceState.putInt( "Track", currentTrack );
    }

    @Override
    protected void onRestoreInstanceState ( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager's current playlist is used only when none is set, so a playlist adopted from
        // the audio service in onServiceConnected is kept across stops and starts.
        if ( playlist == null ) {
            playlist = Podcast38749_PlaylistManager.getCurrentPlaylist();
        }

        if ( playlist != null ) {
            // A restored or earlier track wins over the launching intent. A TRACK_INDEX of -1
            // means none was requested and leaves the screen empty until the audio service
            // connection supplies an episode.
            if ( currentTrack != -1 ) {
                loadItem ( currentTrack );
            } else {
                Intent intent = getIntent();
                if ( intent != null ) {
                    int trackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
                    if ( trackIndex != -1 ) {
                        loadItem ( trackIndex );
                    }
                }
            }
        }

        // Read on every start so a change made in the preferences screen takes effect on return.
        playerMode = PodcastPreferences.getDefaultPlayMode( this );

        // Bind to the audio service
        if ( ! serviceBound && ! audioBindRequested ) {
            // The flag is set before bindService so another onStart before the connection arrives
            // does not bind a second time.
            audioBindRequested = true;
            Intent audioIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.START", null, getApplicationContext(), AudioService.class );
            audioIntent.putExtra( "id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2 );
            bindService ( audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Start and bind to the cache service
        if ( ! cacheBound && ! cacheBindRequested ) {
            // startService keeps the cache service running on its own after onStop unbinds, so
            // downloads continue off this screen. BIND_IMPORTANT raises the service's priority to
            // match this client while bound.
            cacheBindRequested = true;
            Intent cacheIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            startService ( cacheIntent );
            bindService ( cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        } else if ( cacheBound && cacheService != null ) {
            // Selects and loads the same two cache files as cacheServiceConnection does on first
            // connection.
            cacheService.setCurrent( "audio_cache.dat" );
            cacheService.loadCache( "Podcast38749_cache.dat" );
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so every start and stop pair registers each receiver once. All
        // go through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "id.pritafen.bethariasonata.broadcast.STATE_CHANGED" );
            filter.addAction( "id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "id.pritafen.bethariasonata.broadcast.POSITION_CHANGED" );
            filter.addAction( "id.pritafen.bethariasonata.broadcast.TRACK_CHANGED" );
            filter.addAction( "id.pritafen.bethariasonata.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( fileDownloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "id.pritafen.bethariasonata.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "id.pritafen.bethariasonata.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "id.pritafen.bethariasonata.FileDownloader.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                localBroadcastManager.registerReceiver( fileDownloaderReceiver, filter );
            }
        }

        if ( cacheServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.DELETED" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.ERROR" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.LOADED" );
            filter.addAction( "id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADING" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if ( cacheServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( cacheServiceReceiver, filter );
            }
        }

        // After onStop audioService is null here, so this call only looks up the bar;
        // onServiceConnected calls it again with a live service.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the bindings are dropped, while cacheService still holds the connected
        // instance, or null if the connection never arrived.
        AudioCacheService.requestSave( this, cacheService );

        // Unbinding is needed even when the bind was only requested, because bindService
        // registered the connection already. All flags and the reference are cleared so the next
        // onStart binds again.
        if ( serviceBound || audioBindRequested ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if ( cacheBound || cacheBindRequested ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are removed here so no broadcast updates views while the screen is not
        // visible.
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( fileDownloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }

        if ( cacheServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( cacheServiceReceiver );
            cacheServiceReceiver = null;
        }

        // Clearing seekBar stops progressUpdater, whose run does nothing and stops rescheduling
        // once seekBar is null. Both views are looked up again lazily when next needed.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent( Intent intent ) {
        if ( intent != null ) {
            // setIntent makes later getIntent calls, such as in onStart, see the new request. The
            // playlist is replaced only when the manager returns one, and a TRACK_INDEX of -1
            // leaves the shown episode unchanged.
            setIntent( intent );

            Playlist newPlaylist = Podcast38749_PlaylistManager.getCurrentPlaylist();
            if ( newPlaylist != null ) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
            if ( trackIndex != -1 ) {
                loadItem ( trackIndex );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {

        int id = item.getItemId();

        switch ( id ) {

            case R.id.goto_current_track: {

                if ( playlist != null ) {
                    // Jumps to the index the playlist marks as current; -1 means nothing is
                    // current and a toast says so instead.
                    int currentIndex = playlist.getCurrentIndex();
                    if ( currentIndex != -1 ) {
                        loadItem ( currentIndex );
                    } else {
                        Toast.makeText ( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.download: {

                // With a bound cache service the call is direct; otherwise a DOWNLOAD intent with
                // the same uri and autoplay off starts the service to do the work.
                if ( cacheService != null ) {

                    cacheService.download ( getCurrentFileName(), false );

                } else {
                    Intent downloadIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    downloadIntent.putExtra ( "id.pritafen.bethariasonata.extra.FROM_URI", getCurrentFileName() );
                    downloadIntent.putExtra ( "id.pritafen.bethariasonata.extra.AUTOPLAY", false );
                    startService ( downloadIntent );
                }

                return true;
            }

            case R.id.cancel_download: {

                // Cancelling has no intent path, so without a bound cache service this item does
                // nothing.
                if ( cacheService != null ) {

                    cacheService.cancelDownload ( getCurrentFileName() );

                }

                return true;
            }

            case R.id.delete: {

                // Same choice as for download: a direct call when bound, a DELETE intent carrying
                // the uri otherwise.
                if ( cacheService != null ) {

                    cacheService.deleteDownload ( getCurrentFileName() );

                } else {
                    Intent deleteIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    deleteIntent.putExtra ( "id.pritafen.bethariasonata.extra.FROM_URI", getCurrentFileName() );
                    startService ( deleteIntent );
                }

                return true;
            }

            case R.id.share: {
                // Example: an item titled "Ep 5" with artist "Ann", no album and a date that
                // parses becomes "Ep 5 (Ann, <short date>) " followed by its uri, and this text
                // fills R.string.listening_to. A date that does not parse is left out but the
                // brackets stay. Without a playlist the activity title is shared; with a playlist
                // but no item at currentTrack, shareText stays empty and replaces the title.
                String shareText = "";

                String title = getTitle().toString();

                if ( playlist != null ) {

                    AudioItem currentItem = playlist.getItem ( currentTrack );
                    if ( currentItem != null ) {
                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateStr = currentItem.pubDate;

                        boolean hasArtist = ( artist != null && artist.length() > 0 );
                        boolean hasAlbum = ( album != null && album.length() > 0 );
                        boolean hasDate = ( dateStr != null && dateStr.length() > 0 );

                        shareText = itemTitle;

                        if ( hasArtist || hasAlbum || hasDate ) {
                            shareText += " (";

                            if ( hasArtist ) {
                                shareText += artist;
                                if ( hasAlbum ) {
                                    shareText += ", " + album;
                                }
                                if ( hasDate ) {
                                    Date pubDate = DateParser.parse ( dateStr );
                                    if ( pubDate != null ) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives an
                                        // abbreviated date in the device locale, without the time
                                        // of day.
                                        shareText += ", " + DateUtils.formatDateTime( this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if ( hasAlbum ) {
                                shareText += album;
                                if ( hasDate ) {
                                    Date pubDate = DateParser.parse ( dateStr );
                                    if ( pubDate != null ) {
                                        shareText += ", " + DateUtils.formatDateTime( this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            } else if ( hasDate ) {
                                Date pubDate = DateParser.parse ( dateStr );
                                if ( pubDate != null ) {
                                    shareText += DateUtils.formatDateTime( this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";

                        shareText += currentItem.uri;
                    }

                    title = shareText;
                }

                Intent sendIntent = new Intent ( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );
                startActivity ( sendIntent );

                return true;
            }

            case R.id.preferences: {

                Intent prefsIntent = new Intent ( this, PodcastPreferences.class );
                startActivity ( prefsIntent );
                return true;
            }

            case R.id.rewind: {

                // Applies when the service is on this playlist, even if it plays another track.
                // The service restarts its current item and that item's saved progress goes to 0,
                // but the bar here resets only when the service's track is the shown one.
                if ( isPlaylistPlaying() ) {
                    audioService.seekTo( 0 );

                    if ( cacheService != null && playlist != null ) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if ( playItem != null ) {
                            cacheService.setProgress( playItem.uri, 0 );
                        }
                    }

                    if ( getSeekBar() != null && isCurrentTrackPlaying() ) {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }

                return true;
            }

            case R.id.stop: {

                // The stop intent goes to the service only while it plays this playlist, so
                // playback started elsewhere keeps running.
                if ( isPlaylistPlaying() ) {

                    Intent stopIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService ( stopIntent );
                }

                return true;
            }

        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {

        super.onCreateContextMenu( menu, view, menuInfo );

        // A null menu ends the method before anything is added.
        if ( menu == null )
            return;

        menu.setHeaderTitle( R.string.audio_context_menu_title );

        // Entries beyond the header are added only when both the cache service and the playlist
        // are available.
        if ( cacheService != null && playlist != null ) {

            AudioItem currentItem = playlist.getItem ( currentTrack );
            // Remote episodes not yet in the cache get download, cancel and stream entries; local
            // or cached ones take the else branch, which offers play instead.
            if ( currentItem != null && currentItem.isRemote() && ! cacheService.isCached( getCurrentFileName() ) ) {

                // Both download entries need downloadEnabled and a cache status that canDownload
                // accepts.
                if ( downloadEnabled && canDownload ( getCurrentFileName() ) ) {

                    // Add download and play to the context menu
                    addMenuItem ( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem ( menu, 12, R.string.audio_context_menu_download );

                }

                if ( isQueuedOrDownloading ( getCurrentFileName() ) ) {
                    addMenuItem ( menu, 13, R.string.audio_context_menu_cancel_download );
                }

                // Stream is offered only while the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED or ERROR.
                if ( getCacheStatus ( getCurrentFileName() ) != CacheStatus.STREAMING && getCacheStatus ( getCurrentFileName() ) != CacheStatus.DOWNLOADING  && getCacheStatus ( getCurrentFileName() ) != CacheStatus.DOWNLOADED ) {
                    if ( getCacheStatus ( getCurrentFileName() ) != CacheStatus.PLAYING && getCacheStatus ( getCurrentFileName() ) != CacheStatus.PAUSED ) {
                        addMenuItem ( menu, 14, R.string.audio_context_menu_stream );
                    }
                }

                // isCurrentTrackPlaying is false whenever audioService is null, so the calls on
                // the service after it only run with a bound service.
                if ( isCurrentTrackPlaying() && audioService.isPlaying() ) {
                    addMenuItem ( menu, 16, R.string.audio_context_menu_pause );
                }

                if ( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    addMenuItem ( menu, 17, R.string.audio_context_menu_stop );
                }

            } else {
                // With no service the condition below is false at isCurrentTrackPlaying, before
                // audioService is touched, so play is always added here.
                if ( audioService == null ) {
                    if ( isCurrentTrackPlaying() && audioService.isPlaying() ) {

                    } else {
                        addMenuItem ( menu, 15, R.string.audio_context_menu_play );
                    }
                } else {
                    // Play appears unless the service is actually playing the shown track; pause
                    // and stop follow the same rules as in the remote branch.
                    if ( isCurrentTrackPlaying() && audioService.isPlaying() ) {

                    } else {
                        addMenuItem ( menu, 15, R.string.audio_context_menu_play );
                    }

                    if ( isCurrentTrackPlaying() && audioService.isPlaying() ) {
                        addMenuItem ( menu, 16, R.string.audio_context_menu_pause );
                    }

                    if ( isCurrentTrackPlaying() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                        addMenuItem ( menu, 17, R.string.audio_context_menu_stop );
                    }
                }
            }

            // Rewind is offered only once the bar has moved past 0.
            if ( seekBar != null && seekBar.getProgress() > 0 ) {
                addMenuItem ( menu, 18, R.string.audio_context_menu_rewind );
            }

            // Delete depends only on the file being cached, in either branch.
            if ( cacheService.isCached ( getCurrentFileName() ) ) {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }

        }
    }

    /**
     * Adds an entry only if no item with that id exists yet, so each of the ids 11 to 19 appears
     * at most once.
     */
    private static void addMenuItem ( ContextMenu menu, int menuId, int resId ) {
        if (menu.findItem( menuId ) == null ) {
            menu.add( Menu.NONE, menuId, Menu.NONE, resId );
        }
    }

    @Override
    public boolean onContextItemSelected ( MenuItem item ) {

        int id = item.getItemId();

        switch ( id ) {

            case 11: {
                // Download and play: the cache service fires the pending play intent once the file
                // is stored, which starts currentTrack. A fresh id from NotificationIds.nextId
                // goes into each pending intent.
                if ( playlist != null ) {

                    AudioItem playItem = playlist.getItem ( currentTrack );
                    if ( playItem != null ) {
                        int autoplayId = NotificationIds.nextId();
                        PendingIntent onDownloaded = Podcast38749.createPendingPlayIntent (this, playlist, currentTrack, playItem.title, autoplayId );

                        if ( cacheService != null ) {

                            // Register an autoplay intent to start playback of the track once downloaded
                            cacheService.download( getCurrentFileName(), false, true, onDownloaded );

                        } else {

                            // Start downloading the file
                            Intent downloadIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            // Without a bound service the pending intent travels in the
                            // AUTOPLAY_INTENT extra of the DOWNLOAD intent instead.
                            downloadIntent.putExtra( "id.pritafen.bethariasonata.extra.FROM_URI", getCurrentFileName() );
                            downloadIntent.putExtra( "id.pritafen.bethariasonata.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT", onDownloaded );
                            startService( downloadIntent );

                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: {

                // Download only; same direct-or-intent choice as the download options item.
                if ( cacheService != null ) {

                    cacheService.download( getCurrentFileName(), false );

                } else {
                    Intent downloadIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    downloadIntent.putExtra( "id.pritafen.bethariasonata.extra.FROM_URI", getCurrentFileName() );
                    downloadIntent.putExtra( "id.pritafen.bethariasonata.extra.AUTOPLAY", false );
                    startService ( downloadIntent );
                }

                return true;
            }

            case 13: {
                if ( cacheService != null ) {

                    cacheService.cancelDownload ( getCurrentFileName() );

                }
                return true;
            }

            case 14: {

                // Stream, no download

                startPlayback ( PlayerMode.STREAM );

                getActivityTitleForAnalytics();

                return true;
            }

            case 15: {

                // Play/resume
                startPlayback ( playerMode );

                getActivityTitleForAnalytics();

                return true;
            }

            case 16: {

                // Pause
                if ( isCurrentTrackPlaying() ) {
                    pausePlayback();
                }

                return true;
            }

            case 17: {

                // Stop
                if ( isPlaylistPlaying() ) {

                    Intent stopIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService ( stopIntent );
                }

                return true;
            }

            case 18: {

                // Rewind
                if ( isPlaylistPlaying() ) {
                    audioService.seekTo( 0 );

                    if ( cacheService != null && playlist != null ) {
                        AudioItem playItem = playlist.getCurrentItem();
                        if ( playItem != null ) {
                            cacheService.setProgress( playItem.uri, 0 );
                        }
                    }

                    if ( getSeekBar() != null && isCurrentTrackPlaying() ) {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                }

                return true;
            }

            case 19: {
                // Same direct-or-intent choice as the delete options item.
                if ( cacheService != null ) {

                    cacheService.deleteDownload ( getCurrentFileName() );

                } else {
                    Intent deleteIntent = new Intent ( "id.pritafen.bethariasonata.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                    deleteIntent.putExtra ( "id.pritafen.bethariasonata.extra.FROM_URI", getCurrentFileName() );
                    startService ( deleteIntent );
                }

                return true;

            }

        }

        return super.onContextItemSelected( item );

    }

    @Override
    public void onBackPressed() {

        finish();

        // Back key pressed - return to the previous Activity
        super.onBackPressed();

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater menuInflater = getMenuInflater();
        // The options menu comes from podcast_episode_options_menu; the three cache items and
        // go-to-current are kept in fields for later visibility changes.
        menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

        goToCurrentItem = menu.findItem( R.id.goto_current_track );

        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );

        // Add icons to default menu items
        if ( shareEnabled ) {
            // Share is forced onto the toolbar with its own icon when sharing is enabled.
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon ( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );

    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Example: the service plays this playlist at index 4 while index 2 is shown, so
        // go-to-current is visible; at index 2 it is hidden, and it is always hidden without a
        // playlist or a bound service.
        if ( goToCurrentItem != null ) {
            if ( playlist != null && audioService != null ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible( samePlaylist && currentIndex != -1 && currentIndex != currentTrack );
            } else {
                goToCurrentItem.setVisible( false );
            }
        }

        // Here cancel follows isQueuedOrDownloading, so it also shows while the file waits in the
        // queue.
        if ( downloadEnabled && cacheService != null && playlist != null ) {

            String currentFile = getCurrentFileName();

            AudioItem currentItem = playlist.getItem ( currentTrack );
            // "Online" means remote and not yet in the cache. Download and cancel entries depend
            // on it, delete on its opposite.
            boolean isOnline = ( currentItem != null && currentItem.isRemote() && ! cacheService.isCached( currentFile ) );

            if ( downloadItem != null ) {
                downloadItem.setVisible( isOnline && canDownload ( currentFile ) );
            }

            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible( isOnline && isQueuedOrDownloading ( currentFile ) );
            }

            if ( deleteItem != null ) {
                deleteItem.setVisible( ! isOnline && cacheService.isCached ( getCurrentFileName() ) );
            }

        } else {

            if ( downloadItem != null ) {
                downloadItem.setVisible( false );
            }

            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible( false );
            }

            if ( deleteItem != null ) {
                deleteItem.setVisible( false );
            }

        }

        return super.onPrepareOptionsMenu( menu );

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same ad load as in onCreate, repeated when the base class reports a delayed ad load.
        AdLoader.load ( this, (LinearLayout) findViewById ( R.id.contentAdLayout ) );
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons row at the matching
     * listener, so tapping the row while playing pauses and otherwise plays.
     */
    private void setPlayPauseVisible ( boolean playing ) {
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        if ( buttonsView != null ) {
            buttonsView.setOnClickListener ( playing ? pauseClickListener : playClickListener );
        }
        if ( playButton != null ) {
            playButton.setVisibility ( playing ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility ( playing ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Starts the time blink used while playback is paused.
     */
    private void startBlink() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only when the time view exists; the view is then forced visible so a
     * stop mid-cycle cannot leave it hidden.
     */
    private void stopBlink() {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();

            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Prefers the cache's own status for the file and returns the given default only when the
     * cache reports NONE or is not bound. Example: a file the cache knows nothing about, while
     * playing, shows PLAYING.
     */
    private CacheStatus resolveCacheStatus ( String fileName, CacheStatus defaultStatus ) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if ( cacheService != null ) {
            cacheStatus = cacheService.getStatus ( fileName );
        }
        if ( cacheStatus != CacheStatus.NONE ) {
            return cacheStatus;
        }
        return defaultStatus;
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label from getLabel.
     */
    private void showCacheStatus ( CacheStatus cacheStatus ) {
        if ( statusView == null ) {
            statusView = (TextView) findViewById( R.id.status_text );
        }
        if ( statusView != null ) {
            if ( cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY ) {
                statusView.setText( "" );
            } else {
                statusView.setText( cacheStatus.getLabel( this ) );
            }
        }
    }

    private void setStatusText ( String text ) {
        if ( statusView == null ) {
            statusView = (TextView) findViewById( R.id.status_text );
        }
        if ( statusView != null ) {
            statusView.setText ( text );
        }
    }

    /**
     * The item's uri is the key for every cache call and for matching incoming broadcasts. Without
     * a playlist or an item an empty string is returned, and every receiver ignores empty names,
     * so then no broadcast matches.
     */
    private String getCurrentFileName() {
        if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem( currentTrack );
            if ( audioItem != null ) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Hides the download bar, looking it up on first use.
     */
    private void hideDownloadProgress() {
        if ( downloadProgress == null ) {
            downloadProgress = (ProgressBar) findViewById ( R.id.download_progress );
        }
        if ( downloadProgress != null ) {
            downloadProgress.setVisibility( View.GONE );
        }
    }

    private void setCurrentTimeText ( String timeText ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( timeText );
        }
    }

    private void setTotalTimeText ( String timeText ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( timeText );
        }
    }

    /**
     * Both QUEUED and DOWNLOADING count here, while isDownloading accepts DOWNLOADING only.
     */
    private boolean isQueuedOrDownloading ( String uri ) {
        if ( cacheService == null ) {
            return false;
        }
        CacheStatus cacheStatus = cacheService.getStatus ( uri );
        return ( cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING );
    }

    private boolean isDownloading ( String uri ) {
        if ( cacheService == null ) {
            return false;
        }
        CacheStatus cacheStatus = cacheService.getStatus ( uri );
        return ( cacheStatus == CacheStatus.DOWNLOADING );
    }

    /**
     * Allowed for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for example
     * NONE, STREAMING, PAUSED, CANCELLED or ERROR; false when no cache service is bound.
     */
    private boolean canDownload ( String uri ) {
        if ( cacheService == null ) {
            return false;
        }
        CacheStatus cacheStatus = cacheService.getStatus ( uri );
        return ( cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
                && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING );
    }

    private boolean isCurrentFile ( String uri ) {
        // Null or empty uris never match, even when no episode is shown.
        return ( uri != null && uri.length() > 0 && uri.equals( getCurrentFileName() ) );
    }

    private boolean isCurrentTrack() {
        // Compares only with the playlist's own current index; the audio service is not consulted.
        if ( playlist != null && playlist.getCurrentIndex() == currentTrack ) {
            return true;
        }
        return false;
    }

    private boolean isCurrentTrackPlaying() {
        // True when the bound service is on this playlist and its track index equals the shown
        // track, whatever its playback state.
        if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == currentTrack ) {
            return true;
        }
        return false;
    }

    private boolean isPlaylistPlaying() {
        // True when the bound service is on this playlist, whichever track it is on.
        if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
            return true;
        }
        return false;
    }

    private CacheStatus getCacheStatus ( String uri ) {
        // Status from the cache service, or NONE when it is not bound.
        CacheStatus cacheStatus = CacheStatus.NONE;
        if ( cacheService != null ) {
            cacheStatus = cacheService.getStatus ( uri );
        }
        return cacheStatus;
    }

    /**
     * Brings the buttons, blink and status line in line with the service's current state, with the
     * same per-state steps as the STATE_CHANGED handler. loadItem calls it last so the playback
     * state overrides the cache status it drew first.
     */
    private void syncPlaybackState() {
        if ( audioService != null ) {

            // Sync up the buttons
            setPlayPauseVisible ( audioService.isPlaying() );

            AudioService.PlaybackState playbackState = audioService.getState();
            if ( playbackState == AudioService.PlaybackState.Playing ) {
                setupSeekBar();

                stopBlink();

                showCacheStatus ( resolveCacheStatus( getCurrentFileName(), CacheStatus.PLAYING ) );

            } else if ( playbackState == AudioService.PlaybackState.Paused ) {

                startBlink();

                showCacheStatus ( CacheStatus.PAUSED );

            } else if ( playbackState == AudioService.PlaybackState.Stopped ) {

                resetProgress();

                stopBlink();

                showCacheStatus ( resolveCacheStatus( getCurrentFileName(), CacheStatus.STOPPED ) );

            } else if ( playbackState == AudioService.PlaybackState.Preparing ) {

                stopBlink();

                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( currentTrack );
                    // Buffering text appears only for remote items not yet cached; local or cached
                    // files keep the status already shown.
                    if ( audioItem != null && audioItem.isRemote() && ( cacheService == null || ! cacheService.isCached( audioItem.uri ) ) ) {
                        setStatusText( getString( R.string.buffering ) );
                    }
                }

            }

        }
    }

    /**
     * Puts the bar and the current time back to the start, looking the bar up if onStop cleared
     * it.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress ( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    private void startPlayback( PlayerMode playerMode ) {
        // Nothing happens unless currentTrack is a valid index. The bound service is switched to
        // this playlist first so the TRACK_INDEX in the play intent refers to the same list.
        if ( playlist != null && playlist.isValidIndex( currentTrack ) ) {

            if ( audioService != null ) {
                // Make sure that the service is on this playlist
                audioService.setPlaylist ( playlist );
                audioService.playerType = 2;
                audioService.setActive( true );
            }

            AudioItem audioItem = playlist.getItem( currentTrack );
            if ( audioItem != null ) {
                // Order matters: local and asset files play directly before any remote check;
                // unavailable items and items that are not remote then start nothing; remote items
                // need a bound cache service, otherwise a toast reports it.
                if ( audioItem.isLocal() || audioItem.isAsset() ) {

                    // Local item - play it directly
                    Intent playIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    playIntent.putExtra( "id.pritafen.bethariasonata.extra.TRACK_INDEX", currentTrack );
                    playIntent.putExtra( "id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2 );

                    // The bar position in milliseconds becomes SEEK_TO, so playback resumes where
                    // the bar stands, and the same value is stored as the file's progress.
                    int seekToPos = getSeekProgress();
                    playIntent.putExtra( "id.pritafen.bethariasonata.extra.SEEK_TO", seekToPos );

                    if ( cacheService != null ) {
                        cacheService.setProgress( audioItem.uri, seekToPos );
                    }

                    showCacheStatus( CacheStatus.PLAYING );

                    startAudioService ( playIntent );
                } else if ( audioItem.isUnavailable() || ! audioItem.isRemote() ) {

                } else if ( cacheService != null ) {

                    // Online file; check for a locally cached version
                    if ( cacheService.isCached( audioItem.uri ) ) {

                        // Locally cached file - play from there
                        Intent playIntent = new Intent("id.pritafen.bethariasonata.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2);

                        int seekToPos = getSeekProgress();
                        playIntent.putExtra("id.pritafen.bethariasonata.extra.SEEK_TO", seekToPos);

                        cacheService.setProgress( audioItem.uri, seekToPos );

                        showCacheStatus( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming() ?
                                CacheStatus.STREAMING : CacheStatus.PLAYING );

                        startAudioService(playIntent);

                    } else {

                        // Non-cached online file
                        if ( playerMode == PlayerMode.STREAM ) {
                            // Stream the file
                            Intent playIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                            playIntent.putExtra( "id.pritafen.bethariasonata.extra.TRACK_INDEX", currentTrack );
                            playIntent.putExtra( "id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2 );

                            int seekToPos = getSeekProgress();
                            playIntent.putExtra( "id.pritafen.bethariasonata.extra.SEEK_TO", seekToPos );

                            cacheService.setProgress( audioItem.uri, seekToPos );

                            // PLAYING when the service already plays this file from its cached
                            // copy, STREAMING otherwise.
                            showCacheStatus ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isPlayingCachedFile() ?
                                    CacheStatus.PLAYING : CacheStatus.STREAMING );

                            startAudioService ( playIntent );

                        } else if ( canDownload ( audioItem.uri ) ) {

                            // Download the file
                            String downloadFrom = audioItem.uri;

                            if ( downloadFrom != null && downloadFrom.length() > 0 ) {

                                // The bar position is stored before the download starts so the
                                // file keeps it while downloading. A false result from download,
                                // or missing storage, is reported by a toast.
                                if ( NetworkSettings.isStorageAvailable() ) {

                                    cacheService.setProgress( audioItem.uri, getSeekProgress() );

                                    boolean downloadAvailable = cacheService.download( downloadFrom, false, true, Podcast38749.createPendingPlayIntent( this, playlist, currentTrack, audioItem.title, NotificationIds.nextId() ) );
                                    if ( ! downloadAvailable ) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    }
                } else {

                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        if ( getSeekBar() != null ) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void pausePlayback() {
        // Pause
        if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == currentTrack ) {

            if ( cacheService != null ) {
                cacheService.setStatus ( getCurrentFileName(), CacheStatus.PAUSED );
            }

            Intent pauseIntent = new Intent ( "id.pritafen.bethariasonata.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
            startService ( pauseIntent );
        }
    }

    /**
     * An index for which the playlist returns no item is ignored and currentTrack keeps its value;
     * otherwise it becomes the shown track and every view is refilled.
     */
    private void loadItem ( int trackIndex ) {
        if ( playlist != null ) {
            AudioItem audioItem = playlist.getItem( trackIndex );
            if ( audioItem != null ) {
                currentTrack = trackIndex;

                // Update the UI etc

                String title = audioItem.title;
                String subtitle = audioItem.description;
                String pubDateText = "";
                if ( audioItem.pubDate != null && audioItem.pubDate.length() > 0 ) {
                    Date pubDate = DateParser.parse ( audioItem.pubDate );
                    Date now = new Date();
                    if ( pubDate != null ) {
                        // The smallest unit is one minute and both relative and month names are
                        // abbreviated. A date that does not parse is shown as the raw string.
                        CharSequence relativeText = DateUtils.getRelativeTimeSpanString ( pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
                        pubDateText = relativeText.toString();
                    } else {
                        pubDateText = audioItem.pubDate;
                    }
                }

                TextView titleView = (TextView) findViewById( R.id.title_text );
                if ( titleView != null ) {
                    titleView.setText ( title );
                }

                TextView trackView = (TextView) findViewById( R.id.track_text );
                String trackNo = "";
                if ( currentTrack != -1 && playlist != null ) {
                    // Example: currentTrack 0 in a 12-item playlist passes 1 and 12 to
                    // R.string.x_of_y.
                    trackNo = getString( R.string.x_of_y, currentTrack + 1, playlist.size() );
                    if ( trackView != null ) {
                        trackView.setText( trackNo );
                        trackView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( trackView != null ) {
                        trackView.setVisibility( View.GONE );
                    }
                }

                TextView dateView = (TextView) findViewById( R.id.date_text );
                if ( pubDateText != null && pubDateText.length() > 0 ) {
                    if ( dateView != null ) {
                        dateView.setText ( pubDateText );
                        dateView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( dateView != null ) {
                        dateView.setVisibility( View.GONE );
                    }
                }

                TextView descView = (TextView) findViewById( R.id.description_text );
                if ( descView != null ) {
                    // A null description shows the no_description text instead.
                    if ( subtitle == null ) {
                        subtitle = getString( R.string.no_description );
                    }
                    descView.setText ( subtitle );
                }

                TextView artistHeadingView = (TextView) findViewById( R.id.artist_heading );
                View artistLineView = findViewById( R.id.artist_line );
                TextView artistView = (TextView) findViewById( R.id.artist_text );
                String artistText = "";
                if ( artistText.length() > 0 ) {
                    if ( artistHeadingView != null ) {
                        artistHeadingView.setVisibility( View.VISIBLE );
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility( View.VISIBLE );
                    }
                    if ( artistView != null ) {
                        artistView.setText( artistText );
                        artistView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeadingView != null ) {
                        artistHeadingView.setVisibility( View.GONE );
                    }
                    if ( artistLineView != null ) {
                        artistLineView.setVisibility( View.GONE );
                    }
                    if ( artistView != null ) {
                        artistView.setVisibility( View.GONE );
                    }
                }

                // The cache status is drawn first; syncPlaybackState at the end may replace it
                // with the playback state.
                updateCacheStatus( audioItem.uri );

                // The download bar stays only while this file is downloading; the downloader
                // receiver updates it from then on.
                if ( getCacheStatus( audioItem.uri ) != CacheStatus.DOWNLOADING ) {
                    hideDownloadProgress();
                }

                restoreProgress ( audioItem.uri );

                // Display the total time if available
                int totalDuration = audioItem.duration;
                // duration is in seconds: 125 gives a total formatted by formatSeconds and a bar
                // max of 125000, matching the millisecond positions used everywhere else. A
                // duration of 0 or less leaves the total time and max as they were.
                if ( totalDuration > 0 ) {
                    setTotalTimeText( TimeFormatter.formatSeconds ( totalDuration ) );
                    if ( getSeekBar() != null ) {
                        seekBar.setMax( totalDuration * 1000 );
                    }
                }

                updateGoToCurrentVisibility();

                updateCacheMenuItems();

                // Sync up button visibility with status of playback service
                syncPlaybackState();

                getActivityTitleForAnalytics();

            }
        }
    }

    /**
     * Compares each entry's visibility with the wanted one and invalidates only when something
     * changed, so frequent progress broadcasts do not rebuild the menu. The invalidation recreates
     * the menu, so onCreateOptionsMenu and onPrepareOptionsMenu run again and set the final
     * visibility.
     */
    private void updateCacheMenuItems() {
        boolean menuChanged = false;
        if ( cacheService != null && playlist != null ) {
            String currentFile = getCurrentFileName();

            AudioItem currentItem = playlist.getItem( currentTrack );
            // Online means remote and not in the cache; download and cancel need it, delete needs
            // its opposite.
            boolean isOnline = ( currentItem != null && currentItem.isRemote() && ! cacheService.isCached( currentFile ) );

            if ( downloadItem != null ) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isOnline && canDownload ( currentFile );
                if ( wasVisible != isVisible ) {
                    downloadItem.setVisible( isVisible );
                    menuChanged = true;
                }
            }

            if ( cancelDownloadItem != null ) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isOnline && isDownloading ( currentFile );
                if ( wasVisible != isVisible ) {
                    cancelDownloadItem.setVisible( isVisible );
                    menuChanged = true;
                }
            }

            if ( deleteItem != null ) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = ! isOnline && cacheService.isCached ( getCurrentFileName() );
                if ( wasVisible != isVisible ) {
                    deleteItem.setVisible( isVisible );
                    menuChanged = true;
                }
            }
        } else {
            if ( downloadItem != null ) {
                if ( downloadItem.isVisible() ) {
                    downloadItem.setVisible( false );
                    menuChanged = true;
                }
            }
            if ( cancelDownloadItem != null ) {
                if ( cancelDownloadItem.isVisible() ) {
                    cancelDownloadItem.setVisible( false );
                    menuChanged = true;
                }
            }
            if ( deleteItem != null ) {
                if ( deleteItem.isVisible() ) {
                    deleteItem.setVisible( false );
                    menuChanged = true;
                }
            }
        }
        if ( menuChanged ) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the bound service is on this playlist and the playlist's current index differs
     * from the shown track. The menu is invalidated only on a change.
     */
    private void updateGoToCurrentVisibility() {
        if ( goToCurrentItem != null ) {
            boolean wasVisible = goToCurrentItem.isVisible();
            boolean isVisible = audioService != null && currentTrack != -1 && isPlaylistPlaying() && ! isCurrentTrack();
            if ( wasVisible != isVisible ) {
                goToCurrentItem.setVisible( isVisible );
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only a saved progress above 0 moves the bar, so a new episode keeps whatever the bar showed
     * before.
     */
    private void restoreProgress ( String uri ) {
        if ( cacheService != null ) {
            int progress = cacheService.getProgress ( uri );
            if ( progress > 0 ) {
                if ( getSeekBar() != null ) {
                    seekBar.setProgress ( progress );
                    setCurrentTimeText( TimeFormatter.formatMillis ( progress ) );
                }
            }
        }
    }

    /**
     * Looks the bar up once and reuses it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        return seekBar;
    }

    /**
     * Always looks the bar up again, since onStop clears it. The body, listener included, needs
     * both a bar and a bound service. When the service is prepared on this playlist and track, the
     * bar takes the service's duration and position and, while playing, schedules progressUpdater
     * one second later; otherwise it shows the cache's saved progress for the shown item.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null && audioService != null ) {
            boolean samePlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
            boolean sameTrack = ( audioService.currentTrackIndex == currentTrack );
            if ( audioService.isPrepared() && samePlaylist && sameTrack ) {
                seekBar.setMax( audioService.getDuration() );
                int progress = audioService.getPosition();
                if ( progress > 0 ) {
                    seekBar.setProgress( progress );
                    setCurrentTimeText( TimeFormatter.formatMillis ( progress ) );
                } else {
                    seekBar.setProgress( 0 );
                    setCurrentTimeText( "0:00" );
                }
                int totalDuration = audioService.getDuration();
                setTotalTimeText( totalDuration > 0 ? TimeFormatter.formatMillis ( totalDuration ) : "0:00" );

                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            } else {
                AudioItem currentAudioItem = null;
                if ( playlist != null ) {
                    currentAudioItem = playlist.getItem( currentTrack );
                }

                if ( cacheService != null && currentAudioItem != null ) {
                    int progress = cacheService.getProgress ( currentAudioItem.uri );
                    if ( progress > 0 ) {
                        seekBar.setProgress ( progress );
                        setCurrentTimeText ( TimeFormatter.formatMillis ( progress ) );
                    } else {
                        seekBar.setProgress ( 0 );
                        setCurrentTimeText ( "0:00" );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
            }

            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    // fromUser is false for the setProgress calls made by this class, so the
                    // per-second updates never seek the service. A drag seeks the service only
                    // when it is on the shown track, but the time text and saved progress change
                    // in every case.
                    if ( fromUser && audioService != null ) {
                        boolean samePlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                        boolean sameTrack = ( audioService.currentTrackIndex == currentTrack );
                        if ( samePlaylist && sameTrack ) {
                            audioService.seekTo( progress );
                        }

                        setCurrentTimeText( TimeFormatter.formatMillis ( progress ) );

                        if ( cacheService != null ) {
                            cacheService.setProgress( getCurrentFileName(), progress );
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                    // Nothing to do
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                    // Nothing to do
                }
            });

            // Pause shows only when the service plays the shown track; any other state shows play.
            setPlayPauseVisible( audioService.isPlaying() && samePlaylist && sameTrack );
        }
    }

    /**
     * Runs on the UI thread through the bar's queue. It refreshes the bar only while the service
     * is on this playlist and track, and reschedules itself one second later only while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onStop seekBar and audioService are null, so a pending run ends here without
            // posting again.
            if ( seekBar != null && audioService != null ) {

                if ( audioService.isPlaying() || audioService.isPaused() ) {

                    boolean samePlaylist = ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                    boolean sameTrack = ( audioService.currentTrackIndex == currentTrack );
                    if ( samePlaylist && sameTrack ) {
                        int progress = audioService.getPosition();

                        if ( progress > 0 ) {
                            seekBar.setProgress( progress );
                            setCurrentTimeText( TimeFormatter.formatMillis ( progress ) );
                        } else {
                            seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );
                        }
                    }
                }

                if ( audioService != null && audioService.isPlaying() ) {
                    seekBar.postDelayed ( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * One listener instance per activity, shared by the play button and, while not playing, the
     * buttons row.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts or resumes with the current playerMode.
         */
        PlayClickListener() {}

        @Override
        public void onClick ( View view ) {

            // Play/resume
            startPlayback ( playerMode );

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shared by the pause button and, while playing, the buttons row.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener () {}

        @Override
        public void onClick ( View view ) {
            pausePlayback();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            // The binder hands back a reference to the service; if it yields null, the connection
            // is left unmarked and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if ( audioService == null ) {
                return;
            }

            serviceBound = true;
            // Got the audio service - now synchronize player state and position
            setupSeekBar();

            // If there is a current playlist, make sure that the player is on it
            if ( playlist != null ) {
                // An empty or missing service playlist is replaced by ours. A playlist the service
                // reports as the same one is adopted, so this screen shares the service's instance
                // and current index. A different playlist is replaced only when its state is not
                // Preparing, Playing or Paused, so playback from another list is not cut off.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if ( currentServicePlaylist == null || currentServicePlaylist.size() == 0 ) {

                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;

                } else {

                    if ( playlist.isSamePlaylist( currentServicePlaylist ) ) {

                        // Service playing a playlist from the same set
                        playlist = currentServicePlaylist;

                    } else if ( currentServicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentServicePlaylist.state != AudioService.PlaybackState.Playing &&
                            currentServicePlaylist.state != AudioService.PlaybackState.Paused ) {

                        // Service idle (but with an existing playlist) - replace with current playlist
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                }

                supportInvalidateOptionsMenu();

                // Blinking starts only when the shown track is the playlist's current one, the
                // service is paused, and its current item matches that item.
                if ( audioService != null && playlist.getCurrentIndex() == currentTrack ) {

                    if ( audioService.state == AudioService.PlaybackState.Paused ) {

                        AudioItem serviceItem = playlist.getCurrentItem();
                        if ( serviceItem != null && serviceItem.isSameAs ( audioService.getCurrentItem() ) ) {

                            startBlink();

                        }

                    }
                }

            } else {

                // No playlist - take the service's current playlist if it belongs to this activity
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // Without a playlist, the service's list is adopted only if it has items, was
                // started with player type 2, and its itemClassName equals this class name or its
                // ownerName is part of it. loadItem then shows the service's current index.
                if ( currentServicePlaylist != null && currentServicePlaylist.size() > 0 ) {
                    int playerType = audioService.getPlayerType();
                    if ( playerType == 2 ) {
                        String className = Podcast38749_Episode.this.getClass().getName();
                        if ( className.equals( currentServicePlaylist.itemClassName ) || className.contains( currentServicePlaylist.ownerName ) ) {
                            playlist = currentServicePlaylist;
                            loadItem ( playlist.getCurrentIndex() );
                        }
                    }
                }

            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // The system calls this when the service's process goes away; the flags and reference
            // are cleared so later calls skip the service.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            // cacheBound is set even when the reference yields null; the rest of the setup then
            // waits for a later connection.
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            cacheBound = true;
            if ( cacheService != null ) {

                cacheService.setCurrent( "audio_cache.dat" );
                cacheService.loadCache( "Podcast38749_cache.dat" );

                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( currentTrack );
                    if ( audioItem != null ) {

                        updateCacheStatus( audioItem.uri );

                        // Only restore the saved position if the player isn't on this track
                        boolean playerOnThisTrack = ( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == currentTrack );

                        // When the player is on this track, setupSeekBar already shows the live
                        // position, which the saved one would overwrite.
                        if ( ! playerOnThisTrack ) {
                            // Restore progress for the current file
                            restoreProgress( audioItem.uri );
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Clears the reference so later checks fall back to the intent paths.
            cacheBound = false;
            cacheService = null;
        }
    };

    private void updateCacheStatus ( String fromUri ) {
        if ( cacheService != null ) {
            showCacheStatus ( cacheService.getStatus ( fromUri ) );
        }
    }

    /**
     * startService keeps the audio service running after this screen unbinds. Without a binding,
     * the play intent itself is used to bind; when already bound, setupSeekBar picks up the new
     * track at once.
     */
    private void startAudioService ( Intent audioIntent ) {
        startService ( audioIntent );

        if ( ! serviceBound ) {
            audioBindRequested = true;
            bindService ( audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        } else {
            // Already bound - update with the current track
            setupSeekBar();
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each branch acts
     * only when the FROM_URI extra equals the shown item's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "id.pritafen.bethariasonata.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {
                    long progressBytes = intent.getLongExtra( "id.pritafen.bethariasonata.extra.PROGRESS_BYTES", 0l );
                    long totalBytes = intent.getLongExtra( "id.pritafen.bethariasonata.extra.TOTAL_BYTES", 0l );
                    // Example: 3,000,000 of 6,000,000 bytes shows an "x of y" status and a
                    // half-full bar in the units from toProgressUnits; the bar hides once progress
                    // reaches max. A total of 0 means unknown and gives a bytes-only text, leaving
                    // the bar untouched.
                    if ( totalBytes > 0l ) {
                        setStatusText( TimeFormatter.formatProgressOfTotal ( context, progressBytes, totalBytes, context.getString ( R.string.downloading_x_of_y_bytesize ) ) );

                        // Update the progress bar
                        int progress = TimeFormatter.toProgressUnits( progressBytes );
                        int max =  TimeFormatter.toProgressUnits( totalBytes );
                        if ( downloadProgress == null ) {
                            downloadProgress = (ProgressBar) findViewById ( R.id.download_progress );
                        }
                        if ( downloadProgress != null ) {
                            downloadProgress.setMax( max );
                            downloadProgress.setProgress( progress );
                            downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
                        }
                    } else {
                        setStatusText( TimeFormatter.formatProgress ( context, progressBytes, context.getString ( R.string.downloading_x_bytesize ) ) );
                    }
                    updateCacheMenuItems();
                }
            } else if ( "id.pritafen.bethariasonata.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {

                    showCacheStatus( CacheStatus.CANCELLED );

                    // A cancelled or failed download also hides the bar and refreshes the cache
                    // entries.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ( "id.pritafen.bethariasonata.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {
                    String errorText = intent.getStringExtra( "id.pritafen.bethariasonata.extra.ERROR_MESSAGE" );
                    if ( errorText != null && errorText.length() > 0 ) {
                        setStatusText( context.getString(R.string.error_message, errorText ) );
                    } else {
                        showCacheStatus( CacheStatus.ERROR );
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }

    }

    /**
     * Keeps the status line and cache entries in step with the cache service. Most broadcasts
     * carry the uri in FROM_URI, while STATUS_CHANGE uses the FILE extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "id.pritafen.bethariasonata.AudioCache.broadcast.LOADED".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FILENAME" );
                if ( fileName != null ) {
                    // Only the two cache files this screen loads trigger a refresh.
                    if ( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast38749_cache.dat" ) ) {
                        updateCacheMenuItems();
                    }
                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {

                    updateCacheMenuItems();
                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED".equals( action ) || "id.pritafen.bethariasonata.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {

                    hideDownloadProgress();
                    updateCacheMenuItems();

                    // Update the TextView to say "Downloaded"
                    showCacheStatus( CacheStatus.DOWNLOADED );

                    if ( cacheService != null && playlist != null ) {

                        // Store the downloaded status, with the current position if the service
                        // plays this episode
                        int currentProgress = -1;
                        // Example: with the service 95000 ms into this episode, 95000 is stored
                        // together with DOWNLOADED; when it plays something else only the status
                        // is stored.
                        if ( isCurrentTrackPlaying() ) {
                            currentProgress = audioService.getPosition();
                        }
                        if ( currentProgress != -1 ) {
                            cacheService.setProgress( fileName, currentProgress, CacheStatus.DOWNLOADED );
                        } else {
                            cacheService.setStatus( fileName, CacheStatus.DOWNLOADED );
                        }

                    }

                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.DELETED".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {
                    setStatusText( context.getString( R.string.status_deleted ) );

                    // The deleted message stays for 4500 ms, then the status is redrawn from the
                    // playback state, or from the cache when the service is neither playing nor
                    // paused.
                    if ( uiHandler != null ) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if ( audioService != null ) {
                                    if ( audioService.isPlaying() ) {
                                        showCacheStatus( CacheStatus.PLAYING );
                                    } else if ( audioService.isPaused() ) {
                                        showCacheStatus( CacheStatus.PAUSED );
                                    } else if ( cacheService != null ) {
                                        showCacheStatus( cacheService.getStatus ( getCurrentFileName() ) );
                                    }
                                } else {
                                    if ( cacheService != null ) {
                                        showCacheStatus( cacheService.getStatus ( getCurrentFileName() ) );
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500 );
                    }

                    // The toast uses the activity as its context, not the broadcast's.
                    Toast.makeText( Podcast38749_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {

                    showCacheStatus( CacheStatus.CANCELLED );

                    updateCacheMenuItems();
                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {
                    String errorText = intent.getStringExtra( "id.pritafen.bethariasonata.extra.ERROR_MESSAGE" );
                    if ( errorText != null && errorText.length() > 0 ) {
                        setStatusText( context.getString(R.string.error_message, errorText ) );
                    } else {
                        showCacheStatus( CacheStatus.ERROR );
                    }
                    updateCacheMenuItems();
                }
            } else if ( "id.pritafen.bethariasonata.AudioCache.broadcast.STATUS_CHANGE".equals ( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FILE" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileName() ) ) {
                    String statusName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.STATUS" );
                    // valueOf needs the extra to hold the exact name of a CacheStatus constant.
                    if ( statusName != null ) {
                        showCacheStatus( CacheStatus.valueOf( statusName ) );

                        updateCacheMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Follows playback state, position, track changes and errors from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "id.pritafen.bethariasonata.broadcast.STATE_CHANGED".equals( action ) ) {
                String status = intent.getStringExtra( "id.pritafen.bethariasonata.extra.STATE" );
                int playerType = intent.getIntExtra( "id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0 );
                AudioItem audioItem = intent.getParcelableExtra( "id.pritafen.bethariasonata.extra.CURRENT_ITEM" );
                // The state applies only for player type 2, when the broadcast's item equals the
                // playlist's current item and that item is the shown track. Any other combination
                // resets the controls in the else branch.
                if ( playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrack && audioItem.isSameAs ( playlist.getCurrentItem() ) ) {

                    // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( status );
                    setPlayPauseVisible( state == AudioService.PlaybackState.Playing );

                    if ( state == AudioService.PlaybackState.Playing ) {
                        setupSeekBar();

                        stopBlink();

                        showCacheStatus( resolveCacheStatus( getCurrentFileName(), CacheStatus.PLAYING ) );

                    } else if ( state == AudioService.PlaybackState.Paused ) {

                        startBlink();

                        showCacheStatus( CacheStatus.PAUSED );

                    } else if ( state == AudioService.PlaybackState.Stopped ) {

                        resetProgress();

                        stopBlink();

                        showCacheStatus( resolveCacheStatus( getCurrentFileName(), CacheStatus.STOPPED ) );
                    } else if ( state == AudioService.PlaybackState.Preparing ) {

                        stopBlink();

                        if ( playlist != null ) {
                            AudioItem currentItem = playlist.getItem( currentTrack );
                            if ( currentItem != null && currentItem.isRemote() && ( cacheService == null || ! cacheService.isCached( currentItem.uri ) ) ) {
                                setStatusText( getString( R.string.buffering ) );
                            }
                        }

                    }

                    // Go-to-current is refreshed only on Playing.
                    if ( AudioService.PlaybackState.valueOf( status ) == AudioService.PlaybackState.Playing ) {
                        updateGoToCurrentVisibility();
                    }

                } else {

                    // Another player or item is active - reset the controls
                    resetProgress();

                    setPlayPauseVisible( false );

                    stopBlink();
                }
            } else if ( "id.pritafen.bethariasonata.broadcast.POSITION_CHANGED".equals( action ) ) {
                String fileName = intent.getStringExtra( "id.pritafen.bethariasonata.extra.FILE" );
                // Positions for other files are ignored; isCurrentFile also rejects a missing FILE
                // extra.
                if ( isCurrentFile( fileName ) ) {
                    int seekPos = intent.getIntExtra( "id.pritafen.bethariasonata.extra.SEEK_POSITION", 0 );

                    if ( getSeekBar() != null ) {
                        seekBar.setProgress( seekPos );
                        setCurrentTimeText( TimeFormatter.formatMillis ( seekPos ) );
                    }

                    // Note last playing position for this file
                    if ( cacheService != null ) {
                        // Saving every reported position means the episode later reopens at the
                        // last heard spot.
                        cacheService.setProgress( fileName, seekPos );
                    }
                }
            } else if ( "id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // The now-playing text is not shown on this screen
            } else if ( "id.pritafen.bethariasonata.broadcast.TRACK_CHANGED".equals( action ) ) {

                int trackNumber = intent.getIntExtra( "id.pritafen.bethariasonata.extra.TRACK_INDEX", -1 );

                // The shown episode follows the service's track; an index with no item leaves the
                // screen as it is, because loadItem ignores it.
                if ( trackNumber != currentTrack ) {

                    loadItem ( trackNumber );

                }

            } else if ( "id.pritafen.bethariasonata.broadcast.ERROR".equals( action ) ) {

                // The error is shown only while the service is bound.
                if ( audioService != null ) {
                    showCacheStatus( CacheStatus.ERROR );
                }

            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported for analytics is the activity title resource.
        return getString( R.string.Podcast38749_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Podcast Episode";
    }

    @Override
    protected void onToolbarSwatchReady( int swatchRgb, int titleRgb ) {

        // -1 means no swatch: the backgrounds keep their colour and only titleRgb is passed on,
        // where -1 again means the theme colour.
        if ( swatchRgb != -1 ) {
            headerColor = swatchRgb;

            LinearLayout controlsLayout = (LinearLayout) findViewById ( R.id.music_controls );
            if ( controlsLayout  != null ) {
                controlsLayout.setBackgroundColor ( headerColor );
            }

            LinearLayout headerLayout = (LinearLayout) findViewById ( R.id.episode_header );
            if ( headerLayout != null ) {
                headerLayout.setBackgroundColor ( headerColor );
            }
        }

        applyToolbarColor ( titleRgb );
    }

    /**
     * The parameter shadows the field. -1 selects the toolbar theme's primary colour, so opaque
     * white, which is also -1, cannot be passed in directly. When the theme attribute resolves to
     * 0, the field keeps its previous colour, initially 0xDFFFFFFF.
     */
    private void applyToolbarColor( int trackColor ) {

        if ( trackColor == -1 ) {
            int toolbarThemeResId = ThemeAttrs.getResourceId( this, R.attr.toolbar_theme );
            if ( toolbarThemeResId != 0 ) {
                trackColor = ThemeAttrs.getPrimaryColor ( ThemeAttrs.getThemeContext( this, toolbarThemeResId ) );
                this.trackColor = trackColor;
            }
        } else {
            this.trackColor = trackColor;
        }

        // Apply the new colour to UI controls in the header
        ImageView playView = (ImageView) findViewById ( R.id.play );
        // SRC_IN tints the icons' opaque pixels with the colour and keeps their shape.
        if ( playView != null ) {
            playView.setColorFilter( this.trackColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseView = (ImageView) findViewById ( R.id.pause );
        if ( pauseView != null ) {
            pauseView.setColorFilter( this.trackColor, PorterDuff.Mode.SRC_IN );
        }

        // The time, status, track and date texts all take the same colour as the icons.
        TextView currentTime = (TextView) findViewById ( R.id.time_current );
        if ( currentTime != null ) {
            currentTime.setTextColor( this.trackColor );
        }

        TextView statusText = (TextView) findViewById ( R.id.status_text );
        if ( statusText != null ) {
            statusText.setTextColor( this.trackColor );
        }

        TextView totalTime = (TextView) findViewById ( R.id.time_total );
        if ( totalTime != null ) {
            totalTime.setTextColor( this.trackColor );
        }

        TextView trackText = (TextView) findViewById ( R.id.track_text );
        if ( trackText != null ) {
            trackText.setTextColor( this.trackColor );
        }

        TextView dateText = (TextView) findViewById ( R.id.date_text );
        if ( dateText != null ) {
            dateText.setTextColor( this.trackColor );
        }

    }

}
