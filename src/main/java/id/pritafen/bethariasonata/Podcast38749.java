/*
 * Shows a podcast's episode list and connects it to two bound services: an audio playback service
 * and an audio download cache service. The playlist is either built at once from resource arrays
 * or loaded and expanded by a playlist manager service. The manager reports back through local
 * broadcasts, and the activity then swaps in the new playlist, hands it to the playback service
 * and redraws the list. User actions reach the services as intents or direct calls: toolbar and
 * menu commands, transport buttons, and per-episode context menu actions such as play, pause,
 * rewind, download, stream, delete and share. onStart binds both services and registers four
 * receivers, and onStop undoes all of it after saving the playlist and cache. A background task
 * keeps the cache's per-item status in line with the files on disk and with what is playing.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import id.pritafen.bethariasonata.AudioService.PlaybackState;
import id.pritafen.bethariasonata.Playlist.RepeatMode;
import id.pritafen.bethariasonata.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements click, row-click and context-menu callbacks so that PlaylistAdapter, which
 * refreshList builds with this activity passed three times, reports row taps and long presses back
 * here.
 */
public class Podcast38749 extends AndromoActivity implements View.OnClickListener, ItemCallbacks.ItemClickListener, ItemCallbacks.ContextMenuListener {
    /**
     * Request codes for the storage-permission prompt. onRequestPermissionsResult maps each one
     * back to a RingtoneManager type, so they must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS, which returns through onActivityResult instead.
     */
    private static final int REQUEST_RINGTONE         = 1;
    private static final int REQUEST_NOTIFICATION     = 2;
    private static final int REQUEST_ALARM            = 3;
    private static final int REQUEST_WRITE_SETTINGS   = 50;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, so each value must
     * be unique among these constants, while the item id carries the episode index.
     */
    private static final int CONTEXT_PLAY             = 15;
    private static final int CONTEXT_PAUSE            = 16;
    private static final int CONTEXT_STOP             = 17;
    private static final int CONTEXT_REWIND           = 18;
    private static final int CONTEXT_SHOW_TRACK_INFO  = 6;
    private static final int CONTEXT_SHARE            = 4;
    private static final int CONTEXT_SET_RINGTONE     = 1;
    private static final int CONTEXT_SET_ALARM        = 3;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY= 11;
    private static final int CONTEXT_DOWNLOAD         = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD  = 13;
    private static final int CONTEXT_STREAM           = 14;
    private static final int CONTEXT_DELETE_LOCAL     = 19;
    /**
     * Ids for the managed dialogs passed to showDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO        = 2;
    private static final int DIALOG_PROGRESS          = 3;
    /**
     * Gates the download and download-and-play entries that onCreateContextMenu offers for tracks
     * that are not yet cached.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * True while the track info dialog is open. It is saved across recreation, and the dialog's OK
     * and cancel listeners clear it; onPrepareDialog fills the dialog's views only while it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, captured from the live scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo once the restored dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The dialog text fields are written together by showTrackInfo and saved and restored one by
     * one, so the dialog can be rebuilt after rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable, and a restored non-null value makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    ExpandTask currentTask;
    /**
     * Last URI reported by the live-stream info task's callback. While it equals a live item's
     * URI, onPrepareDialog skips the fetch and shows empty info straight away.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the theme id has not been read yet; onCreate loads it, and the share fallback
     * passes it to AppTheme.getAppName.
     */
    int trackColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Bound is set by the connection callback; requested is set as soon as bindService is called.
     * Together they stop onStart from binding twice and let onStop unbind a request whose
     * connection has not arrived yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private CacheBinder cacheBinder;
    /**
     * Same pairing for the cache service: audioServiceBound2 is set on connection,
     * audioCacheStarted when onStart starts and binds it; onStop clears both.
     */
    private boolean audioServiceBound2;
    private boolean audioCacheStarted;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the set-ringtone, set-notification and set-alarm context actions; all start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * shareEnabled controls the share entry in each episode's context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * shareMenuVisible controls whether the toolbar share action is kept (always shown, with an
     * icon) or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Alternates on every trackInfoBlinker run, so successive runs show and hide the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It decides
     * load-versus-build in onCreate, saving in onStop and reloading in onRestart, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressActive asks for the refresh spinner to start once the refresh menu item exists.
     * needRefreshAction keeps the refresh item in the menu. Both survive recreation.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Most recent CacheRefreshTask. A new one is started on either service connection and when a
     * cache file finishes loading, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Last status or error text, mirrored into the track_title view and saved so that onCreate can
     * show it again.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
     * by refreshList or onServiceConnected, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; asks refreshList or
     * onServiceConnected to play track 0 once.
     */
    private boolean autoPlayPending;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs may be
     * shown and removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode taps replace the message instead of
     * stacking toasts.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;
    /**
     * Receives the playback service once bindService from onStart or playTrack succeeds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that is read with get; the null check
            // below covers the case where that yields nothing.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            Podcast38749.this.audioService = (AudioService)serviceBinder.serviceReference.get();
            Podcast38749.this.audioServiceBound = true;
            // If the service has no tracks, it takes this playlist. If it holds the same playlist,
            // this activity adopts the service's instance, so both share one current index and
            // state. If it plays a different playlist, that playback is left alone.
            if (Podcast38749.this.playlist != null && Podcast38749.this.audioService != null) {
                Playlist audioServicePlaylist = Podcast38749.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Podcast38749.this.audioService.setPlaylist(Podcast38749.this.playlist);
                    Podcast38749.this.audioService.playerType = 2;
                    Podcast38749.this.audioService.setAutoPlay(true);
                } else if (Podcast38749.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Swapping in the service's object keeps list highlighting in step with what
                    // the service is actually playing.
                    Podcast38749.this.playlist = audioServicePlaylist;
                    Podcast38749.this.audioService.playerType = 2;
                    Podcast38749.this.audioService.setAutoPlay(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast38749.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Reconciles cache statuses again, now that the current track can be compared with
                // the service's.
                Podcast38749.this.cacheTask = new CacheRefreshTask();
                if (Podcast38749.this.cacheTask != null) {
                    Podcast38749.this.cacheTask.execute(new Void[0]);
                }
                // An explicit AutoPlayTrack index wins over the pending play-first request; both
                // are cleared, so only one play happens per launch.
                if (Podcast38749.this.autoPlayTrack >= 0) {
                    Podcast38749.this.playTrack(Podcast38749.this.autoPlayTrack);
                    Podcast38749.this.autoPlayTrack = -1;
                    Podcast38749.this.autoPlayPending = false;
                } else if (Podcast38749.this.autoPlayPending) {
                    Podcast38749.this.playTrack(0);
                    Podcast38749.this.autoPlayPending = false;
                }
            }
            // Rebuilds the menu so that onPrepareOptionsMenu can now decide whether to show
            // goto_current_track.
            Podcast38749.this.supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Podcast38749.this.audioServiceBound = false;
        }
    };
    /**
     * Receives the cache service bound in onStart with BIND_IMPORTANT.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            Podcast38749.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            Podcast38749.this.audioServiceBound2 = true;
            // Selects the shared cache file and merges this screen's own cache file into it;
            // onStart repeats the same pair when the service is already bound.
            Podcast38749.this.audioCacheService.setCurrent("audio_cache.dat");
            Podcast38749.this.audioCacheService.mergeCache("Podcast38749_cache.dat");
            // Re-enables autoplay when the service is already playing this playlist.
            if (Podcast38749.this.audioService != null && Podcast38749.this.playlist != null && Podcast38749.this.playlist.isSamePlaylist(Podcast38749.this.audioService.getPlaylist())) {
                Podcast38749.this.audioService.setAutoPlay(true);
            }
            // Gives the adapter the service, so rows can show each track's download state.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast38749.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(Podcast38749.this.audioCacheService);
            }
            Podcast38749.this.cacheTask = new CacheRefreshTask();
            if (Podcast38749.this.cacheTask != null) {
                Podcast38749.this.cacheTask.execute(new Void[0]);
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses the cache service, so rows stop showing cache state; the
            // audioCacheService field itself is cleared only in onStop.
            Podcast38749.this.audioServiceBound2 = false;
            Podcast38749.this.cacheBinder = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast38749.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(null);
            }
        }
    };
    /**
     * Toggles the current-time view on each run. The view is looked up by progressUpdater or the
     * position receiver and cleared in onStop, hence the null guard.
     */
    private BlinkRunnable trackInfoBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public final void run() {
            if (Podcast38749.this.currentTimeView == null) {
                return;
            }
            // Applies the current blinkVisible and then flips it, so two consecutive runs produce
            // one visible and one invisible state.
            if (Podcast38749.this.blinkVisible) {
                Podcast38749.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Podcast38749.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Podcast38749.this.blinkVisible = !Podcast38749.this.blinkVisible;
        }
    });
    /**
     * Copies the service's playback position into the seek bar and the current-time text. It
     * reposts itself every 1000 ms only while the service reports playing, so it stops when
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast38749.this.audioService == null) {
                return;
            }
            if (Podcast38749.this.progressSeekBar != null) {
                int position = Podcast38749.this.audioService.getPosition();
                // A position of -1 is written to the seek bar as-is while the text shows 0:00; any
                // other value is formatted by TimeFormatter.formatMillis.
                if (position != -1) {
                    Podcast38749.this.progressSeekBar.setProgress(position);
                    if (Podcast38749.this.currentTimeView == null) {
                        Podcast38749.this.currentTimeView = (TextView)Podcast38749.this.findViewById(R.id.time_current);
                    }
                    if (Podcast38749.this.currentTimeView != null) {
                        Podcast38749.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    Podcast38749.this.progressSeekBar.setProgress(position);
                    if (Podcast38749.this.currentTimeView == null) {
                        Podcast38749.this.currentTimeView = (TextView)Podcast38749.this.findViewById(R.id.time_current);
                    }
                    if (Podcast38749.this.currentTimeView != null) {
                        Podcast38749.this.currentTimeView.setText("0:00");
                    }
                }
                // The repost goes through the seek bar, so the loop ends when progressSeekBar
                // becomes null, as it does in onStop.
                if (Podcast38749.this.audioService.isPlaying()) {
                    Podcast38749.this.progressSeekBar.postDelayed(Podcast38749.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Request code and track index kept across the rationale dialog, the system settings screen
     * and the permission prompt. Both -1 means nothing is pending, and every outcome path resets
     * them.
     */
    private int pendingRequestCode=-1, pendingItemId=-1;
    /**
     * Read from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller passes a fresh request code
     * from NotificationIds.nextId, because Android matches PendingIntents by intent and request
     * code and would otherwise reuse an earlier one with stale extras.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    /**
     * Builds the PLAY intent with track index, player type 2, playlist id when there is a
     * playlist, the manager prefix and a non-empty title. It also carries a PendingIntent for the
     * playlist manager's load request of the saved playlist file, under its own fresh request
     * code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("id.pritafen.bethariasonata.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("id.pritafen.bethariasonata.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("id.pritafen.bethariasonata.extra.PLAYLIST_MANAGER_PREFIX", Podcast38749_PlaylistManager.getPrefixName());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("id.pritafen.bethariasonata.extra.TITLE", trackTitle);
        }
        // Uses the same playlist file name as loadPlaylist and savePlaylist, so the nested request
        // targets the file this screen saves.
        Intent loadIntent = Podcast38749_PlaylistManager.createLoadIntent(context, "Podcast38749_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, NotificationIds.nextId(),
                loadIntent, 0);
        intent.putExtra("id.pritafen.bethariasonata.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
    /**
     * Builds the share sentence. With a title, the extras go in brackets in the order artist,
     * album, date, then a space and the URI. For example, title Intro with album Vol 2 and no
     * artist or date gives "Intro (Vol 2) " followed by the URI. Without a title only the URI is
     * used, and a null item gives an empty string. The result is always wrapped in the
     * listening_to resource string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription="";
        if (item != null) {
            String trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.pubDate;
                boolean hasArtist=(artist!=null&&artist.length()>0);
                boolean hasAlbum =(album!=null&&album.length()>0);
                boolean hasYear  =(year!=null&&year.length()>0);
                // The brackets are added only when at least one extra exists, and the comma
                // separators only go between extras that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            // pubDate is parsed by DateParser and formatted as a date with an
                            // abbreviated month in the device's locale.
                            trackInfo = trackInfo + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    trackInfo = trackInfo + ")";
                }
                // The title is non-empty on this path, so the separator space before the URI is
                // always added.
                if (trackInfo.length() > 0) {
                    trackInfo = trackInfo + " ";
                }
                itemDescription = trackInfo + item.uri;
            } else {
                // With no title, a null or empty URI leaves the description empty, and the
                // listening_to string is filled with an empty argument.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }
    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, this shows a rationale
     * whose OK button requests the permission, or requests it directly, and the flow continues in
     * onRequestPermissionsResult using pendingItemId. With it, the ringtone is set at once and the
     * pending state is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = trackIndex;
        // Reached only after canWriteSettings is true, whether from onContextItemSelected or after
        // returning from the settings screen in onActivityResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // The rationale is shown only when Android says the user declined before; otherwise
            // the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38749.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast38749.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // showPermissionRationale attaches this listener to both buttons,
                                // so Cancel arrives here and drops the pending request.
                                Podcast38749.this.pendingRequestCode = -1;
                                Podcast38749.this.pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast38749.this.pendingRequestCode = -1;
                        Podcast38749.this.pendingItemId = -1;
                    }
                };
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRequest, buttonListener, cancelListener);
                return;
            } else {
                // The system prompt's answer arrives in onRequestPermissionsResult with this
                // request code; the pending fields stay set until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Maps the request code to a RingtoneManager type. Unknown codes do nothing, but the
        // pending state is still cleared below.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because no permission round trip is outstanding on this path.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.LOAD", null, this, Podcast38749_PlaylistManager.class);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME", "Podcast38749_playlist.json");
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Callback target of all three info-fetch paths. It clears the task and pending item, then on
     * the main thread swaps the progress dialog for the track info dialog filled from the item and
     * any fetched info. onPrepareDialog then copies these fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Cleared first, so a later progress-dialog cancel does not cancel a finished task and
        // onSaveInstanceState no longer saves a pending item.
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(DIALOG_PROGRESS) builds it again.
                    Podcast38749.this.removeDialog(DIALOG_PROGRESS);
                    String shoutcast = "";
                    // Fetched info adds its description under the title, after a blank line, and a
                    // block of status, current and unique listeners, peak, maximum and bitrate
                    // lines. Without info, only the item title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            Podcast38749.this.trackInfoTitle = item.title + newLine + newLine + trackInfo.getDescription();
                        } else {
                            Podcast38749.this.trackInfoTitle = item.title;
                        }
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Podcast38749.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    Podcast38749.this.trackInfoShoutcast = shoutcast;
                    Podcast38749.this.trackInfoArtist = "";
                    Podcast38749.this.trackInfoAlbum = "";
                    Podcast38749.this.trackInfoYear = "";
                    Podcast38749.this.trackInfoDescription = item.description;
                    Podcast38749.this.trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    Podcast38749.this.showingTrackInfo = true;
                    Podcast38749.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast38749.this.hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a private preferences file; commit writes synchronously. A toast appears only for a
     * non-empty message, so the menu callers, which pass null, change the mode silently.
     */
    private void setRepeatMode(RepeatMode newMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // The mode is stored by enum name, so renaming a RepeatMode constant changes the stored
        // string.
        SharedPreferences prefs = getSharedPreferences("id.pritafen.bethariasonata.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // The single Toast is created lazily and reused, so a new message replaces the one
        // currently shown.
        if (notification != null && notification.length() > 0) {
            if (notification != null && notification.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(notification);
                    toast.show();
                }
            }
        }
    }
    /**
     * Shows an OK/Cancel dialog that gives both buttons the same click listener, so the listener
     * must branch on which. The cancel listener handles back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * True for a non-null URI that differs from the last one the live-stream task reported; a null
     * URI gives false. For example, lastBadHtml "a" with uri "b" gives true.
     */
    private boolean hasNewHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Always shows the rationale first. OK opens the system screen for this package's
     * write-settings access with REQUEST_WRITE_SETTINGS, and onActivityResult resumes with
     * requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = trackIndex;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast38749.this.pendingRequestCode = -1;
                Podcast38749.this.pendingItemId = -1;
            }
        };
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS is a settings screen, not a prompt, so no
                        // result comes through onRequestPermissionsResult; onActivityResult
                        // re-checks with canWriteSettings instead.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:id.pritafen.bethariasonata");
                        intent.setData(packageUri);
                        Podcast38749.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast38749.this.pendingRequestCode = -1;
                        Podcast38749.this.pendingItemId = -1;
                        break;
                }
            }
        };
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionRationale(permissionRequest, buttonListener, onCancelListener);
    }
    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist targetPlaylist) {
        // A null service playlist skips straight to the hand-over. Otherwise the target's current
        // index and state are brought in line with the service before it replaces the service's
        // playlist.
        if (audioService != null && targetPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service's playlist equals this activity's playlist, only the playback
                // state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left alone: the method returns
                    // without handing anything over.
                    if (!audioPlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    AudioItem currentItem;
                    // The service playlist's index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the target, first
                    // as an item and then by URI. For example, if the current item moved from
                    // position 3 to 5 in the refreshed list, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = targetPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = targetPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found or out of range leaves the target's own current index
                    // unchanged.
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playing, paused or stopped state, which onCreateContextMenu
                // and saveListState later read from the playlist.
                targetPlaylist.state = audioService.getState();
            }
            // Player type 2 matches every other hand-over in this class.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 2;
        }
    }
    /**
     * Caches the text and shows it in track_title. The view is looked up lazily because playTrack
     * and onStop clear the field.
     */
    private void setStatusText(String newStatus) {
        statusText = newStatus;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatus);
        }
    }
    /**
     * Moves the playlist to the track, then sends the service a play intent for that index. The
     * intent carries a SEEK_TO position when the cache has stored progress of 0 or more, so a
     * partly heard episode resumes. Nothing is sent unless the adapter has the item and the
     * service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackInfo=null;
        // The item comes from the adapter rather than the playlist, so a track can only be played
        // once refreshList has installed an adapter.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            trackInfo = playlistAdapter.getItem(trackIndex);
        }
        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX", trackIndex);
            // getProgress values below 0 add no seek extra, so the service starts from its default
            // position.
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(trackInfo.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("id.pritafen.bethariasonata.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropped so that the next setStatusText finds the track_title view again.
            trackTitleView = null;
            // Binding with the same intent covers the case where onStart's bind has not connected
            // yet; audioServiceRequested makes onStop unbind it.
            if (!audioServiceBound) {
                audioServiceRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a non-live source,
     * and a phone-capable device unless the type is notification or alarm. It then hands the item,
     * the playlist folder and the type to SetRingtoneService. Each failed check shows a specific
     * toast instead.
     */
    private void setAsRingtone(int ringtoneIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackInfo=null;
                if (playlist.isValidIndex(ringtoneIndex)) {
                    trackInfo = playlist.getItem(ringtoneIndex);
                }
                if (trackInfo != null) {
                    // Live sources cannot be saved, so the toast names the requested sound type
                    // via ringtoneTypeName.
                    if (!trackInfo.source.isLive()) {
                        // hasTelephony also returns true when no TelephonyManager is available, so
                        // such devices may attempt a ringtone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.AUDIO_ITEM", trackInfo);
                            intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeString = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException; every caller here passes one of the three supported types.
     */
    private String ringtoneTypeName(int typeFlag) {
        int typeResourceId=-1;
        switch (typeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                // Reached only if a caller passes a type other than ringtone, notification or
                // alarm.
                throw new IllegalArgumentException("Invalid type: " + typeFlag);
        }
        return getString(typeResourceId);
    }
    /**
     * Lower-cases the type name and adds a suffix, giving podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Registers an empty playlist shell, with folder, source, shuffle, repeat and item class set,
     * as the manager's current playlist. It then sends EXPAND with the resource array ids and a
     * request to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38749_PlaylistManager.class);
        // The same folder and builder settings as the non-expandable path in onCreate, so both
        // ways produce comparable playlists.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast38749" + "/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.itemClassName = "id.pritafen.bethariasonata.Podcast38749_Episode";
        Playlist emptyPlaylist = builder.build();
        // The manager reads its input from this static slot, and PlaylistManagerReceiver later
        // reads the result back through getCurrentPlaylist.
        Podcast38749_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        // Resource array ids are passed rather than contents, so the service resolves them itself.
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38749_track_files);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38749_track_titles);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38749_track_descriptions);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38749_track_types);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME", "Podcast38749_playlist.json");
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets progressActive, and onCreateOptionsMenu
        // starts the spinner later.
        startRefreshAnimation();
    }
    /**
     * Installs or updates the adapter, restores the saved scroll position, then runs any pending
     * auto-play. Auto-play needs both the playlist and the service; otherwise the request stays
     * pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with whatever cache service is bound. Later calls
        // pass a cache service only when non-null, so an existing one is never cleared here.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheService(audioCacheService);
                }
            }
        }
        // Runs after every refresh, so the list jumps back to the position saved by saveListState.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is preparing, or when
                // it is paused on another playlist. For example, a service paused on this same
                // playlist does not restart.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so a launch request is tried only
                // once the service is present.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached by both auto-play branches, so the pending request is consumed whether or
            // not playback started.
            autoPlayPending = false;
        }
    }
    /**
     * shuffleMode starts as SEQUENTIAL, so the method returns SEQUENTIAL. Built and loaded
     * playlists, and the shuffle indicator, use this value.
     */
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService!=null?audioService.getShuffleMode():Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the list position, the playlist state name and the current index in this activity's
     * private preferences. It runs on pause and before a refresh, so the list reopens where it
     * was.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible row, such as during layout or with a very tall row, falls back
            // to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // state.name() means a null state would throw here;
                        // syncPlaylistWithService copies the service's state into the playlist.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when both exist and the service holds the same playlist. It does not check whether
     * audio is actually playing. AudioServiceReceiver uses it to ignore broadcasts about other
     * playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null||playlist.isSamePlaylist(audioService.getPlaylist())==false) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Write-settings access became a separate grant in Android M; older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * True when there is no TelephonyManager or its phone type is anything other than none; only a
     * device that reports no phone radio gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True only for the fully mounted state; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Shows the spinner on the refresh action if the menu item exists. Otherwise it sets
     * progressActive so onCreateOptionsMenu starts it once the menu is built, and the flag
     * survives recreation in between.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady=true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        progressActive = startWhenReady;
    }
    /**
     * Clears both the spinner and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }
    /**
     * Registers the current playlist as the manager's current one and asks it to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.SAVE", null, this, Podcast38749_PlaylistManager.class);
        intent.putExtra("id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME", "Podcast38749_playlist.json");
        Podcast38749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Opens the episode screen for the tapped row. The playlist is shared through the manager's
     * static current-playlist slot and the index travels as TRACK_INDEX. The launch goes through
     * AdLoader, which may show an interstitial before running LaunchAction. Negative indices are
     * ignored.
     */
    @Override
    public final void onItemClick(int episodeIndex) {
        if (episodeIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38749_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast38749_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new LaunchAction(this, intent));
    }
    /**
     * Builds an episode's context menu from its cache status and playback state. Without a cache
     * service, only share can appear. Tracks that play directly, such as non-cacheable, streamed
     * or already cached ones, get playback entries. Others get download, cancel and stream
     * entries. Each entry's group id is the action and its item id is the episode index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int episodeIndex) {
        if (playlist != null && playlist.isValidIndex(episodeIndex)) {
            AudioItem trackInfo = playlist.getItem(episodeIndex);
            boolean currentTrack;
            if (trackInfo != null) {
                String trackTitle = trackInfo.title;
                contextMenu.setHeaderTitle(trackTitle);
            } else {
                String menuTitle = getString(R.string.audio_context_menu_title);
                contextMenu.setHeaderTitle(menuTitle);
            }
            // The playback and download entries all depend on the cache service, so a menu opened
            // before it connects offers only share.
            if (audioCacheService != null) {
                // This branch covers tracks that play without a download: null items,
                // non-cacheable items, streams, and items already cached.
                if (trackInfo == null || trackInfo.isCacheable() == false || trackInfo.isStream() || audioCacheService.isCached(trackInfo.uri)) {
                    currentTrack=(audioService!=null)&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrent(episodeIndex);
                    // The playlist's state, which syncPlaylistWithService copies from the service,
                    // decides which controls fit.
                    PlaybackState playbackState = playlist.state;
                    // Play is hidden only for the current track while it is playing. For example,
                    // a paused current track offers play, pause is not offered, and stop still is.
                    if (currentTrack==false||playbackState != PlaybackState.Playing) {
                        contextMenu.add(CONTEXT_PLAY, episodeIndex, 0, R.string.audio_context_menu_play);
                    }
                    // For a track that is not current, rewind depends on saved cache progress; for
                    // the current track, it depends on the live playback position.
                    if (currentTrack==false) {
                        if (audioCacheService.getProgress(trackInfo.uri)>0) {
                            contextMenu.add(CONTEXT_REWIND, episodeIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Pause appears while preparing as well as while playing, so a slow start
                        // can still be paused.
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            contextMenu.add(CONTEXT_PAUSE, episodeIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            contextMenu.add(CONTEXT_STOP, episodeIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition()>0) {
                            contextMenu.add(CONTEXT_REWIND, episodeIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (trackInfo != null && audioCacheService.isCached(trackInfo.uri)) {
                        contextMenu.add(CONTEXT_DELETE_LOCAL, episodeIndex, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    // The status check below is the only one that varies: download appears unless
                    // the track is queued, downloading, downloaded or playing.
                    if (downloadEnabled) {
                        String trackUri = trackInfo.uri;
                        boolean allowDownload;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(trackUri);
                            allowDownload = (status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING);
                        } else {
                            allowDownload = false;
                        }
                        if (allowDownload) {
                            // Download-and-play is left out while the track is streaming, but
                            // plain download stays available.
                            if (audioCacheService.getStatus(trackInfo.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(CONTEXT_DOWNLOAD_AND_PLAY, episodeIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(CONTEXT_DOWNLOAD, episodeIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String trackUri = trackInfo.uri;
                    // Cancel appears only while the cache reports the track as downloading.
                    boolean allowCancel=(audioCacheService != null && audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (allowCancel) {
                        contextMenu.add(CONTEXT_CANCEL_DOWNLOAD, episodeIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    trackUri = trackInfo.uri;
                    boolean allowStream;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(trackUri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        allowStream=(status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                    } else {
                        allowStream = false;
                    }
                    if (allowStream) {
                        contextMenu.add(CONTEXT_STREAM, episodeIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Recomputed here because this branch checks the service's isPlaying and
                    // isPaused rather than the playlist state.
                    currentTrack=(audioService!=null)&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrent(episodeIndex);
                    if (currentTrack && audioService.isPlaying()) {
                        contextMenu.add(CONTEXT_PAUSE, episodeIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and position-based rewind need the track to be current and playing or
                    // paused. Otherwise rewind falls back to the cache's saved progress.
                    if (currentTrack && (audioService.isPlaying()||audioService.isPaused())) {
                        contextMenu.add(CONTEXT_STOP, episodeIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(CONTEXT_REWIND, episodeIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(trackInfo.uri)>0) {
                        contextMenu.add(CONTEXT_REWIND, episodeIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added last, for any valid index, regardless of cache state.
            if (shareEnabled) {
                contextMenu.add(CONTEXT_SHARE, episodeIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Analytics title comes from the activity title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38749_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent screens are listed by class name in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Asks the shared checker whether the parent screen can be reached for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * still pending, it continues to the storage-permission step; otherwise it drops the pending
     * request. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Transport buttons and mode indicators. Play, pause and stop go to the service as intents.
     * Prev and next go to the service when it plays this playlist; otherwise they only move this
     * playlist's index and redraw the list. The repeat indicator cycles off, one track, all
     * tracks.
     */
    @Override
    public void onClick(View v) {
        int viewId;
        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("id.pritafen.bethariasonata.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist, the buttons just move the highlighted
                // track here without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    String notification = getString(R.string.audio_shuffle_is_on);
                } else {
                    String notification = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Steps on from the mode setRepeatMode last gave the playlist.
                RepeatMode newMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (newMode) {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        String notification = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, notification);
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        notification = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, notification);
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        notification = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, notification);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Routes a chosen context entry by its group id, using the item id as the episode index. An
     * item id of -1 or an unknown group goes to super; handled cases return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent startIntent=null;
        int contextId = item.getItemId();
        if (contextId != -1) {
            PendingIntent pi;int requestCode;
            AudioItem trackInfo;
            int episodeIndex;
            // The menu group id selects the action and the item id carries the episode index, as
            // set by onCreateContextMenu; every case below uses the item id as a playlist index.
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog. onPrepareDialog starts the fetch
                // for pendingItem, and showTrackInfo later swaps in the info dialog.
                case CONTEXT_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(contextId);
                        if (trackInfo != null) {
                            pendingItem = trackInfo;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Each sound-type action needs write-settings access first, then storage
                // permission. The request code and index ride through the pending fields until
                // setAsRingtone runs.
                case CONTEXT_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, contextId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, contextId);
                        }
                    }
                    break;
                case CONTEXT_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION, contextId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, contextId);
                        }
                    }
                    break;
                case CONTEXT_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM, contextId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, contextId);
                        }
                    }
                    break;
                // Shares the episode as plain text through a chooser-less SEND intent. An empty
                // description falls back to the listening_to string with the app name.
                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        startIntent = null;
                        episodeIndex = contextId;
                        if (playlist != null) {
                            trackInfo = playlist.getItem(episodeIndex);
                            String shareText = null;
                            if (trackInfo != null) {
                                shareText = describeItem(trackInfo);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, trackColor));
                                }
                                startIntent = new Intent("android.intent.action.SEND");
                                startIntent.setType("text/plain");
                                startIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (startIntent != null) {
                            startActivity(startIntent);
                        }
                    }
                    break;
                // Only cacheable, non-live items. A PendingIntent that would play this track is
                // passed along with the download, directly to the bound cache service or as the
                // AUTOPLAY_INTENT extra of a DOWNLOAD intent when it is not bound.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(contextId);
                        if (trackInfo != null && trackInfo.isCacheable() && trackInfo.source.isLive() == false) {
                            // A fresh request code keeps this PendingIntent from being merged with
                            // an earlier one for another track.
                            requestCode = NotificationIds.nextId();
                            pi = createPendingPlayIntent(this, playlist, contextId, trackInfo.title, requestCode);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackInfo.uri, false, true, pi);
                                } else {
                                    startIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", trackInfo.uri);
                                    startIntent.putExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", true);
                                    startIntent.putExtra("id.pritafen.bethariasonata.extra.AUTOPLAY_INTENT", pi);
                                    startService(startIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same eligibility as download-and-play, but with autoplay off and no
                // PendingIntent.
                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(contextId);
                        if (trackInfo != null && trackInfo.isCacheable() && trackInfo.source.isLive() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackInfo.uri, false);
                            } else {
                                startIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", trackInfo.uri);
                                startIntent.putExtra("id.pritafen.bethariasonata.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback as there is for
                // download and delete.
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        trackInfo = playlist.getItem(contextId);
                        if (trackInfo != null) {
                            audioCacheService.cancelDownload(trackInfo.uri);
                        }
                    }
                    break;
                // Stream and play share one path: playTrack sends the play intent, and any saved
                // progress becomes the seek position.
                case CONTEXT_STREAM:
                case CONTEXT_PLAY:
                    startIntent = null;
                    episodeIndex = contextId;
                    playTrack(episodeIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break ;
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist; other rows do nothing.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playbackCurrent = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrent(contextId)) {
                            playbackCurrent = true;
                        }
                        if (playbackCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playbackCurrent = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrent(contextId)) {
                            playbackCurrent = true;
                        }
                        if (playbackCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track this seeks to 0 and clears the saved progress; on any other
                // row it only clears the saved progress in the cache. The list is redrawn whenever
                // either happened, so rewind entries and progress marks update.
                case CONTEXT_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean playbackCurrent = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrent(contextId)) {
                            playbackCurrent = true;
                        }
                        if (playbackCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(contextId), 0);
                            }
                            playbackCurrent = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(contextId), 0);
                            playbackCurrent = true;
                        }
                        if (playbackCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file through the bound service, or with a DELETE intent
                // when it is not bound. The DELETED broadcast then shows a toast.
                case CONTEXT_DELETE_LOCAL:
                    if (playlist != null){
                        trackInfo = playlist.getItem(contextId);
                        if (trackInfo != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(trackInfo.uri);
                            } else {
                                startIntent = new Intent("id.pritafen.bethariasonata.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("id.pritafen.bethariasonata.extra.FROM_URI", trackInfo.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Sets up the list, restores saved dialog and menu state, and reads auto-play extras from the
     * launching intent. It then obtains the playlist: it loads a saved one when the playlist is
     * expandable, builds one from resources at once when it is not, and waits for the manager's
     * broadcast when the manager is already busy. It also sets the volume stream, loads ads and
     * records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending=false;boolean fromNotification=false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38749_activity_title);
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // trackColor starts at -1, so the theme id is loaded only once per instance.
        if (trackColor == -1) {
            trackColor = AppTheme.loadThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key strings here must match those written in onSaveInstanceState, including the
            // unusual LastBad7Html key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launched from a notification, or recreated after rotation, means false, so track 0 does
        // not start again on its own.
        autoPlayPending=savedInstanceState==null&&fromNotification==false;
        // While the manager is loading or expanding, no new request is sent; its pending broadcast
        // delivers the playlist.
        if (Podcast38749_PlaylistManager.isLoadingOrExpanding(this)==false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38749_track_types, R.array.Podcast38749_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A track info dialog that is open or pending requests a max age of 0, otherwise
                // one day.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast38749" + "/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Podcast38749_track_files, R.array.Podcast38749_track_titles, R.array.Podcast38749_track_descriptions, R.array.Podcast38749_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.itemClassName = "id.pritafen.bethariasonata.Podcast38749_Episode";
                playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A recreated instance keeps the saved expandable and refresh flags instead of
            // recomputing them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38749_track_types, R.array.Podcast38749_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast38749_PlaylistManager.isExpanding(this) == true) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and its OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast38749.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast38749.this.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch task is running. removeDialog discards the
                        // managed dialog, so the next request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Inflates the options menu. Share is forced to always show with an icon, or removed. Refresh
     * is kept only when needRefreshAction is set, and its item is stored so the spinner can be
     * attached, starting a deferred spinner if progressActive asks for it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Retries the content ad when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any info fetch and drops the pending item and service reference before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles toolbar and overflow actions. Share describes what the service is playing, or else
     * this playlist's current item, falling back to the app name. Goto opens the episode screen
     * only while the service plays this playlist. Repeat items change the mode silently. Refresh
     * saves the list position and expands again. Anything not handled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;boolean handled=false;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                intent = null;
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    shareText = audioService.getTrackTitle();
                    // The service's no_track placeholder title is treated as no title, so only the
                    // URI is shared.
                    if (shareText != null && shareText.length() > 0 && shareText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, trackColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                intent = null;
                boolean playbackCurrent = false;
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    int trackIndex = playlist.getCurrentIndex();
                    // Needs the service to hold this playlist and a current index; otherwise a
                    // toast says there is no current track.
                    if (samePlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast38749_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast38749_PlaylistManager.setCurrentPlaylist(playlist);
                        playbackCurrent = true;
                    }
                }
                if (playbackCurrent) {
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // These leave handled false, so super receives them.
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                handled = true;
                // The position is saved before expanding, so refreshList can scroll back to it
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                // Analytics
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        retainedInstance = false;
    }
    /**
     * Runs on every showDialog. For the info dialog it writes the title, falling back to
     * track_has_no_title, and shows each of the artist, album, year, stream and description
     * sections with heading and divider, or hides all three views when the text is empty. For the
     * progress dialog it starts the fetch that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String text = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    view.setText(text);
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textTxt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textTxt != null) {
                        textTxt.setText(trackInfoArtist);
                        textTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textTxt != null) {
                        textTxt.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textTxt = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textTxt != null) {
                        textTxt.setText(trackInfoAlbum);
                        textTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textTxt != null) {
                        textTxt.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textTxt = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textTxt != null) {
                        textTxt.setText(trackInfoYear);
                        textTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textTxt != null) {
                        textTxt.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textTxt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textTxt != null) {
                        textTxt.setText(trackInfoShoutcast);
                        textTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textTxt != null) {
                        textTxt.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textTxt = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textTxt != null) {
                        textTxt.setText(trackInfoDescription);
                        textTxt.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the restored text is laid out;
                        // scrolling before layout would have no height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast38749.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textTxt != null) {
                        textTxt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Managed dialogs restored after recreation are prepared again, so a pendingItem
            // restored in onCreate restarts its fetch here.
            final AudioItem trackInfo = pendingItem;
            if (trackInfo != null) {
                // Live sources use BadHtmlTask unless this URI already reported back, in which
                // case empty info is shown without a request.
                if (trackInfo.source.isLive()) {
                    if (hasNewHtml(trackInfo.uri)) {
                        pendingItem = trackInfo;
                        OnBadHtmlListener callback = new OnBadHtmlListener() {
                            @Override
                            public final void onBadHtml(String uri, TrackInfo fetchedInfo) {
                                if (uri != null && uri.length() > 0) {
                                    lastBadHtml = uri;
                                }
                                showTrackInfo(trackInfo, fetchedInfo);
                            }
                        };
                        BadHtmlTask onBadHtmlTask = new BadHtmlTask(callback);
                        currentTask = onBadHtmlTask;
                        String[] uriArray = new String[]{trackInfo.uri};
                        onBadHtmlTask.execute(uriArray);
                    } else {
                        showTrackInfo(trackInfo, TrackInfo.empty());
                    }
                } else {
                    pendingItem = trackInfo;
                    OnFetchedListener callback = new OnFetchedListener() {
                        @Override
                        public final void onFetched(TrackInfo fetchedInfo) {
                            showTrackInfo(trackInfo, fetchedInfo);
                        }
                    };
                    String uri;
                    if (trackInfo.isAsset()) {
                        TrackInfoAssetTask task = new TrackInfoAssetTask(callback);
                        currentTask = task;
                        try {
                            uri = trackInfo.uri;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder Podcast38749/podcast_playlist_3 and item ep1.mp3
                            // open Podcast38749/podcast_playlist_3/ep1.mp3.
                            boolean hasFolder=(playlist.folder != null && "".equals(playlist.folder) == false);
                            if (hasFolder) {
                                uri = playlist.folder + "/" + uri;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch then shows the dialog with empty info.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfo, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        currentTask = task;
                        String[] uriArray = new String[]{trackInfo.uri};
                        task.execute(uriArray);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed on the next main-thread
                // turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }
    /**
     * Shows goto_current_track only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showGotoCurrentTrack=false;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playbackCurrent=playlist.isSamePlaylist(audioServicePlaylist);
                int trackIndex = playlist.getCurrentIndex();
                if (playbackCurrent && trackIndex != -1) {
                    showGotoCurrentTrack = true;
                }
            }
            item.setVisible(showGotoCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * On a granted storage permission, sets the pending track as ringtone, notification or alarm
     * according to the request code; other codes go to super. The pending fields are cleared
     * whatever the result, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    /**
     * For expandable playlists, resumes ads and re-syncs with the manager: an EXPANDED status
     * expands again and a SAVED status reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Podcast38749_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog and menu state read back in onCreate. The info dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise no offset is written and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Reads the play-mode preference, binds the playback service if no bind is outstanding, and
     * starts and binds the cache service, or re-selects its cache files when it is still bound. It
     * then registers the cache, playback, ringtone and playlist receivers on the local broadcast
     * manager, each only when not already registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent serviceIntent;Intent intent;
        // The playback service is only bound here, not started, with a START action and player
        // type 2.
        if (audioServiceBound == false && audioServiceRequested == false) {
            audioServiceRequested = true;
            serviceIntent = new Intent("id.pritafen.bethariasonata.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceBound2 == false && audioCacheStarted == false) {
            audioCacheStarted = true;
            intent = new Intent("id.pritafen.bethariasonata.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Started as well as bound, so by Android's service rules it keeps running after
            // onStop unbinds it; BIND_IMPORTANT raises its priority while bound.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioServiceBound2) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrent("audio_cache.dat");
                    audioCacheService.mergeCache("Podcast38749_cache.dat");
                }
            }
        }
        IntentFilter intentFilter;
        // Each receiver field doubles as a registered flag; onStop unregisters it and sets it back
        // to null.
        if (audioCacheReceiver == null) {
            intentFilter = new IntentFilter("id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.DELETED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.LOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("id.pritafen.bethariasonata.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("id.pritafen.bethariasonata.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.bethariasonata.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.bethariasonata.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.bethariasonata.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.bethariasonata.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
    /**
     * Undoes onStart in a safe order. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels reconciliation, unbinds playback, detaches the cache
     * from the adapter, asks the cache to save, and then unbinds it. It also unregisters all
     * receivers and drops cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Podcast38749_PlaylistManager.isSavingOrExpanding(this)==false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind requested but not yet connected still has to be unbound, hence the check on
        // either flag.
        if (audioServiceBound || audioServiceRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceRequested = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService(null);
        }
        // Saving is requested while audioCacheService is still set; the reference is cleared just
        // below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound2 || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioServiceBound2 = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that setStatusText and progressUpdater look the views up again after the next
        // start.
        trackTitleView = null;
        progressSeekBar = null;
        this.stopRefreshAnimation();
    }
    /**
     * A swatch colour of -1 is ignored, so the previous toolbarColor stays.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Background pass that lines up each playlist item's cache entry with the disk and with
     * playback, returning whether anything changed. onPostExecute redraws the list only then, and
     * only if the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Loops over the playlist until done or cancelled. The first branch also checks queued
         * downloads and playing statuses against the service; without a bound service only the
         * file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] arr) {
            String uri;int itemCount;
            boolean updated = false;
            // Read once: onStop clears the field on the main thread while this loop may still run.
            final AudioCacheService audioCacheService = Podcast38749.this.audioCacheService;
            if (Podcast38749.this.playlist != null && audioCacheService != null) {
                boolean cacheAllowed = NetworkSettings.isCacheAllowed();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed(Podcast38749.this);
                if (audioService != null) {
                    boolean playbackCurrent = Podcast38749.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentTrack = playbackCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = Podcast38749.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = Podcast38749.this.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean matches = item.isSameAs(currentTrack);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts only when caching is allowed, the entry has a
                                    // path and the file exists. So while caching is disallowed,
                                    // every flagged entry gets setFlag(uri, false), and every
                                    // DOWNLOADED entry is flagged or reset to NONE by the same
                                    // test.
                                    boolean exists = cacheAllowed
                                            && audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (exists == false) {
                                        audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = cacheAllowed
                                            && audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        // A downloaded entry whose file is gone, or is not
                                        // allowed, drops back to NONE, so the row offers download
                                        // again.
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are handed to the downloader only when the
                                // network settings allow it and the item is cacheable and not
                                // live.
                                if (downloadAllowed == true && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && item.source.isLive() == false) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A playing or streaming status on anything other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!playbackCurrent || !matches) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it as
                            // it is.
                            if (playbackCurrent && matches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    itemCount = Podcast38749.this.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = Podcast38749.this.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = cacheAllowed
                                            && audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        // A flagged entry whose file still exists needs no change.
                                        continue;
                                    }
                                    audioCacheService.setFlag(uri, false);
                                    updated = true;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = cacheAllowed
                                            && audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(audioCacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Redraws only when something changed and the task wasn't cancelled; onStop's cancel keeps
         * a finished pass from touching the list afterwards.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (isCancelled() == false && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.bethariasonata.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.pritafen.bethariasonata.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with repeat off and the resolved shuffle mode, sync it into the service, redraw and refresh
     * the menu. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playbackCurrent = false;
                // Decided against the old playlist before it is replaced: the service follows the
                // new one only if it has none or holds the same playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playbackCurrent = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast38749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Podcast38749.this.syncPlaylistWithService(playlist);
                    Podcast38749.this.refreshList();
                    // Saves only after a load; expanding already asked the manager to save through
                    // SAVE_AFTER_EXPANDING.
                    Podcast38749.this.savePlaylist();
                    if (playbackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast38749.this.supportInvalidateOptionsMenu();
                }
            } else if ("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playbackCurrent = false;
                // Same rule as for a load: the service follows when it has no playlist or holds
                // the same one, and not when it is unbound.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                } else {
                    playbackCurrent = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast38749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Podcast38749.this.syncPlaylistWithService(playlist);
                    Podcast38749.this.refreshList();
                    if (playbackCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast38749.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops on every expand result, even when the manager had no playlist
                // to give.
                Podcast38749.this.stopRefreshAnimation();
            } else if ("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("id.pritafen.bethariasonata.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast38749.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Keeps the list in step with the cache service. Status changes redraw rows; a deletion of a
     * playlist track shows a toast; a loaded cache file reruns reconciliation; and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.bethariasonata.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.bethariasonata.AudioCache.broadcast.DOWNLOADED".equals(action) || "id.pritafen.bethariasonata.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("id.pritafen.bethariasonata.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("id.pritafen.bethariasonata.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast38749.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("id.pritafen.bethariasonata.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.bethariasonata.extra.FILENAME");
                // Reacts only to the two cache files selected and merged in onStart and
                // onServiceConnected.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38749_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("id.pritafen.bethariasonata.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("id.pritafen.bethariasonata.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38749.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Updates the screen from playback broadcasts, but only while the service plays this playlist.
     * State changes redraw rows, position changes move the seek bar and time text, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("id.pritafen.bethariasonata.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("id.pritafen.bethariasonata.extra.STATE");
                intent.getIntExtra("id.pritafen.bethariasonata.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.bethariasonata.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, moving the bar to the start.
                    int position = intent.getIntExtra("id.pritafen.bethariasonata.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("id.pritafen.bethariasonata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("id.pritafen.bethariasonata.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.pritafen.bethariasonata.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.pritafen.bethariasonata.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast38749.this.setStatusText(errorMessage);
                }
            }
        }
    }
}
