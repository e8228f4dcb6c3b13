/*
 * Shows the app in a single WebView with JavaScript on and exposes an EnglishRealtimeBridge to the
 * page. On first run it copies the bundled index.html into filesDir/web, then loads it from there.
 * The RECORD_AUDIO request is made after the page load has started, so the page comes up whether
 * or not the user grants it.
 */
package com.renravel.grade6english;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MainActivity extends Activity {
  /**
   * The page reaches the bridge as a global JavaScript object of this name, and the bridge tests
   * look the interface up by the same constant.
   */
  static final String BRIDGE_NAME = "EnglishRealtimeBridge";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // From target SDK 30 file:// pages load only with file access turned on.
    webView.getSettings().setAllowFileAccess(true);
    webView.addJavascriptInterface(new EnglishRealtimeBridge(this, webView), BRIDGE_NAME);
    setContentView(webView);

    // The bridge trusts only pages under filesDir/web, so the bundled page is served from there.
    File index = new File(new File(getFilesDir(), "web"), "index.html");
    // An existing copy is kept, so the asset is copied only when the file is absent.
    if (!index.isFile()) {
      copyBundledPage(index);
    }
    webView.loadUrl(Uri.fromFile(index).toString());

    // The bridge starts nothing without RECORD_AUDIO.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
    }
  }

  private void copyBundledPage(File index) {
    index.getParentFile().mkdirs();
    try (InputStream input = getAssets().open("web/index.html");
      OutputStream output = new FileOutputStream(index)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    } catch (IOException error) {
      throw new IllegalStateException("Bundled page could not be copied", error);
    }
  }
}
