/*
 * Tests of Wide3BackgroundService as the app drives it: page calls the Wide3Sensors plugin through
 * MainActivity, then runs every service intent that call queued on one controller kept across
 * calls. Each test gets a fresh VendorApiStandIn, which records uploads and pings and can offer an
 * update archive; close destroys the service, if still alive, before closing it. launch clears the
 * start caused by activity setup, so the first page call creates the service. Work on the
 * service's ping and upload threads runs only when StartExample.idle advances their loopers.
 */
package com.zenderix.sensorcompass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import vendorapi.VendorApiStandIn;

/**
 * The service as the app starts it: the page's calls go through MainActivity, and the intents they send
 * are run by Robolectric's service controller, against the stand-in of the vendor's API.
 */
@RunWith(RobolectricTestRunner.class)
public class Wide3BackgroundServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private VendorApiStandIn api;
  private MainActivity activity;
  private ServiceController<Wide3BackgroundService> service;

  @Before
  public void launch() throws Exception {
    api = new VendorApiStandIn();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(app).clearStartedServices();
  }

  @After
  public void close() {
    // Destroying releases the service's wake lock and listeners before the next test; a test that
    // destroys the service itself sets the field to null.
    if (service != null) service.destroy();
    api.close();
  }

  /** The page calls Wide3Sensors, and Android runs the service for each intent that the call sends. */
  private void page(String method, String options) throws Exception {
    activity.call("Wide3Sensors", method, options);
    // The controller is kept so later intents reach the same running service.
    service = StartExample.runStartedServices(app, service);
  }

  private SharedPreferences uploadPrefs() {
    return app.getSharedPreferences(Wide3BackgroundService.PREFS, Context.MODE_PRIVATE);
  }

  private void sendEvent(int type, float... values) {
    ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    // Uses the first sensor of that type, so sensor must have added one first.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getSensorList(type).get(0), values).build());
  }

  private static Sensor sensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
    return sensor;
  }

  @Test
  public void runsInTheForegroundUntilDestroyed() throws Exception {
    sensor(Sensor.TYPE_ACCELEROMETER);
    page("startBackground", "{}");
    Wide3BackgroundService running = service.get();
    assertEquals(1001, shadowOf(running).getLastForegroundNotificationId());
    // Without a location permission the type is special use alone.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, running.getForegroundServiceType());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    // The reference is kept to check that destroy releases it.
    assertTrue(wakeLock.isHeld());
    ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    // The service object is itself the sensor listener.
    assertTrue(sensors.hasListener(running));

    // With a location permission and the app in front, a reschedule adds the location type.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // An empty configureUpload still sends a reschedule, and that reschedule re-evaluates the
    // foreground type.
    page("configureUpload", "{}");
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, running.getForegroundServiceType());
    LocationManager location = app.getSystemService(LocationManager.class);
    assertTrue(shadowOf(location).getLocationUpdateListeners().contains(running));

    service.destroy();
    // Cleared so close does not destroy the service a second time.
    service = null;
    assertFalse(wakeLock.isHeld());
    assertFalse(sensors.hasListener(running));
    assertFalse(shadowOf(location).getLocationUpdateListeners().contains(running));
    // destroy also clears the static running flag.
    assertFalse(Wide3BackgroundService.running);
  }

  @Test
  public void sendNowUploadsTheReadingsAndStoresTheOutcome() throws Exception {
    for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION}) sensor(type);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    page("configureUpload", "{\"licenseId\":\"L1\",\"installationId\":\"I1\",\"intervalMs\":1000}");
    // Taken after the call, so the one-second tolerance covers the time since scheduling; the
    // requested 1000 ms became 30000.
    long scheduledFrom = System.currentTimeMillis();
    // The interval is never under 30 s.
    assertEquals(30000, uploadPrefs().getLong("next_upload_at", 0) - scheduledFrom, 1000);
    sendEvent(Sensor.TYPE_MAGNETIC_FIELD, 3, 4, 0);
    sendEvent(Sensor.TYPE_GYROSCOPE, 1, 0, 0);
    float half = (float) Math.sqrt(0.5);
    sendEvent(Sensor.TYPE_ROTATION_VECTOR, 0, 0, half, half);
    sendEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
    page("sendNow", "{\"requestId\":\"r1\"}");

    assertEquals(1, api.uploads.size());
    JSONObject envelope = api.uploads.get(0);
    assertEquals("L1", envelope.getString("license_id"));
    assertEquals("I1", envelope.getString("installation_id"));
    JSONObject data = envelope.getJSONObject("data");
    assertTrue(data.has("start_timestamp") && data.has("stop_timestamp"));
    // The field (3, 4, 0) has magnitude 5, reported as mag.I.
    assertEquals(5, data.getJSONObject("mag").getDouble("I"), 1e-6);
    // 1 rad/s about x appears as 57.29578, so gyroscope rates are uploaded in degrees per second.
    assertEquals(57.29578, data.getJSONObject("gyro").getDouble("x"), 1e-4);
    assertEquals(270, data.getJSONObject("incl").getDouble("yaw"), 0.01);
    // The quarter turn about z gives yaw 270, and comp carries the same heading.
    assertEquals(270, data.getDouble("comp"), 0.01);
    assertEquals(9.81, data.getJSONObject("acc").getDouble("z"), 1e-6);
    // Linear acceleration was added but got no event, so lin is left out.
    assertFalse(data.has("lin"));
    // The battery's 312 tenths of a degree, since no ambient sensor was added.
    assertEquals(31.2, data.getDouble("temp"), 1e-9);
    assertEquals("r1", uploadPrefs().getString("completed_request_id", null));
    assertTrue(uploadPrefs().getBoolean("upload_succeeded", false));
    assertTrue(uploadPrefs().getBoolean("completed_upload_succeeded", false));
    assertTrue(uploadPrefs().getLong("last_upload", 0) > 0);
  }

  @Test
  public void uploadsThatCannotSucceedAreStoredAsFailed() throws Exception {
    // Without both ids nothing is sent, and no completed upload is recorded.
    page("sendNow", "{\"requestId\":\"r1\"}");
    assertEquals("r1", uploadPrefs().getString("completed_request_id", null));
    assertFalse(uploadPrefs().getBoolean("upload_succeeded", true));
    assertFalse(uploadPrefs().contains("completed_upload_at"));

    // The server refuses an empty licence id.
    page("configureUpload", "{\"licenseId\":\"\",\"installationId\":\"I1\"}");
    page("sendNow", "{\"requestId\":\"r2\"}");
    assertEquals("r2", uploadPrefs().getString("completed_request_id", null));
    assertFalse(uploadPrefs().getBoolean("upload_succeeded", true));
    assertFalse(uploadPrefs().getBoolean("completed_upload_succeeded", true));
    // Neither failed send reached the API, so last_upload was never written.
    assertTrue(api.uploads.isEmpty());
    assertFalse(uploadPrefs().contains("last_upload"));
  }

  @Test
  public void pingsEveryTwoMinutesWithNonEmptyIds() throws Exception {
    page("configureUpload", "{\"licenseId\":\"L1\",\"installationId\":\"I1\"}");
    // Two minutes on the ping thread bring one ping due.
    StartExample.idle("wide3-ping", Duration.ofMinutes(2));
    assertEquals(Map.of("license_id", "L1", "installation_id", "I1"), api.pings.get(0));
    page("configureUpload", "{\"licenseId\":\"L1\",\"installationId\":\"\"}");
    StartExample.idle("wide3-ping", Duration.ofMinutes(2));
    // The empty installation id skipped the second ping, leaving one.
    assertEquals(1, api.pings.size());
  }

  private void signInstalledAppWith(String certificate) {
    // The update check compares the archive's certificate with the one set here for the installed
    // app.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo(certificate);
  }

  private static SigningInfo signingInfo(String certificate) {
    SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
    return signingInfo;
  }

  /** What the device's package manager reads from the downloaded archive. */
  private File offerSignedUpdate(String version, String certificate) {
    File apk = Wide3BackgroundService.updateFile(app, version);
    PackageInfo archive = new PackageInfo();
    archive.packageName = app.getPackageName();
    archive.signingInfo = signingInfo(certificate);
    // Registered for the .part path, so the package manager reports this name and certificate for
    // the file the download writes before it is kept as the APK.
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath() + ".part", archive);
    // The API will serve these bytes as the given version.
    api.offer(version, new byte[] {'P', 'K', 3, 4});
    return apk;
  }

  @Test
  public void updateCheckKeepsOnlyANewerApkOfThisAppAndNotifies() throws Exception {
    signInstalledAppWith("0a0b");
    File foreign = offerSignedUpdate("1.1", "0c0d");
    page("startBackground", "{}");
    // The update check runs on the ping thread, so that looper is advanced.
    StartExample.idle("wide3-ping", Duration.ofMinutes(1));
    // A different certificate leaves neither the APK nor its .part file behind.
    assertFalse(foreign.exists());
    assertFalse(new File(foreign.getPath() + ".part").exists());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // No notice under 1002, the id under which the newer version's notice is found below.
    assertNull(shadowOf(notifications).getNotification(1002));

    // The installed version is 1.0: the stand-in answers 204 for it.
    File same = offerSignedUpdate("1.0", "0a0b");
    StartExample.idle("wide3-ping", Duration.ofHours(1));
    assertFalse(same.exists());
    assertNull(shadowOf(notifications).getNotification(1002));

    File apk = offerSignedUpdate("1.2", "0a0b");
    StartExample.idle("wide3-ping", Duration.ofHours(1));
    // A newer version signed like the installed app is kept at updateFile's path with the served
    // bytes.
    assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Files.readAllBytes(apk.toPath()));
    Intent tap = shadowOf(shadowOf(notifications).getNotification(1002).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // The notice's tap opens MainActivity with the version as the extra that Wide3SystemPlugin
    // reads to start the install.
    assertEquals("1.2", tap.getStringExtra(Wide3BackgroundService.EXTRA_INSTALL_UPDATE));
  }

  @Test
  public void compareVersionsReadsNumberParts() {
    // Parts compare as numbers, so 10 beats 9 where text order would not.
    assertEquals(1, Wide3BackgroundService.compareVersions("1.10", "1.9"));
    // A missing part counts as zero.
    assertEquals(0, Wide3BackgroundService.compareVersions("2", "2.0"));
    // The leading letter makes v1.2 compare lower than 1.0.
    assertEquals(-1, Wide3BackgroundService.compareVersions("v1.2", "1.0"));
  }
}
