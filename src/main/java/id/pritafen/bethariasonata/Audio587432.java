/*
 * Shows an audio playlist in a RecyclerView above a bar of music controls, and drives playback
 * through a bound AudioService, both by sending it action intents and by reading and setting its
 * state directly. The playlist is either built at once from array resources or loaded, expanded
 * and saved by Audio587432_PlaylistManager, which reports back through local broadcasts. Those
 * broadcasts, plus playback and ringtone broadcasts, reach receivers that onStart registers and
 * onStop removes. The shared playlist field can be replaced by a service connection or a manager
 * broadcast, and most methods check it and the service for null before use. Context menu actions
 * set a track as a ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share it, show a track info dialog filled by background tasks, or ask
 * AudioCacheService to download or delete a copy.
 */
package id.pritafen.bethariasonata;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener handed to the ItemCallbacks adapter in refreshPlaylistAdapter. The same instance also
 * owns both service connections and all broadcast receivers, so their callbacks read and write the
 * fields below directly.
 */
public class Audio587432
        extends AndromoActivity
        implements View.OnClickListener,
        ItemCallbacks.ItemClickListener,
        ItemCallbacks.ContextMenuListener
{
    /**
     * Loaded in onCreate through AppTheme.loadThemeId only while still -1, then passed to
     * AppTheme.getAppName when share text has no track details and falls back to the app name.
     */
    int themeId = -1;  // -1 means not yet known

    /**
     * Request codes for permission requests.
     */
    private static final int REQUEST_PERMISSIONS_CUSTOM = 50;
    /**
     * Codes 1 to 3 serve three roles: the code for ActivityCompat.requestPermissions, the value
     * kept in pendingPermissionRequest, and the selector of the RingtoneManager type in
     * startSetSound and onRequestPermissionsResult. They must stay apart from
     * REQUEST_PERMISSIONS_CUSTOM, which is only used with startActivityForResult.
     */
    private static final int REQUEST_PERMISSIONS_TO_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_TO_SET_ALARM_SOUND = 3;

    /**
     * Dialog ids.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialog API. showDialog routes them to onCreateDialog once and to
     * onPrepareDialog on every show, and removeDialog drops the cached dialog so the next show
     * builds it again.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * A request waiting for a permission: the request code and the index
     * of the playlist item it applies to.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Both fields use -1 for nothing pending. They are written before a permission flow leaves
     * this activity (a dialog, a system settings screen, a permission request) and read when that
     * flow returns, because the callbacks do not carry the playlist index.
     */
    private int pendingItemIndex = -1;

    /**
     * The current toast, if any.
     */
    private Toast toast = null;

    /**
     * Colors for the music controls.
     */
    private int primaryColor = -536870913;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again with the swatch color. The
     * shuffle and repeat indicators pick between the two by mode.
     */
    private int secondaryColor = -536870913;

    /**
     * The background color under the music buttons.
     */
    private int toolbarColor;

    /**
     * Enabled context menu and action options.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Separate from shareEnabled: this flag decides whether the toolbar share action stays in the
     * options menu, while shareEnabled gates the per-track share entry in the context menu. None
     * of these flags is changed by this class, so every option is on.
     */
    private boolean shareActionEnabled = true;

    /**
     * Playback service.
     */
    private AudioService audioService;

    /**
     * Is the playback service bound to this activity?
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so a second onStart before onServiceConnected arrives does not
     * bind twice. onStop unbinds when either flag is set, because a bind call has to be balanced
     * by unbindService even if the connection never came up.
     */
    private boolean bindRequested = false;

    /**
     * Cache service.
     */
    private AudioCacheService cacheService;

    /**
     * Is the cache service bound to this activity?
     */
    private boolean cacheBound;
    private CacheBinder cacheBinding;

    /**
     * Broadcast receiver for messages from the background service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Broadcast receiver for messages from the ringtone setting service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver for messages from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Broadcast manager to use for registering local broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist of audio tracks.
     */
    private Playlist playlist;

    /**
     * Scrolled view of audio files in a list.
     */
    protected RecyclerView recyclerView;

    /**
     * Scrolled view layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Music controls and track title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The text in the track title field.
     */
    private String statusText;

    /**
     * Seek bar to show playing progress.
     */
    private SeekBar seekBar;

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences at each onStart; the intents built
     * here send a PLAYER_TYPE extra of 0 on their own.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Is this activity in recreation?
     */
    private boolean retainingInstance;

    /**
     * Playlist management.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation that did not come from a notification; it asks for track 0 to
     * be played once both the playlist and the service are known.
     */
    private boolean autoPlayOnStart;
    /**
     * A track index from the starting intent's "AutoPlayTrack" extra, or -1. It takes priority
     * over autoPlayOnStart and is consumed by whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Progress indicator shown during refresh operations.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is found. It is saved in the bundle so a
     * recreated activity resumes the animation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, which are
     * the only ones the refresh action can re-expand.
     */
    private boolean needRefreshAction;

    /**
     * The view inside the track info dialog.
     */
    private View trackInfoView;

    /**
     * Title, description, etc. for showing the "track info" dialog box.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and re-applied in
     * onPrepareDialog by a posted scrollTo; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * The item for which track info is being collected.
     */
    AudioItem pendingTrackItem;

    /**
     * The background task used to fetch track info.
     */
    ExpandTask trackInfoTask;

    /**
     * The last bad HTML response URI.
     */
    volatile String lastBadHtml;

    /**
     * Is the track info dialog visible?
     */
    boolean showingTrackInfo;

    /**
     * Is the blinking time text visible in the next blink cycle?
     */
    private boolean titleBlinkVisible = false;

    /**
     * The handler posts runnable tasks to execute on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cached value of the device display rotation setting.
     */
    private int displayRotation = -1;

    /**
     * Cache task restores cache item states.
     */
    private CacheSyncTask syncTask;

    /**
     * Static, so one value is shared by every instance in the process rather than reset with each
     * activity.
     */
    private static boolean firstLaunch = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Service connection for AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and the service is read from its serviceReference;
        // the cast fails if a different service answers this connection. The steps below run on
        // the main thread, in this order: refresh the controls, start blinking for a paused track,
        // reconcile the two playlists, start any requested auto-play, then redraw the mode icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service is doing, even if it is playing another playlist.
            updatePlaybackUi();

            // Blink the time while paused
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTitleBlink();
            }

            // Keep the activity and service playlists in sync
            if ((playlist != null) && (audioService != null))
            {
                // Three outcomes. If the service holds a non-empty playlist that isSamePlaylist
                // accepts, the activity takes the service's instance so both share one object, and
                // the adapter is switched to it. If the service has none or an empty one, it
                // receives the activity's playlist. If the service holds a different non-empty
                // playlist, both are left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Resetting startIndex and turning reload off is the same pair of steps
                        // done wherever this activity hands the service a playlist, so a later
                        // play command starts from the index given in the intent.
                        audioService.setReloadOnPlay(false);

                        ItemCallbacks adapter;
                        adapter = (ItemCallbacks) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setReloadOnPlay(false);
                }
                // Auto-play happens either here or in refreshPlaylistAdapter, whichever first
                // finds both the playlist and the service, and, as there, only when the service
                // is stopped or paused on another playlist. An explicit track from the starting
                // intent wins over the start-up default of track 0. Both flags are cleared so a
                // later reconnect does not start playback again.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: an intent extra AutoPlayTrack of 3 with the service stopped plays index
                // 3. If the service was already playing, index 3 is dropped and not retried on a
                // later connection, since the flags are cleared either way.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Mode icons are refreshed last, after the playlist may have been replaced above,
            // because getShuffleMode and getRepeatMode can fall back to the playlist or service
            // values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference and bindRequested stays
            // as it was, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };

    /**
     * Service connection for AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast the same way as for the playback service, and cacheService is
            // used at once without a null check. The shared cache file is set as current before
            // the activity's own cache file is merged, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeCache("Audio587432_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinks the current time text.
     */
    private BlinkRunnable blinkTask = new BlinkRunnable(new Runnable()
    {
        // Each run flips the visibility of the current time text. titleBlinkVisible starts false,
        // so the first run hides the text, the second shows it, and so on; when stopped,
        // stopTitleBlink forces it visible again.
        @Override
        public final void run()
        {
            // currentTimeView is only set once setCurrentTimeText has looked it up, so a blink
            // before any time text was shown has no effect.
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the position straight from the service, shows it, and reposts itself on the seek
        // bar after 1000 ms only while the service reports playing. Once playback stops, or onStop
        // clears seekBar, the next run does not repost and the loop ends.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 from the service shows as 0:00 in the time text.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are dropped before
     * playTrackAt sets the playlist index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist position as its item id and its group id as the action code, so
     * onContextItemSelected reads the index from getItemId and the action from getGroupId. The
     * header falls back to a generic title when the item is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item;
        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track info action; it is only offered when the item exists, since the
            // info dialog needs the AudioItem.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Skip ringtone if there is no phone service.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio587432_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    /**
     * Names of the classes treated as parents of this screen, read from an array resource;
     * isParentReachable separately asks parentChecker with the "material" key.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /**
     * Handles the return from the system write-settings screen opened by requestWriteSettings.
     * resultCode is not consulted; the permission is read again with canWriteSettings, and if
     * granted the stored request moves on to the storage permission step in startSetSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSIONS_CUSTOM)
        {
            // Only proceed if the settings can be changed
            if (canWriteSettings())
            {
                // Both stored values must still be set; a cancelled dialog or a finished request
                // leaves them at -1 and nothing is resumed.
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1))
                {
                    startSetSound(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                // If still not allowed, forget the pending request
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop need a connected
     * service and do nothing without one; previous and next fall back to moving the local playlist
     * when the service is not playing this list.
     */
    @Override
    public void onClick(View view)
    {
        int viewId;

        if (view == null)
        {
            return;
        }
        viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // The activity playlist is handed to the service before the play intent is sent,
                // so the service plays from this list. Example: with current index 4 the intent
                // carries TRACK_INDEX 4; with no playlist it carries 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent;
                playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int startIndex = 0;
                if (playlist != null)
                {
                    startIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX",
                        startIndex);
                playIntent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent;
                pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent;
                stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Only when the service is playing this playlist does the button go to the service.
            // Otherwise only the local current index moves and the list is redrawn so the
            // highlighted row follows, without starting playback.
            if (isPlayingPlaylist())
            {
                Intent prevIntent;
                prevIntent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent;
                nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL is the add mode passed for a user step, as opposed to an automatic
                    // advance at the end of a track.
                    playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other value, SHUFFLE included,
            // becomes SEQUENTIAL. The toast text is chosen to match the new state.
            Playlist.ShuffleMode shuffleMode;
            shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode;
            repeatMode = getRepeatMode();
            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
            // toast naming the new mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextItemIndex = item.getItemId();
        // Items from this list's menu carry a playlist position as id, which is never -1, so an id
        // of -1 means the item belongs to something else and goes to the superclass.
        if (contextItemIndex == -1)
        {
            return(super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only pendingTrackItem is set here; the actual fetch starts in onPrepareDialog for
            // PROGRESS_DIALOG, which reads that field. The assignment must therefore come before
            // showDialog.
            case 6:
                // Collect and show the track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 1:
                // Set as ringtone.
                if (ringtoneEnabled)
                {
                    // Changing sounds needs the write-settings permission first and the storage
                    // permission second. When settings are not writable, requestWriteSettings
                    // stores the request and asks the user, and onActivityResult resumes it.
                    if (canWriteSettings())
                    {
                        startSetSound(REQUEST_PERMISSIONS_TO_SET_RINGTONE,
                                contextItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSIONS_TO_SET_RINGTONE,
                                contextItemIndex);
                    }
                }
                break;

            case 2:
                // Set as notification sound.
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSound(REQUEST_PERMISSIONS_TO_SET_NOTIFICATION_SOUND,
                                contextItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSIONS_TO_SET_NOTIFICATION_SOUND,
                                contextItemIndex);
                    }
                }
                break;

            case 3:
                // Set as alarm sound.
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSound(REQUEST_PERMISSIONS_TO_SET_ALARM_SOUND,
                                contextItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSIONS_TO_SET_ALARM_SOUND,
                                contextItemIndex);
                    }
                }
                break;

            case 4:
                // Send track information via Android share dialog.
                if (shareEnabled)
                {
                    // The share intent is only started if an item was found; otherwise a toast
                    // explains why nothing was shared.
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(contextItemIndex);
                        if (audioItem != null)
                        {
                            String trackDescription = getTrackDescription(audioItem);
                            if (trackDescription.length() == 0)
                            {
                                String appName;
                                appName = AppTheme.getAppName(this, themeId);
                                trackDescription = getString(R.string.listening_to, appName);
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                    trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Group 11 downloads the item and plays it once it is available offline. The play
            // command is wrapped in a PendingIntent that the cache service fires later, together
            // with a second PendingIntent that can reload the saved playlist file if the service
            // needs it.
            case 11:
                // Cache the item, then play it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    // Only cacheable items that are not live streams can be downloaded; other
                    // items are ignored with no message.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId. PendingIntent matching ignores extras, so with
                        // flags 0 two requests with the same code and action would share the first
                        // one's track index and title.
                        int requestId = NotificationIds.nextId();

                        Playlist cachePlaylist;
                        Intent playIntent;

                        cachePlaylist = playlist;
                        String title = audioItem.title;
                        playIntent = new Intent("id.pritafen.bethariasonata.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX",
                                contextItemIndex);
                        playIntent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0);
                        // cachePlaylist is the non-null playlist checked above, so the playlist id
                        // is always added here.
                        if (cachePlaylist != null)
                        {
                            playIntent.putExtra(
                                    "id.pritafen.bethariasonata.extra.PLAYLIST_ID",
                                    cachePlaylist.playlistId);
                        }
                        playIntent.putExtra(
                                "id.pritafen.bethariasonata.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio587432_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("id.pritafen.bethariasonata.extra.TITLE",
                                    title);
                        }

                        // Load intent for the playlist in case it is needed
                        Intent loadIntent;
                        loadIntent = Audio587432_PlaylistManager.createLoadIntent(this,
                                "Audio587432_playlist.json");
                        PendingIntent loadPendingIntent;
                        loadPendingIntent = PendingIntent.getService(this,
                                NotificationIds.nextId(), loadIntent, 0);
                        playIntent.putExtra(
                                "id.pritafen.bethariasonata.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Delivered when the item data is available offline.
                        PendingIntent intent = null;
                        intent = PendingIntent.getService(this,
                                requestId, playIntent, 0);
                        if (intent != null)
                        {
                            // With the cache service bound, the download is requested directly
                            // with autoplay and the play PendingIntent. Otherwise a DOWNLOAD
                            // intent built on the application context starts AudioCacheService
                            // with the URI, the autoplay flag and the same PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, intent);
                            }
                            else
                            {
                                String itemUri = audioItem.uri;
                                Intent initIntent;
                                initIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                initIntent.putExtra(
                                        "id.pritafen.bethariasonata.extra.FROM_URI",
                                        itemUri);
                                initIntent.putExtra(
                                        "id.pritafen.bethariasonata.extra.AUTOPLAY",
                                        true);
                                initIntent.putExtra(
                                        "id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(initIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without playing, through the bound service if present, else by
            // starting AudioCacheService with AUTOPLAY false.
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent;
                            cacheIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "id.pritafen.bethariasonata.extra.FROM_URI",
                                    audioItem.uri);

                            // Do not autoplay.
                            cacheIntent.putExtra(
                                    "id.pritafen.bethariasonata.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(contextItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) only act when the service holds this playlist and
            // isPlayable accepts the index; otherwise nothing is sent.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(contextItemIndex);
                    if (playingThisTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setReloadOnPlay(false);

                        Intent pauseIntent;
                        pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(contextItemIndex);
                    if (playingThisTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setReloadOnPlay(false);

                        Intent stopIntent;
                        stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(contextItemIndex);
                    // When the track is the one playing, the service seeks to 0 and its stored
                    // cache progress is reset. Otherwise only the stored progress is reset, and
                    // only if the cache service is bound. The list is redrawn only if one of these
                    // happened.
                    if (playingThisTrack)
                    {
                        // Restart the playing track from the beginning.
                        audioService.startIndex = 0;
                        audioService.setReloadOnPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(contextItemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(contextItemIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes a downloaded copy, directly through the bound service or by
            // starting AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextItemIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent;
                            deleteIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "id.pritafen.bethariasonata.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Groups this method does not know, including any from the superclass menus, go to the
            // superclass.
            default:
                return(super.onContextItemSelected(item));
        }
        return(true);
    }

    /**
     * Settings.System.canWrite() exists only on Android M or later; earlier
     * versions are always allowed.
     *
     * @return True if the activity may change system settings.
     */
    private boolean canWriteSettings()
    {
        boolean permission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permission = Settings.System.canWrite(this);
        }
        return(permission);
    }

    /**
     * Runs in this order: inflate the controls and attach click listeners, set up the list,
     * restore saved state, read the auto-play request, obtain the playlist (load it, build it, or
     * wait for a running load), then set the volume stream and theme colors.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Set first, because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587432_activity_title);

        // Inflate the music controls
        ViewStub stubView;
        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) leaves the
        // inflated root with the id from its own layout instead of overriding it.
        stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null)
        {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null)
            {
                stubView.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator;
        repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view for browsing audio files.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a layout pass of its own size when the adapter
        // content changes, which happens on every notifyDataSetChanged here.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppTheme.loadThemeId(this);
        }

        // Restore earlier state information
        boolean trackInfoPending;
        // The bundle keys mirror onSaveInstanceState. trackInfoPending becomes true when the info
        // dialog was showing or an info fetch was still under way.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");

            // A non-null parcelled item means an info fetch was interrupted by recreation; the
            // restored progress dialog runs onPrepareDialog again, which restarts the fetch from
            // this item.
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // The refresh state is restored so the options menu, created after this, can resume
            // the animation and keep or drop the refresh item.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // The starting intent may ask to auto-play a track.
        boolean fromNotification = false;
        // Both extras are optional: AutoPlayTrack defaults to -1 (none) and fromNotification to
        // false.
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: opening from a notification gives a null bundle but fromNotification true, so
        // autoPlayOnStart is false and whatever the service is doing continues.
        autoPlayOnStart = (bundle == null) && !fromNotification;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, and a fixed one is built here from the array resources.
        if (!Audio587432_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587432_track_types,
                    R.array.Audio587432_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMilliseconds;
                maxAgeMilliseconds = 0;
                // Normally a saved playlist may be at most one day old. With a track info dialog
                // shown or pending, the max age passed is 0.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                // loadPlaylist only starts the manager service. The result arrives later as a
                // PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver
                // call expandPlaylist.
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // A non-expandable playlist is built from the resources.
                Playlist.PlaylistBuilder builder;
                // The resource-built playlist exists at once, so the adapter can be created here
                // instead of waiting for a broadcast.
                builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio587432/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder;
                resourceBuilder = builder.loadResources(this,
                        R.array.Audio587432_track_files,
                        R.array.Audio587432_track_titles,
                        R.array.Audio587432_track_descriptions,
                        R.array.Audio587432_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, e.g. "id.pritafen.bethariasonata.Audio587432".
                // expandPlaylist builds its playlist with the same id.
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running, for example after recreation during a load. The flags are
            // recomputed only on a fresh start, since a bundle already restored them, and a
            // running expansion shows the refresh animation again.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587432_track_types,
                        R.array.Audio587432_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio587432_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        WindowManager windowManager;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null)
        {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 asks applyThemeColors to read the primary color from the toolbar theme;
        // onToolbarSwatchReady may apply a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog the first time its id is shown. Later shows reuse the cached
     * dialog until removeDialog drops it, and onPrepareDialog refills it each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog can fill its child views and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener;
                okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel only clear the flag; the dialog stays cached, and a later
                        // track info request refills it in onPrepareDialog.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                return(new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener).create());

            // An indeterminate spinner shown while a background task collects track info; the task
            // itself is started from onPrepareDialog.
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelProgressListener;
                cancelProgressListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back-cancelling stops the running task, forgets the pending item, and
                        // removes the dialog so a later request builds a fresh one. With no task
                        // running, only the framework's own dismissal happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelProgressListener);
                return progressDialog;

            default:
                break;
        }
        return(super.onCreateDialog(id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown on the toolbar and given its icon, or removed from the menu
        // when shareActionEnabled is off.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted; startRefreshAnimation
        // and stopRefreshAnimation test it for null.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // An animation requested before the menu existed is started now that the item is
            // known.
            if (progressRunning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels the track info task if it is running.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run before onDestroy, so a recreated activity still gets
        // the pending item from the bundle even though it is cleared here.
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledIt = false;

        switch (item.getItemId())
        {
            // This item only shows a toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledIt = true;
                break;

            // The list position is saved before re-expanding, so restoreListPosition in
            // refreshPlaylistAdapter scrolls back to it once the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handledIt = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat mode items are only reported as handled when a playlist exists; without
                // one they go to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
                break;

            case R.id.share:
                // Share the track that is currently playing or the current
                // playlist track.
                String trackDescription = "";
                // Prefers what the service is playing. Example: a service track titled "Song" from
                // a shareable item gives the listening_to text for "Song" followed by a space and
                // the URI. A title equal to the no_track text is left out, and only the URI is
                // used.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle;
                    trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable())
                    {
                        if (trackDescription.length() > 0)
                        {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // With nothing playing, the playlist's current item is described by
                    // getTrackDescription instead.
                    trackDescription = getTrackDescription(playlist.getCurrentItem());
                }

                // Only an empty description falls back to naming the app through
                // AppTheme.getAppName.
                if (trackDescription.length() == 0)
                {
                    String appName;
                    appName = AppTheme.getAppName(this, themeId);
                    trackDescription = getString(R.string.listening_to, appName);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sharingIntent);
                handledIt = true;
                break;

            // The shuffle items do not set handledIt, so super.onOptionsItemSelected also sees
            // them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when no service is connected and nothing was sent.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handledIt = true;
                break;

            default:
                break;
        }

        return(handledIt || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved at every pause, so it is available when the list is rebuilt
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the saved track info, or starts
     * collecting the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // The views are only filled while showingTrackInfo is true; otherwise a cached dialog
            // keeps whatever it showed last.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                    {
                        String title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    else
                    {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Show 'Artist' information
                View artistHeading;
                View artistLine;
                // Each field has a heading, a separator line and a text view that are shown or
                // hidden together. GONE removes them from the layout, so empty fields take no
                // space.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the 'Artist' info items.
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show 'Album' information
                View albumHeading;
                View albumLine;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the 'Album' info items
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show 'Year' information
                View yearHeading;
                View yearLine;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the 'Year' info items.
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show 'Shoutcast status' information
                View shoutcastHeading;
                View shoutcastLine;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the 'Shoutcast status' info items.
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show 'Description' information
                View descriptionHeading;
                View descriptionLine;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the ScrollView has no content height
                            // until the dialog is laid out, and an earlier scrollTo would be
                            // clamped to the top.
                            Runnable scrollAction = new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            scrollView.post(scrollAction);
                        }
                    }
                }
                else
                {
                    // If there is no description to show, hide the controls
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // Copied into a final local so the anonymous callbacks below refer to this item even
            // if the field changes.
            final AudioItem trackItem = pendingTrackItem;
            // With no item, the dialog is removed on a later main-thread turn, once the current
            // showDialog call has finished.
            if (trackItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                return;
            }
            // Live streams have no file to read. If the stream URI differs from lastBadHtml, a
            // BadHtmlTask checks it with a stream status listener; otherwise the dialog opens at
            // once with empty info. Example: lastBadHtml equal to this URI shows only the title
            // and description.
            if (trackItem.source.isLive())
            {
                if (hasNewBadHtml(trackItem.uri))
                {
                    pendingTrackItem = trackItem;
                    BadHtmlTask badHtmlTask;
                    badHtmlTask = new BadHtmlTask(new Audio587432_StreamStatusListener(this, trackItem));
                    trackInfoTask = badHtmlTask;
                    badHtmlTask.execute(new String[]{trackItem.uri});
                    return;
                }
                showTrackInfo(trackItem, TrackInfo.empty());
                return;
            }

            pendingTrackItem = trackItem;
            // Shared by the asset and network tasks below; showTrackInfo posts the dialog change
            // to the main thread, so the callback may come from any thread.
            ExpandTask.Callback infoCallback = new ExpandTask.Callback()
            {
                @Override
                public final void onTrackInfo(TrackInfo info)
                {
                    showTrackInfo(trackItem, info);
                }
            };
            if (trackItem.isAsset())
            {
                TrackInfoAssetTask assetTask;
                assetTask = new TrackInfoAssetTask(infoCallback);
                trackInfoTask = assetTask;
                try
                {
                    // Asset files are opened by their path relative to the
                    // playlist folder.
                    String fileUri;
                    // Asset paths are relative to the playlist folder. Example: folder
                    // "Audio587432/playlist_1" and URI "a.mp3" open
                    // "Audio587432/playlist_1/a.mp3"; an empty or null folder leaves the URI as
                    // is.
                    fileUri = trackItem.uri;
                    String folder;
                    folder = playlist.folder;
                    if ((folder != null) && !"".equals(folder))
                    {
                        fileUri = folder + "/" + fileUri;
                    }
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                    return;
                }
                catch (IOException ex)
                {
                    // openFd throws when the asset is missing or cannot be opened as a descriptor.
                    // The task and item are dropped and the spinner is removed on a later
                    // main-thread turn.
                    ex.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                    return;
                }
            }
            // Items that are neither live nor assets are read from their URI by
            // TrackInfoFetchTask.
            TrackInfoFetchTask fetchTask;
            fetchTask = new TrackInfoFetchTask(infoCallback);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{trackItem.uri});
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistModeMenuItem;
        // Ticks the radio item matching the current mode: shuffle_mode_off for SEQUENTIAL and
        // shuffle_mode_on for any other mode.
        playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null)
        {
            SubMenu playlistModeSubmenu;
            playlistModeSubmenu = playlistModeMenuItem.getSubMenu();
            if (playlistModeSubmenu != null)
            {
                MenuItem playlistModeCheckItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeResId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeResId = R.id.shuffle_mode_on;
                }
                playlistModeCheckItem = playlistModeSubmenu.findItem(modeResId);
                if (playlistModeCheckItem != null)
                {
                    playlistModeCheckItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem;
        repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubmenu;
            repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null)
            {
                MenuItem repeatModeCheckItem;
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                int modeResId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the "off" item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeCheckItem = repeatModeSubmenu.findItem(modeResId);
                if (repeatModeCheckItem != null)
                {
                    repeatModeCheckItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a pending request to set a sound once the storage
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                               String[] permissions,
                               int[] grantResults)
    {
        // Codes 1 to 3 are the REQUEST_PERMISSIONS_TO_SET_* values passed by startSetSound.
        // pendingItemIndex still holds the playlist index saved there.
        switch (requestCode)
        {
            case REQUEST_PERMISSIONS_TO_SET_RINGTONE:
            {
                // A single permission was requested, so only the first result is checked; an empty
                // array, as for an interrupted request, counts as denied.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSIONS_TO_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSIONS_TO_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes not listed go to the superclass, and the clearing below still runs for them,
            // so any permission result drops a waiting set-sound request.
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // The pending request is now resolved
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked on restart. EXPANDED status triggers a new
        // expansion. SAVED reloads the file with a one-day max age. Other states leave the list
        // as it is.
        if (playlistExpandable)
        {
            AdLoader.resume();
            // The status is read from the manager; other statuses leave the playlist untouched.
            PlaylistStatus status = Audio587432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveBundle)
    {
        super.onSaveInstanceState(saveBundle);

        // Only a non-null item is stored; onCreate reads a missing key as null and treats the
        // fetch as finished.
        if (pendingTrackItem != null)
        {
            saveBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key must match the one read in onCreate exactly.
        saveBundle.putString("LastBad7Html", lastBadHtml);

        // If the track info dialog is showing, remember the scroll position
        saveBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is only captured while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View currentView;
            currentView = trackInfoView.findViewById(R.id.scrollview);
            if (currentView != null)
            {
                trackInfoScrollY = currentView.getScrollY();
                saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveBundle.putString("TrackInfoYear", trackInfoYear);
        saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveBundle.putString("TrackInfoDescription", trackInfoDescription);

        // progressRunning is stored under "StartProgressWhenActionReady" and read back into the
        // same field by onCreate.
        saveBundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        saveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded at each start, so a changed preference applies after returning to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the service and establish contact
        if (!serviceBound && !bindRequested)
        {
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in onServiceConnected.
            bindRequested = true;
            Intent serviceIntent;
            serviceIntent = new Intent("id.pritafen.bethariasonata.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receiver for playback service status
        if (audioReceiver == null)
        {
            // Each receiver is registered only when null; onStop unregisters it and sets it back
            // to null, so every start registers a fresh one.
            IntentFilter filter = new IntentFilter("id.pritafen.bethariasonata.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.bethariasonata.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.bethariasonata.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.bethariasonata.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for SetRingtoneService
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.bethariasonata.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receiver for the playlist manager
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this resets the controls to the no-track state, since
        // isPlayingPlaylist is false without a service.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless a save is already running.
        if (playlistExpandable && !Audio587432_PlaylistManager.isSaving(this))
        {
            // The current playlist is handed to the manager for saving whenever this screen stops,
            // except while a save is already running.
            savePlaylist();
        }

        // Cancel cache sync task
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Release the service, also when its connection has not arrived yet, and stop listening
        // for broadcasts.
        if (serviceBound || bindRequested)
        {
            // Unbinding is balanced against the bind request from onStart or playTrackAt, even if
            // the connection never arrived.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes the next use look them up again. With seekBar null, a pending
        // progressRunnable finds nothing and does not repost.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressRunning, so a menu built after restarting does not resume the
        // animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int pressedColor, int swatchPrimaryColor)
    {
        // A pressed color of -1 leaves the controls background as it was; otherwise it is stored
        // and applied to the container found by the music_controls id.
        if (pressedColor != -1)
        {
            toolbarColor = pressedColor;
            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch primary color overrides the color taken from the toolbar theme in onCreate.
        applyThemeColors(swatchPrimaryColor);
    }

    /**
     * Overridden with an empty body, so the superclass version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set Ringtone action completed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction;
            intentAction = intent.getAction();

            if ("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("id.pritafen.bethariasonata.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Gets broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies results from the playlist manager: a loaded or expanded playlist replaces the
         * current one, a failed load starts an expansion, and an expansion error stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction;
            intentAction = intent.getAction();

            if ("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Does the service playlist match the activity playlist?
                boolean syncService = true;
                // Decided before the swap, against the old playlist. Examples: no service gives
                // false; a service with no playlist gives true; a service playing another playlist
                // gives false, so that playback is not redirected.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncService = false;
                }

                // The modes are read before the playlist is replaced, so if no value is stored
                // they come from the old playlist and carry over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio587432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is set, because syncServicePlaylist compares the
                    // service playlist with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Save the updated playlist for later re-use.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and restarts the blink for a paused track of this
                    // playlist, as onServiceConnected does.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Does the service playlist match the activity playlist?
                boolean syncService = true;
                // Same decision as for a loaded playlist, but an expanded playlist is not saved
                // again here, since expandPlaylist asks the manager to save after expanding.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio587432_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when no playlist came back, so the animation cannot keep running.
                stopRefreshAnimation();
            }
            else if ("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("id.pritafen.bethariasonata.Audio587432.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String playlistStatus;
                playlistStatus = intent.getStringExtra("id.pritafen.bethariasonata.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status;
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts.
                    status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Gets broadcasts reporting track state changes from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is ignored while the service plays a different playlist, so another
         * screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction;
            intentAction = intent.getAction();

            // Ignore the broadcast if the audio service does not play the
            // playlist shown on screen.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("id.pritafen.bethariasonata.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName;
                stateName = intent.getStringExtra("id.pritafen.bethariasonata.extra.STATE");
                intent.getIntExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state;
                // valueOf throws if the state extra is missing or unknown.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: the service title is shown, the pause button appears, blinking
                    // stops and the time reads 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updateControls(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the title is blanked unless it already shows no_track. Example:
                    // "Song" becomes empty, while the no_track text stays.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing: a full refresh reads position, duration and title from the service,
                    // which also starts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and blinks the time text.
                    case Paused:
                        updateControls(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so each row can show the new state.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.pritafen.bethariasonata.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("id.pritafen.bethariasonata.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String titleText;
                titleText = intent.getStringExtra("id.pritafen.bethariasonata.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is blanked instead. Example: stopped with "Song" shown and
                // "Next" received, the title becomes empty.
                if ((titleText == null) || (titleText.length() == 0))
                {
                    titleText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    titleText = "";
                }
                setTrackTitleText(titleText);
            }
            else if ("id.pritafen.bethariasonata.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("id.pritafen.bethariasonata.broadcast.ERROR".equals(intentAction))
            {
                // Errors are shown in the title field, which also stores them in statusText for
                // the saved state.
                String errorMessage;
                errorMessage = intent.getStringExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache item states in line with the cached files and the
     * playback service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread and reads the activity's playlist, cacheService and
         * audioService fields directly. It returns a Boolean saying whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] ignoreParams)
        {
            boolean dataUpdated = false;
            if ((playlist != null) && (cacheService != null))
            {
                // Whether cached copies may be played, and whether queued downloads may run,
                // decide which entries are kept, reset or resumed.
                boolean playCached = NetworkSettings.isCacheAllowed();
                boolean cacheFiles = NetworkSettings.isDownloadAllowed(Audio587432.this);
                if (audioService != null)
                {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so isPlayingItem is not expected to match any row.
                    AudioItem playingItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    for (int index = 0; (index < listSize) && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A pinned entry keeps its flag only if cached playback is allowed and
                            // its file still exists; otherwise the flag is cleared.
                            if (cacheItem.pinned)
                            {
                                // Reset the entry if the file is gone
                                if (!(playCached && isCachedFilePresent(cacheItem.filePath)))
                                {
                                    cacheService.setFlag(uri, false);
                                    dataUpdated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED entry becomes pinned if its file is
                                // present and playable, or drops back to NONE. Either way the data
                                // changed.
                                if (playCached && isCachedFilePresent(cacheItem.filePath))
                                {
                                    cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                dataUpdated = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // QUEUED entries are only resumed when downloads are allowed and the
                            // item is cacheable and not live.
                            if (cacheFiles && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    cacheService.download(item.uri, false);
                                }
                            }
                            else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING)) &&
                                    (!isPlaylist || !isPlayingItem))
                            {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track is stale and becomes STOPPED.
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                dataUpdated = true;
                            }
                        }

                        // Mark the current item as streaming, playing or paused
                        if (isPlaylist && isPlayingItem)
                        {
                            CacheItem.CacheStatus status;
                            // Example: the current track playing with isStreaming true is marked
                            // STREAMING, playing from a cached file PLAYING, paused PAUSED. Any
                            // other state leaves the entry as it is.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                                else
                                {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            cacheService.setStatus(uri, status);
                            dataUpdated = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the pinned and DOWNLOADED reconciliation runs; no
                    // play state is touched.
                    int listSize = playlist.size();
                    for (int index = 0; (index < listSize) && !isCancelled(); ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isCached(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.pinned)
                            {
                                if (playCached && isCachedFilePresent(cacheItem.filePath))
                                {
                                    continue;
                                }
                                cacheService.setFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (playCached && isCachedFilePresent(cacheItem.filePath))
                                {
                                    cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            dataUpdated = true;
                        }
                    }
                }
            }
            // dataUpdated is false when the playlist or cache service is missing, so onPostExecute
            // then leaves the list alone.
            return(dataUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object updatedItemStates)
        {
            Boolean changed = (Boolean) updatedItemStates;
            // Runs on the main thread and redraws the list only if the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies theme colors to the music controls. A color of -1 means the
     * color is taken from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // -1 reads the primary color from the toolbar theme; if that theme attribute is 0,
        // primaryColor keeps its previous value.
        if (color == -1)
        {
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeContext(this, toolbarThemeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        // The secondary color defaults to the primary one and is then taken from the toolbar
        // theme, with the primary color passed along.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeContext(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView imageView;

        // SRC_IN keeps each icon's shape and replaces its pixels with the color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get secondaryColor whatever the mode; updateModeIndicators applies the
        // mode-specific colors, so it must run after this to show them.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the item as a sound once the storage permission is granted,
     * asking for the permission first if needed.
     *
     * @param requestCode One of the REQUEST_PERMISSIONS_TO_SET_* codes.
     * @param index The playlist index of the item.
     */
    private void startSetSound(int requestCode, int index)
    {
        // Both values are stored before anything else. The rationale dialog and
        // onRequestPermissionsResult finish the request later from these fields, not from the
        // arguments.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;

        boolean permissionWriteGranted;
        // Writing a sound file needs external storage access, so this is checked after the
        // write-settings step done by the caller.
        permissionWriteGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permissionWriteGranted)
        {
            // When the system says a rationale should be shown, a confirm dialog explains first.
            // Its OK requests the permission with the stored code, and its Cancel or back clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmListener;
                confirmListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButtonId)
                    {
                        switch (whichButtonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio587432.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                // Cancel the pending request.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelTask;
                cancelTask = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message;
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelTask);
            }
            else
            {
                String[] permissionsList;
                permissionsList = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult, which reads pendingItemIndex.
                ActivityCompat.requestPermissions(this, permissionsList, requestCode);
            }
            // The request stays pending here; it is finished or dropped from the permission
            // callbacks.
            return;
        }

        // With the permission already held, the stored code picks the sound type; an unknown code
        // does nothing.
        switch (requestCode)
        {
            case REQUEST_PERMISSIONS_TO_SET_RINGTONE:
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSIONS_TO_SET_NOTIFICATION_SOUND:
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSIONS_TO_SET_ALARM_SOUND:
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is done, so both fields go back to -1.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The manager reads the playlist file name and maximum age from the extras and reports
        // back by broadcast.
        Intent loadIntent;
        loadIntent = new Intent("id.pritafen.bethariasonata.Audio587432.PlaylistManager.action.LOAD",
                null,
                this,
                Audio587432_PlaylistManager.class);
        loadIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME", "Audio587432_playlist.json");
        loadIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Stores the track info for the track info dialog.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcastStatus;
        // The info counts only when non-null and not the TrackInfo.empty() object; the reference
        // comparison relies on empty() giving that same object.
        if ((info != null) && (info != TrackInfo.empty()))
        {
            String lineSeparator;
            lineSeparator = System.getProperty("line.separator");
            // Example: title "Song" with description "Set" becomes "Song", two line separators,
            // then "Set"; an empty description leaves just the title.
            if (info.getDescription().length() > 0)
            {
                trackInfoTitle = item.title +
                        lineSeparator + lineSeparator + info.getDescription();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            String statusIntro;
            // Five lines are joined with the platform line separator: online or offline, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            statusIntro = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String listenersIntro;
            listenersIntro = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakIntro;
            peakIntro = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String maxListenersIntro;
            maxListenersIntro = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitRateIntro;
            bitRateIntro = getString(R.string.metadata_bitrate,
                    info.bitrate);
            shoutcastStatus = statusIntro + lineSeparator +
                    listenersIntro + lineSeparator +
                    peakIntro + lineSeparator +
                    maxListenersIntro + lineSeparator +
                    bitRateIntro;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        // Artist, album and year are always cleared, so onPrepareDialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the collected track info in the track info dialog.
     *
     * @param item The audio item for which track info is shown.
     * @param info Metadata recovered for this item, if any.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Cleared right away, possibly on the task's thread, so a cancel or save in the meantime
        // sees no running fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Make sure the UI update happens in the primary thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Runs on the main thread in this order: remove the spinner, store the info,
                    // reset the scroll, raise the flag, then show. onPrepareDialog reads the
                    // stored fields and the flag during showDialog.
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, info);

                    // A new dialog starts scrolled to its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Describes the track for sharing.
     *
     * @param item The item to describe.
     * @return The "listening to" text for the track.
     */
    private String getTrackDescription(AudioItem item)
    {
        // Builds the text inside the listening_to string. Examples: title "Song" with artist
        // "Band" gives "Song (Band)"; with album "Live" too gives "Song (Live, Band)"; a title
        // alone gives "Song". A shareable item adds a space and its URI; without a title the URI
        // is used.
        String trackDescription;
        trackDescription = "";
        if (item != null)
        {
            String title;
            title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist;
                hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear;
                hasYear = (year != null) && (year.length() > 0);
                // Album, artist and year appear in that order, comma separated, inside
                // parentheses, skipping empty ones.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription = title + " (";
                    if (hasAlbum)
                    {
                        trackDescription += album;
                        if (hasArtist)
                        {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }
                    }
                    else
                    {
                        // No album
                        if (hasArtist)
                        {
                            trackDescription += artist;
                            if (hasYear)
                            {
                                trackDescription += ", " + year;
                            }
                        }
                        else
                        {
                            // No album or artist
                            if (hasYear)
                            {
                                trackDescription += year;
                            }
                        }
                    }

                    trackDescription += ")";
                }
                else
                {
                    trackDescription = title;
                }

                // If this is a shareable item, include its URI.
                if (item.isShareable())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // Track has no title, so show its URI
                trackDescription = item.uri;
            }
        }
        // Even an empty description is wrapped, so the result is never an empty string unless the
        // resource text itself is empty.
        return(getString(R.string.listening_to, trackDescription));
    }

    /**
     * Sets and stores the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageOrNull)
    {
        // The activity playlist is shuffled whenever SHUFFLE is chosen, including when it already
        // was.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service playlist gets the same mode, but is shuffled only when isSameContent does
        // not match it to the activity playlist. After onServiceConnected both fields may hold one
        // object, which is then not shuffled twice.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.isSameContent(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon is updated before the preference is saved, so it changes even if preferences
        // are unavailable.
        updateShuffleIndicator(mode);

        SharedPreferences settings;
        settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor;
            settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                // Stored by enum name under PLAYLIST_MODE and read back by loadShuffleMode; commit
                // writes synchronously before the toast.
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        // Show a toast message if requested
        if ((messageOrNull != null) && (messageOrNull.length() > 0))
        {
            showToast(messageOrNull);
        }
    }

    /**
     * Update the shuffle icon color to reflect the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the current
            // icon in the primary color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat icon and color to reflect the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                // ONE_TRACK switches to the single-track icon; OFF and ALL_TRACKS use the plain
                // repeat icon, OFF in the secondary color and ALL_TRACKS in the primary.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and stores the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageOrNull)
    {
        // The service takes the mode through its own setter, while the activity playlist field is
        // set directly, so both follow the choice.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings;
        settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor;
            settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                // Stored by enum name under REPEAT_MODE and read back by loadRepeatMode.
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        // Show a toast message if requested
        if ((messageOrNull != null) && (messageOrNull.length() > 0))
        {
            showToast(messageOrNull);
        }
    }

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param message     The message to show in the body of the dialog.
     * @param confirmTask The listener for the dialog buttons.
     * @param cancelTask  The listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener confirmTask,
            DialogInterface.OnCancelListener cancelTask)
    {
        // OK and Cancel share one listener, which tells them apart by the button id; the cancel
        // listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmTask)
                .setNegativeButton(android.R.string.cancel, confirmTask)
                .setOnCancelListener(cancelTask).create().show();
    }

    /**
     * Update Play and Pause buttons based on player state.
     */
    private void updateControls(boolean playerActive)
    {
        // Pause shows only when the player is active and the service plays this playlist. Example:
        // the service playing another screen's playlist keeps the play button visible.
        boolean showPauseButton = (playerActive && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does the given cache path point to an existing file?
     */
    private boolean isCachedFilePresent(String localPath)
    {
        // The stored path is the file itself. With the service unbound, or a null or empty path,
        // the file counts as absent.
        return (cacheService != null) && (localPath != null) && (localPath.length() > 0)
                && new File(localPath).exists();
    }

    /**
     * @param uri The URI of the current server.
     * @return True if the URI differs from the last bad HTML URI.
     */
    private boolean hasNewBadHtml(String uri)
    {
        // Examples: a null URI gives false; lastBadHtml null with any non-null URI gives true; a
        // URI equal to lastBadHtml gives false.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Updates the service playlist from the given playlist, keeping the
     * current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands the service a new playlist while keeping the track it is on, when possible.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // playlist here is the field, which callers have already set to newPlaylist. When
                // isEqualTo reports no match but isSamePlaylist rejects the new one, the method
                // returns without changing the service.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only when it still points at the service's
                    // current item; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the playing item sits at index 5 in the new list, so 5 is
                            // used. If not found as an item, it is searched by URI; if still -1,
                            // isValidIndex fails and the new list keeps its own index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show it at
                // once.
                newPlaylist.state = audioService.getState();
            }
            // Reached for every non-null service and playlist, unless the early return above
            // applied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the user to allow changing system settings.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        // The pending request is stored before the dialog opens, since the answer comes back later
        // through onActivityResult.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        DialogInterface.OnClickListener confirmListener;
        confirmListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int whichButtonId)
            {
                switch (whichButtonId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        // Opens the system screen where the user allows this app to change system
                        // settings; the result goes to onActivityResult with
                        // REQUEST_PERMISSIONS_CUSTOM.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.pritafen.bethariasonata"));
                        startActivityForResult(intent, REQUEST_PERMISSIONS_CUSTOM);
                        break;

                    default:
                        // Cancel the pending request.
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelTask;
        cancelTask = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelTask);
    }

    /**
     * Creates the toast object if needed, then shows the message.
     */
    private void showToast(String message)
    {
        // One Toast is reused, so rapid mode changes replace the shown text instead of queuing
        // several toasts.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService to set the item at the given index as a
     * ringtone, notification or alarm sound.
     *
     * @param index        The index of the item in the playlist.
     * @param ringtoneType RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION,
     *                     etc.
     */
    private void setRingtoneFor(int index, int ringtoneType)
    {
        // Checks in order, each with its own toast: storage mounted, playlist present, valid index
        // with an item, not a live stream, and phone service when the type is ringtone.
        if (!isExternalStorageMounted())
        {
            String messageText;
            messageText = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
        {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can not be set as a sound
        if (audioItem.source.isLive())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A device without phone service has no ringtone
        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            // getTypeLabel is only reached with the three RingtoneManager types passed by the
            // callers; any other value would throw.
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;
        // The item, its playlist folder and the type go to SetRingtoneService, which reports back
        // through the ringtone broadcasts.
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTimeText(String timeValue)
    {
        // The view is looked up once and kept until onStop clears it.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeValue);
        }
    }

    /**
     * Plays the track at the given playlist index.
     */
    private void playTrackAt(int index)
    {
        // The current index is set before playback, so the list highlights the row even if the
        // service is missing.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; without an adapter or with no item at that index,
        // nothing is sent.
        ItemCallbacks adapter = (ItemCallbacks) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setReloadOnPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi see it as null and take the
            // title from the service.
            trackTitleView = null;

            // If the connection was lost, the service is bound again with the play intent and the
            // UI waits for onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static String getAnalyticsEvent()
    {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitleText(String trackTitle)
    {
        // statusText is stored even when the view cannot be found, so the saved state still holds
        // the text.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * @param type A RingtoneManager type value.
     * @return A label such as "Notification sound".
     */
    private String getTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            // Only alarm, ringtone and notification types have labels.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(getString(resId));
    }

    /**
     * Asks the playlist manager service to expand the playlist from the
     * array resources.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;
        expandIntent = new Intent("id.pritafen.bethariasonata.Audio587432.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio587432_PlaylistManager.class);

        // The manager is first given a playlist that carries the folder, the modes and the same id
        // as the resource-built one, without loading resources; the expansion then works from the
        // array resources passed as extras.
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio587432/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio587432_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587432_track_files);
        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587432_track_titles);
        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587432_track_descriptions);
        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587432_track_types);
        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME",
                "Audio587432_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop this
        // animation.
        startRefreshAnimation();
    }

    /**
     * Creates or updates the adapter of the recycler view, then starts any
     * requested auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new ItemCallbacks(this, this, this, playlist,
                    R.layout.audio_list_row_audio587432));
        }
        else
        {
            ItemCallbacks adapter;
            adapter = (ItemCallbacks) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs on every refresh, so the saved position is applied to each new playlist.
        restoreListPosition();
        // Mirrors the auto-play in onServiceConnected. Without the service the flags are kept for
        // that callback; with it, they are cleared here whether or not playback starts.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and no start request, the method ends without touching
                // autoPlayOnStart.
                if (!autoPlayOnStart)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs;
        // A fixed file name rather than getPreferences, so the stored modes do not depend on the
        // activity class name.
        prefs = getSharedPreferences("id.pritafen.bethariasonata.AudioActivity",
                Context.MODE_PRIVATE);
        return(prefs);
    }

    /**
     * @return The stored repeat mode, else the playlist's, the service's,
     * or OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadRepeatMode();
        // loadRepeatMode returns null only when getPrefs does; otherwise a missing key gives OFF,
        // so the playlist and service fallbacks apply only then.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return(repeatMode);
    }

    /**
     * @return The stored shuffle mode, else the playlist's, the service's,
     * or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(shuffleMode);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings;
        Playlist.RepeatMode repeatMode = null;
        settings = getPrefs();
        if (settings != null)
        {
            String name;
            name = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return(repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences settings;
        Playlist.ShuffleMode shuffleMode = null;
        settings = getPrefs();
        if (settings != null)
        {
            String name;
            name = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return(shuffleMode);
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition()
    {
        SharedPreferences listPrefs;
        listPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listPrefs != null)
        {
            int index;
            // Read from the activity's own preferences, where saveListPosition wrote it; with no
            // saved value the list scrolls to the top.
            index = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex;
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences;
            sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor;
                editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playlist's state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Is the service playing the playlist shown by this activity?
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = true;
        playingPlaylist &= (audioService != null);
        playingPlaylist &= (playlist != null);
        if (playingPlaylist)
        {
            // Examples: no service or no playlist gives false; both present gives whatever
            // isSamePlaylist says for the service's playlist.
            playingPlaylist &= playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return(playingPlaylist);
    }

    /**
     * @return True if the device has phone service or no telephony manager.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony;
        telephony = (TelephonyManager) getSystemService("phone");
        // With no telephony manager the device counts as having phone service; otherwise
        // PHONE_TYPE_NONE means none.
        if (telephony == null)
        {
            return true;
        }
        return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Launch the refresh animation, or remember to launch it once the
     * menu item exists.
     */
    private void startRefreshAnimation()
    {
        // With the menu item present, the progress layout replaces the action view and the flag
        // clears. Without it, the flag is set and onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation()
    {
        // Clearing the flag also cancels any start that was waiting for the menu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Refresh the playback controls from the playback service.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is not playing this playlist, the seek bar is disabled and reset,
            // the times read 0:00, the title shows no_track and the list is redrawn.
            if ((audioService == null) || !isPlayingPlaylist())
            {
                // No playback of this playlist: reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrackText;
                noTrackText = getString(R.string.no_track);
                setTrackTitleText(noTrackText);
                stopTitleBlink();

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // With a track, the seek bar range is the duration in milliseconds, the same unit as
            // the positions shown.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service when the view was cleared, nothing is stored
                // yet, or it still shows no_track; an error or status text already shown stays.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                int seekPosition;
                seekPosition = audioService.getPosition();
                String time;
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.formatMillis(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                // A duration of -1 from the service shows as 0:00 in the total time.
                seekPosition = audioService.getDuration();
                if (seekPosition != -1)
                {
                    time = TimeFormatter.formatMillis(seekPosition);
                }
                else
                {
                    time = "0:00";
                }
                setTotalTimeText(time);

                // Starts the once-a-second updates that progressRunnable keeps posting while
                // playback lasts.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener seekChanged;
            seekChanged = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only changes made by the user seek, and only while the service plays this
                    // playlist; the time text follows the drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            };
            seekBar.setOnSeekBarChangeListener(seekChanged);
            // The play and pause buttons follow the service's current playing state.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent saveIntent;
        saveIntent = new Intent("id.pritafen.bethariasonata.Audio587432.PlaylistManager.action.SAVE",
                null,
                this,
                Audio587432_PlaylistManager.class);
        saveIntent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME", "Audio587432_playlist.json");
        // The manager keeps the playlist in a static slot, so it is set before the save intent is
        // started.
        Audio587432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts blinking the current time text.
     */
    private void startTitleBlink()
    {
        // Starts blinkTask, which runs the blink runnable defined with the fields above.
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Stops blinking and leaves the current time text visible.
     */
    private void stopTitleBlink()
    {
        // Both stopping and the visibility reset need currentTimeView to have been found earlier
        // by setCurrentTimeText.
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeValue)
    {
        // Looked up once and then reused, like the current time view.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeValue);
        }
    }
}
