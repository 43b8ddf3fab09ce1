/*
 * Runs an Android service that keeps an AudioCacheMap of downloaded audio items for a named cache
 * file. It hands downloads, saves and loads to separate helper services and reports their results
 * to the app as local broadcasts. Requests arrive through onStartCommand actions or the
 * CacheServiceApi methods. download starts FileDownloader, records the URI in pendingDownloads and
 * counts it in activeDownloads while the service stays in the foreground. Four inner receivers
 * take the helpers' broadcasts, update item status, clear pending entries and, once the count
 * reaches zero, save if lastUpdateTime is newer than lastSaveTime and then leave the foreground. A
 * static registry maps cache file names to their maps across service instances.
 */
package com.syvavio.zahrat_althaloth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
                               implements CacheServiceApi
{
    /**
     * Intent actions handled by onStartCommand; the first four are private, so other classes can
     * name only ACTION_DELETE and ACTION_DOWNLOAD.
     */
    private static final String ACTION_START = "com.syvavio.zahrat_althaloth.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.syvavio.zahrat_althaloth.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE = "com.syvavio.zahrat_althaloth.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.syvavio.zahrat_althaloth.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DELETE = "com.syvavio.zahrat_althaloth.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.syvavio.zahrat_althaloth.AudioCache.action.DOWNLOAD";
    /**
     * Local broadcast actions sent through broadcastManager. Every broadcast built here adds
     * CATEGORY_DEFAULT, so a listener's IntentFilter must list that category or the broadcast will
     * not match.
     */
    public static final String STATUS_CHANGE = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.STATUS_CHANGE";
    public static final String SAVED = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.SAVED";
    public static final String LOADED = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.LOADED";
    public static final String DOWNLOADING = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.DELETED";
    public static final String ALREADY_IN_CACHE = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String CANCELLED = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.CANCELLED";
    public static final String ERROR = "com.syvavio.zahrat_althaloth.AudioCache.broadcast.ERROR";
    /**
     * Extra keys; across this service FROM_URI carries an item's key, its source URI, and TO_PATH
     * carries the local file path of that item.
     */
    public static final String STATUS = "com.syvavio.zahrat_althaloth.extra.STATUS";
    public static final String AUTOPLAY_INTENT = "com.syvavio.zahrat_althaloth.extra.AUTOPLAY_INTENT";
    public static final String FROM_URI = "com.syvavio.zahrat_althaloth.extra.FROM_URI";
    public static final String TO_PATH = "com.syvavio.zahrat_althaloth.extra.TO_PATH";
    public static final String FILENAME = "com.syvavio.zahrat_althaloth.extra.FILENAME";
    public static final String ONLY_IF_CHANGED = "com.syvavio.zahrat_althaloth.extra.ONLY_IF_CHANGED";
    /**
     * Channel id; onCreate registers the channel on Android O and later, and the download
     * notification builder uses the same id.
     */
    public static final String AUDIOCACHE_NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationManager notificationManager;
    /**
     * Static, so it outlives any one service instance and is shared by all instances in the
     * process; it stays null until registerCache first runs.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores map under filename, or removes that entry when map is null; null or empty names are
     * ignored. The null checks matter because ConcurrentHashMap rejects null keys and values with
     * an exception.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before any registration has happened, or when no map
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        } else {
            return null;
        }
    }


    /**
     * Not-found flags live in a private preferences file as booleans keyed by the prefix plus the
     * cache file name; a file named songs is stored under notfound_songs.
     */
    private static final String AUDIOCACHE_PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";


    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so a
     * wasNotFound call made right after this one already returns true.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHE_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Returns true only after markNotFound has stored the flag for this name; an unset key
     * defaults to false, and an empty name returns false without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {

        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIOCACHE_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }

        return result;
    }


    /**
     * Wall-clock milliseconds. lastUpdateTime moves on every status change and after a load or
     * merge; lastSaveTime moves only when the saver reports SAVED for the file in savingFile. Both
     * start at 0, so nothing counts as changed until the first update.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    /**
     * A strict comparison: with an update at 1000 and a save at 900 this returns true; after a
     * SAVED at 1100 it returns false until the next update. Equal times count as unchanged.
     */
    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;                
    }
    
    /**
     * Called when the last active download ends and on destroy, so status changes made during
     * downloads reach storage without an explicit save request.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Optional extra observer; mapCallback calls it after sending the STATUS_CHANGE broadcast, and
     * skips it while it is null.
     */
    private StatusListener listener;
    /**
     * Name of the file whose save or load is in flight, or empty. saveCache and loadCache use
     * these to drop a repeat request for the same name, and the saver and loader receivers act
     * only on results whose name matches.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Name of the cache file that cacheMap belongs to. download puts it into each download intent,
     * and FileDownloaderReceiver compares it with the name echoed back to decide whether a result
     * belongs to the current cache.
     */
    String currentFile = "";
    /**
     * A load to start once the current save finishes, whether it is saved, cancelled or fails;
     * empty means none. loadCache clears it when it starts that same name.
     */
    private String queuedLoad = "";
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download that have not yet finished. The service stays in the
     * foreground while it is above zero, and each decrement clamps it back to 0 so an extra result
     * cannot leave it negative.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in progress. The set is set to null rather than left empty once its
     * last entry goes, so every reader checks for null through isPendingDownload.
     */
    private Set<String> pendingDownloads;



    /**
     * Registers map under filename before starting AudioCacheSaver as a foreground service with
     * only the name as extra; the outcome comes back to AudioCacheSaverReceiver. Two quick saves
     * of songs start one saver run. A save of another name replaces savingFile, and from then on
     * only broadcasts for the newer name are acted on.
     */
    private void saveCache(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 &&
            map != null) {
            if (filename.equals(savingFile)) {
                return;
            }
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            i.putExtra(FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Saves the current map under the given name, which need not equal currentFile.
     */
    final void saveFile(String filename)
    {
        saveCache(filename, cacheMap);
    }


    /**
     * Makes filename's map current. If no map is registered, a new empty map is created,
     * registered and loaded, and it replaces cacheMap at once, so items look empty until LOADED
     * arrives; the previous map's entries are not passed on in that case. If a map is registered,
     * both listeners are re-attached, and with merge true the old current map is handed to its
     * merge unless it is the same object.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapCallback;
            registerCache(filename, cacheMap);

            loadCache(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                // move entries from current to other cache(s)
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }


    /**
     * An ArraySet ignores duplicates, so a URI reported again as downloading stays a single entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Handles FileDownloader broadcasts. A result is active when its cache file name extra equals
     * currentFile. Otherwise it is handled only if the URI is a key of the current map, except the
     * DOWNLOADED branch, which also hands results for other files to AudioCacheUpdater. act can
     * equal only one action string, so at most one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String act = intent.getAction();
            boolean active = false;
            // The name that download attached to the download intent; a null extra leaves active
            // false.
            String filename = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                active = true;
            }

            if (("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.DOWNLOADING".equals(act))) {
                String uri = intent.getStringExtra(FROM_URI);
                // Marks the item as downloading and records it as pending, then tells listeners
                // both the source URI and the target path.
                if (uri != null && uri.length() > 0 && (active || cacheMap.containsKey(uri))) {
                    String path = intent.getStringExtra(TO_PATH);

                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);

                    // let anyone interested know we're downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction(DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FROM_URI, uri);
                    broadcast.putExtra(TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Completion: updates the current map if the item belongs to it, and separately
            // forwards results for other cache files to AudioCacheUpdater.
            if ("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.DOWNLOADED".equals(act)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0) {

                    if (active || cacheMap.containsKey(uri)) {
                        String path = intent.getStringExtra(TO_PATH);

                        // Keep and status are set before the autoplay intent is sent, so code
                        // started by that intent finds the item already marked downloaded in this
                        // map.
                        cacheMap.setKeep(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // run any pending intent
                        boolean autoplay = intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pintent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                            if (pintent != null) {
                                try {
                                    // CanceledException means the intent's owner cancelled it; the
                                    // download result is still recorded and broadcast below.
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }

                        // Whether this result ends a counted download must be decided before the
                        // URI is removed. After removal isPendingDownload returns false, and a
                        // non-active result would then never lower activeDownloads.
                        boolean stopForeground = false;
                        if (active || isPendingDownload(uri)) {
                            stopForeground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (stopForeground) {
                            // With two downloads running the count is 2; the first completion
                            // brings it to 1 and the notification stays, and the second brings it
                            // to 0, which saves pending changes and removes the notification with
                            // stopForeground(true).
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // make sure to save now if there were changes
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The result belongs to a different cache file than the current one, so
                    // AudioCacheUpdater is started to record the key and path in that file. Its
                    // outcome returns through AudioCacheUpdaterReceiver, which finishes the
                    // pending bookkeeping for this URI.
                    if (!active) {
                        String path = intent.getStringExtra(TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent uintent =  new Intent("com.syvavio.zahrat_althaloth.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader's broadcast, including the
                                // autoplay flag and intent, before the three explicit extras are
                                // written, so those three values win over any copied ones with the
                                // same keys.
                                uintent.putExtras(intent.getExtras());
                            }
                            uintent.putExtra("com.syvavio.zahrat_althaloth.extra.AUDIO_CACHE_FILENAME", filename);
                            uintent.putExtra("com.syvavio.zahrat_althaloth.extra.KEY", uri);
                            uintent.putExtra("com.syvavio.zahrat_althaloth.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, uintent);
                        }

                    }

                }
            }

            // Progress only updates the notification; it sends no broadcast and leaves item status
            // unchanged.
            if ("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.PROGRESS".equals(act)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.containsKey(uri))) {
                    // display and report progress
                    long progress = intent.getLongExtra("com.syvavio.zahrat_althaloth.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.syvavio.zahrat_althaloth.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(TO_PATH);

                    // Shows the text after the last '/' or, when there is none, after the last
                    // backslash; /data/cache/a1.mp3 is shown as a1.mp3, and a path without either
                    // separator is shown whole.
                    String filenameDisp = "";
                    if (path != null) {
                        filenameDisp = path;
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filenameDisp = path.substring(i + 1);
                        }
                    }
                    // Reuses the shared builder, so title, icon and ongoing flag stay as set in
                    // getNotificationBuilder and only the text and the determinate progress bar
                    // change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameDisp)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Same id that download passed to startForeground, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancellation sets the item's status and does the same pending and count bookkeeping
            // as completion, but sends no broadcast of its own.
            if ("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.CANCELLED".equals(act)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.containsKey(uri))) {

                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                    if (active || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure to save now if there were changes
                            saveCurrentIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }

            // Failure: the downloader's message is forwarded when present; otherwise a generic
            // ERROR broadcast without a message is sent.
            if ("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.ERROR".equals(act)) {
                String uri = intent.getStringExtra(FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.containsKey(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        // send on original error message
                        Intent broadcast = new Intent();
                        broadcast.setAction(ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(ERROR_MESSAGE, error);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastGenericError();
                    }
                    // Same cleanup as for cancellation: a counted download ends here, and the last
                    // one to end saves changes and leaves the foreground.
                    if (active || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure to save now if there were changes
                            saveCurrentIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; null means no registration exists.
     */
    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Null-safe check used both to avoid starting a second download of a URI and to decide whether
     * a result ends a counted download.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file; the URI
     * arrives in the KEY extra. No item status is set here, because such items are not in the
     * current map. Cancellation and failure act only for URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String act = intent.getAction();

            if (("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.SAVED".equals(act))) {
                String uri = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    String path = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.PATH");
                    // run any pending intent
                    boolean autoplay = intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pintent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }

                    // The pending check comes before removal for the same reason as in the
                    // downloader receiver: removing first would stop the count from ever going
                    // down.
                    boolean stopForeground = false;
                    if (isPendingDownload(uri)) {
                        stopForeground = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (stopForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // make sure to save now if there were changes
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.CANCELLED".equals(act))) {
                String uri = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // make sure to save now if there were changes
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.ERROR".equals(act))) {
                String uri = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // make sure to save now if there were changes
                        saveCurrentIfChanged();
                        stopForeground(true);

                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sent both for downloads into the current map and after AudioCacheUpdater has saved a
     * download into another cache file.
     */
    final void broadcastDownloaded(String uri, String path) {

        // let anyone interested know we're done downloading
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI, uri);
        broadcast.putExtra(TO_PATH, path);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key is empty when a whole cache file was deleted after a merge; the path then names that
     * file.
     */
    final void broadcastDeleted(String uri, String path) {

        Intent broadcast = new Intent();
        broadcast.setAction(DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI, uri);
        broadcast.putExtra(TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key goes in the FILE extra next to the message; an empty key marks an error about a
     * whole cache file.
     */
    final void broadcastError(String uri, String errMsg) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.ERROR_MESSAGE, errMsg);
        broadcast.putExtra(AudioCacheService.FILE, uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries no ERROR_MESSAGE and an empty FILE, so listeners cannot tell which item failed.
     */
    final void broadcastGenericError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load that changed
     * the map.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Extras shared by the broadcasts above: FILE carries an item key, and ERROR_MESSAGE carries
     * readable error text.
     */
    public static final String FILE = "com.syvavio.zahrat_althaloth.extra.FILE";
    public static final String ERROR_MESSAGE = "com.syvavio.zahrat_althaloth.extra.ERROR_MESSAGE";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Acts only on a broadcast whose name equals savingFile. Each of the three outcomes clears
     * savingFile and starts any queued load. Only SAVED moves lastSaveTime, so after a cancel or
     * an error isChangedSinceSave stays true and the next saveCurrentIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String act = intent.getAction();
            if ("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.SAVED".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The time of receipt, not of writing: with an update at 1000 and SAVED
                    // arriving at 1100, isChangedSinceSave is false until the next update.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clearing the name lets a later save of the same file pass the repeat check
                    // in saveCache.
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }

                }

            } else if ("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }

                }

            } else if ("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();

                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }

                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra: a normal
     * load of the current file, or absorbing another cache file into the current map and then
     * deleting that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String act = intent.getAction();
            if ("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.LOADED".equals(act)) {

                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.length() > 0) {

                    // Merge-and-delete mode acts only when the loaded name differs from
                    // currentFile and a map is already registered under it. Otherwise nothing
                    // changes and no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;

                        if (filename != null &&
                                filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = mapCallback;
                                if (map != cacheMap && cacheMap != null) {
                                    // move entries from current to other cache(s)
                                    map.merge(cacheMap);
                                }
                                // After this, the merged map is registered under currentFile and,
                                // until the removal below, also under the loaded name.
                                cacheMap = map;

                                registerCache(currentFile, cacheMap);

                                // now delete the file
                                File file = new File(getFileStreamPath(filename).getAbsolutePath());
                                String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                broadcastDeleted("", path);
                                            } else {
                                                broadcastError("", AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // The file is flagged as not found even when it did not exist on
                                // disk, so wasNotFound reports it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                changed = true;
                            }
                        }
                        // Bumping lastUpdateTime makes the merged map count as unsaved, so the
                        // next saveCurrentIfChanged writes it under currentFile.
                        if (changed) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {


                        // A normal load is applied only when it is for the current file.
                        // selectCache then finds the registered map; if that is the same object as
                        // cacheMap no merge happens, otherwise the previous current map is merged
                        // into it.
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                         // loadingFile is cleared only in this current-file branch of LOADED, and
                         // in the cancelled, not-found and error branches below.
                         loadingFile = "";
                        }
                    }
                }

            } else if ("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.CANCELLED".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }  else if ("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }

            } else if ("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.ERROR".equals(act)) {
                String filename = intent.getStringExtra(FILENAME);
                if (intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.MERGE_AND_DELETE", false)) {
                    // nothing
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Bound clients get a ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent ent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Built once and reused, so each progress update changes only text and progress. Ongoing keeps
     * the notification from being swiped away, and only-alert-once keeps repeated updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIOCACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the notification channel before any startForeground call can use it, then registers
     * the four receivers with the local broadcast manager. Each registration is guarded by its
     * field being null, so it is never registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // create the notification channel on O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance gives a silent notification; secret visibility hides it on the lock
            // screen, and badges, lights and vibration are turned off.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AUDIOCACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already created a map, so this replaces it only when it is
        // null or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The initializer sets only the delete listener, so the status callback is attached here.
        cacheMap.statusListener = mapCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.zahrat_althaloth.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
             IntentFilter filter = new IntentFilter("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; the load state is reset the same way below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }


    }


    /**
     * Receivers are unregistered first, so no late helper broadcast touches cacheMap after it is
     * set to null. The save started here runs in its own service, and saveCache registers the map
     * in the static registry, so the map stays reachable after this method clears the field.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";

        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";

        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        saveCurrentIfChanged();
        // dispose of unneeded references
        if (cacheMap != null) {
            // The map may remain in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent ent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent ent)
    {
        super.onTaskRemoved(ent);
    }

    /**
     * START_NOT_STICKY: if the process is killed, the system does not recreate the service until a
     * new start request arrives. Save and load requests without a file name use currentFile; with
     * neither, saveCache and loadCache do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result = Service.START_NOT_STICKY;

        String act = intent.getAction();
        if (act.equals(ACTION_START)) {

        } else if (act.equals(ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last SAVED; without it
            // a save always starts, unless a save of that name is already running.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED, false) || isChangedSinceSave()) {
                saveFile(filename);
            }

        } else if (act.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);

        } else if (act.equals(ACTION_SET_ITEM)) {

        } else if (act.equals(ACTION_DOWNLOAD)) {
            // The overwrite flag only decides whether an existing cached file is reused; the
            // autoplay flag and intent travel with the download and are used when it completes.
            String fromUri = intent.getStringExtra(FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (act.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(FROM_URI);

            deleteItem(fromUri);
        }

        result = Service.START_NOT_STICKY;
        return result;
    }

    /**
     * Returns false rather than failing when no map exists, as after onDestroy.
     */
    public final boolean containsItem(String key)
    {
        return cacheMap != null ? cacheMap.containsKey(key) : false;
    }

    /**
     * A plain download: keeps an existing cached file and sets no autoplay.
     */
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. It returns false when there is no map, the URI is null or empty, or
     * storage is unavailable. The pending check comes first, so a repeat request returns true
     * without touching the map.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is gone falls through and is downloaded again to a newly
            // created path.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);

                File file = new File(path);
                if (file.exists()) {

                    cacheMap.setStatus(uri, CacheItem.Status.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FROM_URI, uri);
                    broadcast.putExtra(TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }
            // The count goes up before startForeground, and each downloader or updater result that
            // ends this download lowers it again; the service leaves the foreground when it
            // reaches zero.
            if (StorageUtils.isStorageAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs creates any missing parent directories; its result is not checked, and a
                // directory that already exists is left as it is.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The path is stored in the map before the downloader starts, so TO_PATH matches
                // what getItemPath returns during the download.
                String tmpPath = cacheMap.createPath(uri);

                cacheMap.setPath(uri, tmpPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(FROM_URI, uri);
                downloadIntent.putExtra(TO_PATH, cacheMap.getPath(uri));
                downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", autoplay);
                // currentFile travels with the download and comes back in the result, so results
                // for a cache that has since been replaced can be told apart.
                downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here; the caller's overwrite flag only
                // controlled the cache check above.
                downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for this download.
                ArrayList<String> unacceptMimes = new ArrayList<>();
                unacceptMimes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.syvavio.zahrat_althaloth.extra.UNACCEPTABLE_MIME_TYPES", unacceptMimes);

                startService(downloadIntent);

                // Recorded after the downloader has started, so another download call for this URI
                // returns early until a result removes it.
                addPendingDownload(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * The CacheServiceApi setters pass straight to the current map and do nothing while it is
     * null.
     */
    @Override
    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemKeep(String key, boolean keep)
    {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    @Override
    public final boolean isItemCached(String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public final String getItemPath(String key)
    {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Returns CacheItem.empty() instead of null when no map exists.
        return cacheMap != null ? cacheMap.get(key) : CacheItem.empty();
    }


    /**
     * Returns true whenever the item is cached and storage is available, even if the path is empty
     * or the deletion fails later. The outcome of deleting the file arrives as a DELETED or ERROR
     * broadcast. A cached entry whose file is already gone is reset to not-kept and READY at once
     * without a broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        // Keep and status are reset only after the file is gone; a
                                        // failed deletion leaves the entry as it was and reports
                                        // the path in the error.
                                        cacheMap.setKeep(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            cacheMap.setKeep(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader with the file name, and its outcome arrives at
     * AudioCacheLoaderReceiver. A repeat request for the name already loading is dropped, and
     * starting the queued name clears the queue.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(FILENAME, filename);
            loadingFile = filename;
            startService(i);

            if (filename.equals(queuedLoad)) {
                queuedLoad = "";
            }
        }
    }

    /**
     * Receives the map's outcome when it deletes an item's file and turns it into a DELETED or
     * ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Every status change moves lastUpdateTime, so any change makes isChangedSinceSave true. It
     * also broadcasts STATUS_CHANGE with the status as its enum name and the key in FILE.
     */
    private StatusListener mapCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            Intent broadcast = new Intent();
            lastUpdateTime = System.currentTimeMillis();
            broadcast.setAction(STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(STATUS, status.name());
            broadcast.putExtra(FILE, uri);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Declared after mapListener, so the initializer receives a non-null listener; moved above it,
     * the map would get null, because field initializers run in declaration order.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

}
