package com.brirodex.room.models.OpenWeather;

public class Weather {
    /** Icon code such as "01d" or "10n". */
    public String icon;
}
