/*
 * Plays one play list at a time from a service that is both started and bindable. Commands arrive
 * as intents with the PLAY, PAUSE, STOP, NEXT and PREV actions. A PLAY for a play list the service
 * does not hold parks the track and fires the caller's load intent; the manager later hands the
 * loaded list to the static instance through onPlaylistLoaded or onPlaylistExpanded. Each play
 * builds a fresh MediaPlayer from an asset, a downloaded file or the stream address. setState then
 * drives the foreground notification and the STATE_CHANGED broadcast.
 */
package com.syvavio.zahrat_althaloth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Plays the tracks of a play list with MediaPlayer, in the foreground while it plays. */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.syvavio.zahrat_althaloth.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.syvavio.zahrat_althaloth.extra.";
    private static final String BROADCAST_PREFIX = "com.syvavio.zahrat_althaloth.broadcast.";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 530047;

    /** The running service, to which the play list manager hands the play lists it loads. */
    private static AudioService instance;

    /** Where the next track starts, in ms, when the position is restored. */
    int startPosition;
    /**
     * Only while this is set does onPrepared seek to startPosition.
     */
    private boolean restorePosition;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True while a remote track plays from its address rather than from a downloaded file.
     */
    private boolean streaming;
    /**
     * Taken from each command that carries the extra and echoed in every STATE_CHANGED broadcast.
     * A command without the extra keeps the last value.
     */
    private int playerType;
    /** A play list asked for by a PLAY intent, and its track, till the manager loads it. */
    private String pendingPlaylistId;
    private int pendingTrack;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the cache service is bound; until then remote tracks are always streamed.
     */
    private CacheServiceApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to ServiceBinder works only in the same process; the cache object is then
            // called directly.
            cache = (CacheServiceApi) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOn(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /** Plays the pending track once the play list it waits for arrives (from the manager's thread). */
    private static void handOn(final Playlist loaded) {
        // Posted to the main looper because the manager calls from its own thread, while the
        // service's fields and player are otherwise used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService svc = instance;
                // A list for any other play list, or one arriving after the request was dropped,
                // is ignored. Clearing the id keeps a later expansion of the same list from
                // restarting the track.
                if (svc != null && svc.pendingPlaylistId != null && svc.pendingPlaylistId.equals(loaded.playlistId)) {
                    svc.pendingPlaylistId = null;
                    svc.playlist = loaded;
                    svc.play(svc.pendingTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for handOn. onDestroy clears it only if no newer instance has replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A play list other than the one held is not played here. The index is parked, the
            // caller's load intent asks for the list, and handOn plays the track when the list
            // arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means the list will never arrive, so nothing is left
                    // pending.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user's skip, while onCompletion uses AUTOMATIC. Nothing happens when
            // moveToNext reports no next track.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Starts preparing track index of the play list; -1 is its current track, or the first. */
    private void play(int index) {
        // -1 means the current track, or track 0 when none is current. A current index of -1 gives
        // max(-1, 0) = 0; a current index of 4 gives 4.
        if (index == -1 && playlist != null)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        // The previous player is released first, so the service never keeps two players.
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset tracks are named relative to the play list's folder. For example, folder
                // audio and uri a.mp3 give audio/a.mp3.
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                // The player may read the descriptor after it is closed once setDataSource
                // returns. Try-with-resources closes it even when setting the source fails.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else {
                String cachedPath = cachedPath(currentItem.uri);
                // A remote track plays from its downloaded file when one exists, and streams from
                // its address otherwise.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // prepareAsync returns at once. onPrepared starts playback, and onError handles a
            // failure during preparation.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened stops the service and reports ERROR. No Preparing
            // state or track broadcasts follow.
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                      .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /** The downloaded file of a remote track, or null when the cache has none. */
    private String cachedPath(String uri) {
        if (cache != null && cache.isItemCached(uri)) {
            String path = cache.getItemPath(uri);
            // The file itself is checked too, since the cache may still list a file that is gone
            // from storage.
            if (new File(path).exists())
                return path;
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped)
            setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops after a player failure and tells the activity why. */
    private void fail() {
        String title = currentItem.displayTitle();
        stop();
        // ERROR is sent after stop, so receivers get STATE_CHANGED with Stopped before the error
        // message.
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                      .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void setState(State newState) {
        state = newState;
        // Mirrors the state into the play list, so code that holds the list can read it without
        // the service.
        if (playlist != null)
            playlist.playerState = newState;
        // Stopped removes the notification. Paused leaves it showing but drops the foreground
        // state. Preparing and Playing post it and hold the foreground.
        if (newState == State.Stopped)
            stopForeground(true);
        else if (newState == State.Paused)
            stopForeground(false);
        else
            startForeground(NOTIFICATION_ID, buildNotification());
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                      .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                      .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    /** Names the track, and opens the play list's activity when touched. */
    private Notification buildNotification() {
        // Tapping opens the activity named by the play list's className, with the extra
        // fromNotification set to true.
        Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText(playlist.name)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
            .setOngoing(true)
            .build();
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match any broadcast of this service.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved position applies only to the first track prepared after it is set. It is then
        // cleared, so later tracks start at 0.
        if (restorePosition && startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // moveToNext with AUTOMATIC decides whether playback goes on at the end of a track. When
        // it reports no next track, the service stops.
        if (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true tells MediaPlayer the error is handled, so onCompletion is not called as well.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 before the track is prepared. */
    public int getPosition() {
        // player is non-null in both Playing and Paused, so -1 only marks that no track is
        // prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /** The track's title while one is playing, paused or preparing. */
    public String getNowPlayingText() {
        if (state == State.Stopped || currentItem == null)
            return "";
        return currentItem.displayTitle();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Also kept on the service, so getRepeatMode still answers it while no play list is held.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}
