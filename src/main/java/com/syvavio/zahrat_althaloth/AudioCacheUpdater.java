/*
 * Records a finished download in a saved cache map. For ACTION_SET_DOWNLOADED it stores the file
 * name of PATH under KEY, marks the entry kept and DOWNLOADED, and writes the whole map back to
 * the private app file. The map is the one AudioCacheService has registered for that file name;
 * failing that, it is read from the file, and failing that, a new empty map is used. Like
 * AudioCacheSaver, it holds the foreground for each intent and ends with a local SAVED or ERROR
 * broadcast.
 */
package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one.
 * Started with ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.syvavio.zahrat_althaloth.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String SAVED = "com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.SAVED";
    public static final String ERROR = "com.syvavio.zahrat_althaloth.AudioCacheUpdater.broadcast.ERROR";
    public static final String AUDIO_CACHE_FILENAME = "com.syvavio.zahrat_althaloth.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY = "com.syvavio.zahrat_althaloth.extra.KEY";
    public static final String PATH = "com.syvavio.zahrat_althaloth.extra.PATH";
    private static final int NOTIFICATION_ID = 0x5a7e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // right away, as startForegroundService requires
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(KEY);
            Intent broadcast;
            try {
                // A registered map is changed in place. The service's in-memory state sees the
                // update, and its status listener, if one is set, hears of the DOWNLOADED status.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = readMap(filename);
                }
                map.setPath(key, intent.getStringExtra(PATH));
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                    map.write(out);
                }
                broadcast = new Intent(SAVED);
                // SAVED echoes every extra of the request, so the receiver gets the cache file
                // name, the key and the path back.
                broadcast.putExtras(intent.getExtras());
            } catch (IOException e) {
                broadcast = new Intent(ERROR);
                // ERROR carries only the key.
                broadcast.putExtra(KEY, key);
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Sits outside the action check, so the foreground state ends even for an intent with
        // another action.
        stopForeground(true);
    }

    /** the map stored in the app file, an empty one when there is no file yet */
    private AudioCacheMap readMap(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the first download recorded for this cache file
            // starts from a fresh map.
            return new AudioCacheMap(null);
        }
    }
}
