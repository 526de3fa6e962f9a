/*
 * Records GPS fixes through a LocationLogger from a started, unbound service. onCreate opens the
 * logger, onStart asks the LocationManager for GPS updates every 5000 ms with no minimum distance,
 * each fix is written by onLocationChanged, and onDestroy removes the listeners and closes the
 * logger. The GPS status listener is registered and removed only on API level 30 and below.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import net.dallatix.physicstoolboxsuitepro.location.LocationLogger;

import java.io.IOException;

public class GPSService extends Service implements LocationListener, GpsStatus.Listener {
    private LocationManager locationManager;
    private LocationLogger locationLogger;

    @Override
    public void onCreate() {
        locationLogger = new LocationLogger();
        try {
            locationLogger.open();
        } catch (IOException e) {
            super.onDestroy();
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // "gps" is the GPS provider name; 5000 ms is the minimum time between updates and 0 metres
        // the minimum distance, so movement never suppresses a fix.
        locationManager.requestLocationUpdates("gps", 5000L, 0.0F, this);
        // Must use the same API-level test as onDestroy so a registered status listener is always
        // removed.
        if (android.os.Build.VERSION.SDK_INT <= 30) locationManager.addGpsStatusListener(this);
    }

    @Override
    public void onDestroy() {
        // Assumes onStart has already set locationManager; otherwise this call has no manager to
        // act on.
        locationManager.removeUpdates(this);
        if (android.os.Build.VERSION.SDK_INT <= 30) locationManager.removeGpsStatusListener(this);
        locationLogger.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start and
        // stop.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationLogger.writeLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onGpsStatusChanged(int event) {

    }
}
