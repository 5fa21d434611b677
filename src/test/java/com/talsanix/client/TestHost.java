package com.talsanix.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.talsanix.android.Store.MonitorDatabaseHelper;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.NetworkRequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the host's part (the system's acts under Robolectric) and a clean SDK state */
final class TestHost {
    /** The SDK's clock: Robolectric's, which instrumentedPackages hands the SDK's classes; tests start on a fixed date */
    static final long START = 1796112000000L; // 2026-12-01T09:20:00Z

    static long now() {
        return System.currentTimeMillis();
    }

    static void advance(long minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub server on the manifest's SERVER_URL with the shipped data, changed as the test likes */
    static StubServer startServer(JsonObject data) throws Exception {
        String url = app().getPackageManager().getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(Endpoints.SERVER_URL_KEY);
        return new StubServer(data, URI.create(url).getPort());
    }

    static JsonObject data() throws Exception {
        return StubServer.readData("stubs/server-data.json");
    }

    /** The SDK keeps its singletons in static fields, which outlive a Robolectric test: clear them */
    static void reset() throws Exception {
        if (now() < START) {
            SystemClock.setCurrentTimeMillis(START);
        }
        Field executorField = NetworkRequestQueue.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        ((ExecutorService) executorField.get(null)).submit(() -> { }).get();
        Object[][] singletons = {
                {Placer.class, "mAgent", null}, {PlacerService.class, "enabled", false}, {PlacerService.class, "startRequested", false},
                {PlacerReceiver.class, "gmsHelper", null}, {PlacerReceiver.class, "geofenceChecker", null}, {PlacerReceiver.class, "networkUpdatesActive", false},
                {LocationToggler.class, "instance", null}, {LocationToggler.class, "inStaticMode", false}, {LocationToggler.class, "flightStatus", 0},
                {LocationToggler.class, "lastStaticLocationTimestamp", 0L}, {LocationToggler.class, "lastLocationForFlights", null},
                {GeofenceHandler.class, "instance", null}, {GeofenceChecker.class, "pendingLocation", null}, {GeofenceChecker.class, "checkInProgress", false},
                {InteractiveLocationHandler.class, "instance", null}, {InteractiveLocationHandler.class, "reportInProgress", false},
                {AlarmScheduler.class, "instance", null}, {MonitorStoreImpl.class, "instance", null}, {MonitorDatabaseHelper.class, "instance", null},
                {MonitorConfiguration.class, "instance", null}, {MonitorStats.class, "serviceStartMillis", -1L},
                {RemoteLogger.class, "context", null}, {RemoteLogger.class, "handler", null}, {RemoteLogger.class, "minLevel", 0}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, singleton[2]);
        }
        Method defaults = RemoteLogger.class.getDeclaredMethod("defaultSettings");
        defaults.setAccessible(true);
        RemoteLogger.settings = (org.json.JSONObject) defaults.invoke(null);
        RemoteLogger.pendingEntries.clear();
        GsonObjectRequest.setAccessToken(null);
    }

    /** True when the SDK logged a line with that tag containing the text */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs what was posted to the main thread until the condition holds (work on other threads must finish first) */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the requests in flight finish and their answers run */
    static void settle() throws Exception {
        Field executorField = NetworkRequestQueue.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        ((ExecutorService) executorField.get(null)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service as Android does and connects bindService to its binder */
    static PlacerService createService() {
        PlacerService service = Robolectric.buildService(PlacerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlacerService.class), service.onBind(new Intent()));
        return service;
    }

    /** Creates the service and starts it as PlacerClient does, until it is logged in */
    static PlacerService startLoggedIn() throws Exception {
        PlacerService service = createService();
        ((PlacerServiceBinder) service.onBind(new Intent())).start();
        idleUntil(GsonObjectRequest::isServerCommuncationAvailable);
        settle();
        return service;
    }

    static Location location(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device reports a location: it reaches the PendingIntents registered for its provider */
    static void deliver(Location location) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the PendingIntents registered with LocationManager for the provider */
    static List<String> locationRequests(String provider) {
        List<String> actions = new ArrayList<>();
        for (PendingIntent intent : shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents(provider)) {
            actions.add(shadowOf(intent).getSavedIntent().getAction());
        }
        return actions;
    }

    /** Activates Placer as an app does, with the service created, started and bound as Android does, until it is logged in */
    static PlacerService activate(String userId) throws Exception {
        PlacerService service = createService();
        Placer.activateWithKey(app(), userId);
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        idleUntil(GsonObjectRequest::isServerCommuncationAvailable);
        settle();
        return service;
    }

    /** The scheduled alarm whose intent has that action, or null */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires an alarm's PendingIntent as AlarmManager does */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
