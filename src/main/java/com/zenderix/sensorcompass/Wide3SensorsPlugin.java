/*
 * Exposes device sensors and background-upload controls to the web layer as a Capacitor plugin.
 * start registers this object as the listener for each available motion, magnetic, rotation and
 * ambient-temperature sensor. It also starts a five-second main-thread poll that reports battery
 * temperature when no ambient sensor exists, and both paths emit sensorData events. stop and
 * handleOnDestroy undo both. The upload methods share a SharedPreferences file, named by
 * Wide3BackgroundService, with that service: they write settings, read its status keys and send it
 * reschedule or send-now intents.
 */
package com.zenderix.sensorcompass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "Wide3Sensors")
public class Wide3SensorsPlugin extends Plugin implements SensorEventListener {
  /**
   * Null until load runs, and stays null if the system returns no sensor service; start and stop
   * check for that.
   */
  private SensorManager sensorManager;
  /**
   * Scratch buffers reused on every rotation-vector event: a 3x3 rotation matrix, and azimuth,
   * pitch and roll in radians.
   */
  private final float[] rotationMatrix = new float[9];
  private final float[] orientationAngles = new float[3];
  /**
   * Bound to the main looper, so the battery poll runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Set by start; while true the poll skips battery readings, leaving the ambient sensor as the
   * only temperature source.
   */
  private boolean ambientAvailable = false;

