/*
 * Robolectric tests of the outside-weather path, each run against a local HTTP server whose
 * address reaches OpenWeatherService through the openweather.url system property. A test grants
 * location, launches the activity and then sends a fix. The request runs on Volley's threads and
 * its answer is delivered on the main looper, which waitFor pumps until the expected text or error
 * appears. The error cases check both the shown message and lastErrorMessage. They cover no
 * network, a refused permission, location turned off, a server error and an unreadable body.
 */
package com.brirodex.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.brirodex.room.models.Parameters;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import openweather.OpenWeatherServer;

@RunWith(RobolectricTestRunner.class)
public class OutsideWeatherTest {
    private OpenWeatherServer server;

    @Before
    public void startWeatherServer() throws IOException {
        server = new OpenWeatherServer();
        // The service reads this property on every request, so setting it before launch sends each
        // test's traffic to that test's server.
        System.setProperty("openweather.url", server.url());
    }

    @After
    public void stopWeatherServer() {
        server.stop();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean waitForOutside(MainActivity activity, String temperature) throws InterruptedException {
        // The answer arrives asynchronously, so the outside text is polled; false means waitFor's
        // 10 seconds ran out.
        return Device.waitFor(() -> Device.text(activity, R.id.txtTemperature).equals(temperature));
    }

    private static void assertError(MainActivity activity, int message) throws InterruptedException {
        // Waits for the error to become visible first, because errors from the request arrive
        // asynchronously. lastErrorMessage holds the resource id, not the text.
        assertTrue(Device.waitFor(() -> activity.findViewById(R.id.txtErrorMessage).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(message), Device.text(activity, R.id.txtErrorMessage));
        assertEquals(message, activity.lastErrorMessage);
    }

    @Test
    public void locationFixShowsNearestPlaceWeatherAndSavesIt() throws InterruptedException {
        Device.grantLocation();
        MainActivity activity = launch();
        Device.sendLocation(48.9, 2.3);
        // The answer's temperature is in kelvin; for this place it is shown and saved as 15 in °C.
        assertTrue(waitForOutside(activity, "15"));
        assertEquals("°C", Device.text(activity, R.id.txtParam));
        assertEquals("Humidity : 72%", Device.text(activity, R.id.txtHumidity));
        assertEquals(R.drawable.weather_state_04d, Device.image(activity, R.id.imgWeather));
        assertEquals(15, Parameters.LastTemperature, 1e-3);
        assertEquals(72, Parameters.LastHumidity);
        assertEquals("04d", Parameters.LastWeatherIcon);
        // The displayed answer also stamps LastMeasureTime with a recent time, so the reading
        // counts as fresh.
        assertFalse(Parameters.isObsoleteTemperature());
    }

    @Test
    public void refreshFetchesAgainWithinTryBudgetAndRereadsInside() throws InterruptedException {
        Device.grantLocation();
        Sensor sensor = Device.addTemperatureSensor();
        MainActivity activity = launch();
        Device.sendInsideTemperature(sensor, 18);
        Device.sendLocation(48.9, 2.3);
        assertTrue(waitForOutside(activity, "15"));

        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh shows the loading indicator again and waits for a new fix.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wangAvi).getVisibility());
        Device.sendLocation(30, 31.2);
        Device.sendInsideTemperature(sensor, 25);
        // The second place answers 30, and the inside value follows the newer 25 reading.
        assertTrue(waitForOutside(activity, "30"));
        assertEquals("25", Device.text(activity, R.id.txtTemperatureInside));

        // With the try count at 2, the refresh budget is used up. The next tap registers no
        // location listener, and a second later the old 30 is still shown.
        activity.numberRefreshTry = 2;
        activity.findViewById(R.id.btnRefresh).performClick();
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("30", Device.text(activity, R.id.txtTemperature));
    }

    @Test
    public void noNetworkShowsNetworkError() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.isNetworkConnected return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertError(launch(), R.string.alert_network_failed);
    }

    @Test
    public void refusedPermissionShowsErrorWhoseTapAsksAgain() throws InterruptedException {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Nothing is granted, so the launch asks for location with request code 2.
        assertEquals(2, first.requestCode);
        // Answering that request as denied is what brings up the permission error.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertError(activity, R.string.alert_gps_permission);

        activity.findViewById(R.id.txtErrorMessage).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame shows that the tap made a new permission request rather than leaving the
        // first as the latest.
        assertNotSame(first, again);
        assertEquals(2, again.requestCode);
    }

    @Test
    public void locationOffShowsErrorWhoseTapOpensSettings() throws InterruptedException {
        Device.grantLocation();
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the activity shows the enable error and registers no update
        // listener.
        shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = launch();
        assertError(activity, R.string.alert_gps_enable);
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdateListeners().isEmpty());

        activity.findViewById(R.id.txtErrorMessage).performClick();
        // The tap opens the location settings screen, the intent Utils.requestEnableGps starts.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingWhileLoadingStopsLocationUpdates() {
        Device.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(shadowOf(Device.locationManager()).getLocationUpdateListeners().isEmpty());
        // Leaving before any fix has to remove the update listener registered at launch.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serverErrorShowsRequestError() throws Exception {
        // A 500 status goes to Volley's error listener and is shown as the request error.
        assertAnswerShowsError(500, "{\"cod\":500}", R.string.alert_request_error);
    }

    @Test
    public void unreadableAnswerShowsResponseError() throws Exception {
        // A 200 carrying an empty JSON object has no main or weather field, and it is shown as the
        // response error.
        assertAnswerShowsError(200, "{}", R.string.alert_response_error);
    }

    private static void assertAnswerShowsError(int status, String body, int message) throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // the fixed status and body.
        HttpServer answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        // Replaces the property set in @Before so requests reach this server; the query is
        // appended right after the slash.
        System.setProperty("openweather.url", "http://127.0.0.1:" + answering.getAddress().getPort() + "/");
        try {
            Device.grantLocation();
            MainActivity activity = launch();
            Device.sendLocation(48.9, 2.3);
            assertError(activity, message);
        } finally {
            // Stops the server even when the assertion fails; stop(0) does not wait for open
            // exchanges.
            answering.stop(0);
        }
    }
}
