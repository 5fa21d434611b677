package com.talsanix.client;

import static com.talsanix.client.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talsanix.android.Store.MonitorStore;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.Place;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlacerApiTest {
    private static final long MINUTE = 60000L;
    private StubServer server;
    private long t0;

    @Before
    public void setUp() throws Exception {
        reset();
        server = startServer(data());
        t0 = now();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        server.stop();
    }

    /** Stores a visit to the office and then one to the cafe, and lets the heartbeat upload them */
    private void uploadVisits() throws Exception {
        MonitorStore store = MonitorStoreImpl.getInstance(app());
        double[][] track = {{32.0853, 34.7818, 0}, {32.0854, 34.7819, 10}, {32.0853, 34.7817, 20}, {32.0870, 34.7840, 30}, {32.0871, 34.7840, 40}};
        for (double[] point : track) {
            store.store(new MonitorJsonEnvelope(t0, MonitorType.GeoData, new LocationJson(location("network", point[0], point[1], 30, t0 + (long) point[2] * MINUTE)).toJson()));
        }
        fire(alarm("com.talsanix.action.TIMER_TRIGGER"));
        idleUntil(() -> store.count() == 0);
    }

    private static List<String> ids(List<?> items) {
        return items.stream().map(i -> i instanceof Event ? ((Event) i).place_id : ((Place) i).id)
                .collect(Collectors.toList());
    }

    @Test
    public void activateDeactivateAndFreeze() throws Exception {
        Placer.sendUserInfo(Collections.singletonMap("age", "33"));
        assertNull(Placer.getPlaces(new Date(t0), new Date()));
        assertTrue(logged("PlacerSDK", "Placer isn't active !!!!!!!!!"));

        PlacerService service = activate("alice");
        assertTrue(Placer.isActive(app()));
        assertTrue(PlacerService.enabled);
        assertEquals("alice", server.users().get("u1").get("key").getAsString());
        assertNotNull(alarm("com.talsanix.action.LOGIN"));
        assertNotNull(alarm("com.talsanix.action.TIMER_TRIGGER"));
        assertEquals(List.of("com.talsanix.action.LOCATION_CHANGE_PASSIVE"), locationRequests("passive"));
        assertEquals(List.of("com.talsanix.action.LOCATION_CHANGE"), locationRequests("network"));

        Placer.deactivate(app());
        assertFalse(Placer.isActive(app()));
        assertFalse(PlacerService.enabled);
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(locationRequests("passive").isEmpty() && locationRequests("network").isEmpty());
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertEquals(PlacerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(Placer.getEvents(new Date(t0), null));

        Placer.freeze(app());
        assertTrue(Placer.isPaused(app()));
        assertFalse(Placer.isActive(app()));
        assertEquals(PlacerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void queriesReturnWhatTheServerComputedFromTheUploadedLocations() throws Exception {
        activate("alice");
        uploadVisits();
        Date from = new Date(t0 - MINUTE), to = new Date(t0 + 60 * MINUTE);

        assertEquals(List.of("office", "cafe"), ids(Placer.getPlaces(from, to)));
        List<Event> events = Placer.getEvents(from, null);
        assertEquals(List.of("office", "cafe"), ids(events));
        assertEquals(t0, events.get(0).start.getTime());
        assertEquals(t0 + 20 * MINUTE, events.get(0).end.getTime());
        assertEquals("Corner cafe", events.get(1).place_name);
        assertEquals(List.of("office"), ids(Placer.getEvents(from, new Date(t0 + 25 * MINUTE))));
        assertEquals(List.of("cafe"), ids(Placer.getEventsForPlace("cafe", from, to)));
        assertEquals(List.of("cafe", "gym", "beach"), ids(Placer.getAlternativeVenues("office")));
        assertEquals(280, Placer.getAlternativeVenues("office").get(0).distance, 10);
    }

    @Test
    public void updatesReachTheServer() throws Exception {
        activate("alice");
        uploadVisits();
        Date from = new Date(t0 - MINUTE), to = new Date(t0 + 60 * MINUTE);

        Place office = Placer.getPlaces(from, to).get(0);
        office.name = "Headquarters";
        assertTrue(Placer.sendPlaceUpdate(office));
        assertEquals("Headquarters", Placer.getPlaces(from, to).get(0).name);
        Place unknown = new Place();
        unknown.id = "nowhere";
        assertFalse(Placer.sendPlaceUpdate(unknown));

        Placer.sendUserInfo(Collections.singletonMap("age", "33"));
        Placer.setUserId("bob");
        idleUntil(() -> server.users().get("u1").get("key").getAsString().equals("bob")
                && server.users().get("u1").getAsJsonObject("info").has("age"));
        assertEquals("bob", PersistentData.getInstance(app()).getApplicationKey());
    }

    @Test
    public void serviceStatus() throws Exception {
        PlacerService service = activate("alice");
        shadowOf(app()).clearStartedServices();

        Placer.notifyUserViewData();
        assertEquals(PlacerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Placer.refreshNotification(app());
        Intent refresh = shadowOf(app()).getNextStartedService();
        service.onStartCommand(refresh, 0, 2);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Logged in, 0 monitors waiting", notification.extras.getString(Notification.EXTRA_TEXT));

        IPlacerDebug agent = Placer.getDebugApi(app());
        assertNotNull(agent);
        Placer.deactivate(app());
        assertNotNull(Placer.getDebugApi(app()));
        assertTrue(Placer.isActive(app()));
        assertTrue(MonitorStats.buildStatusReport().startsWith("Up time: 0 minutes"));
    }
}
