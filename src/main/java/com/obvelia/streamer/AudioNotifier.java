/*
 * Builds and posts the media-playback notification for StreamService and keeps static flags for
 * whether it is shown and whether it last showed playing or paused. The constructor prepares the
 * actions, the delete and content intents and, from API 26, the channel; updateNotification then
 * builds each notification from the session's playback state and the service's metadata. A change
 * of playState goes through StreamService.postNotification, and a change to paused later sets the
 * service to PAUSED; an unchanged state just re-notifies id 1. Dismissing the notification through
 * Receiver, or calling hideNotification, sets the service to STOPPED.
 */
package com.obvelia.streamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import app.util.VerseRef;

import app.core.AppGlobals;
import app.core.DrawableRes2;
import app.core.ColorIds;
import app.core.StringIds;

import com.obvelia.ui.DialogHelper;

import app.util.Logger;

public class AudioNotifier {

  public static final String CHANNEL_ID = AppGlobals.getString(StringIds.CHANNEL_ID);
  public static final String[] UNSUPPORTED_MANUFACTURERS = { "huawei", "symphony teleca" };
  /**
   * Must stay below UNSUPPORTED_MANUFACTURERS: static fields initialize in order, and below API 23
   * the check loops over that array, which would still be null if this line came first.
   */
  public static final boolean USE_MEDIA_STYLE = isModernNotificationSupported();

  public static boolean isShowing;

  public static int playState = -1; // -1 (unknown), 0 (paused) or 1 (playing)

  public final StreamService service;
  public final MediaSessionCompat session;
  public final NotificationManager notificationManager;
  public final NotificationCompat.Action pauseAction, playAction;
  public final NotificationCompat.Action previousAction, nextAction;
  public final PendingIntent clearIntent, contentIntent;
  public final MediaStyle mediaStyle;

  public AudioNotifier(StreamService service, MediaSessionCompat session) {
    this.service = service;
    this.session = session;
    // Play and pause both send ACTION_PLAY_PAUSE; they differ only in icon and label, and
    // updateNotification picks one from the current playback state.
    pauseAction = new NotificationCompat.Action(android.R.drawable.ic_media_pause, AppGlobals.getString(StringIds.PAUSE),
      MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE));
    playAction = new NotificationCompat.Action(android.R.drawable.ic_media_play, AppGlobals.getString(StringIds.PLAY),
      MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE));
    previousAction = new NotificationCompat.Action(android.R.drawable.ic_media_previous, AppGlobals.getString(StringIds.PREVIOUS),
      MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    nextAction = new NotificationCompat.Action(android.R.drawable.ic_media_next, AppGlobals.getString(StringIds.NEXT),
      MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
    // Set as the delete intent, so dismissing the notification reaches Receiver and then
    // onNotificationCleared.
    clearIntent = PendingIntent.getBroadcast(service, 0,
      new Intent(service, Receiver.class).setAction("CLEARED"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    contentIntent = PendingIntent.getActivity(service, 0,
      new Intent(service, AppGlobals.mainActivityClass), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The compact view shows only action 0, the previous button; updateNotification swaps in a
    // style with indices 1 and 2 when USE_MEDIA_STYLE is true.
    mediaStyle = new MediaStyle()
      .setShowActionsInCompactView(0)
      .setMediaSession(session.getSessionToken());

    notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null)
      DialogHelper.reportFailure(41, StringIds.PLAYER_ERROR);

    // Channels exist only from API 26; the lookup skips creation when the channel already exists,
    // and IMPORTANCE_LOW posts without sound.
    if (AppGlobals.sdkInt >= 26) {
      if (notificationManager.getNotificationChannel(CHANNEL_ID) == null)
        notificationManager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, AppGlobals.getString(StringIds.CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW));
    }
  }

  public static void leaveForeground() {
    StreamService.setState(StreamService.PAUSED);
  }

  public static final void onNotificationCleared() {
    StreamService.setState(StreamService.STOPPED);
    playState = 0;
    isShowing = false;
  }

  /**
   * With -1 no update can match the stored value, so the next updateNotification takes the
   * StreamService.postNotification path rather than a plain notify.
   */
  public static void resetPlayState() {
    playState = -1;
  }

  public void hideNotification() {
    Logger.flush();
    notificationManager.cancel(1);
    onNotificationCleared();
  }

  /**
   * Does nothing while the service is idle or stopped, or when metadata or its description cannot
   * be built.
   */
  public void updateNotification(VerseRef vrl, boolean requested) {
    if (StreamService.getState() < StreamService.PAUSED) {
      Logger.warn("StreamService is not alive");
      return;
    }
    var mediaMetadata = service.buildMetadata(vrl, requested);
    if (mediaMetadata == null) {
      Logger.warn("mediaMetadata = null %s", new Throwable());
      return;
    }
    var description = mediaMetadata.getDescription();
    if (description == null) {
      Logger.warn("description = null %s", new Throwable());
      return;
    }

    var controller = session.getController();
    var playbackState = controller.getPlaybackState();
    // A missing playback state counts as STATE_NONE; only STATE_PLAYING gives playState 1, and
    // every other state, buffering included, gives 0.
    int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
    boolean playing = state == PlaybackStateCompat.STATE_PLAYING;
    int newPlayState = playing ? 1 : 0;
    // setContentIntent is called twice and the later contentIntent, opening the main activity, is
    // the one kept; setOngoing(playing) lets the user swipe the notification away only while not
    // playing, which fires clearIntent.
    NotificationCompat.Builder notification = new NotificationCompat.Builder(service, CHANNEL_ID)
      .setContentTitle(description.getTitle())
      .setContentText(description.getSubtitle())
      .setSubText(description.getDescription())
      .setLargeIcon(description.getIconBitmap())
      .setContentIntent(controller.getSessionActivity())
      .setDeleteIntent(clearIntent)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(previousAction).addAction(playing ? pauseAction : playAction).addAction(nextAction)
      .setContentIntent(contentIntent)
      .setStyle(mediaStyle)
      .setSmallIcon(DrawableRes2.SMALL_ICON)
      .setColorized(false)
      .setColor(AppGlobals.getColor(ColorIds.ACCENT))
      .setOngoing(playing);

    if (USE_MEDIA_STYLE)
      notification.setStyle(new MediaStyle().setShowActionsInCompactView(1, 2).setMediaSession(session.getSessionToken())); // middle button is a play/pause button

    Notification n = notification.build();
    // Example: going from paused (0) to playing (1) takes this branch once, and later track
    // changes while still playing use notify(1, n); on a change to paused, leaveForeground runs
    // 500 ms later.
    if (playState != newPlayState) {
      playState = newPlayState;
      StreamService.postNotification(n);

      if (!playing) // pause
        AppGlobals.handler.postDelayed(AudioNotifier::leaveForeground, 500);
    } else
      notificationManager.notify(1, n);
    isShowing = true;
  }

  public static int getPlayState() {
    return playState;
  }

  public static class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("CLEARED".equals(intent.getAction()))
        AudioNotifier.onNotificationCleared();
    }
  }

  /**
   * True on API 23 and above; below that, false when the lowercased manufacturer contains any
   * listed string.
   */
  public static final boolean isModernNotificationSupported() {
    if (AppGlobals.sdkInt >= 23)
      return true;

    for (String maker : UNSUPPORTED_MANUFACTURERS) {
      if (Build.MANUFACTURER.toLowerCase().contains(maker))
        return false;
    }
    return true;
  }
}
