/*
 * Handles a package installer status broadcast: it opens the system confirmation screen when the
 * user must approve, and otherwise shows a long toast reporting success or failure.
 */
package com.renravel.grade6english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public class ApkInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status extra counts as failure, so it falls through to the error toast below.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm;
      if (Build.VERSION.SDK_INT >= 33) {
        confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      } else {
        @SuppressWarnings("deprecation")
        Intent legacy = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        confirm = legacy;
      }
      if (confirm != null) {
        // A receiver's context is not an activity, so starting one from it needs a new task.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirm);
      }
      return;
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, "学习天地更新完成。", Toast.LENGTH_LONG).show();
      return;
    }
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Toast.makeText(
      context,
      "安装没有完成" + (message == null ? "。" : "：" + message),
      Toast.LENGTH_LONG
    ).show();
  }
}
