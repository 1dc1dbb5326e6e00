package com.brirodex.room.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryService {
    /**
     * The battery's temperature in °C, from the sticky battery broadcast (tenths of a degree);
     * 0 when no such broadcast has been sent.
     */
    public double getAdaptedTemperature(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
    }
}
