/*
 * Holds the settings and the last outside reading in static fields that the whole app shares. The
 * fields keep their defaults until load reads them from private preferences. save writes every
 * field back in one asynchronous apply. A missing time is stored as 0 and read back as null, which
 * isObsoleteTemperature counts as obsolete. IncrementRequestNumber saves all fields, not only the
 * count.
 */
package com.brirodex.room.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirodex.room.enums.TemperatureType;

import java.util.Date;

/**
 * The user's unit, the last outside reading (in the unit it was shown in) and the number of
 * outside displays, kept in the app's SharedPreferences.
 */
public class Parameters {
    /** A saved outside reading older than this is fetched again. */
    private static final long OBSOLETE_TEMPERATURE_TIME = 30 * 60 * 1000;
    /**
     * load and save must name the same preferences file, or saved values are not found.
     */
    private static final String PREFERENCES = "parameters";

    public static TemperatureType DefaultTemperatureType = TemperatureType.DEGREE;
    public static float LastTemperature;
    public static int LastHumidity;
    public static String LastWeatherIcon = "";
    public static Date LastMeasureTime;
    public static int RequestNumber;

    public static void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The stored text comes from name() in save; valueOf throws if it matches no constant.
        DefaultTemperatureType = TemperatureType.valueOf(preferences.getString("DefaultTemperatureType", TemperatureType.DEGREE.name()));
        LastTemperature = preferences.getFloat("LastTemperature", 0);
        LastHumidity = preferences.getInt("LastHumidity", 0);
        LastWeatherIcon = preferences.getString("LastWeatherIcon", "");
        long time = preferences.getLong("LastMeasureTime", 0);
        // A stored 0 means no reading was saved, and it becomes null.
        LastMeasureTime = time == 0 ? null : new Date(time);
        RequestNumber = preferences.getInt("RequestNumber", 0);
    }

    public static void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("DefaultTemperatureType", DefaultTemperatureType.name())
                .putFloat("LastTemperature", LastTemperature)
                .putInt("LastHumidity", LastHumidity)
                .putString("LastWeatherIcon", LastWeatherIcon)
                .putLong("LastMeasureTime", LastMeasureTime == null ? 0 : LastMeasureTime.getTime())
                .putInt("RequestNumber", RequestNumber)
                .apply();
    }

    public static boolean isObsoleteTemperature() {
        // 30 minutes is 1,800,000 ms. A reading taken 31 minutes ago gives 1,860,000, which is
        // greater, so it is obsolete. Exactly 30 minutes still counts as fresh because the test is
        // strictly greater.
        return LastMeasureTime == null || new Date().getTime() - LastMeasureTime.getTime() > OBSOLETE_TEMPERATURE_TIME;
    }

    public static void IncrementRequestNumber(Context context) {
        RequestNumber++;
        save(context);
    }
}
