/*
 * Saves the in-memory cache map that AudioCacheService holds for a file name into the private app
 * file of that name, as a short foreground job. onStartCommand enters the foreground before the
 * worker thread handles the intent. onHandleIntent then writes the map, announces SAVED or ERROR
 * by local broadcast, and drops the foreground notification after each intent. buildNotification
 * is shared with AudioCacheUpdater.
 */
package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the registered cache map of a cache file (extra FILENAME) to that app file.
 * Started with ContextCompat.startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String SAVED = "com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.SAVED";
    public static final String ERROR = "com.syvavio.zahrat_althaloth.AudioCacheSaver.broadcast.ERROR";
    // not the id of AudioCacheService's download notification, so stopForeground leaves that one alone
    private static final int NOTIFICATION_ID = 0x5a7e01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** the small foreground notification of the cache-file services */
    static Notification buildNotification(Context context) {
        // Posted on AudioCacheService's channel. setOnlyAlertOnce keeps repeated starts of these
        // services from alerting again.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIOCACHE_NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // right away, as startForegroundService requires
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so that a file name with no registered map (getCacheMap returns null)
        // and a failed write both report ERROR.
        String result = ERROR;
        if (map != null) {
            // MODE_PRIVATE replaces the file's old contents, so afterwards the file holds just the
            // map written here.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                result = SAVED;
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification. This runs on every path, after the broadcast has
        // been sent.
        stopForeground(true);
    }
}
