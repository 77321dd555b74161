package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Capacitor's BridgeActivity (its Android library is not served here): it creates each
 * registered plugin once, hands on the activity's lifecycle, and is the page's route into the plugins.
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin;
      try {
        plugin = pluginClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
      }
      plugin.activity = this;
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only resume, new intents and destroy reach the plugins in this stub; Capacitor's
    // BridgeActivity also passes on start, pause, stop and restart.
    for (Plugin plugin : plugins.values()) plugin.handleOnResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }

  /** The page's Capacitor.Plugins[pluginName][methodName](options): the returned call holds the answer. */
  public PluginCall call(String pluginName, String methodName, String options) throws Exception {
    PluginCall call = new PluginCall(new JSObject(options));
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException e) {
      // Answered below as not implemented.
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented");
      return call;
    }
    // The method runs synchronously on the caller's thread here; Capacitor runs plugin methods on
    // its own plugin thread.
    method.invoke(plugin, call);
    return call;
  }

  /** The page's Capacitor.Plugins[pluginName].addListener(eventName, listener). */
  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    plugins.get(pluginName).addListener(eventName, listener);
  }
}
