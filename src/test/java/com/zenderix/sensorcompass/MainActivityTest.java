/*
 * Robolectric tests that launch MainActivity and call the Wide3Sensors plugin as the page would,
 * through call and addListener. launch sets up a fresh activity for each test, records every
 * sensorData event and keeps the sensor manager's shadow, so a test can add sensors, start the
 * plugin and inject readings. Asserts then read call results, the recorded events, the upload
 * preferences and the services or activities that Robolectric saw started. Work the plugin posts
 * reaches the events only after the main looper is idled, so tests idle it before reading them.
 */
package com.zenderix.sensorcompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The app as it starts: Robolectric launches MainActivity, and the tests play the page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds every sensorData event in emission order, and the tests index it by position.
   */
  private final List<JSObject> events = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private ShadowSensorManager sensors;

  @Before
  public void launch() {
    // setup runs create, start and resume, so any service start caused by resume is queued before
    // a test begins; tests that check their own starts clear the queue first.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Registered after setup, so only events from calls that a test makes are recorded.
    activity.addListener("Wide3Sensors", "sensorData", events::add);
    sensors = shadowOf(activity.getSystemService(SensorManager.class));
  }

  private PluginCall page(String method, String options) throws Exception {
    // Returns the call itself, so a test can read its result or, after a reject, its error
    // message.
    return activity.call("Wide3Sensors", method, options);
  }

  private Sensor addSensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    sensors.addSensor(sensor);
    return sensor;
  }

  private SharedPreferences uploadPrefs() {
    return app.getSharedPreferences(Wide3BackgroundService.PREFS, Context.MODE_PRIVATE);
  }

  private void assertServiceStarted(String action) {
    // Takes the oldest queued start, so repeated calls check successive starts; with nothing
    // queued this returns null and the next line throws.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(Wide3BackgroundService.class.getName(), started.getComponent().getClassName());
    assertEquals(action, started.getAction());
  }

  @Test
  public void startLoadsThePluginsAndHandsThemTheLifecycle() throws Exception {
    // Resume asked the service to reschedule, which starts it.
    assertServiceStarted(Wide3BackgroundService.ACTION_RESCHEDULE);
    // lastUpload is present even before any upload has been stored.
    assertTrue(page("getUploadStatus", "{}").getResult().has("lastUpload"));
    addSensor(Sensor.TYPE_ACCELEROMETER);
    page("start", "{}");
    assertFalse(sensors.getListeners().isEmpty());
    // Taking the activity down must remove the listeners that start registered.
    controller.pause().stop().destroy();
    assertTrue(sensors.getListeners().isEmpty());
  }

  @Test
  public void startReportsAvailabilityAndEmitsSensorData() throws Exception {
    Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
    // Sticky, so the battery state is still there when the plugin asks for it after the broadcast.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    JSObject availability = page("start", "{}").getResult();
    assertTrue(availability.getBoolean("accelerometer"));
    // No gyroscope was added, so it reads false, while temperature is true from the battery alone.
    assertFalse(availability.getBoolean("gyroscope"));
    assertTrue(availability.getBoolean("temperature"));

    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
    // A quarter turn about z: the azimuth is -90 degrees, folded to 270.
    float half = (float) Math.sqrt(0.5);
    // The values are x, y, z and w of a unit quaternion; z = w = sqrt(0.5) is a rotation of 90
    // degrees about z.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0, 0, half, half}).build());
    // Idling runs what the plugin posted to the main looper before the events are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("accelerometer", events.get(0).getString("type"));
    assertEquals(3, events.get(0).getDouble("z"), 0);
    assertEquals("orientation", events.get(1).getString("type"));
    assertEquals(270, events.get(1).getDouble("yaw"), 0.01);
    // Without an ambient sensor the battery stands in: 312 tenths are 31.2 degrees.
    assertEquals("battery", events.get(2).getString("source"));
    assertEquals(31.2, events.get(2).getDouble("value"), 1e-9);
  }

  @Test
  public void ambientTemperatureReplacesTheBattery() throws Exception {
    Sensor ambient = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    page("start", "{}");
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ambient, new float[] {21.5f}).build());
    // Ten seconds gives a battery poll time to run, yet only the ambient reading arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(1, events.size());
    assertEquals("ambient", events.get(0).getString("source"));
    assertEquals(21.5, events.get(0).getDouble("value"), 0);
  }

  @Test
  public void startRejectsWithoutSensorManager() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class);
    ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.SENSOR_SERVICE);
    activity = controller.setup().get();
    assertEquals("Android SensorManager is unavailable", page("start", "{}").getErrorMessage());
  }

  @Test
  public void stopUnregistersTheSensorsAndEndsTheBatteryPoll() throws Exception {
    addSensor(Sensor.TYPE_GYROSCOPE);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
    page("start", "{}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // The gyroscope got no event, so both events come from the battery poll within these five
    // seconds.
    assertEquals(2, events.size());
    assertTrue(page("stop", "{}").getResult() != null);
    assertTrue(sensors.getListeners().isEmpty());
    // Twenty more seconds with no new event shows that stop ended the poll as well as the
    // listeners.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(2, events.size());
  }

  @Test
  public void openPortalShowsTheUrlWithTheIdHeaders() throws Exception {
    assertEquals("Missing url", page("openPortal", "{}").getErrorMessage());
    page("openPortal", "{\"url\":\"https://app.vendor.example/portal\",\"licenseId\":\"L1\",\"installationId\":\"I1\"}");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The WebView is the first child of the dialog's content view.
    WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://app.vendor.example/portal", shadowOf(webView).getLastLoadedUrl());
    // The first load already carries the licence header.
    assertEquals("L1", shadowOf(webView).getLastAdditionalHttpHeaders().get("x-license-id"));

    // Links to the vendor's hosts get the headers again; other hosts load without them.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://vendor.example/help")));
    assertEquals("I1", shadowOf(webView).getLastAdditionalHttpHeaders().get("x-installation-id"));
    // xvendor.example only ends in the vendor's name and is not one of its hosts; false lets the
    // WebView load it itself.
    assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://xvendor.example/")));

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    shadowOf(webView).setCanGoBack(true);
    // With history, Back goes back in the WebView and leaves the dialog open.
    dialog.dispatchKeyEvent(back);
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    // Without history, the same key closes the dialog.
    dialog.dispatchKeyEvent(back);
    assertFalse(dialog.isShowing());
    // Idling first lets any work posted on dismissal run before destroy is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }

  /**
   * Every method of the proxy returns the parsed Uri, so getUrl gives that address; a method with
   * another return type would throw ClassCastException.
   */
  private static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  @Test
  public void configureUploadStoresTheSettingsAndReschedules() throws Exception {
    // Drops the start from launch, so the next queued start is the one this call caused.
    shadowOf(app).clearStartedServices();
    page("configureUpload", "{\"licenseId\":\"L1\",\"installationId\":\"I1\",\"intervalMs\":1500.9,\"random\":true}");
    assertEquals("L1", uploadPrefs().getString("license_id", null));
    assertEquals("I1", uploadPrefs().getString("installation_id", null));
    // 1500.9 is stored as 1500: the fraction is dropped.
    assertEquals(1500, uploadPrefs().getLong("interval_ms", 0));
    assertTrue(uploadPrefs().getBoolean("random", false));
    assertServiceStarted(Wide3BackgroundService.ACTION_RESCHEDULE);

    // Credentials are kept only as a pair; an omitted interval keeps the stored one.
    page("configureUpload", "{\"licenseId\":\"L2\"}");
    assertFalse(uploadPrefs().contains("license_id"));
    assertFalse(uploadPrefs().contains("installation_id"));
    assertEquals(1500, uploadPrefs().getLong("interval_ms", 0));
    // random was omitted and reads back false, unlike the omitted interval, which kept 1500.
    assertFalse(uploadPrefs().getBoolean("random", true));
  }

  @Test
  public void sendNowAsksTheServiceToUpload() throws Exception {
    shadowOf(app).clearStartedServices();
    assertEquals("Missing requestId", page("sendNow", "{}").getErrorMessage());
    page("sendNow", "{\"requestId\":\"r1\"}");
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(Wide3BackgroundService.ACTION_SEND_NOW, started.getAction());
    // The request id reaches the service as the request_id extra.
    assertEquals("r1", started.getStringExtra("request_id"));
  }

  @Test
  public void getUploadStatusAnswersTheStoredOutcome() throws Exception {
    JSObject empty = page("getUploadStatus", "{}").getResult();
    // With nothing stored, nextUploadAt is 0 and completedRequestId is an empty string rather than
    // null.
    assertEquals(0, empty.getLong("nextUploadAt"));
    assertEquals("", empty.getString("completedRequestId"));
    // apply updates the in-memory preferences at once, so the next call reads these values.
    uploadPrefs().edit().putLong("last_upload", 5).putLong("next_upload_at", 6).putString("completed_request_id", "r1")
        .putBoolean("upload_succeeded", true).putLong("completed_upload_at", 7).putBoolean("completed_upload_succeeded", true).apply();
    JSObject status = page("getUploadStatus", "{}").getResult();
    assertEquals(5, status.getLong("lastUpload"));
    assertEquals(6, status.getLong("nextUploadAt"));
    assertEquals("r1", status.getString("completedRequestId"));
    assertTrue(status.getBoolean("uploadSucceeded"));
    assertEquals(7, status.getLong("completedUploadAt"));
    assertTrue(status.getBoolean("completedUploadSucceeded"));
  }

  @Test
  public void startBackgroundStartsTheService() throws Exception {
    shadowOf(app).clearStartedServices();
    page("startBackground", "{}");
    // startBackground sends a start with no action, unlike configureUpload's reschedule.
    assertServiceStarted(null);
  }

  @Test
  public void tappingTheUpdateNoticeHandsTheApkToTheInstaller() throws Exception {
    File apk = Wide3BackgroundService.updateFile(app, "1.1");
    apk.getParentFile().mkdirs();
    byte[] bytes = {'P', 'K', 3, 4};
    // The four bytes are written where updateFile puts that version's APK, so the plugin finds a
    // file to hand over.
    Files.write(apk.toPath(), bytes);
    Intent tap = new Intent(app, MainActivity.class).putExtra(Wide3BackgroundService.EXTRA_INSTALL_UPDATE, "1.1");
    // Launching with the tap intent lets load find the extra on the activity's intent.
    controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
    Intent install = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Opening the content Uri through the resolver goes through FileProvider.openFile and must
    // give back the written bytes.
    try (InputStream input = app.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(bytes, input.readAllBytes());
    }
    // With no APK for the version, nothing starts.
    controller.newIntent(new Intent(tap).putExtra(Wide3BackgroundService.EXTRA_INSTALL_UPDATE, "9.9"));
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    // The first tap, sent again through newIntent, offers the same Uri as at launch.
    controller.newIntent(tap);
    assertEquals(install.getData(), shadowOf(controller.get()).getNextStartedActivity().getData());
  }
}
