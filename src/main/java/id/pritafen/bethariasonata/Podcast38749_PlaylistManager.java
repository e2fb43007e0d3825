/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and announces their results with local broadcasts. Progress is kept as a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static getStatus helpers can
 * answer from outside the service. Load reads a file through Playlist.PlaylistFile and rejects
 * copies older than a maximum age. Expand gives resource string arrays to a
 * Playlist.PlaylistBuilder seeded from the current playlist, and save writes the current playlist
 * out. The static currentPlaylist is replaced by each successful load or expand. Cancel intents
 * are caught in onStartCommand on the main thread, where they flag and cancel the handler and
 * builder that onHandleIntent is using.
 */
package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38749_PlaylistManager extends IntentService {

    // Action to load playlist
    static final String ACTION_LOAD = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.LOAD";
    // Action in response to Load
    static final String ACTION_PLAYLIST_LOADED =
            "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Action in response to Load
    static final String ACTION_PLAYLIST_NOT_LOADED =
 "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Action to expand the current in-memory playlist
    static final String ACTION_EXPAND = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.EXPAND";
    // Action in response to Expand
    static final String ACTION_PLAYLIST_EXPANDED =
        "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action to save current playlist to disk
    static final String ACTION_SAVE = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.SAVE";
    /**
     * Sent by broadcastPlaylistSaved after a write succeeds, with the file name in EXTRA_FILENAME.
     */
    static final String ACTION_PLAYLIST_SAVED =
        "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Action to cancel load, expansion, or saving
    private static final String ACTION_CANCEL = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.action.CANCEL";

    /**
     * Built from getPrefixName when the class initializes, so ACTION_ERROR ends in
     * ".PlaylistManager.broadcast.ERROR". Because it is a method call, the order in which the
     * constants are declared does not matter.
     */
    private static final String PREFIX_BROADCAST = getPrefixName() + "broadcast";

    /**
     * Sent when a request is rejected or cancelled, or fails to expand or save. It carries
     * EXTRA_STATUS and, when known, the file name and playlist id. A load that finds no usable
     * file uses ACTION_PLAYLIST_NOT_LOADED instead.
     */
    static final String ACTION_ERROR = PREFIX_BROADCAST + ".ERROR";

    /**
     * Preference file holding the last status. setStatus and the static getters both use it, so
     * the status outlives the service instance.
     */
    private static final String PREFS_NAME = "id.pritafen.bethariasonata.Podcast38749.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static String getPrefixName() {
        return "id.pritafen.bethariasonata.Podcast38749.PlaylistManager.";
    }

    /**
     * Read the last recorded playlist status from shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // The value is an enum constant name written by putStatus; Enum.valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Are we expanding the playlist?
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Are we either in the process of loading the playlist, or expanding it?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        // Reads the stored value, so after the service stops this still reports the last status
        // that was written.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * Are we saving or expanding the playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Helper method
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service. The max-age extra is MAX_AGE_UNLIMITED, so
        // loadPlaylist skips its age check; an intent built without that extra would get the
        // one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_UNLIMITED);
        return intent;
    }

    /**
     * The current in-memory playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every caller and survives the service instance; load and
        // expand replace it on success.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Extras for loading a playlist from internal storage.
     */
    private static final String EXTRA_FILENAME =
        "id.pritafen.bethariasonata.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds for a load; zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "id.pritafen.bethariasonata.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Resource ids of the arrays used to expand the playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
        "id.pritafen.bethariasonata.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These resource id extras are read with getIntExtra and default to 0 when absent.
     */
    private static final String EXTRA_TITLES_RES_ID =
        "id.pritafen.bethariasonata.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "id.pritafen.bethariasonata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "id.pritafen.bethariasonata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the file name extra is not the empty string. A missing name still lets it
     * through, and savePlaylist then records ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "id.pritafen.bethariasonata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Data sent back with error broadcasts
    private static final String EXTRA_PLAYLIST_ID =
        "id.pritafen.bethariasonata.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "id.pritafen.bethariasonata.PlaylistManager.extra.STATUS";

    /**
     * One day, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    static final long MAX_AGE_UNLIMITED = 0;

    static private Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which the framework calls before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent works on the service's worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Handler of the latest load or save, kept so a cancel can set its cancelMode while it runs.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked between the steps of load and
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * Names the worker thread that IntentService creates.
     */
    public Podcast38749_PlaylistManager() {
        super("Podcast38749_PlaylistManager");
    }

    /**
     * Load the playlist from internal storage, unless it is missing, cancelled, failed or
     * older than the given maximum age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null on every early exit, and the stored status tells the caller why. On
        // cancellation the status is left as the caller set it, and the caller detects the cancel
        // itself.
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                fileHandler.load(this, fileName);

                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    if (fileHandler.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with the default maximum of 86,400,000 ms and a file last modified 25
                // hours earlier, diff is 90,000,000, which exceeds the limit, so the result is
                // STALE. A negative diff, meaning a modification time in the future, is treated as
                // stale too.
                long diff = now - fileHandler.lastModified;

                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    // The playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The contents are read only after the age check passes.
                playlist = fileHandler.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to record NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Set up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts from this service stay within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * In response to changes to file storage.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made right after sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Record the status in memory and in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcasts and onDestroy; the preference feeds the static getters.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * Save the playlist to storage.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or a missing or empty file name is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING tells onDestroy to let this write finish rather than cancel it.
        setStatus(PlaylistStatus.SAVING);

        fileHandler = new Playlist.PlaylistFile(playlist);

        if (fileHandler == null) {
            return;
        }

        try {
            fileHandler.write(this, fileName);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Cancel pending loading and expansion work.
     */
    @Override
    public void onDestroy() {
        // A write under SAVING is left to complete, but any other read or write in progress is
        // cancelled. A running or pending builder is cancelled as well.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isReading() || fileHandler.isWriting())) {
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; queued intents are handled one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
            // true for the whole attempt.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
            );

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // Cancellation wins over any result. The flag from onStartCommand, the handler's own
            // cancel state and a builder cancelled earlier all lead to CANCELLED_LOADING.
            if (cancelled ||
                (fileHandler != null && fileHandler.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a load yields a playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the rest of the expansion works on one playlist even if
            // currentPlaylist is replaced meanwhile.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.playlistId;

            // An absent extra yields 0, which is not a valid resource id; getStringArray then
            // throws Resources.NotFoundException.
            final int REQUEST_DEFAULT_RES_VALUE = 0;

            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, REQUEST_DEFAULT_RES_VALUE);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, REQUEST_DEFAULT_RES_VALUE);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, REQUEST_DEFAULT_RES_VALUE);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, REQUEST_DEFAULT_RES_VALUE);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            if (!"".equals(fileName)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;

            // A cancel that arrived before the builder exists ends the expansion here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a cancel intent or onDestroy can cancel it during
                    // expand.
                    expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
                    if (expander != null) {
                        String []files = resources.getStringArray(filesId);
                        String []titles = resources.getStringArray(titlesId);
                        String []descriptions = resources.getStringArray(descriptionsId);
                        String []trackTypes = resources.getStringArray(typesId);

                            // The builder is seeded with the current playlist's arrays before the
                            // resource arrays are passed to expand.
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.descriptions = playlist.descriptions;
                            expander.trackTypes = playlist.trackTypes;

                        // expandedPlaylist stays null if any guard above fails, which leads to
                        // ERROR_EXPANDING.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancel during expansion discards the result and
            // leaves currentPlaylist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before sendBroadcast, so receivers that call getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs in the same call, so the final stored status becomes SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again itself, or ERROR_SAVING if the playlist or file
            // name is missing.
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that
     * onHandleIntent is still doing for an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (fileHandler != null) {
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service; onDestroy then cancels whatever handler or builder is still
            // active.
            stopSelf();
        }

        // Every intent, cancel included, is still queued, and onHandleIntent does nothing for a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
