// The example: an app using PlacerSDK, hosted by Robolectric, against the stub server.
// It does the host's part (what Android does for the SDK's service, locations and alarms) and
// prints what the app gets back. Run it with
//   mvn -q test -Dtest=ExampleApp -Dtrack=example/track.csv
// (a track is CSV: latitude, longitude, accuracy in metres, seconds from start; # starts a comment).

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.Placer;
import com.talsanix.client.PlacerService;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");
    private final Application app = RuntimeEnvironment.getApplication();
    private PlacerService service;
    /** The SDK's clock: Robolectric's (the SDK's package is instrumented), which this example sets and moves */
    private static long clock;

    @Test
    public void run() throws Exception {
        String trackFile = System.getProperty("track", "example/track.csv");
        List<double[]> track = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(trackFile))) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                track.add(Arrays.stream(line.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray());
            }
        }
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.talsanix.client.SERVER_URL");
        StubServer server = new StubServer(StubServer.readData(System.getProperty("data", "stubs/server-data.json")), URI.create(url).getPort());
        try {
            play(trackFile, track);
        } finally {
            server.stop();
        }
    }

    private void play(String trackFile, List<double[]> track) throws Exception {
        TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
        clock = Instant.now().toEpochMilli();
        SystemClock.setCurrentTimeMillis(clock);
        long start = clock;
        System.out.println(Placer.getVersion() + " example on " + trackFile + ": " + track.size() + " locations from "
                + TIME.format(new Date(start)) + " to " + TIME.format(new Date(start + (long) track.get(track.size() - 1)[3] * 1000)) + " UTC");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Missing runtime permissions the app asks for: " + Arrays.toString(Placer.getListOfMissingRuntimePermissions(activity)));
        shadowOf(app).grantPermissions(Placer.getListOfMissingRuntimePermissions(activity));
        System.out.println("Missing runtime permissions once the user granted them: " + Arrays.toString(Placer.getListOfMissingRuntimePermissions(activity)));

        List<String> geofences = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                geofences.add(TIME.format(new Date(now())) + " " + intent.getStringExtra("id") + " (" + intent.getStringExtra("tag") + "): " + intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.talsanix.action.TRIGGER_FIRED"));

        // Android creates the service and connects the binding when the SDK asks for them
        service = Robolectric.buildService(PlacerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlacerService.class), service.onBind(new Intent()));
        Placer.activateWithKey(app, "example-user");
        deliverStartedServices();
        waitFor(GsonObjectRequest::isServerCommuncationAvailable);
        System.out.println("SDK state: active=" + Placer.isActive(app) + " paused=" + Placer.isPaused(app) + ", logged in to the server");

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (double[] point : track) {
            advanceTo(start + (long) (point[3] * 1000));
            fireHeartbeat();
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(point[0]);
            location.setLongitude(point[1]);
            location.setAccuracy((float) point[2]);
            location.setTime(now());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            settle();
        }
        // half an hour later the heartbeat uploads what is left
        advanceTo(clock + 31 * 60000);
        fireHeartbeat();
        waitFor(() -> MonitorStoreImpl.getInstance(app).count() == 0);

        Date from = new Date(start - 60000), to = new Date(now());
        System.out.println("Geofence broadcasts received: " + geofences.size());
        geofences.forEach(line -> System.out.println("  " + line));
        List<Place> places = Placer.getPlaces(from, to);
        System.out.println("getPlaces: " + places.size());
        for (Place place : places) {
            System.out.println("  " + place.id + " '" + place.name + "' tag=" + place.tag + " at " + place.lat + "," + place.lon + " radius " + place.radius + " m");
        }
        printEvents("getEvents", Placer.getEvents(from, to));
        if (!places.isEmpty()) {
            printEvents("getEventsForPlace(" + places.get(0).id + ")", Placer.getEventsForPlace(places.get(0).id, from, to));
            List<VenueInfo> venues = Placer.getAlternativeVenues(places.get(0).id);
            System.out.println("getAlternativeVenues(" + places.get(0).id + "): " + venues.size());
            for (VenueInfo venue : venues) {
                System.out.println("  " + venue.id + " '" + venue.name + "' " + Math.round(venue.distance) + " m away");
            }
        }
        System.out.println("Missing runtime permissions: " + Arrays.toString(Placer.getListOfMissingRuntimePermissions(activity)));
        Placer.deactivate(app);
        System.out.println("SDK state after deactivate: active=" + Placer.isActive(app) + " paused=" + Placer.isPaused(app));
    }

    private static void printEvents(String call, List<Event> events) {
        System.out.println(call + ": " + events.size());
        for (Event event : events) {
            System.out.println("  " + event.place_id + " '" + event.place_name + "' " + TIME.format(event.start) + " to " + TIME.format(event.end));
        }
    }

    private static long now() {
        return clock;
    }

    private static void advanceTo(long time) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(time - clock));
        clock = time;
    }

    /** Android hands the services the SDK started their intents */
    private void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** AlarmManager fires the heartbeat (TIMER_TRIGGER) alarm */
    private void fireHeartbeat() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.talsanix.action.TIMER_TRIGGER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                settle();
                return;
            }
        }
    }

    /** Runs the main thread's work while the SDK's requests come back */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            Thread.sleep(15);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("The SDK did not get there");
        }
    }
}
