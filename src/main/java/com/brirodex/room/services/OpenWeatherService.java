package com.brirodex.room.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brirodex.room.R;

/**
 * Asks the weather service for the current weather at a place. The endpoint is the system
 * property openweather.url; the answer is in kelvin, since no units are asked for.
 */
public class OpenWeatherService {
    private static final String DEFAULT_URL = "https://api.openweathermap.org/data/2.5/weather";

    /** One queue for the app: each queue starts threads of its own that run until it stops. */
    private static RequestQueue queue;

    private final Context context;

    public OpenWeatherService(Context context) {
        this.context = context;
    }

    public void GetTemperature(double latitude, double longitude, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = System.getProperty("openweather.url", DEFAULT_URL)
                + "?lat=" + latitude + "&lon=" + longitude
                + "&appid=" + context.getString(R.string.openweather_api_key);
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(new StringRequest(Request.Method.GET, url, listener, errorListener));
    }
}
