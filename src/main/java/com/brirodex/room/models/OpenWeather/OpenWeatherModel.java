package com.brirodex.room.models.OpenWeather;

import java.util.List;

/**
 * The fields read from the weather service's current-weather answer.
 */
public class OpenWeatherModel {
    public Main main;
    public List<Weather> weather;
}
