/*
 * An Android screen that lists one playlist's tracks in a RecyclerView under a strip of playback
 * controls, and drives a separately running audio service to play them. The playlist is either
 * built at once from four parallel resource arrays, or requested from Audio530047_PlaylistManager
 * and delivered later by broadcast to PlaylistManagerReceiver. The activity and the bound
 * AudioService share the current Playlist object, and most UI paths first check isPlayingCurrent()
 * so that only the service's own playlist drives the controls. onStart binds the playback and
 * cache services and registers four local broadcast receivers, and onStop undoes exactly those
 * steps, so callbacks arrive only while the screen is started. A per-track context menu encodes
 * the action as the group id and the row as the item id, covering ringtone setting through a
 * two-step permission chain, sharing, downloads, track info dialogs and playback.
 */
package com.syvavio.zahrat_althaloth;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the control buttons and the adapter's TrackClickListener and
 * TrackMenuListener, so row taps go to onTrackClick and long-press menus are built by
 * onCreateTrackMenu and handled by onContextItemSelected.
 */
public class Audio530047 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   /**
    * One instance shared by every instance of this activity; only isParentReachable uses it.
    */
   private static AndromoActivity.ParentFinder parentLookup = new AndromoActivity.ParentFinder();

   /**
    * Position of this class's name inside the activity_000_classes array, found once in onCreate;
    * stays -1 if no entry matches. Passed to ActivityTitles.getTitle to build the fallback share
    * text.
    */
   int activityIndex = -1;
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private AudioCacheService cacheService;
   /**
    * True from cacheConnection's connect callback until onStop unbinds or the service disconnects;
    * onStart binds the cache service only while this is false.
    */
   private boolean cacheBound;
   /**
    * Holds at most one running reconcile task; startCacheSync cancels the previous one before
    * starting a new one, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Set only by playerConnection and cleared in onDestroy; a null value makes most controls fall
    * back to local playlist behaviour or do nothing.
    */
   private AudioService audioService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item, kept only while needRefresh is true; startRefreshing and
    * stopRefreshing expand or collapse its action view.
    */
   private MenuItem refreshItem;
   private static boolean enabled = true;
   /**
    * Records a refresh request that arrived while refreshItem did not exist yet;
    * onCreateOptionsMenu replays it, and the value is saved across recreation.
    */
   private boolean refreshAnimating;
   /**
    * Decides whether the refresh menu item survives onCreateOptionsMenu; it is set true when the
    * playlist comes from the playlist manager rather than from resources.
    */
   private boolean needRefresh;

   /**
    * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
    * onCreate reads the saved value to choose a zero max age when reloading the playlist.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's scroll view, saved from the live view in
    * onSaveInstanceState and reapplied by a posted runnable in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read by
    * onPrepareDialog to start the fetch, and saved as a parcelable so a recreated activity can
    * resume the fetch.
    */
   AudioItem pendingItem;
   /**
    * Running info fetch task; the progress dialog's cancel handler and onDestroy cancel it, and
    * showTrackInfo clears it once results arrive.
    */
   MetadataTask metadataTask;
   /**
    * Compared by isNewHtml against a live stream's uri; an equal uri skips the stream fetch and
    * shows the empty info at once. Saved and restored under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; several checks
    * compare it with the no_track string, and it is saved across recreation.
    */
   private String statusText;
   /**
    * Ids passed to showDialog, onCreateDialog and onPrepareDialog; the two values must stay
    * distinct from each other and from ids the base class handles.
    */
   static final int PROGRESS_DIALOG = 3;
   static final int TRACK_INFO_DIALOG = 2;

   private Playlist playlist;
   /**
    * pendingType and pendingTrack hold a ringtone request across permission prompts; -1 means no
    * request. The type values are the context-menu group ids: 1 ringtone, 2 notification sound, 3
    * alarm sound.
    */
   private int pendingType = -1;
   private int pendingTrack = -1;
   private PlaybackMode playerType = PlaybackMode.STREAM;
   /**
    * True when the playlist is loaded and expanded through the playlist manager; controls saving
    * in onStop, reloading in onRestart and the refresh menu item.
    */
   private boolean playlistExpandable;
   /**
    * True on a fresh launch that did not come from the notification; refreshList or
    * onServiceConnected start track 0 and clear it, whichever first finds both the playlist and
    * the service.
    */
   private boolean autoPlayPending;

   private CacheServiceApi cacheApi;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Toast toast = null;
   /**
    * Starting tint for both colors, kept only until applyColors replaces them from the toolbar
    * theme or the toolbar swatch.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private boolean serviceBound = false;
   /**
    * Set before bindService and checked in onStart so a second bind is not issued while a
    * connection is still pending; onStop resets it with serviceBound.
    */
   private boolean bindPending = false;
   /**
    * These flags gate both the context-menu entries and the matching branches of
    * onContextItemSelected; shareMenuEnabled decides whether the toolbar share action is kept.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Flipped on every blinker tick, so the current-time text alternates between visible and
    * invisible while playback is paused.
    */
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes priority
    * over autoPlayPending and is cleared once used.
    */
   private int autoPlayTrack = -1;
   /**
    * Set when the system asks for a non-configuration instance and cleared again on the next
    * onPause.
    */
   private boolean retainingInstance;

   private int toolbarColor;

   /**
    * Builds the share text for one item. A non-empty title gets a bracketed suffix from album,
    * year and artist in that order, and remote items also get their uri. For title "Song", album
    * "A", year "1999" and no artist on a local file the text is "Song (A, 1999)". An item without
    * a title yields its uri, and a null item yields an empty string; the result is always wrapped
    * in the listening_to string resource.
    */
   private String listeningToText(AudioItem item) {
      String ret = "";
      if (item != null) {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String album = item.album;
            String year = item.year;
            String artist = item.artist;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            if (hasAlbum || hasYear || hasArtist) {
               trackTitle += " (";
               if (hasAlbum) {
                  trackTitle += album;
                  if (hasYear) {
                     trackTitle += ", " + year;
                  }
                  if (hasArtist) {
                     trackTitle += ", " + artist;
                  }
               } else if (hasYear) {
                  trackTitle += year;
                  if (hasArtist) {
                     trackTitle += ", " + artist;
                  }
               } else if (hasArtist) {
                  trackTitle += artist;
               }

               trackTitle += ")";
            }

            if (item.isRemote()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }

               trackTitle = trackTitle + item.uri;
            }

            ret = trackTitle;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               ret = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, ret);
   }

   /**
    * Records the request, then takes one of three paths. If storage write is already granted, the
    * ringtone is set at once and the pending values are cleared. If the platform wants a
    * rationale, a confirm dialog comes first. Otherwise the system permission request is made with
    * the type as its request code, so onRequestPermissionsResult can tell ringtone, notification
    * and alarm apart.
    */
   private void requestRingtonePermission(int type, int track) {
      pendingType = type;
      pendingTrack = track;
      if (ContextCompat.checkSelfPermission(this,
              "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
         // Maps menu type 1, 2 or 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
         // TYPE_ALARM; any other value sets nothing. Case 3 falls into the empty default, which
         // has no effect.
         switch(type) {
            case 1:
               setRingtone(track, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(track, RingtoneManager.TYPE_ALARM);
            default:
         }

         // Cleared here because the request finished synchronously and no permission callback will
         // follow.
         pendingType = -1;
         pendingTrack = -1;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
         String message = this.getString(R.string.file_save_permission_request);
         this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // This listener also receives the Cancel button, because showConfirmDialog wires
               // the negative button to the positive listener; only OK goes on to the system
               // prompt.
               switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingTrack = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is pendingType, and pendingTrack stays set so the
                     // permission callback knows which row to use.
                     ActivityCompat.requestPermissions(Audio530047.this,
                             new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                             pendingType);
                     break;
                  default:
                     pendingType = -1;
                     pendingTrack = -1;
               }

            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingTrack = -1;
            }
         });
      } else {
         ActivityCompat.requestPermissions(this,
                 new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON file, passing maxAge as the
    * MAX_AGE_MILLISECS extra. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast, and the latter starts an expansion from resources.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.LOAD", null, this, Audio530047_PlaylistManager.class);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILENAME", "Audio530047_playlist.json");
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * SHUFFLE only retints the current drawable with the primary color. SEQUENTIAL and any other
    * value reset the shuffle icon and tint it with the secondary color, so an active mode reads
    * brighter than an inactive one.
    */
   private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
      ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch(shuffleMode) {
            case SHUFFLE:
               shuffleIndicator.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, which may be a
    * different object, then updates the indicator, stores the mode and shows the optional toast.
    * When shuffling, the service reuses the activity's fresh shuffle order if the sizes match, so
    * both lists shuffle the same way.
    */
   private void setPlaylistMode(Playlist.PlayMode mode, String toastText) {
      if (this.playlist != null) {
         this.playlist.playMode = mode;
         if (mode == Playlist.PlayMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.playMode = mode;
         if (mode == Playlist.PlayMode.SHUFFLE) {
            boolean shuffleCopied = false;
            // The order is copied only when the service has no items or the sizes agree. With 10
            // items on both sides the order is copied; with 12 service items against 10 the
            // service shuffles on its own.
            if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
               // A new list is made so a later reshuffle of one playlist does not rewrite the
               // other's order.
               servicePlaylist.shuffleOrder = new ArrayList(this.playlist.shuffleOrder);
               shuffleCopied = true;
            }

            if (!shuffleCopied) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences sp = this.sharedPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            // Stored by enum name; playlistMode() turns it back into a value with valueOf, so
            // renaming enum constants would break stored values.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF use the plain repeat icon, and the
    * shared tint step below applies primary for the two active modes and secondary for OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         int color;
         switch(repeatMode) {
            case ONE_TRACK:
               color = this.primaryColor;
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               break;
            case ALL_TRACKS:
               color = this.primaryColor;
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // This theme-colored filter is replaced by the shared SRC_IN tint at the end of the
               // method, so ALL_TRACKS ends up tinted with primaryColor.
               int toolbarColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
               repeatIndicator.setColorFilter(toolbarColor);
               break;
            case OFF:
               color = this.secondaryColor;
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
            // The default branch tints the icon itself and returns early, because color has not
            // been assigned on this path.
            default:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Pushes the mode to the service first, then to the local playlist, then updates the indicator
    * and stores the name under "REPEAT_MODE". Menu callers pass a null toast text, so only the
    * button cycle shows a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences sp = this.sharedPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Both buttons call the same listener, which tells them apart by the which argument; back or an
    * outside tap goes to cancelListener instead.
    */
   private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this)).setMessage(confirmText).setPositiveButton(android.R.string.ok, positiveListener);
      dialogBuilder.setNegativeButton(android.R.string.cancel, positiveListener);
      dialogBuilder = dialogBuilder.setOnCancelListener(cancelListener);
      AlertDialog confirmDialog = dialogBuilder.create();
      confirmDialog.show();
   }

   /**
    * The pause button shows only if the caller asks for it and the service is playing this
    * activity's playlist; otherwise play shows. The buttons are looked up lazily and exactly one
    * of them is visible.
    */
   private void updatePlayPauseButtons(boolean showPauseButton) {
      showPauseButton = showPauseButton && this.isPlayingCurrent();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPauseButton) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPauseButton) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Returns false for null and for a value equal to lastBadHtml, so a known failing stream is not
    * fetched again.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   /**
    * Used when Settings.System.canWrite is false. On OK it opens the system write-settings screen
    * for this package with request code 50, and onActivityResult picks up the still-pending type
    * and track. Cancel, other buttons and dismissal clear the pending request.
    */
   private void requestWriteSettingsPermission(int type, int track) {
      pendingType = type;
      pendingTrack = track;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingType = -1;
                  pendingTrack = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.syvavio.zahrat_althaloth"));
                  Audio530047.this.startActivityForResult(intent, 50);
                  break;
               default:
                  pendingType = -1;
                  pendingTrack = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
         }
      });
   }

   /**
    * Reuses one Toast so quick repeated taps replace the text instead of queuing several toasts;
    * null or empty messages show nothing.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * A newColor of -1 means the primary color comes from the toolbar theme's primary text color;
    * any other value is used directly. The secondary color starts equal to primary and is then
    * derived from the theme's secondary text color. Playback buttons and time texts get primary,
    * while the shuffle and repeat indicators get secondary until their update methods retint them
    * by mode.
    */
   private void applyColors(int newColor) {
      if (newColor == -1) {
         int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledAttributes(this, themeResId));
         }
      } else {
         this.primaryColor = newColor;
      }

      this.secondaryColor = this.primaryColor;
      int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledAttributes(this, themeResId), this.primaryColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = this.findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setTextColor(this.primaryColor);
      }

      TextView currentTimeView = this.findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(this.primaryColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeView = this.findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(this.primaryColor);
      }

   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and a phone is present when the type is TYPE_RINGTONE. Each
    * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
    * folder and the type, and replies by broadcast to SetRingtoneReceiver. A tablet without
    * telephony can still set notification and alarm sounds.
    */
   private void setRingtone(int position, int type) {
      String state = Environment.getExternalStorageState();
      if (!"mounted".equals(state)) {
         // ringtoneTypeName throws for unknown types, so only the three RingtoneManager constants
         // may reach this path.
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
      } else if (this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
         AudioItem item = null;
         if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
         }

         if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
         } else if (!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syvavio.zahrat_althaloth.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.syvavio.zahrat_althaloth.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.syvavio.zahrat_althaloth.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
         }
      }
   }

   private void setTotalTimeText(String totalTime) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(totalTime);
      }

   }

   /**
    * Selects the index on the activity's playlist but takes the item from the adapter's playlist;
    * playback starts only when that item exists and the service is bound. The service gets the
    * playlist with position restore turned off and a play intent carrying the index. If the
    * service is not bound yet it is bound as well, and updateControls runs in onServiceConnected;
    * otherwise the controls update now.
    */
   private void playTrack(int trackIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioItem item = null;
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null && adapter.playlist != null) {
         item = adapter.playlist.getItem(trackIndex);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setRestorePosition(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.syvavio.zahrat_althaloth.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Dropping the cached title view makes updateControls treat the title as unset and reload
         // it from the service's now-playing text.
         this.titleView = null;
         if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateControls();
         }
      }

   }

   private void setCurrentTimeText(String currentTime) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(currentTime);
      }

   }

   /**
    * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4) to their display names.
    * Value 3 and any unlisted value throw IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {
      int res;
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
         case 3:
         default:
            throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
         case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
      }

      return this.getString(res);
   }

   /**
    * On connect this takes the service instance from the binder, marks it bound, refreshes the
    * controls, and starts the blink if this playlist is paused. It then reconciles playlists and
    * performs any pending auto-play, so auto-play works even when the service connects after the
    * playlist arrives. The indicators are refreshed last because the mode getters can fall back to
    * the service.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         Audio530047.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
         Audio530047.this.serviceBound = true;
         Audio530047.this.updateControls();
         if (Audio530047.this.audioService != null && Audio530047.this.isPlayingCurrent() && Audio530047.this.audioService.getState() == AudioService.State.Paused) {
            Audio530047.this.startBlink();
         }

         if (Audio530047.this.playlist != null && Audio530047.this.audioService != null) {
            Playlist servicePlaylist = Audio530047.this.audioService.getPlaylist();
            // A service with no playlist receives this activity's playlist. If both describe the
            // same playlist, the service's instance is adopted, so index changes made by either
            // side are seen by both. Any other service playlist is left alone.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               Audio530047.this.audioService.setPlaylist(Audio530047.this.playlist);
               Audio530047.this.audioService.startPosition = 0;
               Audio530047.this.audioService.setRestorePosition(false);
            } else if (Audio530047.this.playlist.isSameAs(servicePlaylist)) {
               Audio530047.this.playlist = servicePlaylist;
               Audio530047.this.audioService.startPosition = 0;
               Audio530047.this.audioService.setRestorePosition(false);
               AudioListAdapter adapter = (AudioListAdapter)Audio530047.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // An explicit track from the launch intent wins over the fresh-launch default of track
            // 0; both flags are cleared so a later refreshList does not start playback again.
            if (Audio530047.this.autoPlayTrack >= 0) {
               Audio530047.this.playTrack(Audio530047.this.autoPlayTrack);
               Audio530047.this.autoPlayTrack = -1;
               Audio530047.this.autoPlayPending = false;
            } else if (Audio530047.this.autoPlayPending) {
               Audio530047.this.playTrack(0);
               Audio530047.this.autoPlayPending = false;
            }
         }

         Audio530047.this.updateShuffleIndicator(Audio530047.this.playlistMode());
         Audio530047.this.updateRepeatIndicator(Audio530047.this.repeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         Audio530047.this.serviceBound = false;
      }
   };

   /**
    * Ensures the shared cache file "audio_cache.dat" is the cache service's current file. With no
    * current file it is selected with true; with a different current file the old map is
    * registered, saved and then replaced with false; with no map at all it is selected with false.
    * Afterwards the adapter and cacheApi get the service and a reconcile pass starts.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         Audio530047.this.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
         Audio530047.this.cacheBound = true;
         AudioCacheService svc = Audio530047.this.cacheService;
         String cacheFilename = "audio_cache.dat";
         if (cacheFilename.length() > 0) {
            if (svc.cacheMap != null) {
               if (!cacheFilename.equals(svc.currentFile)) {
                  if (svc.currentFile == null || svc.currentFile.length() <= 0) {
                     svc.selectCache(cacheFilename, true);
                  } else {
                     AudioCacheService.registerCache(svc.currentFile, svc.cacheMap);
                     svc.saveFile(svc.currentFile);
                     svc.selectCache(cacheFilename, false);
                  }
               }
            } else {
               svc.selectCache(cacheFilename, false);
            }
         }

         // The per-activity file "Audio530047_cache.dat" is passed to AudioCacheLoader with
         // MERGE_AND_DELETE set, unless the cache service has recorded it as not found or it is
         // already the current file.
         cacheFilename = "Audio530047_cache.dat";
         if (cacheFilename.length() > 0 && !AudioCacheService.wasNotFound(svc, cacheFilename)
                 && !cacheFilename.equals(svc.currentFile)) {
            Intent intent = new Intent(svc, AudioCacheLoader.class);
            intent.putExtra("com.syvavio.zahrat_althaloth.extra.FILENAME", cacheFilename);
            intent.putExtra("com.syvavio.zahrat_althaloth.extra.MERGE_AND_DELETE", true);
            svc.startService(intent);
         }

         Audio530047.this.cacheApi = svc;
         AudioListAdapter listAdapter = (AudioListAdapter)Audio530047.this.recyclerView.getAdapter();
         if (listAdapter != null) {
            // The adapter reads cache state through this field to draw download status on each
            // row.
            listAdapter.cache = svc;
         }

         Audio530047.this.startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         Audio530047.this.cacheBound = false;
         Audio530047.this.cacheApi = null;
      }
   };

   /**
    * Each run toggles the current-time text between visible and invisible; startBlink and
    * stopBlink control when it runs, and it does nothing before the time view has been looked up.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (Audio530047.this.currentTimeView != null) {
            if (Audio530047.this.blinkVisible) {
               Audio530047.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio530047.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio530047.this.blinkVisible = !Audio530047.this.blinkVisible;
         }

      }
   });
   /**
    * Copies the service position into the seek bar and the time text; a position of -1 shows
    * "0:00". The runnable posts itself again after 1000 ms only while the service reports playing,
    * so the loop ends by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (Audio530047.this.audioService != null) {
            if (Audio530047.this.seekBar != null) {
               int curPos = Audio530047.this.audioService.getPosition();
               String timeText;
               if (curPos != -1) {
                  Audio530047.this.seekBar.setProgress(curPos);
                  timeText = TimeFormat.format(curPos);
                  Audio530047.this.setCurrentTimeText(timeText);
               } else {
                  Audio530047.this.seekBar.setProgress(curPos);
                  timeText = "0:00";
                  Audio530047.this.setCurrentTimeText(timeText);
               }

               if (Audio530047.this.audioService.isPlaying()) {
                  Audio530047.this.seekBar.postDelayed(Audio530047.this.progressRunnable, 1000L);
               }

            }
         }
      }
   };

   // Checks the playlist's cache entries once both are there; a newer run replaces a running one
   private void startCacheSync() {
      // Needs both the playlist and the cache service, so both the cache connection and the
      // playlist broadcasts call it, and only the later of the two starts a pass. owner must be
      // set before execute because doInBackground reads everything through it.
      if (this.playlist != null && this.cacheService != null) {
         if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
         }

         this.cacheSyncTask = new CacheSyncTask();
         this.cacheSyncTask.owner = this;
         this.cacheSyncTask.execute();
      }
   }

   // Hands the loaded playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens until both the service and the new playlist exist. With no service
      // playlist, the new playlist is handed over without any index matching.
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            Playlist current = this.playlist;
            boolean same = true;
            // Treats the activity and service playlists as equal when they are one object, or when
            // name, id, source, folder, modes, class name, items, shuffle order and current index
            // all match. If only the current index differs (3 against 5), they count as different.
            if (current != servicePlaylist) {
               if (current instanceof Playlist) {
                  if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                          || !ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                          || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode) || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                          || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.className, current.className)
                          || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                          || servicePlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }

            // When they differ and the service plays an unrelated playlist, the method returns
            // without calling setPlaylist, so the service keeps what it is playing.
            if (!same) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  index = -1;
                  AudioItem playingItem = this.audioService.getCurrentItem();
                  if (playingItem != null) {
                     if (newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for (int k = 0; k < size; k++) {
                           if (playingItem.equals(newPlaylist.items.get(k))) {
                              index = k;
                              break;
                           }
                        }
                     }

                     if (index == -1) {
                        String uri = playingItem.uri;
                        if (newPlaylist.items != null && uri != null) {
                           int size = newPlaylist.items.size();
                           for (int k = 0; k < size; k++) {
                              if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                 index = k;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // If no match was found the index stays -1 and the new playlist keeps its own
               // current index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist inherits the service's player state, which savePrefsState later
            // stores by name.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Saves what is needed to bring back the track info dialog and an unfinished info fetch after
    * recreation, together with the refresh and title state. The key strings must match those read
    * in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // The scroll offset is read from the live view and saved only while the dialog is up;
            // otherwise onCreate reads the default of 0.
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Inflates the controls stub, wires the buttons and the list, restores the saved state, reads
    * the launch extras, and then obtains the playlist. An expandable playlist is requested from
    * the manager and arrives later by broadcast; otherwise it is built from resources and shown at
    * once. Color setup comes last so the inflated controls exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio530047_activity_title);
      ViewStub controlsStub = this.findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         // If the stub inflates nothing it is hidden; the later findViewById calls then return
         // null and every control step checks for that.
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Compares the full class name with the package name plus each entry; for a package "p" and
      // an entry "Audio530047", the name "p.Audio530047" matches and its index is stored.
      if (this.activityIndex == -1) {
         String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
         String thisClassName = this.getClass().getName();
         String packagePrefix = this.getPackageName() + ".";
         int pos = -1;
         int count = classNames.length;

         for(int index = 0; index < count; ++index) {
            String name = classNames[index];
            if (thisClassName.equals(packagePrefix + name)) {
               pos = index;
               break;
            }
         }

         this.activityIndex = pos;
      }

      // Becomes true when a track info fetch was under way at save time; together with
      // showingTrackInfo it forces a zero max age so the playlist reloads at once.
      boolean trackInfoRestored = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            trackInfoRestored = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            // The restored title is shown right away so the strip does not flash empty before the
            // service reports.
            this.setTrackTitle(this.statusText);
         }

         this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play happens only on a fresh start that did not come from the notification, so
      // rotating the screen or returning from the notification does not restart playback.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      // When the manager is not already working, an expandable playlist is loaded from its saved
      // file with a one-day age, or age 0 when track info state was restored. A non-expandable
      // playlist is built from the four parallel resource arrays with the stored modes. When the
      // manager is busy, only the flags are set on a fresh start and the spinner is shown during
      // expansion; the result then arrives through the receiver.
      if (!Audio530047_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            long maxAge = !this.showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L;
            this.loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio530047/playlist_970531_851123_530047";
            expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
            Resources resources = this.getResources();
            String[] files = resources.getStringArray(R.array.Audio530047_track_files);
            String[] titles = resources.getStringArray(R.array.Audio530047_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio530047_track_descriptions);
            String[] types = resources.getStringArray(R.array.Audio530047_track_types);
            expander.setTracks(files, titles, descriptions, types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.playMode = this.playlistMode();
            expander.repeatMode = this.repeatMode();
            expander.className = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this);
            this.needRefresh = this.playlistExpandable;
         }

         if (Audio530047_PlaylistManager.isExpanding(this)) {
            this.startRefreshing();
         }
      }


      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout mAdLayout = this.findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, mAdLayout);
      WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply a swatch text
      // color later.
      applyColors(-1);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The seek bar is looked up again on every call because onStop clears it. When the service
    * plays this playlist, the bar is enabled and, once the player is prepared, filled with
    * duration, position and times, and the progress loop restarts if playing. Otherwise the bar is
    * disabled, the times and title reset, the blink stopped and the rows redrawn.
    */
   private void updateControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrent()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               String timeText;
               // The title is taken from the service only when the title view was dropped, no
               // title was set yet, or the title is the no_track text, so an error message set by
               // a broadcast is not overwritten.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int curPos = this.audioService.getPosition();
               if (curPos != -1) {
                  this.seekBar.setProgress(curPos);
                  timeText = TimeFormat.format(curPos);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               int total = this.audioService.getDuration();
               if (total != -1) {
                  timeText = TimeFormat.format(total);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTimeText(timeText);
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks only while it plays this playlist, but the
            // time text follows the thumb either way; progress set by code is ignored through
            // fromUser.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio530047.this.audioService != null) {
                     if (Audio530047.this.isPlayingCurrent()) {
                        Audio530047.this.audioService.seekTo(progress);
                     }

                     String timeText = TimeFormat.format(progress);
                     Audio530047.this.setCurrentTimeText(timeText);
                  }

               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // When playing, this shows the pause button, since updatePlayPauseButtons already
            // checks that this playlist is current.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Play sends the playlist and its current index, or 0 without a playlist, to the service with
    * PLAYER_TYPE 0; pause and stop only send actions. Prev and next go through the service while
    * it plays this playlist, and otherwise only move the local selection and redraw the rows. The
    * shuffle indicator toggles, and repeat cycles ONE_TRACK to ALL_TRACKS to OFF and back to
    * ONE_TRACK.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.syvavio.zahrat_althaloth.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            // isPlayingCurrent() is true only with a bound service, so audioService is not null
            // inside this branch.
            if (this.isPlayingCurrent()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.moveToPrevious();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrent()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
            Playlist.PlayMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if (id == R.id.indicator_shuffle) {
               shuffleMode = this.playlistMode();
               if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                  this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
            } else if (id == R.id.indicator_repeat) {
               repeatMode = this.repeatMode();
               switch(repeatMode) {
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  default:
                     return;
               }
            }
         }
      }

   }

   /**
    * Places a fresh playlist with only path, load mode, modes and class name into the manager's
    * shared slot, then asks the manager to expand it from the four resource array ids and save it
    * to the JSON file. The slot is filled before startService so the manager can find it; the
    * result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio530047_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio530047/playlist_970531_851123_530047";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.playMode = this.playlistMode();
      expander.repeatMode = this.repeatMode();
      expander.className = this.getClass().getName();
      Playlist newPlaylist = expander.build();
      Audio530047_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530047_track_files);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530047_track_titles);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530047_track_descriptions);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530047_track_types);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILENAME", "Audio530047_playlist.json");
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshing();
   }

   /**
    * Creates the adapter on first use with the current cache reference, and later only swaps in
    * the playlist. It then scrolls to the row saved by savePrefsState. Pending auto-play runs here
    * when the service is already bound: the track starts if the service is stopped, or paused on
    * another playlist. A service paused on this same playlist is not restarted, but the flags are
    * cleared anyway.
    */
   private void refreshList() {
      if (this.recyclerView != null) {
         RecyclerView.Adapter adapter;
         if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist);
            ((AudioListAdapter)adapter).cache = this.cacheApi;
            this.recyclerView.setAdapter(adapter);
         } else {
            AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(viewIndex);
            }
         }

         boolean isPlayingCurrent;
         if (this.playlist != null && this.audioService != null) {
            Playlist servicePlaylist;
            if (this.autoPlayTrack >= 0) {
               servicePlaylist = this.audioService.getPlaylist();
               isPlayingCurrent = this.playlist.isSameAs(servicePlaylist);
               // && binds tighter than ||, so this reads as stopped, or paused while serving
               // another playlist.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
               servicePlaylist = this.audioService.getPlaylist();
               isPlayingCurrent = this.playlist.isSameAs(servicePlaylist);
               if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrent) {
                  this.playTrack(0);
               }

               this.autoPlayPending = false;
            }
         }

      }
   }

   @Override
   public final void onTrackClick(int index) {
      if (index < 0) {
         // no position
      } else {
         this.playTrack(index);
      }

   }

   /**
    * Shuffle and repeat modes live in this named preferences file, while the list position and
    * player state use getPreferences, which is private to this activity.
    */
   private SharedPreferences sharedPrefs() {
      return this.getSharedPreferences("com.syvavio.zahrat_althaloth.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored name with OFF as the default; valueOf throws if the stored text is not a
    * RepeatMode name. The playlist and service fallbacks apply only when no preferences object is
    * returned.
    */
   private Playlist.RepeatMode repeatMode() {
      Playlist.RepeatMode ret = null;
      Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
      SharedPreferences prefs = this.sharedPrefs();
      if (prefs != null) {
         String modeName = prefs.getString("REPEAT_MODE", defaultMode.name());
         ret = Playlist.RepeatMode.valueOf(modeName);
      }

      if (ret == null) {
         if (this.playlist != null) {
            ret = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            ret = this.audioService.getRepeatMode();
         } else {
            ret = defaultMode;
         }
      }

      return ret;
   }

   /**
    * Same pattern as repeatMode(), with SEQUENTIAL as the default and the stored "PLAYLIST_MODE"
    * name.
    */
   private Playlist.PlayMode playlistMode() {
      Playlist.PlayMode ret = null;
      Playlist.PlayMode defaultMode = Playlist.PlayMode.SEQUENTIAL;
      SharedPreferences prefs = this.sharedPrefs();
      if (prefs != null) {
         String modeName = prefs.getString("PLAYLIST_MODE", defaultMode.name());
         ret = Playlist.PlayMode.valueOf(modeName);
      }

      if (ret == null) {
         if (this.playlist != null) {
            ret = this.playlist.playMode;
         } else if (this.audioService != null) {
            ret = this.audioService.getPlayMode();
         } else {
            ret = defaultMode;
         }
      }

      return ret;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist also
    * its player state name and current index. It runs from onPause and before a manual refresh,
    * and refreshList restores the row.
    */
   private void savePrefsState() {
      if (this.layoutManager != null) {
         int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleIndex);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True only with a bound service whose playlist isSameAs this activity's; many handlers use it
    * as the guard before dereferencing audioService.
    */
   private boolean isPlayingCurrent() {
      boolean ret = false;
      if (this.audioService != null && this.playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         ret = this.playlist.isSameAs(servicePlaylist);
      }

      return ret;
   }

   /**
    * Before Android M there is no per-app write-settings grant, so the check always passes there.
    */
   private boolean canWriteSettings() {
      boolean ret = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         ret = Settings.System.canWrite(this);
      }

      return ret;
   }

   /**
    * The request code is the menu type from requestRingtonePermission, so 1, 2 and 3 pick the
    * ringtone kind; a denial sets nothing. Other codes go to the base class, and the pending
    * request is cleared on every path.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingTrack = -1;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio530047_activity_title);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Share is forced onto the toolbar with its icon, or removed when disabled. The refresh item is
    * kept only for manager-loaded playlists, and a refresh started before the menu existed is
    * replayed here. The base class gets the inflater with false as its last argument.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean ret = false;
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.refreshAnimating) {
            this.startRefreshing();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      ret = super.onCreateOptionsMenu(inflater, menu, false);
      return ret;
   }

   /**
    * Cases that set handled to false are passed on to the base class. The shuffle entries change
    * the mode and still reach the base class, while the repeat entries need a playlist and
    * otherwise fall through to it.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret = true;
      boolean handled = true;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // isPlayingCurrent() being true guarantees both audioService and playlist are set
            // before the stopped check and the index check use them.
            if (this.layoutManager != null && this.isPlayingCurrent() && !this.audioService.isStopped() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
               this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.refresh:
            this.savePrefsState();
            this.expandPlaylist();
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
         // The share text comes from the prepared service's now-playing text plus the uri for
         // remote items, or else from the playlist's current item. If both are empty, the activity
         // title is used, for example the listening_to text wrapped around the screen title.
         case R.id.share:
            String statusText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String track = this.audioService.getNowPlayingText();
               if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                  statusText = this.getString(R.string.listening_to, track);
               }

               AudioItem playingItem = this.audioService.getCurrentItem();
               if (playingItem != null) {
                  if (playingItem.isRemote()) {
                     if (statusText.length() > 0) {
                        statusText = statusText + " ";
                     }

                     statusText = statusText + playingItem.uri;
                  }
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               statusText = this.listeningToText(this.playlist.getCurrentItem());
            }

            if (statusText.length() == 0) {
               statusText = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
            }

            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", statusText);
            this.startActivity(sendIntent);
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         default:
            handled = false;
      }

      if (!handled) {
         ret = super.onOptionsItemSelected(item);
      }

      return ret;
   }

   /**
    * Checks the submenu entry that matches the current modes. Any shuffle mode other than
    * SEQUENTIAL leaves shuffle-on checked, and any repeat mode not listed checks repeat-off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null) {
         SubMenu subMenu = shuffleMode.getSubMenu();
         if (subMenu != null) {
            MenuItem item = subMenu.findItem(R.id.shuffle_mode_on);
            switch(this.playlistMode()) {
               case SHUFFLE:
                  item = subMenu.findItem(R.id.shuffle_mode_on);
                  break;
               case SEQUENTIAL:
                  item = subMenu.findItem(R.id.shuffle_mode_off);
               default:
            }

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         SubMenu subMenu = repeatMode.getSubMenu();
         if (subMenu != null) {
            MenuItem item = subMenu.findItem(R.id.repeat_mode_off);
            switch(this.repeatMode()) {
               case ONE_TRACK:
                  item = subMenu.findItem(R.id.repeat_mode_single);
                  break;
               case ALL_TRACKS:
                  item = subMenu.findItem(R.id.repeat_mode_all);
                  break;
               case OFF:
               default:
                  item = subMenu.findItem(R.id.repeat_mode_off);
            }

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The info dialog inflates audio_track_info once and keeps it in trackInfoView so
    * onPrepareDialog can fill it. OK or cancel only clear showingTrackInfo. Cancelling the
    * progress dialog stops the fetch and removes the dialog, so the next showDialog builds and
    * prepares it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface d, int which) {
                  Audio530047.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  Audio530047.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  if (Audio530047.this.metadataTask != null) {
                     Audio530047.this.metadataTask.cancel(true);
                     Audio530047.this.metadataTask = null;
                     Audio530047.this.pendingItem = null;
                     Audio530047.this.removeDialog(PROGRESS_DIALOG);
                  }

               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Runs on every showDialog call, so it both fills the info dialog and starts the fetch behind
    * the progress dialog. Live streams use ShoutcastMetadataTask unless the uri equals
    * lastBadHtml, in which case empty info is shown at once. Asset tracks read a descriptor under
    * the playlist folder, and other tracks use RemoteMetadataTask. With no pending item an error
    * runnable is posted.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
         case TRACK_INFO_DIALOG:
            if (this.showingTrackInfo && this.trackInfoView != null) {
               TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
               if (titleView != null) {
                  String title;
                  // Each of the five optional sections hides its heading, line and text together
                  // when its value is null or empty, so no empty labels remain.
                  if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                     title = this.trackInfoTitle;
                  } else {
                     title = this.getString(R.string.track_has_no_title);
                  }

                  titleView.setText(title);
               }

               View heading = this.trackInfoView.findViewById(R.id.artist_heading);
               View line = this.trackInfoView.findViewById(R.id.artist_line);
               TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(this.trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = this.trackInfoView.findViewById(R.id.album_heading);
               line = this.trackInfoView.findViewById(R.id.album_line);
               textView = this.trackInfoView.findViewById(R.id.album_text);
               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(this.trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = this.trackInfoView.findViewById(R.id.year_heading);
               line = this.trackInfoView.findViewById(R.id.year_line);
               textView = this.trackInfoView.findViewById(R.id.year_text);
               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(this.trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               line = this.trackInfoView.findViewById(R.id.shoutcast_line);
               textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(this.trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = this.trackInfoView.findViewById(R.id.description_heading);
               line = this.trackInfoView.findViewById(R.id.description_line);
               textView = this.trackInfoView.findViewById(R.id.description_text);
               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(this.trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posting delays the scroll until the view has handled the new text;
                        // trackInfoScrollY is 0 for new info and the saved offset after
                        // recreation.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, Audio530047.this.trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case PROGRESS_DIALOG:
            if (this.pendingItem != null) {
               final AudioItem item = this.pendingItem;
               if (item.type.isLiveStream()) {
                  if (this.isNewHtml(item.uri)) {
                     this.pendingItem = item;
                     Audio530047StreamInfoCallback finishHandler = new Audio530047StreamInfoCallback(this, item);
                     ShoutcastMetadataTask task = new ShoutcastMetadataTask(finishHandler);
                     this.metadataTask = task;
                     task.execute(new String[]{item.uri});
                  } else {
                     this.showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  this.pendingItem = item;
                  Audio530047TrackInfoCallback finishHandler = new Audio530047TrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetMetadataTask task = new AssetMetadataTask(finishHandler);
                     this.metadataTask = task;

                     try {
                        String filename = item.uri;
                        String parent = this.playlist.folder;
                        // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a
                        // null or empty folder leaves the uri unchanged.
                        if (parent != null && !"".equals(parent)) {
                           filename = parent + "/" + filename;
                        }

                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                     } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                           this.handler.post(new Audio530047ShowItemInfo(this, item));
                        }
                     }
                  } else {
                     RemoteMetadataTask task = new RemoteMetadataTask(finishHandler);
                     this.metadataTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            } else if (this.handler != null) {
               this.handler.post(new Audio530047ShowInfoError(this));
            }
            break;
         default:
      }

   }

   /**
    * Clears the fetch state at once, then posts the UI work to the handler so it runs on the main
    * thread. The posted code removes the progress dialog, fills the trackInfo fields and shows the
    * info dialog with its scroll reset to 0. Album, artist and year are always empty on this path,
    * and the description comes from the item.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.metadataTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               String shoutcastText = "";
               Audio530047.this.removeDialog(PROGRESS_DIALOG);
               String trackTitle = "";
               String albumTitle = "";
               String artistTitle = "";
               String yearTitle = "";
               // A reference comparison with ShoutcastInfo.empty(); onPrepareDialog passes that
               // same value for streams that are not fetched again.
               if (info != null && info != ShoutcastInfo.empty()) {
                  String lineSep = System.getProperty("line.separator");
                  String songTitle = info.getSongTitle();
                  // A song title "Live Mix" on item "Radio" gives "Radio", two line separators and
                  // then "Live Mix".
                  if (songTitle.length() > 0) {
                     trackTitle = item.title + lineSep + lineSep + songTitle;
                  } else {
                     trackTitle = item.title;
                  }

                  albumTitle = "";
                  artistTitle = "";
                  String currentListenersText = Audio530047.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  String peakListenersText = Audio530047.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                  String maxListenersText = Audio530047.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                  String bitrateText = Audio530047.this.getString(R.string.metadata_bitrate, info.bitrate);
                  // Any nonzero status is shown as online; the other four lines show listener
                  // counts and bitrate.
                  String onlineOfflineText = info.status != 0 ? Audio530047.this.getString(R.string.metadata_status_online) : Audio530047.this.getString(R.string.metadata_status_offline);
                  shoutcastText = onlineOfflineText + lineSep + currentListenersText + lineSep + peakListenersText + lineSep + maxListenersText + lineSep + bitrateText;
               } else {
                  trackTitle = item.title;
                  albumTitle = "";
                  artistTitle = "";
               }

               Audio530047.this.trackInfoTitle = trackTitle;
               Audio530047.this.trackInfoShoutcast = shoutcastText;
               Audio530047.this.trackInfoArtist = artistTitle;
               Audio530047.this.trackInfoAlbum = albumTitle;
               Audio530047.this.trackInfoYear = yearTitle;
               Audio530047.this.trackInfoDescription = item.description;
               Audio530047.this.trackInfoScrollY = 0;
               Audio530047.this.showingTrackInfo = true;
               Audio530047.this.showDialog(TRACK_INFO_DIALOG);
            }
         });
      }

   }

   /**
    * The menu built in onCreateTrackMenu stores the row position as the item id and the action as
    * the group id. An id of -1 and groups 5, 7 to 10 and unknown groups go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem clickedItem = null;
      boolean ret = false;
      int position = item.getItemId();
      if (position != -1) {
         int groupId = item.getGroupId();
         switch(groupId) {
            // Groups 1 to 3 first need the write-settings grant on Android M and later, then
            // storage permission, and only then setRingtone; a disabled feature just consumes the
            // click.
            case 1:
               if (this.ringtoneEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(1, position);
                  } else {
                     this.requestWriteSettingsPermission(1, position);
                  }
               }

               ret = true;
               break;
            case 2:
               if (this.notificationEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(2, position);
                  } else {
                     this.requestWriteSettingsPermission(2, position);
                  }
               }

               ret = true;
               break;
            case 3:
               if (this.alarmEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(3, position);
                  } else {
                     this.requestWriteSettingsPermission(3, position);
                  }
               }

               ret = true;
               break;
            case 4:
               if (this.shareEnabled) {
                  Intent sendIntent = null;
                  String shareText = null;
                  if (this.playlist != null) {
                     clickedItem = this.playlist.getItem(position);
                     if (clickedItem != null) {
                        shareText = this.listeningToText(clickedItem);
                        if (shareText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                        }

                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (sendIntent != null) {
                     this.startActivity(sendIntent);
                  }
               }

               ret = true;
               break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
               ret = super.onContextItemSelected(item);
               break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:
               if (this.playlist != null) {
                  clickedItem = this.playlist.getItem(position);
                  if (clickedItem != null) {
                     this.pendingItem = clickedItem;
                     this.showDialog(PROGRESS_DIALOG);
                  }
               }

               ret = true;
               break;
            // Builds a PendingIntent that later plays this row, with the playlist id, the manager
            // file prefix and a pending load intent for the playlist JSON, and hands it to the
            // download. The cache service takes it directly when bound; otherwise a DOWNLOAD
            // intent carries it with AUTOPLAY set.
            case 11:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     // Each PendingIntent gets a fresh request code, because PendingIntents that
                     // differ only in extras would otherwise share one record and carry stale
                     // extras.
                     int requestCode = RequestCodes.next();
                     String itemTitle = audioItem.title;
                     Intent playIntent = new Intent("com.syvavio.zahrat_althaloth.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYER_TYPE", 0);
                     if (this.playlist != null) {
                        playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYLIST_ID", this.playlist.playlistId);
                     }

                     playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYLIST_MANAGER_PREFIX", Audio530047_PlaylistManager.getFilePrefix());
                     if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.TITLE", itemTitle);
                     }

                     Intent playlistLoadIntent = Audio530047_PlaylistManager.createLoadIntent(this, "Audio530047_playlist.json");
                     playIntent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (pendingIntent != null) {
                        if (this.cacheService != null) {
                           this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.syvavio.zahrat_althaloth.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY_INTENT", pendingIntent);
                           this.startService(downloadIntent);
                        }

                        return true;
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }

                     return true;
                  }
               }

               ret = true;
               break;
            case 12:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.downloadSimple(audioItem.uri);
                     } else {
                        Intent downloadIntent = new Intent("com.syvavio.zahrat_althaloth.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.syvavio.zahrat_althaloth.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                     }

                     return true;
                  }
               }

               ret = true;
               break;
            // Cancelling applies only to entries that are QUEUED or DOWNLOADING; the
            // FileDownloader intent carries the uri, the current time and the current cache file
            // name.
            case 13:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     AudioCacheService svc = this.cacheService;
                     if (svc != null) {
                        String cacheKey = audioItem.uri;
                        if (svc.cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
                           CacheItem.Status status = svc.cacheMap.getStatus(cacheKey);
                           if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                              Intent intent = new Intent("com.syvavio.zahrat_althaloth.FileDownloader.action.CANCEL", null, svc.getApplicationContext(), FileDownloader.class);
                              intent.putExtra("com.syvavio.zahrat_althaloth.extra.FROM_URI", cacheKey);
                              intent.putExtra("com.syvavio.zahrat_althaloth.extra.TIMESTAMP", System.currentTimeMillis());
                              intent.putExtra("com.syvavio.zahrat_althaloth.extra.AUDIO_CACHE_FILENAME", svc.currentFile);
                              svc.startService(intent);
                              return true;
                           }

                           return true;
                        }
                     }
                  }
               }

               ret = true;
               break;
            // Group 14 comes from the track menu and group 15 is handled the same way; both start
            // that row through playTrack.
            case 14:
            case 15:
               this.playTrack(position);
               ret = true;
               break;
            // Pause acts only when the row is the current track of the playlist the service plays;
            // the click is consumed either way once service and playlist exist.
            case 16:
               if (this.audioService != null && this.playlist != null) {
                  boolean isPlayingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                  if (isPlayingCurrent && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setRestorePosition(false);
                     Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                     this.startService(intent);
                  }

                  return true;
               }

               ret = true;
               break;
            case 17:
               if (this.audioService != null && this.playlist != null) {
                  boolean isPlayingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                  if (isPlayingCurrent && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setRestorePosition(false);
                     Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                     this.startService(intent);
                  }

                  return true;
               }

               ret = true;
               break;
            // For the current row, playback seeks to 0 and the saved progress is reset; for any
            // other row only the saved progress, keyed by getItemKey, is reset. The rows are
            // redrawn so progress marks update.
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean needUpdate = false;
                  boolean isPlayingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                  if (isPlayingCurrent && this.playlist.isCurrentIndex(position)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setRestorePosition(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                     }

                     needUpdate = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                     needUpdate = true;
                  }

                  if (needUpdate) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }

                  return true;
               }

               ret = true;
               break;
            // Removes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.syvavio.zahrat_althaloth.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.syvavio.zahrat_althaloth.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                     }

                     return true;
                  }
               }

               ret = true;
         }

         return ret;
      } else {
         ret = super.onContextItemSelected(item);
         return ret;
      }
   }

   /**
    * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE disables
    * ringtone setting.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      boolean ret = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return ret;
   }

   /**
    * Request 50 returns from the write-settings screen. If the grant now holds, the pending
    * ringtone request continues to the storage permission step; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingTrack != -1) {
               this.requestRingtonePermission(this.pendingType, this.pendingTrack);
            }
         } else {
            this.pendingType = -1;
            this.pendingTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Every entry uses the action code as its group and the row as its item id, which
    * onContextItemSelected decodes. An invalid position leaves the menu empty. Download entries
    * depend on cache status: cancel while queued or downloading, delete when cached, otherwise
    * download-and-play plus download. For the service's current, not stopped track the menu offers
    * pause (only while playing), stop and play-from-start; for any other row it offers play.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is hidden on devices without telephony, matching the check in
         // setRingtone.
         if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

         if (item != null && item.isDownloadable() && !item.type.isLiveStream() && this.cacheService != null) {
            CacheItem.Status status = this.cacheService.getItem(item.uri).status;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
               menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (this.cacheService.isItemCached(item.uri)) {
               menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
               menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
               menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
         }

         if (this.isPlayingCurrent() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped()) {
            if (this.audioService.isPlaying()) {
               menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
         } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
         }
      }

   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info fetch and drops the service reference before the base class tears
    * down.
    */
   @Override
   protected void onDestroy() {
      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Saves the list position and player state each time the screen leaves the front, so
    * refreshList can restore the row.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePrefsState();
      this.retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * For manager-loaded playlists, the manager's stored status decides: EXPANDED expands again and
    * SAVED reloads with a one-day max age; other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.onRestart();
         PlaylistStatus playlistStatus = Audio530047_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Binds the playback service with a START action and PLAYER_TYPE 0 unless a bind is already
    * done or pending, binds the cache service if needed, and registers each of the four local
    * receivers once. Each receiver field is nulled in onStop, so every start registers a fresh
    * set. updateControls then shows whatever state is known so far.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlaybackMode(this);
      if (!this.serviceBound && !this.bindPending) {
         this.bindPending = true;
         Intent intent = new Intent("com.syvavio.zahrat_althaloth.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.syvavio.zahrat_althaloth.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioReceiver == null) {
         IntentFilter broadcastFilter = new IntentFilter("com.syvavio.zahrat_althaloth.broadcast.STATE_CHANGED");
         broadcastFilter.addAction("com.syvavio.zahrat_althaloth.broadcast.NOW_PLAYING_TEXT_CHANGED");
         broadcastFilter.addAction("com.syvavio.zahrat_althaloth.broadcast.POSITION_CHANGED");
         broadcastFilter.addAction("com.syvavio.zahrat_althaloth.broadcast.TRACK_CHANGED");
         broadcastFilter.addAction("com.syvavio.zahrat_althaloth.broadcast.ERROR");
         broadcastFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.syvavio.zahrat_althaloth.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.syvavio.zahrat_althaloth.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      if (this.cacheReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.syvavio.zahrat_althaloth.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.syvavio.zahrat_althaloth.AudioCache.broadcast.LOADED");
         cacheFilter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new AudioCacheServiceReceiver();
         this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
      }

      this.updateControls();
   }

   /**
    * Undoes onStart. An expandable playlist is saved unless the manager is already saving, the
    * reconcile task is cancelled, both services are unbound, and all four receivers are
    * unregistered. The cached title and seek bar views are dropped so they are looked up again on
    * the next start.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio530047_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      if (this.cacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshing();
   }

   /**
    * A swatch of -1 leaves the strip background unchanged; the text color is passed on, and -1
    * there makes applyColors fall back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(textColor);
   }

   /**
    * With the menu item present its action view is expanded and the deferred flag cleared;
    * otherwise the flag records the request for onCreateOptionsMenu.
    */
   private void startRefreshing() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshAnimating = false;
      } else {
         this.refreshAnimating = true;
      }

   }

   private void stopRefreshing() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshAnimating = false;
   }

   /**
    * statusText is stored even when the title view cannot be found, so later comparisons and
    * onSaveInstanceState see the latest text.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Places this playlist in the manager's shared slot before starting the SAVE action, since the
    * manager takes the playlist from there; the PLAYLIST_SAVED reply is ignored by the receiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.action.SAVE", null, this, Audio530047_PlaylistManager.class);
      intent.putExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.FILENAME", "Audio530047_playlist.json");
      Audio530047_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * The running flag keeps a second call from posting the task twice while a blink is already
    * scheduled.
    */
   private void startBlink() {
      if (this.blinker != null) {
         Blinker blinker = this.blinker;
         if (!blinker.running) {
            blinker.handler.postDelayed(blinker.task, blinker.delay);
            blinker.running = true;
         }
      }
   }

   /**
    * Acts only once the time view is known: it removes pending ticks, clears the running flag and
    * leaves the time visible.
    */
   private void stopBlink() {
      if (this.blinker != null && this.currentTimeView != null) {
         Blinker blinker = this.blinker;
         blinker.handler.removeCallbacks(blinker.task);
         blinker.running = false;
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentLookup.isReachable(this, "material");
   }

   /**
    * Reconciles the cache entries of the playlist's items with files on disk and with playback,
    * off the main thread. Entries marked keep lose the mark when their file is gone, and
    * DOWNLOADED entries gain keep when the file exists or return to NONE. With a bound service,
    * queued items are downloaded when NetworkUtils.isWifiConnected() reports true, stale PLAYING
    * or STREAMING marks become STOPPED, and the playing item gets STREAMING, PLAYING or PAUSED.
    * The result says whether anything changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio530047 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean modified = false;
         if (this.owner.playlist != null && this.owner.cacheService != null) {
            String externalState = Environment.getExternalStorageState();
            // A read-only mount still allows checking that a file exists, so both states count as
            // available.
            boolean haveExternal = "mounted".equals(externalState) || "mounted_ro".equals(externalState);
            boolean isWiFi = NetworkUtils.isWifiConnected();
            if (this.owner.audioService != null) {
               boolean isPlayingCurrent = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
               AudioItem currentSvcItem;
               if (isPlayingCurrent) {
                  currentSvcItem = this.owner.audioService.getCurrentItem();
               } else {
                  // When the service plays another playlist, isPlayingCurrent is false, so no row
                  // can be marked as playing whatever this placeholder holds.
                  currentSvcItem = AudioItem.empty();
               }

               int n = this.owner.playlist.size();

               // isCancelled() is checked before each item, so cancelling from startCacheSync or
               // onStop stops the loop between items.
               for(int i = 0; i < n && !this.isCancelled(); ++i) {
                  AudioItem currentPlaylistItem = this.owner.playlist.getItem(i);
                  boolean isCurrentItem;
                  if (currentPlaylistItem != null) {
                     isCurrentItem = false;
                     String cacheKey = currentPlaylistItem.uri;
                     if (currentSvcItem != null && currentPlaylistItem.uri != null && currentSvcItem.uri != null) {
                        String trimmedPlaylistUri = AudioItem.normalizeUri(currentPlaylistItem.uri);
                        String trimmedSvcUri = AudioItem.normalizeUri(currentSvcItem.uri);
                        // Both uris pass through AudioItem.normalizeUri and are compared ignoring
                        // case, so small differences in form do not hide the playing item.
                        isCurrentItem = trimmedPlaylistUri.equalsIgnoreCase(trimmedSvcUri);
                     }

                     if (this.owner.cacheService.containsItem(cacheKey)) {
                        CacheItem cacheItem = this.owner.cacheService.getItem(cacheKey);
                        boolean existsExternal;
                        if (cacheItem.keep) {
                           existsExternal = false;
                           if (haveExternal && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                              File externalFile = new File(this.owner.cacheService.getItemPath(cacheItem.filename));
                              existsExternal = externalFile.exists();
                           }

                           if (!existsExternal) {
                              this.owner.cacheService.setItemKeep(cacheKey, false);
                              modified = true;
                           }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           existsExternal = false;
                           if (haveExternal && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                              File externalFile = new File(this.owner.cacheService.getItemPath(cacheItem.filename));
                              existsExternal = externalFile.exists();
                           }

                           if (existsExternal) {
                              this.owner.cacheService.setItemKeep(cacheKey, true);
                           } else {
                              this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.NONE);
                           }

                           modified = true;
                        }

                        CacheItem.Status cacheStatus = cacheItem.status;
                        if (isWiFi && cacheStatus == CacheItem.Status.QUEUED) {
                           if (currentPlaylistItem.isDownloadable() && !currentPlaylistItem.type.isLiveStream()) {
                              this.owner.cacheService.downloadSimple(currentPlaylistItem.uri);
                           }
                        } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                           if (!isPlayingCurrent || !isCurrentItem) {
                              this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.STOPPED);
                              modified = true;
                           }
                        }
                     }

                     // Runs even for items without a cache entry, which gives the playing item its
                     // status entry.
                     if (isPlayingCurrent && isCurrentItem) {
                        if (this.owner.audioService.isPlaying()) {
                           if (this.owner.audioService.isStreaming()) {
                              this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.STREAMING);
                              modified = true;
                           } else {
                              this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.PLAYING);
                              modified = true;
                           }
                        } else if (this.owner.audioService.isPaused()) {
                           this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound service only the file checks run; playback marks are not touched.
               int n = this.owner.playlist.size();

               for(int i = 0; i < n && !this.isCancelled(); ++i) {
                  AudioItem currentPlaylistItem = this.owner.playlist.getItem(i);
                  if (currentPlaylistItem != null) {
                     String cacheKey = currentPlaylistItem.uri;
                     if (this.owner.cacheService.containsItem(cacheKey)) {
                        CacheItem cacheItem = this.owner.cacheService.getItem(cacheKey);
                        boolean existsExternal;
                        if (cacheItem.keep) {
                           existsExternal = false;
                           if (haveExternal && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                              File externalFile = new File(this.owner.cacheService.getItemPath(cacheItem.filename));
                              existsExternal = externalFile.exists();
                           }

                           if (!existsExternal) {
                              this.owner.cacheService.setItemKeep(cacheKey, false);
                              modified = true;
                           }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           existsExternal = false;
                           if (haveExternal && this.owner.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                              File externalFile = new File(this.owner.cacheService.getItemPath(cacheItem.filename));
                              existsExternal = externalFile.exists();
                           }

                           if (existsExternal) {
                              this.owner.cacheService.setItemKeep(cacheKey, true);
                           } else {
                              this.owner.cacheService.setItemStatus(cacheKey, CacheItem.Status.NONE);
                           }

                           modified = true;
                        }
                     }
                  }
               }
            }
         }

         return modified;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Rows are redrawn only when the pass finished without cancellation and changed at least one
       * entry.
       */
      @Override
      protected final void onPostExecute(Object status) {
         Boolean result = (Boolean)status;
         if (!this.isCancelled() && result) {
            if (this.owner.recyclerView != null) {
               RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }

      }
   }

   /**
    * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist with the stored
    * modes, sync it into the service, rebuild the list, start a cache pass and refresh the
    * indicators. The loaded path also saves the playlist and refreshes the controls, while the
    * expanded path stops the spinner. PLAYLIST_NOT_LOADED starts an expansion from resources, and
    * an expanding error or cancel stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isPlayingCurrent;
         Playlist.RepeatMode repeatMode;
         Playlist.PlayMode playlistMode;
         Playlist newPlaylist;
         if ("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // plays the one being replaced, and only then does the service get the new object.
            isPlayingCurrent = Audio530047.this.audioService != null && (Audio530047.this.audioService.getPlaylist() == null || Audio530047.this.audioService.getPlaylist().isSameAs(Audio530047.this.playlist));
            repeatMode = Audio530047.this.repeatMode();
            playlistMode = Audio530047.this.playlistMode();
            newPlaylist = Audio530047_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio530047.this.playlist = newPlaylist;
               Audio530047.this.playlist.repeatMode = repeatMode;
               Audio530047.this.playlist.playMode = playlistMode;
               Audio530047.this.syncServicePlaylist(Audio530047.this.playlist);
               Audio530047.this.refreshList();
               Audio530047.this.startCacheSync();
               Audio530047.this.updateShuffleIndicator(Audio530047.this.playlistMode());
               Audio530047.this.updateRepeatIndicator(Audio530047.this.repeatMode());
               // Writes the playlist back with the modes just applied, so the next load starts
               // from them.
               Audio530047.this.savePlaylist();
               if (isPlayingCurrent) {
                  Audio530047.this.audioService.setPlaylist(Audio530047.this.playlist);
                  Audio530047.this.audioService.startPosition = 0;
               }

               Audio530047.this.updateControls();
               if (Audio530047.this.audioService != null && Audio530047.this.isPlayingCurrent() && Audio530047.this.audioService.getState() == AudioService.State.Paused) {
                  Audio530047.this.startBlink();
               }
            }
         } else if ("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio530047.this.expandPlaylist();
         } else if ("com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            isPlayingCurrent = Audio530047.this.audioService != null && (Audio530047.this.audioService.getPlaylist() == null || Audio530047.this.audioService.getPlaylist().isSameAs(Audio530047.this.playlist));
            repeatMode = Audio530047.this.repeatMode();
            playlistMode = Audio530047.this.playlistMode();
            newPlaylist = Audio530047_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio530047.this.playlist = newPlaylist;
               Audio530047.this.playlist.repeatMode = repeatMode;
               Audio530047.this.playlist.playMode = playlistMode;
               Audio530047.this.syncServicePlaylist(Audio530047.this.playlist);
               Audio530047.this.refreshList();
               Audio530047.this.startCacheSync();
               Audio530047.this.updateShuffleIndicator(Audio530047.this.playlistMode());
               Audio530047.this.updateRepeatIndicator(Audio530047.this.repeatMode());
               if (isPlayingCurrent) {
                  Audio530047.this.audioService.setPlaylist(Audio530047.this.playlist);
                  Audio530047.this.audioService.startPosition = 0;
               }
            }

            Audio530047.this.stopRefreshing();
         } else if (!"com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.syvavio.zahrat_althaloth.Audio530047.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.syvavio.zahrat_althaloth.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws if the status extra is not a PlaylistStatus name; save and load
               // errors are ignored.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                  case CANCELLED_EXPANDING:
                     Audio530047.this.stopRefreshing();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   /**
    * Receives the ringtone service's result broadcasts, but neither outcome changes this screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.syvavio.zahrat_althaloth.SetRingtoneService.RINGTONE_SET".equals(action)) {
            if ("com.syvavio.zahrat_althaloth.SetRingtoneService.ERROR".equals(action)) {
            }
         }

      }
   }

   /**
    * Every broadcast is ignored unless the service plays this activity's playlist. State changes
    * set the buttons, blink, title and position, then redraw the rows. Position changes move the
    * seek bar, new now-playing text replaces the title, and an error message is shown as the
    * title. TRACK_CHANGED is filtered out without any action.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio530047.this.isPlayingCurrent()) {
            // nothing
         } else {
            if ("com.syvavio.zahrat_althaloth.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.STATE");
               // valueOf throws if the STATE extra is not an AudioService.State name.
               AudioService.State state = AudioService.State.valueOf(stateName);
               switch(state) {
                  case Paused:
                     Audio530047.this.updatePlayPauseButtons(false);
                     Audio530047.this.startBlink();
                     break;
                  case Playing:
                     Audio530047.this.updateControls();
                     Audio530047.this.updatePlayPauseButtons(true);
                     Audio530047.this.stopBlink();
                     break;
                  case Preparing:
                     if (Audio530047.this.audioService != null) {
                        String trackTitle = Audio530047.this.audioService.getNowPlayingText();
                        Audio530047.this.setTrackTitle(trackTitle);
                     }

                     Audio530047.this.updatePlayPauseButtons(true);
                     Audio530047.this.stopBlink();
                     if (Audio530047.this.seekBar != null) {
                        Audio530047.this.seekBar.setProgress(0);
                     }

                     Audio530047.this.setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     if (Audio530047.this.seekBar == null) {
                        Audio530047.this.seekBar = Audio530047.this.findViewById(R.id.seekbar);
                     }

                     if (Audio530047.this.seekBar != null) {
                        Audio530047.this.seekBar.setProgress(0);
                     }

                     Audio530047.this.setCurrentTimeText("0:00");
                     Audio530047.this.updatePlayPauseButtons(false);
                     Audio530047.this.stopBlink();
                     // Clears a real track title once playback stops but keeps the no_track text.
                     if (Audio530047.this.statusText != null && !Audio530047.this.statusText.equals(Audio530047.this.getString(R.string.no_track))) {
                        Audio530047.this.setTrackTitle("");
                     }
                     break;
                  default:
                     break;
               }

               RecyclerView.Adapter adapter = Audio530047.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.syvavio.zahrat_althaloth.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio530047.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.syvavio.zahrat_althaloth.extra.SEEK_POSITION", 0);
                  Audio530047.this.seekBar.setProgress(seekPosition);
                  String timeText = TimeFormat.format(seekPosition);
                  Audio530047.this.setCurrentTimeText(timeText);
               }
            } else if ("com.syvavio.zahrat_althaloth.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.NOW_PLAYING_TEXT");
               String titleText;
               // Empty text shows no_track. Text that arrives after a stop while a title is still
               // shown blanks the title, matching the Stopped handling above.
               if (nowPlayingText != null && nowPlayingText.length() != 0) {
                  titleText = nowPlayingText;
                  if (Audio530047.this.audioService != null && Audio530047.this.audioService.getState() == AudioService.State.Stopped && Audio530047.this.statusText != null && !Audio530047.this.statusText.equals(Audio530047.this.getString(R.string.no_track))) {
                     titleText = "";
                  }
               } else {
                  titleText = Audio530047.this.getString(R.string.no_track);
               }

               Audio530047.this.setTrackTitle(titleText);
            } else if (!"com.syvavio.zahrat_althaloth.broadcast.TRACK_CHANGED".equals(action) && "com.syvavio.zahrat_althaloth.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.syvavio.zahrat_althaloth.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio530047.this.setTrackTitle(errorMessage);
               }
            }

         }
      }
   }

   /**
    * Any cache status change redraws the rows; a LOADED broadcast also starts a new reconcile
    * pass, because the cache entries may have been replaced.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("com.syvavio.zahrat_althaloth.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
            Audio530047.this.startCacheSync();
         }

         RecyclerView.Adapter adapter = Audio530047.this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
