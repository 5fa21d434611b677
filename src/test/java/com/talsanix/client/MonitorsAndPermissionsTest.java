package com.talsanix.client;

import static com.talsanix.client.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;

import com.talsanix.android.Store.MonitorStore;
import com.talsanix.android.Store.MonitorStoreImpl;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MonitorsAndPermissionsTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void monitorsAreKeptUntilUploaded() throws Exception {
        MonitorStore store = MonitorStoreImpl.getInstance(app());
        long now = now();
        MonitorJsonEnvelope geo = new MonitorJsonEnvelope(now, MonitorType.GeoData, new LocationJson(location("gps", 32.08, 34.78, 10, now)).toJson());
        store.store(geo);
        store.storeAll(Arrays.asList(new MonitorJsonEnvelope(now, MonitorType.WifiData, new JSONObject().put("ssid", "home")),
                new MonitorJsonEnvelope(now, MonitorType.GeoData, new JSONObject())));
        assertEquals(3, store.count());
        assertEquals(2, store.countGeoData());

        List<MonitorJsonEnvelope> fetched = store.fetchUnearmarked(true);
        assertEquals(2, fetched.size());
        assertNull(store.fetchUnearmarked(true));
        JSONObject json = fetched.get(0).toJson();
        assertEquals("GeoData", json.getString("type"));
        assertEquals(geo.getSerialNumber(), json.getInt("serial"));
        assertEquals(geo.getSessionSerialNumber(), json.getInt("session"));
        assertEquals(32.08, json.getJSONObject("value").getDouble("lat"), 1e-9);

        store.clearEarmarks();
        assertEquals(2, store.fetchUnearmarked(true).size());
        store.remove(fetched);
        assertEquals(1, store.count());
        store.clear();
        assertEquals(0, store.count());

        store.store(new MonitorJsonEnvelope(now - 15 * DAY, MonitorType.GeoData, new JSONObject().put("lat", 1)));
        store.store(new MonitorJsonEnvelope(now - 13 * DAY, MonitorType.GeoData, new JSONObject().put("lat", 2)));
        store.deleteOldEntries(now, 0);
        assertEquals(1, store.count());
        assertEquals(2, store.fetchUnearmarked(false).get(0).getValue().getInt("lat"));
        assertEquals(1, store.fetchUnearmarked(true).size());
    }

    @Test
    public void locationsSurviveARestart() throws Exception {
        long t0 = now();
        LocationToggler toggler = LocationToggler.getInstance(app(), null);
        for (int i = 0; i < 4; i++) {
            toggler.onLocation("com.talsanix.action.LOCATION_CHANGE", location("network", 32.0853, 34.7818, 40, t0 + i * 5 * 60000L), 0);
        }
        assertTrue(LocationToggler.isInStaticMode());
        List<Location> saved = toggler.getLocationsBuffer().subList(1, 4);

        GeofenceHandler.getInstance(app()).evaluateLocation(location("gps", 32.0853, 34.7818, 20, t0), null);
        new GeofenceChecker(app(), () -> t0).performGeofenceCheck(location("gps", 32.0853, 34.7818, 20, t0));

        for (Class<?> type : new Class<?>[] {LocationToggler.class, GeofenceHandler.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(GeofenceChecker.class, "pendingLocation");
        Field staticMode = LocationToggler.class.getDeclaredField("inStaticMode");
        staticMode.setAccessible(true);
        staticMode.set(null, false);

        LocationToggler restored = LocationToggler.getInstance(app(), null);
        assertTrue(LocationToggler.isInStaticMode());
        assertEquals(saved.size(), restored.getLocationsBuffer().size());
        for (int i = 0; i < saved.size(); i++) {
            Location before = saved.get(i), after = restored.getLocationsBuffer().get(i);
            assertEquals(before.getTime(), after.getTime());
            assertEquals(before.getLatitude(), after.getLatitude(), 1e-9);
            assertEquals(before.getAccuracy(), after.getAccuracy(), 1e-6);
            assertEquals(before.getExtras() == null ? 0f : before.getExtras().getFloat("static_tolerance"),
                    after.getExtras() == null ? 0f : after.getExtras().getFloat("static_tolerance"), 1e-6);
        }
        // the restored handler still knows the last handled location: 10 seconds later is too soon
        assertEquals(LocationDecision.IGNORE, GeofenceHandler.getInstance(app()).evaluateLocation(location("gps", 32.0953, 34.7818, 20, t0 + 10000), null));
        // the pending geofence check is loaded by a new checker
        assertTrue(new GeofenceChecker(app(), () -> t0).canCheckGeofence());
    }

    @Test
    public void missingRuntimePermissionsAreAskedForUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, Placer.getListOfMissingRuntimePermissions(activity));
        assertFalse(MonitorConfiguration.getInstance().isGeoDataEnabled());
        Placer.showRuntimePermissionsDialog(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Placer.PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        ShadowLog.setLoggable("PlacerSDK", Log.DEBUG);
        Set<String> withDebug = new HashSet<>(Arrays.asList(Placer.getListOfMissingRuntimePermissions(activity)));
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)), withDebug);

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, Placer.getListOfMissingRuntimePermissions(activity).length);
        assertTrue(MonitorConfiguration.getInstance().isGeoDataEnabled());
        assertTrue(MonitorConfiguration.getInstance().isWifiDataEnabled());
        MonitorConfiguration.getInstance().setInstalledAppsEnabled(true);
        assertTrue(MonitorConfiguration.getInstance().isInstalledAppsEnabled());
    }

    private static String refusal(Runnable check) {
        try {
            check.run();
            return null;
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void theManifestIsCheckedAtStart() {
        MonitorConfiguration config = MonitorConfiguration.getInstance();
        ManifestVerifier.verifyManifest(app(), config);
        createService();

        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        String[] permissions = info.requestedPermissions;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        assertTrue(refusal(() -> ManifestVerifier.verifyManifest(app(), config)).contains("requires permission: android.permission.ACCESS_FINE_LOCATION"));
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        assertEquals("Permission android.permission.INTERNET is required for PlacerSDK", refusal(() -> ManifestVerifier.verifyManifest(app(), config)));
        info.requestedPermissions = permissions;

        // push needs the c2dm permission
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app().getPackageManager()).installPackage(gsf);
        config.markPushConsumed(true);
        assertTrue(refusal(() -> ManifestVerifier.verifyManifest(app(), config)).contains("com.google.android.c2dm.permission.RECEIVE"));

        info.services = new ServiceInfo[] {info.services[0]};
        info.services[0] = new ServiceInfo(info.services[0]);
        info.services[0].name = "com.example.OtherService";
        assertEquals("Missing Placer service: com.talsanix.client.PlacerService", refusal(() -> ManifestVerifier.verifyManifest(app(), config)));
    }

    @Test
    public void helpersOfTheFirstCommit() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.sha1Hex("abc"));

        Parcel parcel = Parcel.obtain();
        parcel.writeString("payload");
        parcel.setDataPosition(0);
        ResultContainer<?> container = ResultContainer.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        container.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals("payload", copy.readString());

        for (MonitorType type : MonitorType.values()) {
            assertSame(type, MonitorType.parseName(type.getName()));
        }
        assertEquals(19, MonitorType.values().length);
        assertNull(MonitorType.parseName("NoSuchMonitor"));
    }
}
