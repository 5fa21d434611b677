package com.talsanix.client;

import static com.talsanix.client.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.comm.GeofenceResponse;
import com.talsanix.client.entities.SDK_STATE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    private static final String LOCATION_CHANGE = "com.talsanix.action.LOCATION_CHANGE";
    private static final double[] OFFICE = {32.0853, 34.7818}, GYM = {32.0790, 34.7900}, NOWHERE = {32.1000, 34.8000};
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        if (server != null) server.stop();
    }

    private static Location at(String provider, double[] point, float accuracy) {
        return location(provider, point[0], point[1], accuracy, now());
    }

    private static List<Intent> broadcasts(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Makes the server unreachable (a closed port on the manifest's host), or reachable again */
    private static void serverReachable(boolean reachable) throws Exception {
        Field baseUrl = com.talsanix.client.comm.Endpoints.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        com.talsanix.client.comm.Endpoints.init(app());
        URI url = URI.create((String) baseUrl.get(null));
        baseUrl.set(null, reachable ? url.toString() : new URI(url.getScheme(), null, url.getHost(), 1, "/", null, null).toString());
    }

    private static void connectivityChanged() {
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStationaryTrackIsStoredUploadedAndEntersStaticMode() throws Exception {
        server = startServer(data());
        activate("alice");
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                // a stationary device gets no passive locations (10 m displacement): the heartbeat asks for a network one
                advance(5);
                fire(alarm("com.talsanix.action.TIMER_TRIGGER"));
            }
            deliver(at("network", GYM, 40));
            assertEquals(i + 1, MonitorStoreImpl.getInstance(app()).count() + server.monitorsOf("u1").size());
            fire(alarm("com.talsanix.action.TIMER_TRIGGER"));
            settle();
        }
        assertTrue(LocationToggler.isInStaticMode());
        assertEquals(List.of("com.talsanix.action.LOCATION_CHANGE_OWN_GPS"), locationRequests("gps"));
        assertNotNull(alarm("com.talsanix.action.CANCEL_GPS"));
        AlarmScheduler.getInstance(app()).scheduleActionAlarm(90000L, "com.talsanix.action.CANCEL_GPS");
        assertEquals(SystemClock.elapsedRealtime() + 90000L, alarm("com.talsanix.action.CANCEL_GPS").triggerAtTime);

        // the heartbeat cancels the GPS request over a minute old and uploads the monitors
        advance(2);
        fire(alarm("com.talsanix.action.TIMER_TRIGGER"));
        assertTrue(locationRequests("gps").isEmpty());
        idleUntil(() -> MonitorStoreImpl.getInstance(app()).count() == 0);
        List<JsonObject> uploaded = server.monitorsOf("u1");
        assertEquals(4, uploaded.size());
        assertEquals("GeoData", uploaded.get(0).get("type").getAsString());
        assertEquals(GYM[0], uploaded.get(3).getAsJsonObject("value").get("lat").getAsDouble(), 1e-9);
        assertNotNull(alarm("com.talsanix.action.TIMER_TRIGGER"));
    }

    @Test
    public void geofenceHitsAreBroadcast() throws Exception {
        server = startServer(data());
        activate("alice");
        deliver(at("network", OFFICE, 30));
        idleUntil(() -> broadcasts("com.talsanix.action.TRIGGER_FIRED").size() == 1);
        Intent hit = broadcasts("com.talsanix.action.TRIGGER_FIRED").get(0);
        assertEquals("office", hit.getStringExtra("id"));
        assertEquals("work", hit.getStringExtra("tag"));
        assertEquals("Welcome to the office", hit.getStringExtra("message"));
        assertEquals(app().getPackageName(), hit.getPackage());

        advance(4);
        deliver(at("network", NOWHERE, 30));
        idleUntil(() -> logged("PlacerSDK", "No Geofence hits"));
        assertEquals(1, broadcasts("com.talsanix.action.TRIGGER_FIRED").size());

        GeofenceResponse.GeofenceHit given = new GeofenceResponse.GeofenceHit();
        given.id = "gym";
        given.tag = "sport";
        given.push_text = "Time for a workout";
        GeofenceBroadcaster.broadcastGeofenceHit(app(), given);
        Intent sent = broadcasts("com.talsanix.action.TRIGGER_FIRED").get(1);
        assertEquals("gym", sent.getStringExtra("id"));
        assertEquals("Time for a workout", sent.getStringExtra("message"));
        assertEquals(app().getPackageName(), sent.getPackage());
    }

    @Test
    public void aLocationCheckedBeforeLoginIsCheckedAfterIt() throws Exception {
        PlacerService service = createService();
        ((PlacerServiceBinder) service.onBind(new Intent())).start();
        settle();
        deliver(at("network", OFFICE, 30));
        settle();
        assertTrue(broadcasts("com.talsanix.action.TRIGGER_FIRED").isEmpty());

        server = startServer(data());
        fire(alarm("com.talsanix.action.LOGIN"));
        service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        idleUntil(() -> broadcasts("com.talsanix.action.TRIGGER_FIRED").size() == 1);
    }

    @Test
    public void pendingChecksRetryOnReconnectionUnlessOlderThan15Minutes() throws Exception {
        server = startServer(data());
        activate("alice");
        serverReachable(false);
        deliver(at("network", OFFICE, 30));
        settle();
        serverReachable(true);
        connectivityChanged();
        idleUntil(() -> broadcasts("com.talsanix.action.TRIGGER_FIRED").size() == 1);

        serverReachable(false);
        advance(4);
        deliver(at("network", GYM, 30));
        settle();
        assertTrue(PlacerReceiver.getGeofenceChecker(app()).canCheckGeofence());
        serverReachable(true);
        advance(16);
        connectivityChanged();
        settle();
        assertFalse(PlacerReceiver.getGeofenceChecker(app()).canCheckGeofence());
        assertEquals(1, broadcasts("com.talsanix.action.TRIGGER_FIRED").size());
    }

    @Test
    public void interactiveModeReportsTheNextLocationAtOnce() throws Exception {
        server = startServer(data());
        activate("alice");
        Placer.startInteractiveMode();
        assertTrue(locationRequests("gps").contains("com.talsanix.action.LOCATION_IMMEDIATE"));

        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(at("gps", OFFICE, 5));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(manager).simulateLocation(at("gps", GYM, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD").size());
        assertTrue(logged("PlacerSDK", "reportImmediateLocToServer: report already in progress"));
        idleUntil(() -> !InteractiveLocationHandler.reportInProgress);
        List<JsonObject> uploaded = server.monitorsOf("u1");
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0).getAsJsonObject("value").getAsJsonObject("extras").get("is_interactive").getAsBoolean());
        assertEquals(OFFICE[0], uploaded.get(0).getAsJsonObject("value").get("lat").getAsDouble(), 1e-9);

        Placer.stopInteractiveMode();
        assertFalse(locationRequests("gps").contains("com.talsanix.action.LOCATION_IMMEDIATE"));
    }

    @Test
    public void bootAndEnableRestartTheServiceOnlyWhenActive() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        server = startServer(data());
        PersistentData.putIntPref(app(), "sdk_state", SDK_STATE.ACTIVE.ordinal());
        PlacerService service = createService();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, restart.getAction());
        service.onStartCommand(restart, 0, 1);
        assertTrue(PlacerService.enabled);
        idleUntil(com.talsanix.client.comm.GsonObjectRequest::isServerCommuncationAvailable);

        AlarmScheduler.getInstance(app()).scheduleEnableBroadcast();
        fire(alarm("com.talsanix.action.ENABLE_PLACER"));
        assertEquals("com.talsanix.action.ENABLE_PLACER", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void togglerRules() throws Exception {
        LocationToggler toggler = LocationToggler.getInstance(app(), null);
        long t0 = now();
        assertEquals(LocationResult.LOCATION_STORED, toggler.onLocation(LOCATION_CHANGE, location("network", OFFICE[0], OFFICE[1], 20, t0), 0));
        // close in time and less accurate: discarded; more accurate: kept
        assertEquals(LocationResult.LOCATION_IGNORED, toggler.onLocation(LOCATION_CHANGE, location("network", OFFICE[0], OFFICE[1], 50, t0 + 30000), 0));
        assertEquals(LocationResult.LOCATION_STORED, toggler.onLocation(LOCATION_CHANGE, location("network", OFFICE[0], OFFICE[1], 10, t0 + 40000), 0));
        // in one place: static mode after 14 minutes, not before
        for (int minutes : new int[] {5, 10, 14}) {
            toggler.onLocation(LOCATION_CHANGE, location("network", OFFICE[0], OFFICE[1], 10, t0 + minutes * 60000L), 0);
            assertFalse(LocationToggler.isInStaticMode());
        }
        toggler.onLocation(LOCATION_CHANGE, location("network", OFFICE[0], OFFICE[1], 10, t0 + 15 * 60000L), 0);
        assertTrue(LocationToggler.isInStaticMode());
        // moving away ends static mode, also for the toggler restored after a restart
        toggler.onLocation(LOCATION_CHANGE, location("network", NOWHERE[0], NOWHERE[1], 10, t0 + 20 * 60000L), 0);
        assertFalse(LocationToggler.isInStaticMode());
        Field instance = LocationToggler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationToggler.getInstance(app(), null);
        assertFalse(LocationToggler.isInStaticMode());
    }

    @Test
    public void geofenceHandlerRules() {
        GeofenceHandler handler = GeofenceHandler.getInstance(app());
        long t0 = now();
        assertEquals(LocationDecision.IGNORE, handler.evaluateLocation(location("network", OFFICE[0], OFFICE[1], 250, t0), null));
        assertEquals(LocationDecision.REPORT, handler.evaluateLocation(location("network", OFFICE[0], OFFICE[1], 50, t0), null));
        // 15 seconds after the last handled location, and 75 metres from the last reported one
        assertEquals(LocationDecision.IGNORE, handler.evaluateLocation(location("network", GYM[0], GYM[1], 50, t0 + 10000), null));
        assertEquals(LocationDecision.IGNORE, handler.evaluateLocation(location("network", OFFICE[0] + 0.0005, OFFICE[1], 50, t0 + 20000), null));
        assertEquals(LocationDecision.REPORT, handler.evaluateLocation(location("network", GYM[0], GYM[1], 50, t0 + 40000), null));
    }

    @Test
    public void strikeThreeGeofenceErrorsDropThePendingLocation() {
        GeofenceChecker checker = PlacerReceiver.getGeofenceChecker(app());
        checker.performGeofenceCheck(at("network", OFFICE, 30));
        GeofenceErrorListener listener = new GeofenceErrorListener(checker);
        for (int strike = 1; strike <= 3; strike++) {
            assertTrue(checker.canCheckGeofence());
            listener.onErrorResponse(new VolleyError("no answer"));
        }
        assertFalse(checker.canCheckGeofence());
    }
}
