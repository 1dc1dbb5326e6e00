/*
 * Converts in two steps: the first switch brings the value to °C and the second takes it to the
 * target unit, with DEGREE as the default branch of both. changeTemperatureType uses this to keep
 * the saved reading in the current unit.
 */
package com.brirodex.room.services;

import android.content.Context;

import com.brirodex.room.enums.TemperatureType;
import com.brirodex.room.models.Parameters;

public class TemperatureService {
    private static final double KELVIN_OFFSET = 273.15;

    public double convertTemperature(double value, TemperatureType from, TemperatureType to) {
        double celsius;
        switch (from) {
            case FAHRENHEIT:
                // For example, 68 °F gives (68 - 32) * 5 / 9 = 20; value is a double, so the
                // division keeps fractions.
                celsius = (value - 32) * 5 / 9;
                break;
            case KELVIN:
                celsius = value - KELVIN_OFFSET;
                break;
            default:
                celsius = value;
        }
        switch (to) {
            case FAHRENHEIT:
                return celsius * 9 / 5 + 32;
            case KELVIN:
                return celsius + KELVIN_OFFSET;
            default:
                return celsius;
        }
    }

    /**
     * Steps the unit °C → °F → °K → °C and converts the saved outside reading, which is held in
     * the unit it was shown in.
     */
    public void changeTemperatureType(Context context) {
        TemperatureType old = Parameters.DefaultTemperatureType;
        TemperatureType[] types = TemperatureType.values();
        // Wraps at the end: KELVIN's ordinal 2 plus 1 is 3, and 3 % 3 gives DEGREE.
        Parameters.DefaultTemperatureType = types[(old.ordinal() + 1) % types.length];
        Parameters.LastTemperature = (float) convertTemperature(Parameters.LastTemperature, old, Parameters.DefaultTemperatureType);
        Parameters.save(context);
    }
}
