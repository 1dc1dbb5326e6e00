/*
 * Launches the app once against the local weather server, with the inside reading and the place
 * taken from system properties, then prints what the screen shows. It asserts nothing, so it
 * serves as a manual run rather than a check.
 */
package com.brirodex.room;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import openweather.OpenWeatherServer;

/**
 * Starts the app under Robolectric, its host here, with the weather stand-in:
 * mvn -q test -Dtest=Start -Dlatitude=48.85 -Dlongitude=2.35 -Dinside=21
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        OpenWeatherServer server = new OpenWeatherServer();
        System.setProperty("openweather.url", server.url());
        Device.grantLocation();
        Sensor sensor = Device.addTemperatureSensor();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A value that does not parse as a number throws NumberFormatException and ends the run.
        Device.sendInsideTemperature(sensor, Float.parseFloat(System.getProperty("inside", "21")));
        Device.sendLocation(Double.parseDouble(System.getProperty("latitude", "48.85")),
                Double.parseDouble(System.getProperty("longitude", "2.35")));
        // waitFor's result is ignored, so after 10 seconds the screen is printed as it stands.
        Device.waitFor(() -> activity.findViewById(R.id.wangAvi).getVisibility() != View.VISIBLE);
        // One more simulated second lets posted work finish before the server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();

        System.out.println("Outside: " + Device.text(activity, R.id.txtTemperature) + " " + Device.text(activity, R.id.txtParam)
                + ", " + Device.text(activity, R.id.txtHumidity));
        System.out.println("Inside: " + Device.text(activity, R.id.txtTemperatureInside) + " " + Device.text(activity, R.id.txtParamInside));
        // The error line is printed only while the error text is visible.
        if (activity.findViewById(R.id.txtErrorMessage).getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + Device.text(activity, R.id.txtErrorMessage));
        }
    }
}
