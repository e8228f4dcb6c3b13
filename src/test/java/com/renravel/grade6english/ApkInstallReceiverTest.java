/*
 * Feeds ApkInstallReceiver the status intents that a PackageInstaller session would send. A
 * pending user action must launch the supplied confirm screen, and a finished install must report
 * its outcome in a toast. Robolectric's shadows record started activities and toasts, so each
 * result can be read back after the call.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * Calls onReceive directly instead of sending a broadcast, so no intent filter is involved and
   * the result is visible as soon as the call returns.
   */
  private void receive(Intent status) {
    new ApkInstallReceiver().onReceive(application, status);
  }

  @Test
  public void pendingUserActionOpensTheConfirmScreenInANewTask() throws Exception {
    // The manifest registers the receiver that the installer session reports to.
    application.getPackageManager().getReceiverInfo(new ComponentName(application, ApkInstallReceiver.class), 0);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    receive(new Intent()
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    Intent started = shadowOf(application).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    // The receiver starts the activity from outside an activity context, so the confirm intent
    // must carry FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void pendingUserActionWithoutConfirmIntentDoesNothing() {
    // Without EXTRA_INTENT there is nothing to open, and this case also shows no toast.
    receive(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
    assertNull(shadowOf(application).getNextStartedActivity());
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void finishedInstallShowsItsOutcome() {
    // Each row pairs a status intent with the expected toast. The storage failure appends its
    // EXTRA_STATUS_MESSAGE to the failure text. An abort, and an intent with no status at all,
    // both get the plain failure text.
    Object[][] cases = {
      {new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), "学习天地更新完成。"},
      {
        new Intent()
          .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
          .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "存储空间不足"),
        "安装没有完成：存储空间不足",
      },
      {new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED), "安装没有完成。"},
      {new Intent(), "安装没有完成。"},
    };
    for (Object[] outcome : cases) {
      receive((Intent) outcome[0]);
      assertEquals(outcome[1], ShadowToast.getTextOfLatestToast());
    }
  }
}
