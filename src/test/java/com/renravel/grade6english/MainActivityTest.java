/*
 * Checks under Robolectric that the app's launcher intent resolves to MainActivity, and that the
 * activity, once set up, has written web/index.html into its files directory, loads it in a
 * WebView and registers an EnglishRealtimeBridge under BRIDGE_NAME.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherStartsTheBundledPageWithTheBridge() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The launch intent is resolved from the manifest, so this fails if another activity holds the
    // launcher entry.
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    File index = new File(new File(activity.getFilesDir(), "web"), "index.html");
    assertTrue(index.isFile());
    // Assumes the WebView is the first child of the content frame.
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file://" + index.getAbsolutePath(), webView.getUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) instanceof EnglishRealtimeBridge);
  }
}
