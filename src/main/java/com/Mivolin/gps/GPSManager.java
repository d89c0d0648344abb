package com.Mivolin.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.Mivolin.App;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.AppPermissionsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Singleton that picks a location source. It uses the fused Google Play Services client when
 * available; otherwise it uses the platform GPS or network provider, as allowed by settings. It
 * implements both LocationListener interfaces because either source delivers fixes to
 * onLocationChanged.
 */
public class GPSManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        com.google.android.gms.location.LocationListener{

    private static final String TAG_LOG = "GPSManager ";

    /**
     * These values serve as minDistance (metres) and minTime (ms) for platform
     * requestLocationUpdates. The timeout is also the fused interval: 60000 ms = 1 minute.
     */
    public static final int MIN_LOCATION_UPDATE_DISTANCE = 10; // 10 метров
    public static final int MIN_LOCATION_UPDATE_TIMEOUT = 60000; // 1 минута


    private Context context;
    private GoogleApiClient locationClient;
    private LocationManager locationManager;
    private LocationRequest locationRequest;

    // текущая локация
    private Location appLocation;
    // признаки того какой провайдер доступен и используется
    private boolean locationByNetwork;  // Network provider
    private boolean locationByGPS;          // GPS provider

    /**
     * stopLocationUpdate() clears this, so the next getInstance() builds a new manager.
     */
    private static GPSManager gpsManager = null;
    /**
     * Shared by every instance. "" means no provider is recorded; the provider callbacks compare
     * against it so the same state does not rerun setProvider().
     */
    private static String curProvider = "";

    private SettingsManager settings;

    private GPSManager(Context context){
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later arguments are ignored until the instance is
     * cleared.
     */
    public static GPSManager getInstance(Context context) {
        if (gpsManager == null)
            gpsManager = new GPSManager(context);

        return gpsManager;
    }

    // всё начинается здесь, после установки статического экземпляра будем коннектится
    public void connect(){

        // для новых версий андроида (API 23) прежде чем использовать какой-то функционал сначала нужно
        // проверить на наличие разрешений
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "connect() RETURN, permission is not granted");
            return;
        }

        // всегда создаём при коннекте актуальный экземпляр (т.к. настройки могли измениться)
        settings = new SettingsManager(context);
        // The cast expects the setting to be stored as a Boolean.
        boolean useGeolocation = (Boolean) settings.getSettings(SettingsTabs.UseGeolocation);
        App.addLog(TAG_LOG + "connect() useGeolocation (from setings) = " + useGeolocation);

