package com.talsanix.client;

import static com.talsanix.client.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
    }

    /** Runs what is due on the logger's background handler */
    private static void runLogger() {
        shadowOf(RemoteLogger.handler.getLooper()).idle();
    }

    private String serverLog() throws Exception {
        File file = new File(server.logDir, PersistentData.getDeviceId(app()) + ".log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static String currentLog() throws Exception {
        return new String(Files.readAllBytes(RemoteLogger.currentFile.toPath()));
    }

    private static int waitingFiles() {
        return RemoteLogger.getLogDir().listFiles(RemoteLogger.logFileFilter).length;
    }

    @Test
    public void logLinesReachTheServer() throws Exception {
        server = startServer(data());
        PlacerService service = createService();
        runLogger();

        PlacerLogger.i("Tag1", "hello %s", "server");
        service.sendAnalyticsEvent("an analytics event");
        PlacerService.logException(new IllegalStateException("boom"));
        PlacerLogger.flushToServer(true);
        runLogger();

        String text = serverLog();
        assertTrue(text, text.contains("[hello server] INFO"));
        assertTrue(text.contains("PlacerAnalytics") && text.contains("[an analytics event] INFO"));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertEquals(0, waitingFiles());
    }

    @Test
    public void settingsFromTheServerAreAppliedSavedAndReadBack() throws Exception {
        JsonObject data = data();
        data.getAsJsonObject("logging").addProperty("level", 3);
        data.getAsJsonObject("logging").addProperty("upload_interval_wifi", 123);
        data.getAsJsonObject("logging").addProperty("upload_interval_wwan", 123);
        server = startServer(data);
        assertEquals(3600, RemoteLogger.settings.getInt("upload_interval_wwan"));
        createService();
        runLogger();

        assertEquals(123, RemoteLogger.settings.getInt("upload_interval_wwan"));
        assertEquals(123000, shadowOf(RemoteLogger.handler.getLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
        PlacerLogger.d("a debug line");
        PlacerLogger.w("a warning line");
        PlacerLogger.flushToServer(true);
        runLogger();
        assertTrue(serverLog().contains("a warning line"));
        assertFalse(serverLog().contains("a debug line"));

        // the next start reads the saved settings before the server answers
        server.stop();
        server = null;
        reset();
        createService();
        assertEquals(123, RemoteLogger.settings.getInt("upload_interval_wwan"));
        assertEquals(3, RemoteLogger.settings.getInt("level"));
    }

    @Test
    public void wifiConnectionUploadsTheLogs() throws Exception {
        server = startServer(data());
        createService();
        runLogger();
        PlacerLogger.i("before the wifi connection");

        app().sendBroadcast(new Intent("android.net.wifi.supplicant.STATE_CHANGE").putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.SCANNING));
        shadowOf(Looper.getMainLooper()).idle();
        runLogger();
        assertEquals("", serverLog());

        app().sendBroadcast(new Intent("android.net.wifi.supplicant.STATE_CHANGE").putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runLogger();
        assertTrue(serverLog().contains("before the wifi connection"));
        assertTrue(serverLog().contains("suplState is NULL or not COMPLETED"));
    }

    @Test
    public void failedUploadsKeepTheLogsAndAreLogged() throws Exception {
        JsonObject data = data();
        data.add("apps", new JsonArray());
        server = startServer(data);
        createService();
        runLogger();

        // 404: the server doesn't know the app; the file is dropped
        PlacerLogger.i("first file");
        PlacerLogger.flushToServer(true);
        runLogger();
        assertTrue(currentLog().contains("[Invalid channel key.] ERROR") && currentLog().contains("status=404"));
        assertEquals(0, waitingFiles());

        // 500: the server can't store it; the file stays for the next upload
        server.stop();
        data = data();
        data.addProperty("log_dir", File.createTempFile("not-a-folder", ".txt").getPath());
        server = startServer(data);
        PlacerLogger.flushToServer(true);
        runLogger();
        assertTrue(currentLog().contains("[Could not upload logs.] ERROR") && currentLog().contains("status=500"));
        assertEquals(1, waitingFiles());

        // no answer at all
        server.stop();
        server = null;
        PlacerLogger.flushToServer(true);
        runLogger();
        assertTrue(currentLog().contains("status=-1"));
        assertEquals(2, waitingFiles());

        // offline: nothing is sent
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlacerLogger.flushToServer(true);
        runLogger();
        assertTrue(currentLog().contains("[Could not upload logs. Not connected to internet.] WARN"));
        assertEquals(2, waitingFiles());
    }
}
