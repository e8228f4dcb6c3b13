/*
 * Exposes two JavaScript-callable methods that start and stop the realtime keep-alive service,
 * acting only while the WebView shows a file page inside the app's files/web directory. Both
 * sanitize the session ID on the calling thread, then run the caller check and the service call on
 * the UI thread.
 */
package com.renravel.grade6english;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.io.File;

final class EnglishRealtimeBridge {
  private final Activity activity;
  private final WebView webView;

  EnglishRealtimeBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public void startKeepAlive(String requestedSessionId) {
    String sessionId = EnglishRealtimeKeepAliveService.sanitizeSessionId(requestedSessionId);
    // JavaScript interface calls arrive on a background thread, while WebView.getUrl must be read
    // on the UI thread, hence the hop.
    activity.runOnUiThread(() -> {
      if (!isTrustedCaller() || sessionId.isEmpty()) return;
      // The service starts with the microphone foreground type, which recent Android versions
      // refuse without this permission.
      if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      Intent intent = new Intent(activity, EnglishRealtimeKeepAliveService.class)
        .setAction(EnglishRealtimeKeepAliveService.ACTION_START)
        .putExtra(EnglishRealtimeKeepAliveService.EXTRA_SESSION_ID, sessionId);
      try {
        ContextCompat.startForegroundService(activity, intent);
      } catch (RuntimeException ignored) {
      }
    });
  }

  @JavascriptInterface
  public void stopKeepAlive(String requestedSessionId) {
    String sessionId = EnglishRealtimeKeepAliveService.sanitizeSessionId(requestedSessionId);
    activity.runOnUiThread(() -> {
      if (!isTrustedCaller() || sessionId.isEmpty()) return;
      // A stop naming an older session leaves a newer one running.
      if (!EnglishRealtimeKeepAliveService.isSessionActive(sessionId)) return;
      try {
        activity.stopService(new Intent(activity, EnglishRealtimeKeepAliveService.class));
      } catch (RuntimeException ignored) {
      }
    });
  }

  private boolean isTrustedCaller() {
    if (webView == null) return false;
    String currentUrl = webView.getUrl();
    if (currentUrl == null || currentUrl.trim().isEmpty()) return false;

    try {
      Uri uri = Uri.parse(currentUrl);
      if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
      String path = uri.getPath();
      if (path == null) return false;
      // Canonical paths resolve ".." and symlinks, so a path escaping files/web fails; the
      // separator in the prefix test keeps a sibling such as files/web2 out.
      String currentPath = new File(path).getCanonicalPath();
      String allowedRoot = new File(activity.getFilesDir(), "web").getCanonicalPath();
      return currentPath.equals(allowedRoot) ||
        currentPath.startsWith(allowedRoot + File.separator);
    } catch (Exception ignored) {
      return false;
    }
  }
}
