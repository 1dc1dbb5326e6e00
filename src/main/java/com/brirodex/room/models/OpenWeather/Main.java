package com.brirodex.room.models.OpenWeather;

public class Main {
    /** In kelvin, since the request sets no units. */
    public double temp;
    /** In percent. */
    public double humidity;
}
