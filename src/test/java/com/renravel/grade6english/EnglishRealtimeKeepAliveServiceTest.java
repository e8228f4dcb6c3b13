/*
 * Calls onStartCommand directly on a created service. The tests check how a new start replaces the
 * active session, and how the 25-minute expiry and the wake lock's own timeout end it. They also
 * check that a restart without a valid start stops the service.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EnglishRealtimeKeepAliveServiceTest {
  private static final String FIRST = "session-0001";
  private static final String SECOND = "session-0002";

  private ServiceController<EnglishRealtimeKeepAliveService> controller;
  private EnglishRealtimeKeepAliveService service;

  @Before
  public void create() {
    controller = Robolectric.buildService(EnglishRealtimeKeepAliveService.class).create();
    service = controller.get();
  }

  @After
  public void destroy() {
    // onDestroy clears the service's static session state for the next test.
    controller.destroy();
  }

  /**
   * Builds an explicit ACTION_START intent that carries the id in EXTRA_SESSION_ID.
   */
  private Intent start(String sessionId) {
    return new Intent(service, EnglishRealtimeKeepAliveService.class)
      .setAction(EnglishRealtimeKeepAliveService.ACTION_START)
      .putExtra(EnglishRealtimeKeepAliveService.EXTRA_SESSION_ID, sessionId);
  }

  @Test
  public void newStartReplacesTheSessionAndOnlyItsOwnExpiryEndsIt() {
    service.onStartCommand(start(FIRST), 0, 1);
    // FIRST starts at minute 0 and SECOND at minute 10, so FIRST's expiry falls at minute 25 and
    // SECOND's at minute 35.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    service.onStartCommand(start(SECOND), 0, 2);
    // A second start drops the first session at once instead of letting both run.
    assertFalse(EnglishRealtimeKeepAliveService.isSessionActive(FIRST));
    assertTrue(EnglishRealtimeKeepAliveService.isSessionActive(SECOND));

    // The first session's 25 minutes end here; the second keeps running.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    assertTrue(EnglishRealtimeKeepAliveService.isSessionActive(SECOND));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    assertFalse(EnglishRealtimeKeepAliveService.isSessionActive(SECOND));
    // The last expiry also takes the service out of the foreground and makes it stop itself.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void wakeLockTimesOutAfterTwentyFiveMinutes() {
    service.onStartCommand(start(FIRST), 0, 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // The clock moves without running the expiry task, so only the lock's own timeout acts.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(25));
    // The lock is still held at exactly 25 minutes and released one millisecond later, which pins
    // its timeout at 25 minutes.
    assertTrue(lock.isHeld());
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    assertFalse(lock.isHeld());
  }

  @Test
  public void restartWithoutAStartStopsTheService() {
    // Each of these ends the active session: a null intent, as the system passes on a restart, an
    // unknown action, and a start whose id is too short.
    Intent[] restarts = {null, new Intent("com.renravel.grade6english.action.OTHER"), start("short")};
    for (Intent restart : restarts) {
      // Each round starts FIRST again, so every restart is tested against an active session.
      service.onStartCommand(start(FIRST), 0, 1);
      service.onStartCommand(restart, 0, 2);
      assertFalse(EnglishRealtimeKeepAliveService.isSessionActive(FIRST));
    }
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