        // получаем менеджера провайдеров
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // если геолокация включена в настройках устанавливаем поиск по провайдерам
        if (useGeolocation) {
            // With geolocation off, no client or listener is registered and appLocation keeps its
            // current value.
            setProvider();
        }
    }

    // геттер для текущей локации
    public Location getLocation() {
        // Null until a fix or a last-known location has been stored.
        return appLocation;
    }

    // метод возвращает true, если GPS провайдер включен на устройстве
    public static boolean isGPSProviderEnabled() {

        // для новых версий андроида (API 23) прежде чем использовать какой-то функционал сначала нужно
        // проверить на наличие разрешений
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "isGPSProviderEnabled() RETURN, permission is not granted");
            return false;
        }

        LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

        // Starts false, so any exception from the provider query reads as "GPS disabled".
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // nop
        }

        return gpsEnabled;
    }

    // метод поиска и установки провайдеров локации
    public void setProvider(){

        // Every entry point and callback repeats this check; without FINE location permission
        // nothing is registered or changed.
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "setProvider() RETURN, permission is not granted");
            return;
        }

        // на в каждом методе создаём актуальное состояние
        SettingsManager settings = new SettingsManager(context);
        // Settings are reread on each call so that changes apply at the next provider switch.
        locationByNetwork = (Boolean)settings.getSettings(SettingsTabs.UseNetworkForLocation);
        locationByGPS = (Boolean)settings.getSettings(SettingsTabs.UseGPSForLocation);

        // Can be null here when setProvider() is reached from a callback or runs after
        // stopLocationUpdate().
        if (locationManager == null)
            locationManager = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);

        App.addLog(TAG_LOG + "setProvider() use locationByNetwork (from setings) = " + locationByNetwork +
                "; use locationByGPS (from settings) = " + locationByGPS + " isGPSProvider enable = " +
                ((locationManager == null) ? "locationManager == NULL" : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));

        // проверка, что GooglePlayServices вообще установлены и доступны
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Play Services take priority. In this branch the GPS/network settings only affect the
        // request priority chosen in onConnected.
        if (result == ConnectionResult.SUCCESS) {
            App.addLog(TAG_LOG + "setProvider() GooglePlayServices are available");

            // создаём клиента Google API
            if (locationClient != null) {
                if (locationClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                locationClient.disconnect();
            }
            locationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns before the connection exists; the update request is set up in
            // onConnected.
            locationClient.connect();
            // теперь ждём колбэка onConnected или onConnectionSuspended

            // проверка на разрешения доступа к локации согласно API 23
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // The client is left connecting; onConnected performs its own permission check.
                return;
            }
            // теперь считываем последние параметры локации из Google API
            if (locationClient.isConnected())
                appLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);

        } else {
            App.addLog(TAG_LOG + "setProvider() GooglePlayServices are enable");
            // гугл плэй сервисы не установлены или доступны, будем проверять то, что есть на устройстве
            // сначала пытаемся в принципе использовать GPS или нет
            if (locationByGPS && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // Updates arrive on the main looper, at most once per 60 s and 10 m of movement.
                App.addLog(TAG_LOG + "setProvider() GooglePlayServices are not Available");
                // устанавливаем запрос обновления текущей геолокации по изменению некоторых параметров
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        MIN_LOCATION_UPDATE_TIMEOUT, MIN_LOCATION_UPDATE_DISTANCE, this, Looper.getMainLooper());
                curProvider = LocationManager.GPS_PROVIDER;


                // считываем параметры локации из последней полученной с текущего провайдера
                if (appLocation == null)
                    appLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (appLocation == null)
                    appLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            } else {
                // этот криво включеный GPS нужно сбросить и продолжить поиск
                locationByGPS = false;
                // Drops a fused client left from an earlier call, so only the platform listener
                // feeds fixes.
                if (locationClient != null)
                    locationClient.disconnect();

                App.addLog(TAG_LOG + "setProvider() don't try use GPS provider");
                // проверяем, есть ли смысл использовать провайдера стандартной геолокации Network
                if (locationByNetwork) {

                    App.addLog(TAG_LOG + "setProvider() set Network provider");
                    // устанавливаем запрос обновления текущей геолокации по изменению некоторых параметров
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_LOCATION_UPDATE_TIMEOUT, MIN_LOCATION_UPDATE_DISTANCE, this, Looper.getMainLooper());


                    // считываем параметры локации из последней полученной с текущего провайдера
                    if (appLocation == null)
                        appLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (appLocation == null)
                        appLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } else {
                    // Nothing is registered, so appLocation changes only through callbacks already
                    // in place.
                    App.addLog(TAG_LOG + "setProvider() don't try use Network provider");
                    // тут нет доступных провайдеров локации
                }
            }
        }
    }

    // метод для прекращения поиска локации
    public void stopLocationUpdate() {
        App.addLog(TAG_LOG + "stopLocationUpdate() ");

        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "setProvider() RETURN, permission is not granted");
            return;
        }

        // убираем запрос обновления локации
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (locationClient != null) {
            if (locationClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
            locationClient = null;
            locationManager = null;
            locationRequest = null;
        }
        // Only the static reference is cleared; this object's fields are not reset.
        gpsManager = null;

    }

    // метод возвращает true, если на устройстве есть GPS
    public static boolean isGPSOnDevice() {
        // Returns false without permission, even when GPS hardware exists.
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "isGPSOnDevice() RETURN, permission is not granted");
            return false;
        }

        boolean gpsOnDevice = App.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        App.addLog(TAG_LOG + "isGPSOnDevice() result = " + gpsOnDevice);
        return gpsOnDevice;
    }

    // метод для получения сообщений об изменении локации
    @Override
    public void onLocationChanged(Location location) {

        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "onLocationChanged() RETURN, permission is not granted");
            return;
        }

        App.addLog(TAG_LOG + "onLocationChanged() location = " + location);

        // Settings are read fresh on each callback.
        SettingsManager settings = new SettingsManager(context);

        // если GPS разрешён в настройках и включен на устройстве - пытаемся возобновить его использование
        if (!locationByGPS && (Boolean) settings.getSettings(SettingsTabs.UseGPSForLocation) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationByGPS = true;
            onProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        // The reported fix always replaces appLocation, whatever switch happened above.
        appLocation = location;

    }

    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
        App.addLog(TAG_LOG + "onStatusChanged() provider = " + provider + " status = " + i);
    }

    @Override
    public void onProviderEnabled(String provider) {
        App.addLog(TAG_LOG + "onProviderEnabled() provider = " + provider);

        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "onProviderEnabled() RETURN, permission is not granted");
            return;
        }

        // Repeated enable events for the same provider do not rebuild the setup.
        if (!curProvider.equals(provider)) {
            // только если название поставщика изменилось - меняем поставщика локации
            curProvider = provider;
            setProvider();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        App.addLog(TAG_LOG + "onProviderDisabled() provider = " + provider);

        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "onProviderDisabled() RETURN, permission is not granted");
            return;
        }

        // Repeated disable events trigger setProvider() only once, until a provider is recorded
        // again.
        if (!curProvider.equals("")) {
            // только если провайдер был включен, отменяем его
            curProvider = "";
            setProvider();
        }
    }

    // метод колбэка для GoogleApi коннекта, тут настраиваем запрос обновлений локации

    @Override
    public void onConnected(Bundle bundle) {
        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            App.addLog(TAG_LOG + "onConnected() RETURN, permission is not granted");
            return;
        }

        // Interval and fastest interval are equal, so fused updates come at most once a minute.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(MIN_LOCATION_UPDATE_TIMEOUT);
        locationRequest.setFastestInterval(MIN_LOCATION_UPDATE_TIMEOUT);

        // High accuracy is used only when GPS is allowed in settings and on at device level;
        // otherwise low power is requested.
        boolean useGPS = (Boolean) new SettingsManager(context).getSettings(SettingsTabs.UseGPSForLocation) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (useGPS) {
            // Use high accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            App.addLog(TAG_LOG + "onConnected() set priority HIGH_ACCURACY");
        } else {
            // Use battery lesser power
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            App.addLog(TAG_LOG + "onConnected() set priority BALANCED_POWER_ACCURACY");
        }

        // setProvider() builds a new client whose onConnected will run this method again.
        if (locationClient == null) {
            // теоретически тут просто не может быть NULL, но для порядка допилим
            App.addLog(TAG_LOG + "onConnected() locationClient==null, call setProvider()");
            setProvider();
        } else if (locationClient.isConnected()) {
            App.addLog(TAG_LOG + "onConnected() location client is connected");
            // если для Google API всё в порядке можно искать локацию через него
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            // теперь считываем последние параметры локации из Google API
            appLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            // Passing this works because the class also implements the fused LocationListener.
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
        } else {
            // если по какой-то причине клиент не законектился - подключаемся заново
            App.addLog(TAG_LOG + "onConnected() location client is not connected, call connect()");
            // разконнектимся
            locationClient.disconnect();
            // подключаемся заново
            connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no fields change here.
        App.addLog(TAG_LOG + "onConnectionSuspended() i = " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google API есть, но не коннектится - только логируем
        App.addLog(TAG_LOG + "onConnectionFailed() connectionResult = " + connectionResult);
    }


    // выбор лучшего провайдера локации по заданным критериям

    private String getProviderName() {
        // Asks for fine accuracy with speed at low power and excludes providers that may incur
        // cost.
        Criteria criteria = new Criteria();
        // low power requirement
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // fine accuracy
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // speed is required
        criteria.setSpeedRequired(true);
        // we don't need altitude or bearing
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        // The true flag limits the choice to providers currently enabled.
        String providerName = locationManager.getBestProvider(criteria, true);
        return providerName;
    }
}
