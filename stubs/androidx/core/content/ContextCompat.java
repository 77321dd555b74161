package androidx.core.content;

import android.content.Context;
import android.content.Intent;

/** Stand-in for androidx.core's ContextCompat (not on Maven Central): the members called, through the framework. */
public final class ContextCompat {
  private ContextCompat() {}

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }

  public static void startForegroundService(Context context, Intent intent) {
    // No fallback to startService below API 26, unlike androidx.
    context.startForegroundService(intent);
  }
}