  /**
   * Reposts itself every 5000 ms whether or not it emitted anything, so it keeps running until
   * removed from the handler.
   */
  private final Runnable batteryPoll = new Runnable() {
    @Override
    public void run() {
      if (!ambientAvailable) {
        // Registering a null receiver returns the sticky battery intent without subscribing, or
        // null if there is none.
        Intent battery = getContext().registerReceiver(
            null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        if (battery != null) {
          // MIN_VALUE marks a missing extra; the extra is in tenths of a degree Celsius, so 312
          // becomes 31.2.
          int tenthCelsius = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
          if (tenthCelsius != Integer.MIN_VALUE) {
            JSObject data = new JSObject();
            data.put("timestamp", System.currentTimeMillis());
            data.put("type", "temperature");
            data.put("value", tenthCelsius / 10.0);
            data.put("source", "battery");
            notifyListeners("sensorData", data);
          }
        }
      }
      handler.postDelayed(this, 5000);
    }
  };

  @Override
  public void load() {
    sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Fails the call when load found no sensor service.
    if (sensorManager == null) {
      call.reject("Android SensorManager is unavailable");
      return;
    }

    // Each register call adds a name-to-boolean entry, so the resolved object tells the caller
    // which streams will arrive.
    JSObject availability = new JSObject();
    register(Sensor.TYPE_ACCELEROMETER, "accelerometer", availability);
    register(Sensor.TYPE_LINEAR_ACCELERATION, "linearAcceleration", availability);
    register(Sensor.TYPE_GYROSCOPE, "gyroscope", availability);
    register(Sensor.TYPE_MAGNETIC_FIELD, "magnetometer", availability);
    register(Sensor.TYPE_ROTATION_VECTOR, "orientation", availability);
    register(Sensor.TYPE_AMBIENT_TEMPERATURE, "ambientTemperature", availability);

    // The ambient sensor is looked up again here to steer the battery poll.
    ambientAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null;
    // Reported true regardless of sensors, since the battery poll is the fallback temperature
    // source.
    availability.put("temperature", true);

    // Removing before posting keeps a second start from running two poll loops; the first run is
    // immediate.
    handler.removeCallbacks(batteryPoll);
    handler.post(batteryPoll);

    call.resolve(availability);
  }

  /**
   * Records whether a default sensor of this type exists and, if so, subscribes to it at game
   * rate.
   */
  private void register(int type, String name, JSObject availability) {
    Sensor sensor = sensorManager.getDefaultSensor(type);
    boolean available = sensor != null;
    availability.put(name, available);
    if (available) {
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (sensorManager != null) {
      // Unregisters this listener from every sensor at once.
      sensorManager.unregisterListener(this);
    }
    handler.removeCallbacks(batteryPoll);
    call.resolve();
  }

  @PluginMethod
  public void openPortal(PluginCall call) {
    String url = call.getString("url");
    if (url == null) {
      call.reject("Missing url");
      return;
    }

    // The header map is captured by the WebView client and reused for every navigation it
    // intercepts; a missing id is left out rather than sent empty.
    Map<String, String> headers = new HashMap<>();
    String licenseId = call.getString("licenseId");
    String installationId = call.getString("installationId");
    if (licenseId != null) headers.put("x-license-id", licenseId);
    if (installationId != null) headers.put("x-installation-id", installationId);

    // Views and dialogs must be built on the UI thread; the call resolves there once the dialog is
    // shown.
    getActivity().runOnUiThread(() -> {
      Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_NoActionBar);
      WebView webView = new WebView(getActivity());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          String host = request.getUrl().getHost();
          // Navigations to other hosts return false, so the WebView loads them itself without the
          // headers; only the listed host and its subdomains are reloaded with them.
          if (host == null || !(host.equals("vendor.example") || host.endsWith(".vendor.example"))) return false;
          view.loadUrl(request.getUrl().toString(), headers);
          return true;
        }
      });
      dialog.setContentView(webView);
      // Stretches the dialog window to full screen in both directions.
      android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
      params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
      dialog.getWindow().setAttributes(params);
      // Reserve system-bar and camera-cutout space.
      android.view.View decorView = dialog.getWindow().getDecorView();
      decorView.setOnApplyWindowInsetsListener((view, insets) -> {
        android.graphics.Rect safe;
        // API 30 and later use typed insets. Older versions fall back to the system-window insets,
        // held in a Rect because android.graphics.Insets only exists from API 29.
        if (Build.VERSION.SDK_INT >= 30) {
          safe = insets.getInsets(
            android.view.WindowInsets.Type.systemBars()
              | android.view.WindowInsets.Type.displayCutout()
          ).toRect();
        } else {
          safe = new android.graphics.Rect(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom()
          );
        }
        // Padding the decor view keeps the content clear of the bars and the cutout.
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        // Consuming the insets stops child views from applying the same space again.
        return Build.VERSION.SDK_INT >= 30
          ? android.view.WindowInsets.CONSUMED
          : insets.consumeSystemWindowInsets();
      });
      dialog.setOnKeyListener((current, keyCode, event) -> {
        // Acting only on key-up handles each back press once; it walks the WebView history first
        // and dismisses only when none is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          if (webView.canGoBack()) {
            webView.goBack();
          } else {
            current.dismiss();
          }
          return true;
        }
        return false;
      });
      // Destroying the WebView on any dismissal releases it, whether back or another route closed
      // the dialog.
      dialog.setOnDismissListener(current -> webView.destroy());
      webView.loadUrl(url, headers);
      dialog.show();
      // Requested after show so the inset listener runs with the window attached.
      decorView.requestApplyInsets();
      call.resolve();
    });
  }

  @PluginMethod
  public void configureUpload(PluginCall call) {
    // Writes to the same preferences file the background service reads.
    SharedPreferences.Editor preferences = getContext()
      .getSharedPreferences(Wide3BackgroundService.PREFS, Context.MODE_PRIVATE)
      .edit();
    String licenseId = call.getString("licenseId");
    String installationId = call.getString("installationId");
    // Credentials are stored only as a pair; otherwise both are cleared.
    if (licenseId != null && installationId != null) {
      preferences.putString("license_id", licenseId).putString("installation_id", installationId);
    } else {
      preferences.remove("license_id").remove("installation_id");
    }
    // Fractional intervals are truncated, so 90000.7 becomes 90000; an absent interval keeps the
    // stored value.
    Double intervalMs = call.getDouble("intervalMs");
    if (intervalMs != null) {
      preferences.putLong("interval_ms", intervalMs.longValue());
    }
    // Always written: a missing flag becomes false, and equals guards against a null Boolean.
    preferences.putBoolean("random", Boolean.TRUE.equals(call.getBoolean("random", false)));
    // apply writes asynchronously, and the reschedule intent is sent right after.
    preferences.apply();
    Wide3BackgroundService.send(getContext(), Wide3BackgroundService.ACTION_RESCHEDULE);
    call.resolve();
  }

  @PluginMethod
  public void sendNow(PluginCall call) {
    String requestId = call.getString("requestId");
    if (requestId == null) {
      call.reject("Missing requestId");
      return;
    }
    // The request id travels as an intent extra and can later be compared with completedRequestId
    // from getUploadStatus.
    Intent intent = new Intent(getContext(), Wide3BackgroundService.class);
    intent.setAction(Wide3BackgroundService.ACTION_SEND_NOW);
    intent.putExtra("request_id", requestId);
    try {
      ContextCompat.startForegroundService(getContext(), intent);
    } catch (Exception error) {
      // Android may reject foreground-service starts outside an allowed context.
      call.reject("Could not start upload", error);
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void getUploadStatus(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(Wide3BackgroundService.PREFS, Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    // Keys never written report 0, an empty string or false.
    result.put("lastUpload", prefs.getLong("last_upload", 0));
    result.put("nextUploadAt", prefs.getLong("next_upload_at", 0));
    result.put("completedRequestId", prefs.getString("completed_request_id", ""));
    result.put("uploadSucceeded", prefs.getBoolean("upload_succeeded", false));
    result.put("completedUploadAt", prefs.getLong("completed_upload_at", 0));
    result.put("completedUploadSucceeded", prefs.getBoolean("completed_upload_succeeded", false));
    call.resolve(result);
  }

  @PluginMethod
  public void startBackground(PluginCall call) {
    // Starts the background service; the call resolves without waiting on it.
    Wide3BackgroundService.start(getContext());
    call.resolve();
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    JSObject data = new JSObject();
    data.put("timestamp", System.currentTimeMillis());

    // Unknown sensor types return early and emit nothing.
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        data.put("type", "accelerometer");
        putVector(data, event.values);
        break;
      case Sensor.TYPE_LINEAR_ACCELERATION:
        data.put("type", "linearAcceleration");
        putVector(data, event.values);
        break;
      case Sensor.TYPE_GYROSCOPE:
        data.put("type", "gyroscope");
        putVector(data, event.values);
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        data.put("type", "magnetometer");
        putVector(data, event.values);
        break;
      case Sensor.TYPE_AMBIENT_TEMPERATURE:
        data.put("type", "temperature");
        // A missing reading becomes 0.0 rather than failing.
        data.put("value", event.values.length > 0 ? event.values[0] : 0.0);
        data.put("source", "ambient");
        break;
      case Sensor.TYPE_ROTATION_VECTOR:
        // The rotation vector becomes a matrix, then azimuth, pitch and roll in radians; only the
        // azimuth is wrapped into 0 to 360, while pitch and roll keep their signs.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        data.put("type", "orientation");
        data.put("yaw", normalizeDegrees((float) Math.toDegrees(orientationAngles[0])));
        data.put("pitch", Math.toDegrees(orientationAngles[1]));
        data.put("roll", Math.toDegrees(orientationAngles[2]));
        break;
      default:
        return;
    }

    notifyListeners("sensorData", data);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Pads absent axes with 0.0 so every vector event carries x, y and z.
   */
  private void putVector(JSObject data, float[] values) {
    data.put("x", values.length > 0 ? values[0] : 0.0);
    data.put("y", values.length > 1 ? values[1] : 0.0);
    data.put("z", values.length > 2 ? values[2] : 0.0);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Each time the host activity resumes, the background service is sent the reschedule action.
    Wide3BackgroundService.send(getContext(), Wide3BackgroundService.ACTION_RESCHEDULE);
  }

  @Override
  protected void handleOnDestroy() {
    // Stops the poll and the sensor callbacks so neither fires after the plugin is torn down.
    handler.removeCallbacks(batteryPoll);
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    super.handleOnDestroy();
  }

  private float normalizeDegrees(float degrees) {
    // Java's % keeps the sign of the dividend, so adding 360 and taking % again maps any value
    // into [0, 360): -450 gives -90, then 270.
    return ((degrees % 360f) + 360f) % 360f;
  }
}
