/*
 * Three temperature units; toString gives each symbol, and the declared order is the order the
 * unit cycle steps through.
 */
package com.brirodex.room.enums;

public enum TemperatureType {
    DEGREE("°C"),
    FAHRENHEIT("°F"),
    KELVIN("°K");

    private final String label;

    TemperatureType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
