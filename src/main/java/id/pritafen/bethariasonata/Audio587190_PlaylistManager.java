/*
 * Loads, expands and saves a playlist on the service's worker thread, one action per intent.
 * Results go out as in-app broadcasts. Progress is kept in a volatile field and also in private
 * shared preferences, and static helpers read it from there for other components. The current
 * playlist lives in a static field that a successful load or expand sets. Expand and save act on
 * that field, so a load (or setSharedPlaylist) has to come first. A cancel arrives on the main
 * thread through onStartCommand and sets flags on the loader and expander, which onHandleIntent
 * checks once its work returns.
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

public class Audio587190_PlaylistManager extends IntentService
{      
    /**
     * Static, so it outlives any single service instance. It is null until
     * broadcastPlaylistLoaded, broadcastPlaylistExpanded or setSharedPlaylist assigns it.
     */
    private static Playlist sharedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Holds the reader in loadPlaylist and the writer in savePlaylist. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this value's name into their intents, so
     * it must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never reset here, so every later load or expand in the same service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private static final String BASE_ACTION = "id.samplestudio.songbook.Audio587190.PlaylistManager.";
    private static final String EXTRA_BASE = "id.samplestudio.songbook.PlaylistManager.extra.";

    public static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";

    /**
     * All broadcast actions start with the prefix that getActionPrefix returns.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_ACTION + "broadcast.ERROR";

    /**
     * Allowed file age in milliseconds. A value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
       
    private static final String DEFAULT_SHARED_PREFS = "id.samplestudio.songbook.Audio587190.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    
    
    public Audio587190_PlaylistManager() {
        super("Audio587190_PlaylistManager");
    }

    // Load request that accepts a cached playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit 0 replaces the one-day default that onHandleIntent would apply if the extra
        // were missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return BASE_ACTION;
    }
    

     
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is used only when a load intent has no
     * EXTRA_MAX_AGE.
     */
    private static final long MAXAGE_DEFAULT = 1000L * 60 * 60 * 24;

    
   
    
    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                DEFAULT_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * commit() writes synchronously, so the status is persisted before any broadcast that follows
     * it.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(DEFAULT_SHARED_PREFS, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    
     /**
      * Updates both the in-memory copy used for broadcast extras and the persisted copy read by
      * the static query helpers.
      */
     private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

     
    @Override
    public void onDestroy() {
        // While saving, the writer is left running. In every other status, an active read or write
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

     
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
           
            stopSelf();
        }
        // The cancel intent is still queued here. onHandleIntent matches none of its actions for
        // it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
     
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action has its own block that returns. A null intent or an unknown action falls
        // through all three blocks.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAXAGE_DEFAULT);
                // A null or empty filename fails before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
              
                // Cancellation is checked first, so a playlist that was fully read is still
                // dropped if a cancel arrived meanwhile. The expander check can also see an
                // expander left over from an earlier expand.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                final Playlist sharedPlaylist = getSharedPlaylist();
                // Without a shared playlist from an earlier load, this ends as ERROR_EXPANDING
                // with neither a filename nor an id.
                if (sharedPlaylist != null) {
                    final String sharedPlaylistId = sharedPlaylist.playlistId;
                    // Missing resource extras default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    final int filesArrayId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. For example, a null filename
                    // with the flag true gives saveAfter true, and savePlaylist then sets
                    // ERROR_SAVING after EXPANDED has been broadcast.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    

                    Playlist newPlaylist = null;
                    // Covers a cancel that arrived before the builder was created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.playlistId);
                        return;
                    } else if (sharedPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // The builder starts from the shared playlist's id, source and
                            // metadata. expand takes the four resource arrays, and build()
                            // produces the new playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(sharedPlaylist.playlistId, 
                                    sharedPlaylist.sourceId);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesArrayId);

                                final String[] titles = res.getStringArray(titlesArrayId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayId);
                                final String[] types = res.getStringArray(typesArrayId);
                                playlistExpander.folder = sharedPlaylist.folder;
                                playlistExpander.name = sharedPlaylist.name;
                                playlistExpander.titles = sharedPlaylist.titles;
                                playlistExpander.description = sharedPlaylist.description;
                                newPlaylist = 
                                        playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    } else
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old shared playlist here, because
                        // broadcastPlaylistExpanded replaces the static field with newPlaylist
                        // only afterwards.
                        AudioService.onPlaylistExpanded(sharedPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                // A null shared playlist or a missing filename makes savePlaylist end in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getSharedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            
        }
        
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is rejected before playlistLoader is replaced, so an earlier loader stays in
        // place.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer becomes playlistLoader. onDestroy therefore leaves it alone while the status
        // is SAVING, but a cancel intent still marks it cancelled.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // An IOException becomes ERROR_SAVING. Any other exception propagates.
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending because the broadcast carries only the id. Receivers get the
            // playlist itself through getSharedPlaylist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }
    

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set an error status first, so this extra tells the receiver which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the expanded case, the static field is set before sending, so a receiver can
            // fetch the playlist by calling getSharedPlaylist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Returns null on cancel, failure, a stale file, a missing file or an IOException, and the
     * stored status records which one. A cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
             try {
                // The time is taken before loading, so time spent in load does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long lastModified = playlistLoader.lastModified;
                // With maxAge 86,400,000, a file modified 90,000,000 ms before now gives a diff
                // over the limit and becomes STALE. A lastModified 5,000 ms ahead of now gives
                // diff −5,000, which is STALE too.
                final long diff = now - lastModified;
                // A positive maxAge rejects files that are too old or dated in the future.
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only on the FRESH path.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * These helpers read the persisted status, so it persists after the service stops. A process
     * killed while LOADING keeps reporting LOADING until another status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

     
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that expand and save act on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
  }
