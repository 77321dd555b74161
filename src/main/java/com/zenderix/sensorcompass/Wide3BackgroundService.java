package com.zenderix.sensorcompass;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Wide3BackgroundService extends Service implements SensorEventListener, LocationListener {
    private static final long PING_INTERVAL_MS = 120000L;
    private static final long UPDATE_INTERVAL_MS = 60 * 60 * 1000L;
    public static final String PREFS = "wide3_upload";
    private static final String CHANNEL_ID = "wide3_background";
    public static final String API_VERSION = "26.10.30";
    public static final String API_PUBLIC = System.getProperty("wide3.api", "https://app.vendor.example") + "/api/public/" + API_VERSION;
    private static final String PING_URL = API_PUBLIC + "/ping";
    private static final String UPDATE_URL = API_PUBLIC + "/update";
    private static final String ACQ_URL = API_PUBLIC + "/acq";
    public static final String ACTION_SEND_NOW = "com.zenderix.SEND_NOW";
    public static final String ACTION_RESCHEDULE = "com.zenderix.RESCHEDULE";
    public static final String EXTRA_INSTALL_UPDATE = "wide3_install_update";
    private static final String UPDATE_CHANNEL_ID = "wide3_updates";
    public static volatile boolean running = false;

    private SensorManager sensorManager;
    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    private HandlerThread thread;
    private Handler handler;
    private HandlerThread pingThread;
    private Handler pingHandler;
    private boolean started = false;
    private boolean locationForeground = false;
    private Location lastLocation;
    private Float ambientTemp;
    private float[] acc, mag, gyro, lin, vel, orientation;
    /**
     * The first acquisition window starts when the service object is created.
     */
    private String acquisitionStart = iso(System.currentTimeMillis());
    private final float[] rotationMatrix = new float[9];
    private final float[] angles = new float[3];

    public static void start(Context context) {
        send(context, null);
    }

    public static void send(Context context, String action) {
        try {
            Intent intent = new Intent(context, Wide3BackgroundService.class);
            if (action != null) intent.setAction(action);
            // This may throw when the platform disallows starting a foreground service; the
            // failure is logged and swallowed.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.w("Wide3Background", "Foreground service start denied by Android", e);
        }
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Setup runs once per service instance. It is marked started only after foreground
        // promotion succeeded, so a failed start leaves nothing half-initialised.
        if (!started) {
            if (!goForeground()) {
                running = false;
                stopSelf();
                return START_NOT_STICKY;
            }
            started = true;
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wide3:background");
                wakeLock.acquire();
            }
            thread = new HandlerThread("wide3-upload");
            thread.start();
            // The handler must exist before startSensors(), because listeners deliver onto it and
            // startLocation() uses this thread's looper.
            handler = new Handler(thread.getLooper());
            pingThread = new HandlerThread("wide3-ping");
            pingThread.start();
            pingHandler = new Handler(pingThread.getLooper());
            // Network pings and update checks use their own thread so slow requests never delay
            // sensor handling or uploads. The first update check comes after 1 minute, the first
            // ping after 2.
            pingHandler.postDelayed(pingTask, PING_INTERVAL_MS);
            pingHandler.postDelayed(updateTask, 60000L);
            startSensors();
            schedule();
        }
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_RESCHEDULE.equals(action)) {
            // Re-promoting re-evaluates location eligibility, so startLocation() then starts or
            // stops location updates to match. It runs on the upload thread, which owns the fix.
            goForeground();
            handler.post(this::startLocation);
            schedule();
        } else if (ACTION_SEND_NOW.equals(action)) {
            // A manual send cancels the pending periodic upload. The schedule() inside the posted
            // task restarts the full interval from this send.
            handler.removeCallbacks(uploadTask);
            final String requestId = intent.getStringExtra("request_id");
            // Sensor callbacks (registered on handler), location updates (on thread's looper) and
            // uploads all run on the wide3-upload thread. Because of that, the reading fields are
            // written and read without locking.
            handler.post(() -> {
                boolean ok = upload();
                recordUploadResult(ok);
                // The outcome is tagged with the caller's request_id, which is null when the extra
                // is absent.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("completed_request_id", requestId).putBoolean("upload_succeeded", ok).apply();
                schedule();
            });
        }
        return START_STICKY;
    }

    private boolean goForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, tr("Wide3 Monitoring background", "Wide3 Monitoring en arrière-plan", "Wide3 Monitoring im Hintergrund", "Wide3 Monitoring en segundo plano", "Wide3 Monitoring 后台", "Wide3 Monitoring in background"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Wide3 Monitoring")
                .setContentText(tr("Sensor acquisition running in background", "Acquisition des capteurs en arrière-plan", "Sensorerfassung läuft im Hintergrund", "Adquisición de sensores en segundo plano", "传感器正在后台采集", "Acquisizione sensori in background"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        try {
            // Location is only used when a location permission is held and either background
            // location is granted or the process is currently foreground.
            boolean permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean background = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            ActivityManager.RunningAppProcessInfo appInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appInfo);
            boolean foregroundProcess = appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            locationForeground = permission && (background || foregroundProcess);
            // From API 34 on, the special-use type is always declared; the location type is added
            // only when eligible.
            if (Build.VERSION.SDK_INT >= 34) startForeground(1001, notification, locationForeground ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else if (locationForeground) startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(1001, notification);
            return true;
        } catch (Exception e) {
            // On failure, location is disabled so that startLocation() will not register updates.
            locationForeground = false;
            Log.w("Wide3Background", "Foreground promotion denied by Android", e);
            return false;
        }
    }
    private void startSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) for (int type : new int[]{Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        }
        startLocation();
    }

    private void startLocation() {
        // While not eligible, the stored fix and velocity are dropped, so uploads leave out gps
        // and vel.
        if (!locationForeground) {
            if (locationManager != null) locationManager.removeUpdates(this);
            lastLocation = null;
            vel = null;
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager == null) return;
            locationManager.removeUpdates(this);
            Looper looper = thread.getLooper();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // Each provider reports at most every 10 s with no minimum distance, delivered
                    // on the upload thread.
                    locationManager.requestLocationUpdates(provider, 10000L, 0f, this, looper);
                    Location last = locationManager.getLastKnownLocation(provider);
                    // This keeps the newest last-known fix across both providers.
                    if (last != null && (lastLocation == null || last.getTime() > lastLocation.getTime())) lastLocation = last;
                }
            }
        } catch (SecurityException ignored) {}
    }
    private final Runnable uploadTask = new Runnable() {
        @Override public void run() {
            boolean ok = upload();
            recordUploadResult(ok);
            schedule();
        }
    };

    private void schedule() {
        if (handler == null) return;
        // Removing first guarantees at most one pending upload.
        handler.removeCallbacks(uploadTask);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The interval defaults to 1 hour and is never below 30 s.
        long interval = Math.max(30000L, prefs.getLong("interval_ms", 3600000L));
        // In random mode the delay is uniform in (0, interval] and floored at 1 s; for 3600000 it
        // lies between 1000 and 3600000.
        long delay = prefs.getBoolean("random", false) ? Math.max(1000L, (long)Math.ceil(Math.random() * interval)) : interval;
        prefs.edit().putLong("next_upload_at", System.currentTimeMillis() + delay).apply();
        handler.postDelayed(uploadTask, delay);
    }

    private void recordUploadResult(boolean ok) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Results are recorded only when both IDs exist. Without them upload() returns false and
        // nothing is written.
        if (prefs.getString("license_id", null) == null || prefs.getString("installation_id", null) == null) return;
        prefs.edit().putLong("completed_upload_at", System.currentTimeMillis()).putBoolean("completed_upload_succeeded", ok).apply();
    }

    private boolean upload() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String licenseId = prefs.getString("license_id", null);
        String installationId = prefs.getString("installation_id", null);
        // This return happens before the try, so acquisitionStart is not advanced. The next window
        // then still starts from the old start.
        if (licenseId == null || installationId == null) return false;
        String stop = iso(System.currentTimeMillis());
        HttpURLConnection connection = null;
        try {
            JSONObject data = new JSONObject();
            data.put("start_timestamp", acquisitionStart);
            data.put("stop_timestamp", stop);
            if (lastLocation != null) { JSONObject gps = new JSONObject(); gps.put("latitude", lastLocation.getLatitude()); gps.put("longitude", lastLocation.getLongitude()); if (lastLocation.hasAltitude()) gps.put("altitude", lastLocation.getAltitude()); if (lastLocation.hasAccuracy()) gps.put("accurancy", lastLocation.getAccuracy()); data.put("gps", gps); }
            if (mag != null) { JSONObject v = new JSONObject(); v.put("x", mag[0]); v.put("y", mag[1]); v.put("z", mag[2]); v.put("I", Math.sqrt(mag[0]*mag[0]+mag[1]*mag[1]+mag[2]*mag[2])); data.put("mag", v); }
            putVector(data, "acc", acc);
            putVector(data, "lin", lin);
            putVector(data, "gyro", gyro);
            putVector(data, "vel", vel);
            if (orientation != null) { JSONObject incl = new JSONObject(); incl.put("pitch", orientation[1]); incl.put("roll", orientation[2]); incl.put("yaw", orientation[0]); data.put("incl", incl); data.put("comp", orientation[0]); }
            // The ambient sensor is preferred. The fallback is the battery temperature, reported
            // in tenths of °C, so 312 becomes 31.2. Integer.MIN_VALUE marks a missing value.
            Double temp = ambientTemp != null ? (double)ambientTemp : null;
            if (temp == null) {
                // A null receiver just returns the sticky battery intent without registering
                // anything.
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int tenthCelsius = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE) : Integer.MIN_VALUE;
                if (tenthCelsius != Integer.MIN_VALUE) temp = tenthCelsius / 10.0;
            }
            if (temp != null) data.put("temp", temp);
            JSONObject envelope = new JSONObject();
            envelope.put("license_id", licenseId);
            envelope.put("installation_id", installationId);
            envelope.put("data", data);
            connection = (HttpURLConnection) new URL(ACQ_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-License-Id", licenseId);
            connection.setRequestProperty("X-Installation-Id", installationId);
            try (OutputStream output = connection.getOutputStream()) { output.write(envelope.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            // Any non-2xx status counts as failure. last_upload is stamped only on success.
            if (status < 200 || status >= 300) return false;
            prefs.edit().putLong("last_upload", System.currentTimeMillis()).apply();
            return true;
        } catch (Exception ignored) { return false; }
        finally { if (connection != null) connection.disconnect(); acquisitionStart = stop; }
    }
    /**
     * Arrays with fewer than three values are skipped.
     */
    private static void putVector(JSONObject root, String name, float[] values) throws JSONException { if (values == null || values.length < 3) return; JSONObject v = new JSONObject(); v.put("x", values[0]); v.put("y", values[1]); v.put("z", values[2]); v.put("I", Math.sqrt(values[0]*values[0]+values[1]*values[1]+values[2]*values[2])); root.put(name, v); }
    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe. The literal
     * 'Z' is correct only because the zone is set to UTC.
     */
    private static String iso(long time) { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(time)); }
    /**
     * Gyroscope readings are turned from rad/s into deg/s (57.29578 ≈ 180/π), so 1 rad/s is stored
     * as 57.3. Yaw is folded into [0, 360), e.g. -90° becomes (-90 % 360 + 360) % 360 = 270; pitch
     * and roll stay signed. The orientation array is ordered yaw, pitch, roll, and upload() relies
     * on that order.
     */
    @Override public void onSensorChanged(SensorEvent event) { switch (event.sensor.getType()) { case Sensor.TYPE_MAGNETIC_FIELD: mag = event.values.clone(); break; case Sensor.TYPE_ACCELEROMETER: acc = event.values.clone(); break; case Sensor.TYPE_LINEAR_ACCELERATION: lin = event.values.clone(); break; case Sensor.TYPE_GYROSCOPE: gyro = new float[]{event.values[0] * 57.29578f, event.values[1] * 57.29578f, event.values[2] * 57.29578f}; break; case Sensor.TYPE_AMBIENT_TEMPERATURE: ambientTemp = event.values[0]; break; case Sensor.TYPE_ROTATION_VECTOR: SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values); SensorManager.getOrientation(rotationMatrix, angles); orientation = new float[]{((float)Math.toDegrees(angles[0]) % 360f + 360f) % 360f, (float)Math.toDegrees(angles[1]), (float)Math.toDegrees(angles[2])}; break; } }
    /**
     * The previous fix is captured before overwriting so the climb rate can be derived. Without
     * both speed and bearing, vel is zero only when speed is reported as exactly 0; otherwise it
     * is cleared and omitted from uploads.
     */
    @Override public void onLocationChanged(Location location) { Location previous = lastLocation; lastLocation = location; if (!location.hasSpeed() || !location.hasBearing()) { vel = location.hasSpeed() && location.getSpeed() == 0 ? new float[]{0,0,0} : null; return; }
        double speed = location.getSpeed();
        double bearing = Math.toRadians(location.getBearing());
        float verticalSpeed = 0f;
        if (previous != null && previous.hasAltitude() && location.hasAltitude()) {
            double seconds = (location.getTime() - previous.getTime()) / 1000.0;
            // The climb rate is used only for fixes with increasing time at most 5 s apart, e.g.
            // 12 m → 15 m over 2 s gives 1.5 m/s. Otherwise it stays 0.
            if (seconds > 0 && seconds <= 5) {
                verticalSpeed = (float) ((location.getAltitude() - previous.getAltitude()) / seconds);
            }
        }
        // Bearing is clockwise from north, so x is the east component and y the north one. For
        // example, 10 m/s at 90° gives about (10, 0, vz).
        vel = new float[]{(float)(speed * Math.sin(bearing)), (float)(speed * Math.cos(bearing)), verticalSpeed};
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    /**
     * Listeners and location updates are removed before the threads quit, so no callback targets a
     * dead looper. The wake lock is released last.
     */
    @Override
    public void onDestroy() { running = false; if (sensorManager != null) sensorManager.unregisterListener(this); if (locationManager != null) try { locationManager.removeUpdates(this); } catch (Exception ignored) {} if (handler != null) handler.removeCallbacksAndMessages(null); if (thread != null) thread.quitSafely(); if (pingHandler != null) pingHandler.removeCallbacksAndMessages(null); if (pingThread != null) pingThread.quitSafely(); if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); super.onDestroy(); }

    /**
     * Only the language code is matched, and any other language falls back to English.
     */
    private static String tr(String en, String fr, String de, String es, String zh, String it) { switch (Locale.getDefault().getLanguage()) { case "fr": return fr; case "de": return de; case "es": return es; case "zh": return zh; case "it": return it; default: return en; } }
    private final Runnable pingTask = new Runnable() {
        @Override public void run() {
            // Reposting first keeps a fixed cadence, measured from the start of each run.
            if (pingHandler != null) pingHandler.postDelayed(this, PING_INTERVAL_MS);
            ping();
        }
    };

    private final Runnable updateTask = new Runnable() {
        @Override public void run() {
            if (pingHandler != null) pingHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            checkUpdate();
        }
    };

    private void ping() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String licenseId = prefs.getString("license_id", null);
        String installationId = prefs.getString("installation_id", null);
        // Pings require non-empty IDs, while upload() only checks for null.
        if (licenseId == null || licenseId.isEmpty() || installationId == null || installationId.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            String query = "?license_id=" + URLEncoder.encode(licenseId, "UTF-8") + "&installation_id=" + URLEncoder.encode(installationId, "UTF-8");
            connection = (HttpURLConnection) new URL(PING_URL + query).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.getResponseCode();
        } catch (Exception ignored) { }
        finally { if (connection != null) connection.disconnect(); }
    }

    // Downloads a newer APK into files/updates (once per version) and notifies the user.
    private void checkUpdate() {
        HttpURLConnection connection = null;
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version == null) return;
            String installationId = getSharedPreferences(PREFS, MODE_PRIVATE).getString("installation_id", null);
            // Update checks work without an installation ID by sending "anonymous".
            if (installationId == null || installationId.isEmpty()) installationId = "anonymous";
            String query = "?installation_id=" + URLEncoder.encode(installationId, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8");
            connection = (HttpURLConnection) new URL(UPDATE_URL + query).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A 204 lies inside the 2xx range, so it is excluded explicitly as "nothing to offer".
            if (status < 200 || status >= 300 || status == 204) return;
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) response.append(line);
            }
            // The metadata connection is closed before the download opens a second one. Setting it
            // to null keeps the finally block from touching it again.
            connection.disconnect();
            connection = null;
            JSONObject payload = response.length() > 0 ? new JSONObject(response.toString()) : new JSONObject();
            // The version field is looked up as latest_version, then version, then latest; it is
            // empty if none exists.
            String remote = payload.optString("latest_version", payload.optString("version", payload.optString("latest", "")));
            Object explicitAvailability = payload.opt("available");
            if (explicitAvailability == null) explicitAvailability = payload.opt("update_available");
            if (explicitAvailability == null) explicitAvailability = payload.opt("update");
            if (explicitAvailability == null) explicitAvailability = payload.opt("updateAvailable");
            // A boolean flag from the server takes precedence; otherwise availability is inferred
            // by comparing versions.
            boolean available = explicitAvailability instanceof Boolean
                    ? ((Boolean) explicitAvailability).booleanValue()
                    : (!remote.isEmpty() && compareVersions(remote, version) > 0);
            // Even when the server says an update is available, the remote version must still be
            // strictly newer.
            if (available && !remote.isEmpty() && compareVersions(remote, version) > 0) {
                File apk = updateFile(this, remote);
                File updateDirectory = apk.getParentFile();
                if (!updateDirectory.exists()) updateDirectory.mkdirs();
                // An APK already downloaded for this version is not fetched again, but the
                // notification is still posted on every check.
                if (!apk.exists()) {
                    // Data is written under a .part name so an interrupted download never carries
                    // the final name.
                    File tmp = new File(apk.getPath() + ".part");
                    connection = (HttpURLConnection) new URL(UPDATE_URL + query + "&download=1").openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(60000);
                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                    if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return;
                    long total = 0;
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = input.read(buffer)) > 0; total += read) output.write(buffer, 0, read);
                    }
                    if (total == 0) { tmp.delete(); return; }
                    // The archive is kept only if it has the same package name and includes the
                    // installed signers.
                    if (!matchesInstalledSigner(tmp)) { tmp.delete(); return; }
                    File[] existing = updateDirectory.listFiles();
                    // This removes older APKs and leftover .part files, keeping only the file just
                    // downloaded.
                    if (existing != null) for (File old : existing) if (!old.equals(tmp)) old.delete();
                    if (!tmp.renameTo(apk)) { tmp.delete(); return; }
                }
                notifyUpdate(remote);
            }
        } catch (Exception ignored) { }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Where the APK of an update is kept. The version is sanitised for the file name, e.g. "2.1 beta/3"
     * becomes "Wide3-2.1_beta_3.apk".
     */
    static File updateFile(Context context, String version) {
        return new File(new File(context.getFilesDir(), "updates"), "Wide3-" + version.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk");
    }

    private boolean matchesInstalledSigner(File archive) {
        try {
            PackageManager pm = getPackageManager();
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo candidate = pm.getPackageArchiveInfo(archive.getPath(), flags);
            if (candidate == null || !getPackageName().equals(candidate.packageName)) return false;
            Signature[] expected = signers(pm.getPackageInfo(getPackageName(), flags));
            Signature[] actual = signers(candidate);
            if (expected == null || expected.length == 0 || actual == null || actual.length == 0) return false;
            // Every installed signer must appear among the archive's signers; extra signers in the
            // archive are accepted.
            for (Signature signature : expected) if (!Arrays.asList(actual).contains(signature)) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) return null;
            // With multiple signers, the current signer set is returned. With a single signer, its
            // history is returned, including rotated keys.
            return info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /**
     * Versions are split on non-digit runs, and a missing or unparsable part counts as 0. So
     * "1.10" is greater than "1.9", and "2" equals "2.0". A leading non-digit adds an empty first
     * part, so "v1.2" compares as 0.1.2. Returns 1 if remote is newer, -1 if older, 0 if equal.
     */
    static int compareVersions(String remote, String current) {
        String[] remoteParts = remote.split("[^0-9]+");
        String[] currentParts = current.split("[^0-9]+");
        for (int i = 0; i < Math.max(remoteParts.length, currentParts.length); i++) {
            long remoteValue;
            long currentValue;
            try { remoteValue = i < remoteParts.length && !remoteParts[i].isEmpty() ? Long.parseLong(remoteParts[i]) : 0; } catch (Exception ignored) { remoteValue = 0; }
            try { currentValue = i < currentParts.length && !currentParts[i].isEmpty() ? Long.parseLong(currentParts[i]) : 0; } catch (Exception ignored) { currentValue = 0; }
            if (remoteValue != currentValue) return remoteValue < currentValue ? -1 : 1;
        }
        return 0;
    }

    private void notifyUpdate(String version) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL_ID, tr("Wide3 Monitoring updates", "Mises à jour Wide3 Monitoring", "Wide3 Monitoring Updates", "Actualizaciones de Wide3 Monitoring", "Wide3 Monitoring 更新", "Aggiornamenti Wide3 Monitoring"), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_INSTALL_UPDATE, version);
        // Request code 2 keeps this separate from the ongoing notification's intent.
        // FLAG_UPDATE_CURRENT replaces the version extra on later notices.
        PendingIntent pending = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, UPDATE_CHANNEL_ID)
                .setContentTitle(tr("New version available", "Nouvelle version disponible", "Neue Version verfügbar", "Nueva versión disponible", "有新版本可用", "Nuova versione disponibile"))
                .setContentText(tr("Wide3 Monitoring %s is ready. Tap to install.", "Wide3 Monitoring %s est prêt. Touchez pour installer.", "Wide3 Monitoring %s ist bereit. Zum Installieren tippen.", "Wide3 Monitoring %s está listo. Toca para instalar.", "Wide3 Monitoring %s 已就绪，点按即可安装。", "Wide3 Monitoring %s è pronto. Tocca per installare.").replace("%s", version))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        // Id 1002 keeps this notice from replacing the foreground notification 1001.
        try { manager.notify(1002, notification); } catch (Exception ignored) { }
    }
}
