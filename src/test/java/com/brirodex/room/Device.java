/*
 * Test helpers that drive Robolectric's shadows of the permission, sensor and location services.
 * Tests use them to grant location, add an ambient-temperature sensor, and push readings and fixes
 * to whatever listeners the activity registered. The sensor and location helpers look the service
 * up from the application on every call, so they act on the current test's shadows. The rest read
 * text and images back from views, and pump the main looper while waiting for a condition.
 */
package com.brirodex.room;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.function.BooleanSupplier;

/** Plays the device's part for MainActivity under Robolectric. */
final class Device {
    /**
     * Holds no state; every member is static.
     */
    private Device() {
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Sensor addTemperatureSensor() {
        // The sensor exists only in the shadow manager's list, so it has to be added before code
        // asks the manager for an ambient-temperature sensor.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    static void sendInsideTemperature(Sensor sensor, float celsius) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{celsius}).build());
    }

    static void sendLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The fix goes to the listeners registered with the shadow location manager at this
        // moment.
        shadowOf(locationManager()).simulateLocation(location);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper, where Volley delivers, until done or 10 s have passed. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before each idle, so a condition that is already true returns
        // at once. The short sleep lets Volley's network threads progress between idles.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last check counts a condition that turned true in the final pass; false means the
        // 10-second deadline passed.
        return done.getAsBoolean();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an ImageView shows. */
    static int image(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
