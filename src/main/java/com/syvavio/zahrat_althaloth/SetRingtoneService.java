/*
 * Handles one intent at a time on the IntentService's worker thread. onHandleIntent reads the
 * item, the asset folder and the sound kind, and setSound does the whole job: it opens the bytes,
 * copies them to the public folder for that kind, swaps the media-store row for that path, and
 * sets the new row as the default. The outcome then goes out as a local broadcast, and any
 * IOException or RuntimeException thrown by setSound becomes the ERROR broadcast.
 */
package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it
 * to the media store and makes it the phone's default sound of that kind.
 * Broadcasts RINGTONE_SET, or ERROR with a message for the user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra holding the parcelled AudioItem; its uri is an asset path under AUDIO_FOLDER, or a
     * network address when the item is remote.
     */
    public static final String AUDIO_ITEM = "com.syvavio.zahrat_althaloth.SetRingtoneService.AUDIO_ITEM";
    /** The play list's folder in the assets. */
    public static final String AUDIO_FOLDER = "com.syvavio.zahrat_althaloth.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.syvavio.zahrat_althaloth.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Local broadcast action sent after the default sound has been set.
     */
    public static final String RINGTONE_SET = "com.syvavio.zahrat_althaloth.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.syvavio.zahrat_althaloth.SetRingtoneService.ERROR";
    /**
     * Extra of the ERROR broadcast; it holds a localized text that names the kind of sound, such
     * as the alarm sound.
     */
    public static final String ERROR_MESSAGE = "com.syvavio.zahrat_althaloth.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without this extra sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The name is resolved before the work starts, so that the catch below can put it into the
        // message.
        String typeName = getString(typeNameRes(type));

        Intent broadcast;
        try {
            // A failure at any step, including a refused insert or a SecurityException from
            // setting the default, lands in the catch.
            setSound(item, folder, type);
            broadcast = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            broadcast = errorIntent(getString(R.string.unable_to_set_sound, typeName));
        }
        // A filter matches only if it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Local items are opened from the assets as folder/uri, so AUDIO_FOLDER matters only for
        // them.
        if (item.isRemote()) {
            // the downloaded file, else the track's address
            File downloaded = new File(AudioCacheMap.createPath(item.uri));
            in = downloaded.exists() ? new FileInputStream(downloaded) : FileDownloader.connect(item.uri, "audio/*").getInputStream();
        } else {
            in = getAssets().open(folder + "/" + item.uri);
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory(type));
        // The result of mkdirs is not checked; if the folder can't be made, FileOutputStream in
        // copy throws and ERROR is sent.
        dir.mkdirs();
        // Only the last path segment is kept, e.g. "sounds/bell.mp3" gives bell.mp3, and a later
        // track of the same name overwrites the copy.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // copy closes the input stream as well, whichever of the three sources it came from.
        copy(in, file);

        String path = file.getAbsolutePath();
        // getContentUriForPath picks the external or the internal audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // a track set before has a row already
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Only the flag that matches the kind is true, and IS_MUSIC is false, so the row is listed
        // as a sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri inserted = getContentResolver().insert(contentUri, values);
        // insert returns null when the provider refuses the row; turning that into an IOException
        // routes it to the ERROR broadcast.
        if (inserted == null) {
            throw new IOException("Media store refused " + path);
        }
        // Writing the system default needs the permission to write settings; without it a
        // SecurityException ends in ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
    }

    private static void copy(InputStream from, File to) throws IOException {
        // Try-with-resources closes both streams, also when a read or a write throws.
        try (InputStream in = from; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            // read may fill only part of the buffer, so only count bytes are written; -1 marks the
            // end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private Intent errorIntent(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MESSAGE, message);
        return intent;
    }

    /**
     * Notification and alarm get their own folders; any other value, even an unknown one, gets the
     * ringtones folder.
     */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int typeNameRes(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private static String mimeType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "wav":
                return "audio/x-wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            default:
                return "audio/*";
        }
    }
}
