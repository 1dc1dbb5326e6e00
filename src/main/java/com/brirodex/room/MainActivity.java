/*
 * Shows an inside temperature, read from a device sensor or from the battery when no sensor
 * exists, next to an outside temperature fetched from a weather service for the current location.
 * It also shows ads and an exit dialog. Outside data flows from GetOutsideTemperature through the
 * permission and provider checks in GetCurrentLocation to location updates. The listener sends
 * each fix to OpenWeatherService and hands the parsed answer to showOutsideTemperature and
 * saveTemperature. Inside data flows from GetInsideTemperature to a sensor registration, and
 * onSensorChanged shows the first temperature reading and then unregisters. The loading flags, the
 * shared temperature field and the error flag decide which views are visible, while Parameters
 * holds the chosen unit and the cached outside reading.
 */
package com.brirodex.room;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirodex.room.enums.TemperatureType;
import com.brirodex.room.models.OpenWeather.OpenWeatherModel;
import com.brirodex.room.models.OpenWeather.Weather;
import com.brirodex.room.models.Parameters;
import com.brirodex.room.services.BatteryService;
import com.brirodex.room.services.OpenWeatherService;
import com.brirodex.room.services.TemperatureService;

import java.util.Calendar;

/**
 * The activity receives sensor callbacks itself, so registerListener and unregisterListener both
 * pass this activity.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Delay in milliseconds before the inside value, unit and icon reappear once inside loading
     * ends.
     */
    private static final int SIMULATED_INSIDE_WAITING_SLEEP_TIME = 500;
    /**
     * Delay in milliseconds before cached outside values are shown when no fetch is needed.
     */
    private static final int SIMULATED_OUTSIDE_WAITING_SLEEP_TIME = 1000;
    private static final int SENSOR_NUMBER = 3;
    /**
     * A refresh forces a network fetch while numberRefreshTry is at most this value. The counter
     * is incremented before the check, so the first two taps fetch (1 and 2) and the third (3)
     * uses the cache unless it is obsolete or an error is pending.
     */
    private static final int MAX_REFRESH_TRY = 2;
    private static final int INTERSTITIEL_AD_SLEEP_TIME = 1;
    private static final int INTERSTITIEL_AD_NUMBER = 10;
    private static final float LOCATION_REFRESH_DISTANCE = 0;
    /**
     * Serves both as the minimum interval in milliseconds between location updates and as the
     * delay before re-registering on old API levels.
     */
    private static final long LOCATION_REFRESH_TIME = 3000;

    private BatteryService batteryService = new BatteryService();

    private Sensor mTemperature, mHumidity, mPressure;
    private SensorManager mSensorManager;
    final Gson gson = new GsonBuilder().serializeNulls().create();

    private boolean isInsideLoading = false;
    private boolean isOutsideLoading = false;
    private boolean isCalculatingInside = true;
    private boolean isInsideTemperature = false;
    private boolean isInsideHumidity = false;
    private boolean isInsidePressure = false;
    private boolean isOutsideError = false;
    /**
     * Resource id of the last error shown, or -1 before any. manageErrorClick uses it to choose
     * the remedy when the message is tapped.
     */
    public int lastErrorMessage = -1;

    /**
     * Inside temperature in the currently selected unit. changeTemperatureType converts it in
     * place when the unit changes.
     */
    private double temperature;
    private double humidity;
    private double pressure;
    LocationManager locationManager;

    private AdView mAdView;

    private InterstitialAd interstitialAd;
    private String TAG = "facebookads";

    /**
     * Counts refresh taps since onCreate, which resets it to zero.
     */
    public int numberRefreshTry = 0;
    private int sensorCount = 0;

    Button btn_cls, btn_frn, btn_klvn;
    int count;

    /**
     * Turns location fixes into weather requests. It stays registered for both providers until
     * setOutsideLoading(false) or onDestroy removes it.
     */
    public final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                // On API levels below 16, a GPS fix removes all updates and re-registers both
                // providers after LOCATION_REFRESH_TIME. Permission is checked again before
                // re-registering, and without either grant loading simply ends.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT < 16) {
                    locationManager.removeUpdates(mLocationListener);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                setOutsideLoading(false);
                                return;
                            }
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                        }
                    }, LOCATION_REFRESH_TIME);
                }
                // Every fix delivered while loading starts its own request. Updates stop when
                // setOutsideLoading(false) runs or the activity is destroyed.
                OpenWeatherService svc = new OpenWeatherService(MainActivity.this);

                svc.GetTemperature(location.getLatitude(), location.getLongitude(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    OpenWeatherModel weather = gson.fromJson(response, OpenWeatherModel.class);
                                    // The answer's kelvin value is converted to the user's
                                    // current unit. showOutsideTemperature and saveTemperature
                                    // receive it in that unit.
                                    float temperature = (float) temperatureService.convertTemperature(weather.main.temp, TemperatureType.KELVIN, Parameters.DefaultTemperatureType);
                                    // Humidity is rounded to the nearest whole percent, so 64.5
                                    // becomes 65.
                                    int humidity = (int) Math.round(weather.main.humidity);
                                    // The icon stays empty when the answer has no weather entries
                                    // or a null first entry. getWeatherIcon maps an empty code to
                                    // the fallback drawable.
                                    String icon = "";
                                    if (weather.weather != null && !weather.weather.isEmpty()) {
                                        Weather elt = weather.weather.get(0);
                                        if (elt != null) {
                                            icon = elt.icon;
                                        }
                                    }
                                    // showOutsideTemperature calls setOutsideLoading(false), which
                                    // removes the location listener, so the first successful
                                    // answer ends the stream of fixes.
                                    showOutsideTemperature(temperature, humidity, icon);
                                    saveTemperature(temperature, humidity, icon);
                                } catch (Exception e) {
                                    // Any parse or field failure, such as a missing main block,
                                    // lands here. It shows the exception text and the response
                                    // error, then ends loading so the error view becomes visible.
                                    Toast.makeText(MainActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                                    outsideError(R.string.alert_response_error);
                                    setOutsideLoading(false);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(MainActivity.this, "" + error, Toast.LENGTH_SHORT).show();
                                // outsideError sets the error flag before setOutsideLoading(false)
                                // runs, so the error message is shown instead of the values.
                                outsideError(R.string.alert_request_error);
                                setOutsideLoading(false);
                            }
                        });
            } else {
                // A null fix ends loading without setting an error, so the outside views are shown
                // again with their existing text.
                setOutsideLoading(false);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    public TemperatureService temperatureService = new TemperatureService();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadFbInterstitialAd();

        loadBannerAds();

        // Parameters must be loaded before any code below reads the saved unit or the cached
        // outside reading.
        Parameters.load(this);

        btn_cls = findViewById(R.id.btn_cls);
        btn_frn = findViewById(R.id.btn_frn);
        btn_klvn = findViewById(R.id.btn_klvn);

        final ImageView btnRefresh = findViewById(R.id.btnRefresh);
        final TextView txtTemperatureOutside = findViewById(R.id.txtTemperature);
        final TextView txtTemperatureTypeOutside = findViewById(R.id.txtParam);
        final TextView txtTemperatureInside = findViewById(R.id.txtTemperatureInside);
        final TextView txtTemperatureTypeInside = findViewById(R.id.txtParamInside);
        final TextView txtErrorMessage = findViewById(R.id.txtErrorMessage);

        btnRefresh.setOnClickListener(refreshTemperatureClick());
        txtTemperatureOutside.setOnClickListener(changeTemperatureTypeClick());
        txtTemperatureTypeOutside.setOnClickListener(changeTemperatureTypeClick());
        txtTemperatureInside.setOnClickListener(changeTemperatureTypeClick());
        txtTemperatureTypeInside.setOnClickListener(changeTemperatureTypeClick());
        txtErrorMessage.setOnClickListener(manageErrorClick());
        // The location manager is obtained before GetOutsideTemperature, which uses it through
        // GetCurrentLocation and setOutsideLoading.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        numberRefreshTry = 0;

// Outside temperature

        GetOutsideTemperature(false);

// Inside temperature

        GetInsideTemperature();

        // The three unit buttons rely on each changeTemperatureType call moving one step along °C
        // → °F → °K → °C. They call it once or twice depending on the label shown; from °F the
        // Celsius button goes °F → °K → °C, and if the label already shows the target unit nothing
        // changes.
        btn_cls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pressed button is disabled, marking it as the chosen unit.
                btn_cls.setEnabled(false);
                btn_frn.setEnabled(true);
                btn_klvn.setEnabled(true);
                String unit = ((TextView)findViewById(R.id.txtParam)).getText().toString();
                if(unit.equals("°K")) {
                    changeTemperatureType();
                }else {
                    if(unit.equals("°F")) {
                        changeTemperatureType();
                        changeTemperatureType();
                    }
                }
            }
        });

        btn_frn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_frn.setEnabled(false);
                btn_klvn.setEnabled(true);
                btn_cls.setEnabled(true);
                // From °K, two calls pass through °C to reach °F; from °C, one call is enough.
                String unit = ((TextView)findViewById(R.id.txtParam)).getText().toString();
                if(unit.equals("°K")) {
                    changeTemperatureType();
                    changeTemperatureType();
                }else {
                    if(unit.equals("°C")) {
                        changeTemperatureType();
                    }
                }
            }
        });

        btn_klvn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_klvn.setEnabled(false);
                btn_frn.setEnabled(true);
                btn_cls.setEnabled(true);
                // From °C, two calls pass through °F to reach °K; from °F, one call is enough.
                String unit = ((TextView)findViewById(R.id.txtParam)).getText().toString();
                if(unit.equals("°C")) {
                    changeTemperatureType();
                    changeTemperatureType();
                }else {
                    if(unit.equals("°F")) {
                        changeTemperatureType();
                    }
                }
            }
        });
    }

    /**
     * Builds and loads an interstitial ad. The listener shows it as soon as it reports loaded, so
     * each call can put a full-screen ad on screen.
     */
    private void loadFbInterstitialAd() {
        AdSettings.addTestDevice("87259faa-b7a9-45b9-a57f-f14fb82a17fc");

        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));

        interstitialAd.loadAd();

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.i(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.i(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.i(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.i(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.i(TAG, "Interstitial ad impression logged!");
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Tapping the error message offers a remedy only for the two location errors: enabling
     * location, or a fine-location permission request with code 2. Other errors do nothing on tap.
     */
    private View.OnClickListener manageErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastErrorMessage == R.string.alert_gps_enable) {
                    Utils.requestEnableGps(MainActivity.this);
                }

                if(lastErrorMessage == R.string.alert_gps_permission) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 2 is handled, and both permission requests in this class use it.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant starts the location lookup directly, and the outside loader stays
                    // visible until a fix and an answer arrive.
                    GetCurrentLocation();
                } else {
                    // Denial or cancellation, which yields empty result arrays, shows the
                    // permission error that can be tapped to ask again.
                    outsideError(R.string.alert_gps_permission);
                    setOutsideLoading(false);
                }
                return;
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Temperature events go through defineInsideTemperature, which ends inside loading and
        // unregisters. Humidity and pressure events only set their flags and redraw, and
        // GetInsideTemperature registers only the temperature sensor.
        if (event.sensor != null) {
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE || event.sensor.getType() == Sensor.TYPE_TEMPERATURE) {
                // The first value of a temperature event is in degrees Celsius, which
                // defineInsideTemperature converts to the selected unit.
                temperature = event.values[0];
                defineInsideTemperature(temperature);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
                    humidity = event.values[0];
                    isInsideHumidity = true;
                    showInsideTemperature();
                } else {
                    if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                        pressure = event.values[0];
                        isInsidePressure = true;
                        showInsideTemperature();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A temperature reading still awaited when the activity paused is listened for again.
        if (isInsideLoading && mTemperature != null) {
            mSensorManager.registerListener(this, mTemperature, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Be sure to unregister the sensor when the activity pauses.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still waiting for a location fix stops with the activity.
        locationManager.removeUpdates(mLocationListener);
    }

    /**
     * Either fine or coarse permission is enough, and at least one of the GPS and network
     * providers must be enabled. Both providers are then registered with a 3000 ms minimum
     * interval and zero distance, so the first fix from either starts a request.
     */
    private void GetCurrentLocation() {
        // Clearing the error flag first lets a later successful answer show values instead of the
        // error view.
        isOutsideError = false;
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            outsideError(R.string.alert_gps_permission);
            setOutsideLoading(false);
            return;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            outsideError(R.string.alert_gps_enable);
            setOutsideLoading(false);
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
    }

    // Get inside Temperature
    public void GetInsideTemperature() {
        // isInsideLoading marks a reading as awaited. onResume uses it to re-register, and
        // changeTemperatureType uses it to skip redrawing.
        isInsideLoading = true;
        setInsideLoading(true);
        mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        if (mSensorManager == null) {
            // A missing sensor service is reported through the same outsideError path used for
            // outside failures.
            outsideError(R.string.alert_sensor_manager);
            return;
        }
        mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (mTemperature == null) {
            mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }
        // With no temperature sensor of either type, the adapted battery temperature is treated as
        // Celsius and shown at once, and inside loading ends immediately.
        if (mTemperature == null) {

            defineInsideBatteryTemperature(batteryService.getAdaptedTemperature(this));
        }
        mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        isCalculatingInside = true;
        isInsideTemperature = false;
        isInsideHumidity = false;
        isInsidePressure = false;
        sensorCount = 0;
        // Only the temperature sensor is registered. Humidity and pressure are looked up but not
        // listened to here.
        if (mTemperature != null) {
            mSensorManager.registerListener(MainActivity.this, mTemperature, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Converts a Celsius value to the selected unit and stores it in the shared temperature field.
     * Setting isInsideTemperature makes showInsideTemperature end loading.
     */
    private void defineInsideTemperature(double temp_c) {
        temperature = temperatureService.convertTemperature(temp_c, TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        isInsideTemperature = true;
        showInsideTemperature();
    }

    /**
     * Same conversion and flag as defineInsideTemperature, applied to the battery value.
     */
    private void defineInsideBatteryTemperature(double temp_c) {
        temperature = temperatureService.convertTemperature(temp_c, TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        isInsideTemperature = true;
        showInsideTemperature();
    }

    /**
     * The cast truncates rather than rounds, so 21.7 displays as 21, while the outside path uses
     * Math.round and would show 22. Once a temperature is set, inside loading ends and the
     * listener is unregistered.
     */
    private void showInsideTemperature() {
        setTextInsideTemperature((int) temperature, 0);
        if (isInsideTemperature) {
            stopInsideTemperature();
        }
    }

    /**
     * unregisterListener(this) stops every sensor this activity listens to, not only the
     * temperature sensor.
     */
    private void stopInsideTemperature() {
        isCalculatingInside = false;
        isInsideLoading = false;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        setInsideLoading(isInsideLoading);
    }

    /**
     * Loading hides the inside value, unit and state icon behind the loader at once. Finishing
     * reveals them only after SIMULATED_INSIDE_WAITING_SLEEP_TIME, and the refresh button is made
     * visible in both cases.
     */
    private void setInsideLoading(boolean loading) {
        final View uiTemperature = this.findViewById(R.id.txtTemperatureInside);
        final View uiTemperatureParam = this.findViewById(R.id.txtParamInside);
        final View uiStateIcon = this.findViewById(R.id.imgState);
        final View uiRefresh = this.findViewById(R.id.btnRefresh);
        final View uiLoader = this.findViewById(R.id.wangAviInside);
        if (loading) {
            uiTemperature.setVisibility(View.GONE);
            uiTemperatureParam.setVisibility(View.GONE);
            uiStateIcon.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiTemperature.setVisibility(View.VISIBLE);
                    uiTemperatureParam.setVisibility(View.VISIBLE);
                    uiStateIcon.setVisibility(View.VISIBLE);
                    uiLoader.setVisibility(View.GONE);
                }
            }, SIMULATED_INSIDE_WAITING_SLEEP_TIME);
        }
        uiRefresh.setVisibility(View.VISIBLE);
    }

    // Get outside Temperature
    public void GetOutsideTemperature(boolean refresh) {
        // A fetch happens when the cached reading is obsolete, when a refresh is within
        // MAX_REFRESH_TRY, or when the last outside attempt failed. Otherwise the cached values
        // are shown.
        if (Parameters.isObsoleteTemperature() || (refresh && numberRefreshTry <= MAX_REFRESH_TRY) || isOutsideError) {
            // With no network, the error is shown before any location work starts.
            if (!Utils.isNetworkConnected(this)) {
                outsideError(R.string.alert_network_failed);
                setOutsideLoading(false);
                return;
            }
            // Shows the outside loader before the location lookup begins.
            searchTemperature();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, GetCurrentLocation runs without permission and shows
                // the permission error, which the user can tap to ask again. Otherwise the request
                // is made directly and its answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    GetCurrentLocation();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                }
            } else {
                GetCurrentLocation();
            }
        }
        else {
            // The cached path still shows the loader briefly and reveals the saved values after
            // SIMULATED_OUTSIDE_WAITING_SLEEP_TIME.
            searchTemperature();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOutsideTemperature(Parameters.LastTemperature, Parameters.LastHumidity, Parameters.LastWeatherIcon);
                }
            }, SIMULATED_OUTSIDE_WAITING_SLEEP_TIME);
        }
    }

    /**
     * Does nothing while isOutsideError is set, so the error view is not overwritten with values.
     * The unit label text set here is what the unit buttons compare against.
     */
    private void setTextOutsideTemperature(int temperature, int humidity, String weatherImgcode) {
        if (!isOutsideError) {
            final TextView txtTemperature = findViewById(R.id.txtTemperature);
            final TextView txtParam = findViewById(R.id.txtParam);
            final TextView txtHumidity = findViewById(R.id.txtHumidity);
            final ImageView iconState = findViewById(R.id.imgWeather);
            txtTemperature.setText("" + temperature);
            txtParam.setText(Parameters.DefaultTemperatureType.toString());
            txtHumidity.setText(getString(R.string.humidity) + " : " + humidity + "%");
            iconState.setImageResource(getWeatherIcon(weatherImgcode));
        }
    }

    /**
     * Shows the truncated value with the current unit label and picks the hot or cold icon from
     * that same value.
     */
    private void setTextInsideTemperature(int temperature, int humidity) {
        final TextView txtParam = findViewById(R.id.txtParamInside);
        final ImageView iconState = findViewById(R.id.imgState);
        ((TextView)findViewById(R.id.txtTemperatureInside)).setText("" + temperature);
        txtParam.setText(Parameters.DefaultTemperatureType.toString());
        iconState.setImageResource(getStateIcon(temperature));
    }

    /**
     * isOutsideLoading is updated first so changeTemperatureType knows whether to redraw. Ending
     * loading removes the location listener, so no further fixes start requests, and the error
     * flag then chooses between the values and the error message.
     */
    public void setOutsideLoading(boolean loading) {
        final View uiWeatherIcon = findViewById(R.id.imgWeather);
        final View uiTemperature = findViewById(R.id.txtTemperature);
        final View uiTemperatureParam = findViewById(R.id.txtParam);
        final View uiRefresh = findViewById(R.id.btnRefresh);
        final View uiInfos = findViewById(R.id.layInfos);
        final View uiLoader = findViewById(R.id.wangAvi);
        final View uiErrorMessage = findViewById(R.id.txtErrorMessage);
        isOutsideLoading = loading;
        if (loading) {
            uiTemperatureParam.setVisibility(View.GONE);
            uiWeatherIcon.setVisibility(View.GONE);
            uiTemperature.setVisibility(View.GONE);
            uiInfos.setVisibility(View.INVISIBLE);
            uiLoader.setVisibility(View.VISIBLE);
            uiErrorMessage.setVisibility(View.GONE);
        }
        else {
            locationManager.removeUpdates(mLocationListener);
            if (!isOutsideError) {
                uiWeatherIcon.setVisibility(View.VISIBLE);
                uiTemperature.setVisibility(View.VISIBLE);
                uiTemperatureParam.setVisibility(View.VISIBLE);
                uiInfos.setVisibility(View.VISIBLE);
                uiErrorMessage.setVisibility(View.GONE);
            }
            else {
                uiWeatherIcon.setVisibility(View.GONE);
                uiTemperature.setVisibility(View.GONE);
                uiTemperatureParam.setVisibility(View.GONE);
                uiInfos.setVisibility(View.GONE);
                uiErrorMessage.setVisibility(View.VISIBLE);
            }
            uiLoader.setVisibility(View.GONE);
        }
        uiRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Every display, including redraws after a unit change, increments the stored request count.
     * Each time the count is a multiple of 5 (5, 10, 15) a new interstitial is loaded and then
     * shown once it is ready.
     */
    public void showOutsideTemperature(float temperature, int humidity, String weatherImgcode) {
        setOutsideLoading(false);
        setTextOutsideTemperature(Math.round(temperature), humidity, weatherImgcode);
        Parameters.IncrementRequestNumber(this);
        if ( Parameters.RequestNumber % 5 == 0) {
            loadFbInterstitialAd();
        }
    }

    /**
     * Puts the outside panel into its loading state.
     */
    private void searchTemperature() {
        setOutsideLoading(true);
    }

    /**
     * Stores the reading in the unit that was current when it arrived, together with the current
     * time, and persists it through Parameters.save.
     */
    public void saveTemperature(float temperature, int humidity, String weatherImg) {
        Parameters.LastTemperature = temperature;
        Parameters.LastHumidity = humidity;
        Parameters.LastWeatherIcon = weatherImg;
        Parameters.LastMeasureTime = Calendar.getInstance().getTime();
        Parameters.save(this);
    }

    /**
     * Places a banner ad into the main frame layout through the shared LoadAds instance.
     */
    private void loadBannerAds() {
        FrameLayout frameLayout = findViewById(R.id.mainFrameLayout);
        LoadAds.getInstance(this).showFacebookBanner(this, frameLayout);
    }

    /**
     * The old unit is captured before the service switches it, so the inside value can be
     * converted from the old unit to the new one. Each panel is redrawn only when it is not
     * loading, so a pending result is not replaced by a stale one.
     */
    public void changeTemperatureType() {
        TemperatureType temperatureTypeOld = Parameters.DefaultTemperatureType;
        temperatureService.changeTemperatureType(this);
        if (!isOutsideLoading) {
            showOutsideTemperature(Parameters.LastTemperature, Parameters.LastHumidity, Parameters.LastWeatherIcon);
        }
        temperature = temperatureService.convertTemperature(temperature, temperatureTypeOld, Parameters.DefaultTemperatureType);
        if (!isInsideLoading) {
            showInsideTemperature();
        }
    }

    private View.OnClickListener changeTemperatureTypeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTemperatureType();
            }
        };
    }

    private View.OnTouchListener changeTemperatureTypeTouch() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeTemperatureType();
                return true;
            }
        };
    }

    /**
     * Incrementing before the call means the first tap reaches the MAX_REFRESH_TRY check with 1.
     * The inside temperature is re-read on every tap.
     */
    private View.OnClickListener refreshTemperatureClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberRefreshTry++;
                GetOutsideTemperature(true);
                GetInsideTemperature();
            }
        };
    }

    /**
     * Sets the flag that hides outside values, remembers resId for manageErrorClick and shows an
     * alert. Callers end loading themselves where needed.
     */
    public void outsideError(int resId) {
        isOutsideError = true;
        lastErrorMessage = resId;
        Utils.displayAlertErrorMessage(this, getString(resId));
    }
    /**
     * Maps the icon code from the weather answer to a drawable. Any unlisted code, including the
     * empty code used when no entry exists, gives weather_state_none.
     */
    private int getWeatherIcon(String imgweatherCode) {
        switch(imgweatherCode) {
                case "01d":
                    return R.drawable.weather_state_01d;
                case "01n":
                    return R.drawable.weather_state_01n;
                case "02d":
                    return R.drawable.weather_state_02d;
                case "02n":
                    return R.drawable.weather_state_02n;
                case "03d":
                    return R.drawable.weather_state_03d;
                case "03n":
                    return R.drawable.weather_state_03n;
                case "04d":
                    return R.drawable.weather_state_04d;
                case "04n":
                    return R.drawable.weather_state_04n;
                case "09d":
                    return R.drawable.weather_state_09d;
                case "09n":
                    return R.drawable.weather_state_09n;
                case "10d":
                    return R.drawable.weather_state_10d;
                case "10n":
                    return R.drawable.weather_state_10n;
                case "11d":
                    return R.drawable.weather_state_11d;
                case "11n":
                    return R.drawable.weather_state_11n;
                case "13d":
                    return R.drawable.weather_state_13d;
                case "13n":
                    return R.drawable.weather_state_13n;
                case "50d":
                    return R.drawable.weather_state_50d;
                case "50n":
                    return R.drawable.weather_state_50n;
                default:
                    return R.drawable.weather_state_none;

            }
    }

    /**
     * Converts the displayed whole number back to Celsius and compares it strictly with 15.0.
     * Exactly 15 °C gives the cold icon, and anything above gives the hot one.
     */
    private int getStateIcon(int temperature) {
        double temperatureInCelsius = temperatureService.convertTemperature(temperature, Parameters.DefaultTemperatureType, TemperatureType.DEGREE);

        return temperatureInCelsius > 15.0 ? R.drawable.inside_hot : R.drawable.inside_cold;
    }

    @Override
    public void onBackPressed() {
        // With back-stack entries left, the normal back behavior runs. With none, the exit dialog
        // appears instead of the activity closing.
        int count = getFragmentManager().getBackStackEntryCount();

        if (count > 1) {
            Log.d("tag", "items remaing " + count);
            super.onBackPressed();
        } else if (count == 1) {
            super.onBackPressed();
        } else if (count == 0) {
            Log.d("tag", "items remaing " + count);
            exitDialog();
        }
    }

    /**
     * The cancel button calls Utils.openMarketRate before dismissing, and the yes button dismisses
     * the dialog and finishes the activity. A banner ad is placed in the dialog's frame.
     */
    private void exitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.exit_dialog);
        final Button btn_yes = dialog.findViewById(R.id.btn_yes);
        final Button btn_cancel = dialog.findViewById(R.id.btn_cancel);

        FrameLayout frameLayout = dialog.findViewById(R.id.edit_dialogFrameLayout);
        LoadAds.getInstance(this).showFacebookBanner(this, frameLayout);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Utils.openMarketRate(MainActivity.this);
                dialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
