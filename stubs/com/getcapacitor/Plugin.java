package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Stand-in for Capacitor's Plugin (its Android library is not served here): created and driven by BridgeActivity. */
public class Plugin {
  Activity activity;
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void load() {}

  /** The page's addListener(eventName, callback). */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    // Capacitor's addListener is a plugin method taking a PluginCall; this stub takes a plain
    // callback.
    listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) listener.accept(data);
  }

  protected void handleOnResume() {}

  protected void handleOnNewIntent(Intent intent) {}

  protected void handleOnDestroy() {}
}
