/*
 * Loads a saved cache map from a private app file on the IntentService worker thread and registers
 * it with AudioCacheService under the file's name. It reports the outcome by local broadcast. Each
 * request ends in one broadcast of LOADED, FILE_NOT_FOUND or ERROR. That broadcast carries the
 * file name and hands the caller's MERGE_AND_DELETE flag back unchanged, defaulting to false, so
 * the receiver decides what to do with the loaded map.
 */
package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) from the app's files and registers its map
 * with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String LOADED = "com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.LOADED";
    public static final String FILE_NOT_FOUND = "com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ERROR = "com.syvavio.zahrat_althaloth.AudioCacheLoader.broadcast.ERROR";
    public static final String MERGE_AND_DELETE = "com.syvavio.zahrat_althaloth.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        String result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            result = LOADED;
        } catch (FileNotFoundException e) {
            result = FILE_NOT_FOUND;
        } catch (IOException e) {
            result = ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME, filename);
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
