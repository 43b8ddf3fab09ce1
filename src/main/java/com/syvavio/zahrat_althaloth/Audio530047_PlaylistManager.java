/*
 * A background service that loads, expands and saves a play list on its worker thread, one request
 * at a time, and reports load, expand and save outcomes through in-process local broadcasts. Each
 * client intent's action picks the operation, and onHandleIntent dispatches it. Each step's
 * PlaylistStatus is recorded both in this instance and in shared preferences, so the static is*
 * helpers can read it from any component. The play list loaded or expanded last is kept in a
 * static field, which expand and save requests work on. A cancel request is handled as soon as it
 * arrives in onStartCommand, and onDestroy cancels whatever is still reading, writing or
 * expanding.
 */
package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530047_PlaylistManager
    extends IntentService {

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio530047_PlaylistManager() {
        super("Audio530047_PlaylistManager");
    }

    /** The current status of the play list. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Local broadcaster. */
    private LocalBroadcastManager broadcaster;

    /**
     * The currently loaded, selected play list. Set by loading or expanding.
     */
    private static Playlist currentPlaylist;

    /** The file used to load or save the play list. */
    private volatile Playlist.PlaylistFile playlistFile;

    /** The expander used to expand the play list. */
    private volatile Playlist.Expander playlistExpander;

    /** Whether all operations have been cancelled or not. */
    private volatile boolean cancelled;

    /*
     * Constants.
     */
    private static final String ACTION_LOAD =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.CANCEL";

    /**
     * The broadcast actions below go out through LocalBroadcastManager, so only receivers
     * registered in this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR =
        "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the action strings, so senders and receivers must
     * use these exact keys.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four *_RES_ID extras hold string-array resource IDs. The expand request reads them with
     * getStringArray and passes the arrays to Playlist.Expander.expandFiles.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only the expand request honours this flag, and only together with a FILENAME other than the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.syvavio.zahrat_althaloth.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the shared-preferences file that stores the status; with a trailing dot it also forms
     * the prefix returned by getFilePrefix.
     */
    private static final String PREFS_NAME = "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager";

    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Get the prefix of the names used by this service.
     * 
     * @return The prefix of the names used by this service.
     */
    public static String getFilePrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Get the current status of the play list.
     * 
     * @param cw ContextWrapper object used to get instances of
     *            SharedPreferences.
     * @return The current status of the play list.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been stored yet, for example before any request has
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // valueOf needs the stored string to be a PlaylistStatus constant name. setStatus only
        // ever writes status.name(), which keeps that true.
        if ((prefs != null) && prefs.contains(PREFKEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Is a play list being expanded?
     * 
     * @param cw ContextWrapper object used to get instances of
     *            SharedPreferences.
     * @return @true if a play list is being expanded, else @false.
     */
    static boolean isExpanding(ContextWrapper cw) {
        // The status comes from preferences, so it reflects the last step recorded by any instance
        // of the service.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a play list being loaded?
     * 
     * @param cw ContextWrapper object used to get instances of
     *            SharedPreferences.
     * @return @true if a play list is being loaded, else @false.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a play list being saved?
     * 
     * @param cw ContextWrapper object used to get instances of
     *            SharedPreferences.
     * @return @true if a play list is being saved, else @false.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // This method and isLoading both treat EXPANDING as active, so during an expansion all
        // three is* helpers return true.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set the current play list.
     * 
     * @param playlist The play list.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the play list that later expand and save requests work on. The field is static,
        // so every instance of the service shares it.
        Audio530047_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Set the current status of the play list.
     * 
     * @param status The status of the play list.
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError and onDestroy read the in-memory copy; readStatus reads the preference
        // copy.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREFKEY_STATUS, status.name());
                // commit() writes synchronously, so the status is stored before the caller
                // broadcasts or moves on. This runs on the worker thread that handles intents.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Loads the specified play list using the specified file. If the file is
     * older than the specified maximum age in milliseconds, loading will be
     * aborted and @null will be returned.
     * 
     * @param fileName The name of the file.
     * @param maxAgeMilliSecs The maximum age of the file. If less than or
     *            equal to 0, the age is not checked.
     * @return The loaded play list or @null if the file couldn't be loaded or
     *         was older than the specified maxAgeMilliSecs.
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The file is kept in a field rather than a local so onStartCommand and onDestroy can mark
        // it CANCELLED while load() runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistFile.load(this, fileName);

                // A cancelled or FAILED file returns null without changing the status, which stays
                // LOADING as set by onHandleIntent.
                if (!playlistFile.isCancelled()
                    && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
                    // A file stamped two days ago with a one-day limit gives 172,800,000 >
                    // 86,400,000, so it is STALE. A timestamp in the future makes timeElapsed
                    // negative, which is also STALE whenever the limit is positive.
                    long timeElapsed = currentTimeMilliSecs - playlistFile.timestamp;

                    if ((maxAgeMilliSecs <= 0)
                        || ((timeElapsed >= 0) && (timeElapsed <= maxAgeMilliSecs))) {
                        // Only a fresh play list is built and handed to AudioService; the caller
                        // decides whether to publish it as current.
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Builds a start intent for a load request. The explicit 0 for the maximum age overrides the
     * one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx,
                                   String fileName) {
        Intent loadIntent =
            new Intent(ACTION_LOAD, null, ctx, Audio530047_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);

        /*
         * A maximum age of 0 disables the age check.
         */
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Save the play list using the specified name.
     * 
     * @param playlist The play list.
     * @param fileName The name of the file.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        // A null play list, or a null or empty file name, skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    // WRITING is set while the status is SAVING, and onDestroy leaves a file alone
                    // in that status.
                    playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                    DataOutputStream out = null;

                    try {
                        // openFileOutput with MODE_PRIVATE creates or replaces the named file in
                        // the app's private files directory.
                        out =
                            new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,
                                                                                         MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException ioe) {
                        // The state is recorded as FAILED before the exception goes on to the
                        // outer catch, which ends in ERROR_SAVING.
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw ioe;
                    } finally {
                        // The finally block flushes and closes the stream even after a failed
                        // write. An IOException here also reaches the outer catch, which turns a
                        // finished write into ERROR_SAVING.
                        if (out != null)
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException ioe) {
                                throw ioe;
                            }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);

                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here; broadcastError then leaves that extra out.
        broadcastError(fileName, null);
    }

    /**
     * Get the current play list.
     * 
     * @return The current play list.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which operation
     * failed and how. fileName and playlistId are added only when they are known.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set here because onCreate runs before any intent reaches
        // onHandleIntent, which broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The volatile status is read once, so both checks below see the same value.
        PlaylistStatus status = this.status;

        // While a save is underway the file is left to finish; otherwise a read or write still in
        // progress is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING)
            if (((playlistFile != null)
                 && ((playlistFile.state == Playlist.PlaylistFile.State.READING)
                 || (playlistFile.state == Playlist.PlaylistFile.State.WRITING))))
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

        if (playlistExpander != null)
            if ((playlistExpander.state == Playlist.Expander.State.PENDING)
                || (playlistExpander.state == Playlist.Expander.State.RUNNING))
                playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Performs the load, expand or save operation named by the intent's
     * action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading answers true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                /*
                 * Get the maximum age in milliseconds. Default is 1 day. Set
                 * this value to 0 to not check the age.
                 */
                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);

                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if ((fileName != null) && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Cancellation is checked after loading. If the service flag, the file or the
                    // expander is cancelled, the outcome is CANCELLED_LOADING, even when a play
                    // list was read.
                    if (!cancelled
                        && ((playlistFile == null) || !playlistFile.isCancelled())
                        && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        // A loaded play list becomes current and is announced with its file name
                        // and ID; the return keeps the later branches from running.
                        if (playlist != null) {
                            Intent playlistIntent = null;

                            if (playlist != null) {
                                playlistIntent = new Intent();
                                playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(playlistIntent);
                            }

                            return;
                        } else {
                            // Here nothing was loaded and nothing was cancelled. The status left
                            // by loadPlaylist tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the file reported FAILED.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(playlistIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isExpanding, isLoading and isSaving all report true until a
                // later status replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever play list is current; without one, the request
                // ends in ERROR_EXPANDING with no ID.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // Each resource ID defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Saving needs the flag plus a name other than the empty string. A null name
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    saveAfterExpanding =
                        (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here, with the
                    // play list's ID in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);

                        return;
                    } else if (playlist != null) {
                        /*
                         * Load the resource arrays.
                         */
                        Resources r = getResources();

                        if (r != null) {
                            // The expander is held in a field so onStartCommand and onDestroy can
                            // cancel it while expandFiles runs.
                            playlistExpander =
                                new Playlist.Expander(playlist.playlistId, playlist.options);

                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.name = playlist.name;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.extra = playlist.extra;
                                expandedPlaylist =
                                    playlistExpander.expandFiles(files,
                                                                 titles,
                                                                 descriptions,
                                                                 trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build() returned a play list.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    } else if (expandedPlaylist != null) {
                        // AudioService gets the expanded play list first. It then replaces the
                        // current play list, which a later save request will write.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent playlistIntent = null;

                        if (expandedPlaylist != null) {
                            playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                    expandedPlaylist.playlistId);
                            broadcaster.sendBroadcast(playlistIntent);
                        }

                        // The optional save runs on the same worker thread right after the
                        // broadcast, moving the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever play list is current when this intent is handled, which
                // may be one set by an earlier load or expand.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on arrival rather than in onHandleIntent. Queued intents run
            // one at a time, so a cancel waiting in the queue could not reach the running
            // operation.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing shown clears this flag. Once set, it also makes any later load or expand
                // handled by this instance report cancellation.
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf() ends the service, which leads to onDestroy and its own cancellation
                // of unfinished work.
                stopSelf();
            }
        }

        // The cancel intent is still passed on to IntentService, and if onHandleIntent gets it, it
        // does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
