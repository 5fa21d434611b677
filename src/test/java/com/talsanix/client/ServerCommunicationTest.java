package com.talsanix.client;

import static com.talsanix.client.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GeofenceResponse;
import com.talsanix.client.comm.GsonObjectRequest;
import com.talsanix.client.comm.NetworkRequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationTest {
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

    @Test
    public void newDeviceGetsUserThenLogsInAndTheLoginAlarmLogsInAgain() throws Exception {
        server = startServer(data());
        PersistentData.getInstance(app()).setApplicationKey("alice");
        PlacerService service = startLoggedIn();

        assertEquals(1, server.users().size());
        JsonObject user = server.users().get("u1");
        assertEquals("alice", user.get("key").getAsString());
        assertEquals("u1", PersistentData.getStringPref(app(), "user_id", null));

        // the LOGIN alarm that start() scheduled goes to the service, which logs the stored user in again
        GsonObjectRequest.setAccessToken(null);
        fire(alarm("com.talsanix.action.LOGIN"));
        Intent login = shadowOf(app()).getNextStartedService();
        assertEquals(PlacerService.ACTION_LOGIN, login.getAction());
        service.onStartCommand(login, 0, 2);
        idleUntil(GsonObjectRequest::isServerCommuncationAvailable);
        assertEquals(1, server.users().size());

        // authorised requests carry the token
        assertNotNull(PlacerService.getPlaces(service, new java.util.Date(0), null, 10));
    }

    @Test
    public void existingDeviceUserIsLoggedInWithoutRestart() throws Exception {
        server = startServer(data());
        startLoggedIn();
        PersistentData.removePref(app(), "user_id");
        GsonObjectRequest.setAccessToken(null);
        PlacerService service = createService();

        PlacerService.startUp(service);
        idleUntil(GsonObjectRequest::isServerCommuncationAvailable);
        assertTrue(logged("PlacerAnalytics", "createUser(): user already exists"));
        assertEquals("u1", PersistentData.getStringPref(app(), "user_id", null));
        assertEquals(1, server.users().size());
        assertNull(alarm("com.talsanix.action.ENABLE_PLACER"));
    }

    @Test
    public void unknownAppStopsTheService() throws Exception {
        JsonObject data = data();
        data.add("apps", new JsonArray());
        server = startServer(data);
        PlacerService service = createService();

        PlacerService.startUp(service);
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(logged("PlacerAnalytics", "createUser(): App doesnt exist"));
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void disabledAppDisablesUserCreationAndTheSdkForADay() throws Exception {
        JsonObject data = data();
        data.getAsJsonArray("apps").get(0).getAsJsonObject().addProperty("enabled", false);
        server = startServer(data);
        PlacerService service = createService();

        PlacerService.startUp(service);
        idleUntil(() -> alarm("com.talsanix.action.ENABLE_PLACER") != null);
        assertFalse(service.deviceState.isUserCreationAllowed());
        assertFalse(PlacerService.enabled);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(alarm("com.talsanix.action.LOGIN"));

        // a new attempt within the day asks the server for nothing
        ShadowLog.clear();
        service.onStartCommand(new Intent(PlacerService.ACTION_LOGIN), 0, 2);
        assertTrue(logged("PlacerSDK", "User creation is disabled for now"));
    }

    @Test
    public void createUserFailuresAreReportedAndRetried() throws Exception {
        PlacerService service = createService();
        // no server: the request gets no answer
        PlacerService.startUp(service);
        idleUntil(() -> logged("PlacerAnalytics", "createUser():"));
        assertNotNull(alarm("com.talsanix.action.LOGIN"));

        // an unreadable body disables the SDK
        new CreateUserErrorListener(service).onErrorResponse(new VolleyError(new NetworkResponse(500, "<html>".getBytes(), Map.of(), false)));
        assertTrue(logged("PlacerAnalytics", "CreateUser(): Unable to parse:<html>"));
        assertNotNull(alarm("com.talsanix.action.ENABLE_PLACER"));

        // another refusal is reported and not retried
        service.onStartCommand(new Intent(PlacerService.ACTION_LOGIN), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        new CreateUserErrorListener(service).onErrorResponse(new VolleyError(new NetworkResponse(400, "{\"error_code\":1000,\"error\":\"Bad request\"}".getBytes(), Map.of(), false)));
        assertTrue(logged("PlacerAnalytics", "createUser(): ServerError 1000: Bad request"));
    }

    @Test
    public void loginRefusalsForUnknownUsersOnlyLog() throws Exception {
        server = startServer(data());
        PlacerService service = createService();
        PersistentData.putStringPref(app(), "user_id", "ghost");

        PlacerService.login(service, false);
        idleUntil(() -> logged("PlacerSDK", "Error during login:1003"));
        assertFalse(logged("PlacerAnalytics", "loginError"));
        assertFalse(GsonObjectRequest.isServerCommuncationAvailable());

        PersistentData.removePref(app(), "user_id");
        PlacerService.login(service, false);
        idleUntil(() -> logged("PlacerSDK", "Error during login:3002"));

        server.stop();
        server = null;
        PlacerService.login(service, false);
        idleUntil(() -> logged("PlacerAnalytics", "loginError:"));
    }

    @Test
    public void requestsAnswerOnTheMainThread() throws Exception {
        server = startServer(data());
        startLoggedIn();
        List<Object> answers = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        Response.Listener<Object> listener = response -> { answers.add(response); onMain.add(Looper.myLooper() == Looper.getMainLooper()); };
        Response.ErrorListener errorListener = error -> { answers.add(error); onMain.add(Looper.myLooper() == Looper.getMainLooper()); };

        NetworkRequestQueue.add(new GsonObjectRequest<Void, GeofenceResponse>(0, Endpoints.GEOFENCE + "?lat=32.0853&lon=34.7818",
                false, null, null, GeofenceResponse.class, listener, errorListener));
        idleUntil(() -> answers.size() == 1);
        assertTrue(((GeofenceResponse) answers.get(0)).isGeofenceHit());
        assertEquals("office", ((GeofenceResponse) answers.get(0)).getGeofenceHit(0).id);

        // a refusal comes with its status and body
        NetworkRequestQueue.add(new GsonObjectRequest<Void, JsonArray>(0, Endpoints.VENUES + "?place=nowhere",
                false, null, null, JsonArray.class, listener, errorListener));
        idleUntil(() -> answers.size() == 2);
        VolleyError refusal = (VolleyError) answers.get(1);
        assertEquals(404, refusal.networkResponse.statusCode);
        assertTrue(new String(refusal.networkResponse.data).contains("4004"));

        // without a token an authorised request is not sent
        GsonObjectRequest.setAccessToken(null);
        NetworkRequestQueue.add(new GsonObjectRequest<Void, JsonArray>(0, Endpoints.PLACES + "?from=0",
                false, null, null, JsonArray.class, listener, errorListener));
        idleUntil(() -> answers.size() == 3);
        assertNull(((VolleyError) answers.get(2)).networkResponse);
        assertEquals(List.of(true, true, true), onMain);
    }
}
