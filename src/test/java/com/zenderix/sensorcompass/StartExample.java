/*
 * A runnable walk-through: with an accelerometer and a battery temperature in place, it launches
 * MainActivity against a VendorApiStandIn. It then calls start, configureUpload, sendNow and
 * getUploadStatus through the bridge and prints each answer. The service intents those calls queue
 * run only when runStartedServices drains Robolectric's queue. One controller carries the service
 * across runs, so the readings it gathered are there for the upload. Wide3BackgroundServiceTest
 * reuses runStartedServices and idle.
 */
package com.zenderix.sensorcompass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import vendorapi.VendorApiStandIn;

/**
 * The README's start: Robolectric plays Android and launches MainActivity; this plays the web page,
 * calling Wide3Sensors through the bridge, with the vendor's API stood in for on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
    try (VendorApiStandIn api = new VendorApiStandIn()) {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      activity.addListener("Wide3Sensors", "sensorData", data -> System.out.println("sensorData event: " + data));
      print("start", activity.call("Wide3Sensors", "start", "{}"));
      print("configureUpload", activity.call("Wide3Sensors", "configureUpload",
          "{\"licenseId\":\"LIC-1\",\"installationId\":\"INST-1\",\"intervalMs\":60000,\"random\":false}"));
      // Runs the reschedules queued by launch and configureUpload, creating the service on the
      // first.
      ServiceController<Wide3BackgroundService> service = runStartedServices(app, null);
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.1f, 0.2f, 9.8f}).build());
      // Idling lets the accelerometer event reach the page listener and be printed.
      shadowOf(Looper.getMainLooper()).idle();
      print("sendNow", activity.call("Wide3Sensors", "sendNow", "{\"requestId\":\"req-1\"}"));
      // Passing the controller sends the send-now intent to the service that has been running
      // since the first run.
      runStartedServices(app, service);
      print("getUploadStatus", activity.call("Wide3Sensors", "getUploadStatus", "{}"));
      System.out.println("API stand-in received: " + api.uploads);
      service.destroy();
    }
  }

  /** Android runs the service for the intents that the page's calls sent; then its upload thread idles. */
  static ServiceController<Wide3BackgroundService> runStartedServices(Application app, ServiceController<Wide3BackgroundService> service) {
    // Drains the queue, so every intent sent since the last call runs, oldest first.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // Only the first intent builds and creates the service; later ones go to the same instance
      // through withIntent.
      service = service == null ? Robolectric.buildService(Wide3BackgroundService.class, intent).create() : service.withIntent(intent);
      service.startCommand(0, 1);
    }
    // Duration.ZERO runs only what is already due on the upload thread, without moving its clock.
    idle("wide3-upload", Duration.ZERO);
    return service;
  }

  /** Advances the clock and runs what is due on the service's thread of that name. */
  static void idle(String threadName, Duration duration) {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Only live threads of that name are advanced; with none, the call does nothing.
      if (looper.getThread().getName().equals(threadName) && looper.getThread().isAlive()) shadowOf(looper).idleFor(duration);
    }
  }

  private static void print(String method, PluginCall call) {
    // A rejected call has no result, so its error message is printed.
    System.out.println(method + " -> " + (call.getResult() != null ? call.getResult() : "rejected: " + call.getErrorMessage()));
  }
}
