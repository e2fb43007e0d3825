/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A load reads a saved playlist file and accepts it
 * only if it is young enough. An expand rebuilds the current playlist with tracks from four
 * string-array resources and can then save it. The static currentPlaylist is shared with callers
 * and replaced after a successful load or expand. Each step records its status in a volatile field
 * and in shared preferences, so other components can poll it through readStatus. Cancel intents
 * are caught in onStartCommand before they are queued, and they set flags that the worker checks
 * after its long calls.
 */
package id.pritafen.bethariasonata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each intent to onHandleIntent on a single worker thread in arrival order,
 * while onStartCommand runs on the main thread; the fields touched by both are volatile for that
 * reason.
 */
public class Audio587432_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "id.pritafen.bethariasonata.Audio587432.PlaylistManager.";
    private static final String EXTRA_PREFIX = "id.pritafen.bethariasonata.PlaylistManager.";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intercepted in onStartCommand as soon as it arrives rather than when the worker reaches it
     * in the queue.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     */
    private static final String SHARED_PREFERENCE_TAG = "id.pritafen.bethariasonata.Audio587432.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String ACTION_LOAD  = ACTION_PREFIX +"action.LOAD";
    static final String ACTION_EXPAND  = ACTION_PREFIX +"action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
    static final String STATUS = "STATUS";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before it is
     * widened to long.
     */
    static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value written to preferences by setStatus and is the status that broadcastError
     * reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; expand and save read it, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread and read by the worker; nothing resets it, so once set it stays
     * true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object from the latest load or save, so a cancel or onDestroy can mark it
     * cancelled while the worker is inside a read or write.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    /**
     * Holds the builder from the latest expand for the same cancellation purpose.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio587432_PlaylistManager()
    {
        super("Audio587432_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Works from any component without a service instance and returns UNKNOWN when nothing has
     * been stored; valueOf throws IllegalArgumentException for a string that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_TAG, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS)))
        {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager exists for every
        // broadcast below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the file is not marked cancelled, so a write in progress is left to run;
        // in any other state an active read or write is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistStorage != null) && (playlistStorage.isReading() || playlistStorage.isWriting()))
            {
                playlistStorage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String currentPlaylistId;
        int filesArrayId;
        int titlesArrayId;
        int descriptionsArrayId;
        int trackTypesArrayId;
        String action,filename;
        long maxAge;
        Resources resources;
        Playlist playlist = null;
        boolean save;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // DEFAULT_MAX_AGE applies only when the extra is absent, because createLoadIntent
                // always sets it to 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the service flag, the file's own state or a
                    // builder left behind by an earlier expand in this instance reports
                    // cancellation.
                    if (!cancelled && ((playlistStorage == null) || !playlistStorage.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (playlist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole branch on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null)
                {
                    currentPlaylistId = oldPlaylist.playlistId;
                    // Each id must come from the caller; the default 0 is not a resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is done only when it is requested; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.playlistId);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // The new builder takes the old id and name, then receives the
                            // description, artwork, author and genre so that the expanded playlist
                            // keeps them.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.playlistId, oldPlaylist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.genre = oldPlaylist.genre;

                                // The four arrays are passed to expand together, and build
                                // produces the replacement playlist.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived while expand was running is caught here, even if a
                    // playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old playlist before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers hear
                            // EXPANDED before SAVED or the saving error.
                            if (save)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy with an
     * earlier request. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStorage != null)
                {
                    playlistStorage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, and onDestroy then repeats the
                // cancellation of storage and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is within
     * maxAge. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with
     * LOADING still set if the file reports cancellation without failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        long age;

        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null)
        {
            try
            {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if ((!playlistStorage.isCancelled()) && (!playlistStorage.hasFailed()))
                {
                    // Example: a file saved two hours earlier gives an age of 7,200,000 ms, which
                    // is within 86,400,000. A negative age, from a modification time later than
                    // now, is rejected unless maxAge is non-positive.
                    age = (now - playlistStorage.lastModified);
                    // a non-positive maximum age accepts any saved playlist
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the parsed playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every failed precondition is reported as ERROR_SAVING, with the filename, which may be
        // null, passed on to the error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStorage points later cancels at this write, although onDestroy leaves
        // it alone while the status is SAVING.
        playlistStorage = new Playlist.PlaylistFile(playlist);

        if (playlistStorage == null)
            return;
        try
        {
            playlistStorage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then persisted; commit writes synchronously on the calling
     * thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is stored by its constant name, which is the form readStatus passes to valueOf.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_TAG, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status so receivers can tell which step failed; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last step recorded even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING and EXPANDING both count as saving, as an expand may itself end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
