/*
 * Robolectric tests of what the main screen shows: the banner and unit buttons, inside readings
 * from the sensor or the battery, unit changes, saved outside readings, interstitial counting, and
 * the exit dialog. Several tests set and save Parameters before launch, so the activity finds a
 * fresh outside reading. idleFor then advances the main looper's clock so that posted work runs.
 * Interstitial loads are counted through the failure lines logged under facebookads.
 */
package com.brirodex.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brirodex.room.enums.TemperatureType;
import com.brirodex.room.models.Parameters;
import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup takes the activity through create, start, post-create, resume and visible, so the
     * returned activity is fully shown.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves a fresh outside reading of 20 °C, so that the app takes the cached path. */
    private static MainActivity launchWithSavedReading() {
        Parameters.DefaultTemperatureType = TemperatureType.DEGREE;
        Parameters.LastTemperature = 20;
        Parameters.LastHumidity = 50;
        Parameters.LastWeatherIcon = "01d";
        Parameters.LastMeasureTime = new Date();
        Parameters.RequestNumber = 0;
        // Written to preferences as well as to the statics, with a just-now time that
        // isObsoleteTemperature treats as fresh.
        Parameters.save(RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        // One simulated second lets the launch's posted work show the saved reading.
        idleFor(1000);
        return activity;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsLayoutWithBannerAndUnitButtons() {
        MainActivity activity = launch();
        FrameLayout banner = activity.findViewById(R.id.mainFrameLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        for (int id : new int[]{R.id.btn_cls, R.id.btn_frn, R.id.btn_klvn}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void insideSensorReadingShowsWithHotOrColdIcon() {
        Sensor sensor = Device.addTemperatureSensor();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        Device.sendInsideTemperature(sensor, 21.7f);
        idleFor(500);
        // 21.7 is shown as "21", so the fraction is dropped rather than rounded up.
        assertEquals("21", Device.text(activity, R.id.txtTemperatureInside));
        assertEquals("°C", Device.text(activity, R.id.txtParamInside));
        assertEquals(R.drawable.inside_hot, Device.image(activity, R.id.imgState));

        // The second reading is sent after a direct call to GetInsideTemperature. 15 must switch
        // the icon to inside_cold, so the hot/cold change lies between 15 and 21.7.
        activity.GetInsideTemperature();
        Device.sendInsideTemperature(sensor, 15);
        idleFor(500);
        assertEquals("15", Device.text(activity, R.id.txtTemperatureInside));
        assertEquals(R.drawable.inside_cold, Device.image(activity, R.id.imgState));
    }

    @Test
    public void insideWithoutSensorShowsBatteryTemperature() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
        MainActivity activity = launch();
        idleFor(500);
        assertEquals("30", Device.text(activity, R.id.txtTemperatureInside));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtTemperatureInside).getVisibility());
    }

    @Test
    public void tapOnTemperatureStepsUnitAndConvertsBoth() {
        Sensor sensor = Device.addTemperatureSensor();
        MainActivity activity = launchWithSavedReading();
        Device.sendInsideTemperature(sensor, 20);
        idleFor(500);

        // One tap steps °C to °F, and both the 20 °C inside and the saved 20 °C outside become 20
        // * 9 / 5 + 32 = 68.
        activity.findViewById(R.id.txtTemperature).performClick();
        assertEquals("68 °F", Device.text(activity, R.id.txtTemperature) + " " + Device.text(activity, R.id.txtParam));
        assertEquals("68 °F", Device.text(activity, R.id.txtTemperatureInside) + " " + Device.text(activity, R.id.txtParamInside));
    }

    @Test
    public void unitButtonsReachTheirUnitFromEitherOther() {
        MainActivity activity = launchWithSavedReading();
        // The sequence reaches each unit once from each of the other two.
        int[] buttons = {R.id.btn_frn, R.id.btn_klvn, R.id.btn_cls, R.id.btn_klvn, R.id.btn_frn, R.id.btn_cls};
        String[] units = {"°F", "°K", "°C", "°K", "°F", "°C"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(units[i], Device.text(activity, R.id.txtParam));
            for (int id : new int[]{R.id.btn_cls, R.id.btn_frn, R.id.btn_klvn}) {
                // After each press only the button of the unit just chosen is disabled.
                assertEquals(id != buttons[i], activity.findViewById(id).isEnabled());
            }
        }
    }

    @Test
    public void restartKeepsUnitAndShowsFreshSavedReadingWithoutRequest() {
        // Tapping the unit label steps to °F and saves it, so the second launch starts in °F with
        // the saved 68.
        launchWithSavedReading().findViewById(R.id.txtParam).performClick();

        MainActivity restarted = launch();
        // The loading indicator shows at start and is gone a second later.
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.wangAvi).getVisibility());
        idleFor(1000);
        assertEquals("68 °F", Device.text(restarted, R.id.txtTemperature) + " " + Device.text(restarted, R.id.txtParam));
        assertEquals(View.GONE, restarted.findViewById(R.id.wangAvi).getVisibility());
        // No permission request shows that the fresh saved reading was used without asking for
        // location.
        assertNull(shadowOf(restarted).getLastRequestedPermission());
    }

    @Test
    public void everyFifthOutsideDisplayLoadsInterstitial() {
        MainActivity activity = launchWithSavedReading();
        // The launch with a fresh reading is display 1 and already counts one interstitial load.
        assertEquals(1, interstitialAnswers());
        for (int display = 2; display <= 5; display++) {
            activity.findViewById(R.id.txtTemperature).performClick();
        }
        // Four taps raise RequestNumber from 1 to 5, and display 5 brings the second load, so
        // displays 2 to 4 load none.
        assertEquals(5, Parameters.RequestNumber);
        assertEquals(2, interstitialAnswers());
    }

    private static long interstitialAnswers() {
        // Each load attempt logs one failure line under this tag, so the number of lines is the
        // number of loads.
        return ShadowLog.getLogsForTag("facebookads").stream().filter(log -> log.msg.startsWith("Interstitial ad failed to load")).count();
    }

    @Test
    public void backOpensExitDialogWhoseButtonsRateOrClose() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((FrameLayout) dialog.findViewById(R.id.edit_dialogFrameLayout)).getChildAt(0) instanceof AdView);

        dialog.findViewById(R.id.btn_cancel).performClick();
        // btn_cancel starts the store page for this package through the market URI, closes the
        // dialog and leaves the activity running.
        assertEquals("market://details?id=com.brirodex.room", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // btn_yes finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }
}
