/*
 * Session ID and running flag live in static volatile fields, which the bridge reads through
 * isSessionActive. A start intent with ACTION_START and a valid ID records the session, posts the
 * ongoing notification, takes a timed partial wake lock and schedules an expiry; any other intent
 * tears everything down. Both stopKeepAlive and onDestroy clear the static state, so
 * isSessionActive turns false after either.
 */
package com.renravel.grade6english;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Short-lived foreground service that keeps a realtime English session alive
 * while the screen is locked, shown through an ongoing notification.
 */
public final class EnglishRealtimeKeepAliveService extends Service {
  public static final String ACTION_START = "com.renravel.grade6english.action.START_REALTIME_KEEPALIVE";
  public static final String EXTRA_SESSION_ID = "session_id";

  private static final String CHANNEL_ID = "english_realtime_background";
  private static final int NOTIFICATION_ID = 161;
  /**
   * 25 minutes, 1,500,000 ms; used both as the wake-lock timeout and as the expiry delay, so the
   * lock lapses even if the expiry task never runs.
   */
  private static final long MAX_KEEPALIVE_MS = 25L * 60L * 1000L;
  private static volatile boolean running = false;
  private static volatile String activeSessionId = "";

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wakeLock;
  private Runnable expiryTask;

  public static boolean isSessionActive(String sessionId) {
    String safe = sanitizeSessionId(sessionId);
    return running && !safe.isEmpty() && safe.equals(activeSessionId);
  }

  static String sanitizeSessionId(String value) {
    String safe = String.valueOf(value == null ? "" : value).trim();
    // After trimming, IDs must be 8 to 160 characters of letters, digits, dot, underscore, colon
    // or hyphen; " session-1234 " becomes "session-1234" and "abc" becomes empty.
    if (safe.length() < 8 || safe.length() > 160 || !safe.matches("[A-Za-z0-9._:-]+")) {
      return "";
    }
    return safe;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // On Android O and later a channel must exist before the notification is posted through
    // startForeground.
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || !ACTION_START.equals(intent.getAction())) {
      stopKeepAlive();
      return START_NOT_STICKY;
    }
    String sessionId = sanitizeSessionId(intent.getStringExtra(EXTRA_SESSION_ID));
    if (sessionId.isEmpty()) {
      stopKeepAlive();
      return START_NOT_STICKY;
    }
    // A new start replaces the active ID, wake lock and expiry of any earlier session.
    activeSessionId = sessionId;
    running = true;
    startForegroundSession();
    acquireWakeLock();
    scheduleExpiry(sessionId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void startForegroundSession() {
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launchIntent == null) {
      launchIntent = new Intent(this, MainActivity.class);
    }
    // Brings an existing activity to the front instead of stacking a new copy.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents from Android S on.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      0,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("学习天地 · 实时AI课堂")
      .setContentText("锁屏后实时对话仍在继续")
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE);
    // The microphone type exists from Android R; earlier versions pass no type.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      : 0;
    ServiceCompat.startForeground(this, NOTIFICATION_ID, builder.build(), type);
  }

  private void acquireWakeLock() {
    releaseWakeLock();
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager == null) return;
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "LearningTiandi:RealtimeKeepAlive"
    );
    // Not reference-counted, so one release frees the lock however many times it was acquired.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(MAX_KEEPALIVE_MS);
  }

  private void scheduleExpiry(String sessionId) {
    if (expiryTask != null) {
      mainHandler.removeCallbacks(expiryTask);
    }
    expiryTask = () -> {
      // The task captures its own ID and stops only when that session is still the active one.
      if (sessionId.equals(activeSessionId)) {
        stopKeepAlive();
      }
    };
    mainHandler.postDelayed(expiryTask, MAX_KEEPALIVE_MS);
  }

  @SuppressWarnings("deprecation")
  private void stopKeepAlive() {
    if (expiryTask != null) {
      mainHandler.removeCallbacks(expiryTask);
    }
    expiryTask = null;
    releaseWakeLock();
    activeSessionId = "";
    running = false;
    // STOP_FOREGROUND_REMOVE exists from Android N; both branches remove the notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } else {
      stopForeground(true);
    }
    stopSelf();
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      try {
        wakeLock.release();
      } catch (Exception ignored) {
      }
    }
    wakeLock = null;
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "实时AI课堂后台运行",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("用于锁屏时保持实时AI课堂连接");
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
  }

  @Override
  public void onDestroy() {
    // Reached through stopService from the bridge as well as after stopKeepAlive, so the static
    // state is cleared here too.
    if (expiryTask != null) {
      mainHandler.removeCallbacks(expiryTask);
    }
    expiryTask = null;
    releaseWakeLock();
    activeSessionId = "";
    running = false;
    super.onDestroy();
  }
}
