/*
 * Checks the rules behind the screen: unit conversion through Celsius, the °C → °F → °K cycle with
 * the saved reading converted at each step, and the 30-minute freshness limit of the saved
 * reading. They run under Robolectric because changeTemperatureType saves through an application
 * context.
 */
package com.brirodex.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirodex.room.enums.TemperatureType;
import com.brirodex.room.models.Parameters;
import com.brirodex.room.services.TemperatureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TemperatureRulesTest {
    private final TemperatureService service = new TemperatureService();

    @Test
    public void convertsBetweenEachPairOfUnits() {
        TemperatureType c = TemperatureType.DEGREE, f = TemperatureType.FAHRENHEIT, k = TemperatureType.KELVIN;
        assertEquals(68, service.convertTemperature(20, c, f), 1e-9);
        assertEquals(20, service.convertTemperature(68, f, c), 1e-9);
        assertEquals(293.15, service.convertTemperature(20, c, k), 1e-9);
        // 233.15 K is -40 °C, the point where Celsius and Fahrenheit meet, so this line and the
        // next both give -40.
        assertEquals(-40, service.convertTemperature(233.15, k, c), 1e-9);
        assertEquals(-40, service.convertTemperature(233.15, k, f), 1e-9);
        assertEquals(233.15, service.convertTemperature(-40, f, k), 1e-9);
        // Converting to the same unit returns the value unchanged.
        assertEquals(12.5, service.convertTemperature(12.5, f, f), 1e-9);
    }

    @Test
    public void unitCyclesAndSavedReadingFollows() {
        Parameters.DefaultTemperatureType = TemperatureType.DEGREE;
        Parameters.LastTemperature = 20;
        service.changeTemperatureType(RuntimeEnvironment.getApplication());
        assertEquals(TemperatureType.FAHRENHEIT, Parameters.DefaultTemperatureType);
        // The tolerance is 1e-4 because LastTemperature is a float, and values such as 68 and
        // 293.15 pass through float on each step.
        assertEquals(68, Parameters.LastTemperature, 1e-4);
        service.changeTemperatureType(RuntimeEnvironment.getApplication());
        assertEquals(TemperatureType.KELVIN, Parameters.DefaultTemperatureType);
        assertEquals(293.15, Parameters.LastTemperature, 1e-4);
        service.changeTemperatureType(RuntimeEnvironment.getApplication());
        assertEquals(TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        // Three steps come back to °C and about 20, so the round trip loses only float rounding.
        assertEquals(20, Parameters.LastTemperature, 1e-4);
    }

    @Test
    public void savedReadingIsObsoleteWhenMissingOrOld() {
        Parameters.LastMeasureTime = null;
        assertTrue(Parameters.isObsoleteTemperature());
        Parameters.LastMeasureTime = new Date();
        assertFalse(Parameters.isObsoleteTemperature());
        // 31 minutes is one minute past the 30-minute limit.
        Parameters.LastMeasureTime = new Date(System.currentTimeMillis() - 31 * 60 * 1000);
        assertTrue(Parameters.isObsoleteTemperature());
    }
}
