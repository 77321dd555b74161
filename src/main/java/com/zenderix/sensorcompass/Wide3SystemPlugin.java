/*
 * Capacitor plugin that, on load and on every new intent, looks for an update version extra on the
 * intent. If the APK downloaded for that version exists, it opens that APK in the package
 * installer through a FileProvider content Uri.
 */
package com.zenderix.sensorcompass;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Wide3System")
public class Wide3SystemPlugin extends Plugin {
  @Override
  public void load() {
    // The app may be launched from the "New version available" notification.
    installUpdate(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    installUpdate(intent);
  }

  /** Hands the APK that Wide3BackgroundService downloaded for the intent's version to the package installer. */
  private void installUpdate(Intent intent) {
    String version = intent != null ? intent.getStringExtra(Wide3BackgroundService.EXTRA_INSTALL_UPDATE) : null;
    if (version == null) return;
    File apk = Wide3BackgroundService.updateFile(getContext(), version);
    if (!apk.exists()) return;
    // Throws IllegalArgumentException when the file lies under no root that the provider declares
    // for this authority.
    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(uri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content Uri.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(install);
  }
}
