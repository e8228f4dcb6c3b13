/*
 * Drives EnglishRealtimeBridge as the page would, through the interface MainActivity registers on
 * its WebView. A valid start is followed through to the foreground EnglishRealtimeKeepAliveService
 * it launches. The other tests show that a malformed session id, a page outside filesDir/web, or a
 * missing RECORD_AUDIO grant leaves no service started. The service is built from the captured
 * start intent, because Robolectric records started services rather than running them.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EnglishRealtimeBridgeTest {
  private static final String SESSION = "session-0001";

  private MainActivity activity;
  private Application application;
  private WebView webView;
  private EnglishRealtimeBridge bridge;
  private ServiceController<EnglishRealtimeKeepAliveService> service;

  @Before
  public void launch() {
    // setup runs create, start and resume, so onCreate has already copied the page, registered the
    // bridge and called loadUrl.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    application = activity.getApplication();
    // The WebView is the only child that MainActivity puts in the content view.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (EnglishRealtimeBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    // The permission is granted after setup, because onCreate only requests it.
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  @After
  public void endService() {
    // onDestroy clears the service's static session state for the next test.
    if (service != null) service.destroy();
  }

  @Test
  public void pageStartsAndStopsTheForegroundKeepAlive() throws Exception {
    bridge.startKeepAlive(SESSION);
    Intent start = shadowOf(application).getNextStartedService();
    assertEquals(EnglishRealtimeKeepAliveService.ACTION_START, start.getAction());
    // The manifest declares the media playback and microphone types that startForeground passes.
    ServiceInfo declared = application.getPackageManager().getServiceInfo(start.getComponent(), 0);
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      declared.getForegroundServiceType()
    );
    // Flags 0 and start id 1 stand for a first, ordinary start carrying the bridge's intent.
    service = Robolectric.buildService(EnglishRealtimeKeepAliveService.class, start).create().startCommand(0, 1);

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(161, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("english_realtime_background", notification.getChannelId());
    assertEquals("学习天地 · 实时AI课堂", notification.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // WakeLock exposes no getter for its level, so the flags field is read reflectively to confirm
    // a partial lock.
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
    assertTrue(EnglishRealtimeKeepAliveService.isSessionActive(SESSION));

    // Only the session that owns the service may stop it.
    bridge.stopKeepAlive("session-0002");
    assertNull(shadowOf(application).getNextStoppedService());
    bridge.stopKeepAlive(SESSION);
    Intent stop = shadowOf(application).getNextStoppedService();
    assertEquals(EnglishRealtimeKeepAliveService.class.getName(), stop.getComponent().getClassName());
    // The system then ends the service.
    service.destroy();
    service = null;
    assertFalse(lock.isHeld());
    assertFalse(EnglishRealtimeKeepAliveService.isSessionActive(SESSION));
  }

  @Test
  public void invalidIdsAndUntrustedPagesStartNothing() {
    // This gives 161 'a' characters, because every null char from new char[161] is replaced.
    String tooLong = new String(new char[161]).replace('\0', 'a');
    // The ids tried are null, a five-character id, a 161-character id, and ids containing a space
    // or a slash. session-0001 passes in the other tests.
    for (String id : new String[] {null, "short", tooLong, "session 0001", "session/0001"}) {
      bridge.startKeepAlive(id);
    }
    String web = new File(activity.getFilesDir(), "web").getAbsolutePath();
    // Each page sits near filesDir/web without being under it. They are a sibling directory whose
    // name only begins with web, a dot-dot path that climbs back out, and the right path served
    // over http instead of file.
    String[] pages = {
      "file://" + web + "2/index.html",
      "file://" + web + "/../index.html",
      "http://localhost" + web + "/index.html",
    };
    for (String page : pages) {
      webView.loadUrl(page);
      bridge.startKeepAlive(SESSION);
    }
    // A single assertion covers every attempt, so a start from any id or page in either loop fails
    // the test.
    assertNull(shadowOf(application).getNextStartedService());
  }

  @Test
  public void withoutRecordAudioNothingStarts() {
    shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
    bridge.startKeepAlive(SESSION);
    assertNull(shadowOf(application).getNextStartedService());
  }
}
