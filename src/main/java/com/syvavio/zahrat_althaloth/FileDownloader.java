package com.syvavio.zahrat_althaloth;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, reporting by local broadcasts.
 * ACTION_CANCEL (with FROM_URI) cancels that download, running or queued.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.syvavio.zahrat_althaloth.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.syvavio.zahrat_althaloth.FileDownloader.broadcast.";
    public static final String DOWNLOADING = BROADCAST + "DOWNLOADING";
    public static final String PROGRESS = BROADCAST + "PROGRESS";
    public static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    public static final String CANCELLED = BROADCAST + "CANCELLED";
    public static final String ERROR = BROADCAST + "ERROR";
    private static final String EXTRA = "com.syvavio.zahrat_althaloth.extra.";
    public static final String ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    public static final String AUTOPLAY = EXTRA + "AUTOPLAY";
    public static final String AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    public static final String OVERWRITE = EXTRA + "OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    public static final String TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** uris queued or downloading */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** pending uris whose download is to stop */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
            if (uri != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    synchronized (pending) {
                        if (pending.contains(uri)) {
                            cancelled.add(uri);
                        } else {
                            // nothing to stop (e.g. a stale QUEUED status): report it cancelled at once
                            broadcast(CANCELLED, intent);
                        }
                    }
                } else {
                    pending.add(uri);
                }
            }
        }
        // cancel intents are queued too (and ignored there) so the service stops when idle
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
        if (uri == null) {
            return;
        }
        try {
            if (cancelled.contains(uri)) {
                broadcast(CANCELLED, intent);
                return;
            }
            File target = new File(intent.getStringExtra(AudioCacheService.TO_PATH));
            if (target.exists() && !intent.getBooleanExtra(OVERWRITE, false)) {
                broadcastDownloaded(intent);
                return;
            }
            broadcast(DOWNLOADING, intent);
            File part = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            boolean done = false;
            try {
                connection = connect(uri, intent.getStringExtra(ACCEPT_HEADER));
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                String type = connection.getContentType();
                if (type != null) {
                    int semicolon = type.indexOf(';');
                    type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.ROOT);
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
                    if (unacceptable != null && unacceptable.contains(type)) {
                        throw new IOException(type);
                    }
                }
                long total = Math.max(0, connection.getContentLength());
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long received = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        if (cancelled.contains(uri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        received += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            Intent progress = broadcastIntent(PROGRESS, intent);
                            progress.putExtra(PROGRESS_BYTES, received);
                            progress.putExtra(TOTAL_BYTES, total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
                if (cancelled.contains(uri)) {
                    broadcast(CANCELLED, intent);
                } else {
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException(target.getPath());
                    }
                    done = true;
                    broadcastDownloaded(intent);
                }
            } catch (IOException e) {
                Intent error = broadcastIntent(ERROR, intent);
                error.putExtra(AudioCacheService.ERROR_MESSAGE, getString(R.string.download_failed,
                        e.getMessage() != null ? e.getMessage() : e.toString()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (!done) {
                    part.delete();
                }
            }
        } finally {
            synchronized (pending) {
                pending.remove(uri);
                cancelled.remove(uri);
            }
        }
    }

    static HttpURLConnection connect(String uri, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    private void broadcastDownloaded(Intent request) {
        Intent downloaded = broadcastIntent(DOWNLOADED, request);
        downloaded.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            downloaded.putExtra(AudioCacheService.AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(action, request));
    }

    /** a broadcast of action with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME */
    private static Intent broadcastIntent(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FROM_URI, request.getStringExtra(AudioCacheService.FROM_URI));
        broadcast.putExtra(AudioCacheService.TO_PATH, request.getStringExtra(AudioCacheService.TO_PATH));
        broadcast.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        return broadcast;
    }
}
