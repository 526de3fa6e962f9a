/*
 * Listens for GPS fixes once a second, and from API 24 for satellite status, between onResume and
 * onPause. Each fix fills the position, speed, bearing and accuracy fields, and each status update
 * fills the satellite line. Once the storage permission is granted, the button toggles a static
 * flag and starts or stops GPSService, which writes the CSV. Speed units come from the kmh and mph
 * preferences, which are reloaded on every resume.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** GPS readout: position, speed and satellites of each fix; the button records fixes to a CSV through GPSService. */
public class GpsFragment extends Fragment implements LocationListener {
    /** Whether GPSService is recording; static so the button is right when the user comes back. */
    static boolean logging;

    private LocationManager locationManager;
    private TextView latitude, longitude, altitude, speed, bearing, accuracy, satellites;
    private FloatingActionButton fab;
    /**
     * kmh takes precedence when both kmh and mph are set; with neither set, speed is shown in m/s.
     */
    private boolean kmh;
    private boolean mph;

    /**
     * Built only on API 24 and later, where GnssStatus exists; below that it is null, and both
     * registration and removal check the same SDK level.
     */
    private final GnssStatus.Callback gnssCallback = Build.VERSION.SDK_INT >= 24 ? new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts the satellites used in the fix and collects each distinct constellation; the
            // EnumSet drops duplicates and yields the names in the enum's declared order.
            int used = 0;
            EnumSet<GnssType> types = EnumSet.noneOf(GnssType.class);
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
                types.add(gnssType(status.getConstellationType(i)));
            }
            List<String> names = new ArrayList<>();
            for (GnssType type : types) names.add(type.name());
            satellites.setText(getString(R.string.gps_satellites, used, status.getSatelliteCount(), String.join(", ", names)));
        }
    } : null;

    /**
     * Maps a GnssStatus constellation constant to the local enum; any constellation not listed,
     * such as SBAS, becomes UNKNOWN.
     */
    private static GnssType gnssType(int constellation) {
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GPS: return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_GLONASS: return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_QZSS: return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_BEIDOU: return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_GALILEO: return GnssType.GALILEO;
            default: return GnssType.UNKNOWN;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps, container, false);
        latitude = view.findViewById(R.id.latitude);
        longitude = view.findViewById(R.id.longitude);
        altitude = view.findViewById(R.id.altitude);
        speed = view.findViewById(R.id.speed);
        bearing = view.findViewById(R.id.bearing);
        accuracy = view.findViewById(R.id.accuracy);
        satellites = view.findViewById(R.id.satellites);
        fab = view.findViewById(R.id.fab);
        // The static flag outlives the view, so a recreated screen shows the stop icon while
        // GPSService is still recording.
        fab.setImageResource(logging ? R.drawable.ic_action_av_stop : R.drawable.ic_action_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the storage permission, a tap only asks for it and toggles nothing, so
                // the user has to tap again after granting it.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
                Intent service = new Intent(getActivity(), GPSService.class);
                // The flag flips before the branch, so it already tells which way this tap goes.
                logging = !logging;
                if (logging) {
                    requireActivity().startService(service);
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                    Snackbar.make(v, R.string.data_recording_started, Snackbar.LENGTH_SHORT).show();
                } else {
                    requireActivity().stopService(service);
                    fab.setImageResource(R.drawable.ic_action_add);
                    Snackbar.make(v, R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        kmh = preferences.getBoolean("kmh", false);
        mph = preferences.getBoolean("mph", false);
        try {
            // Uses the GPS provider, with at most one update per second and no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            if (Build.VERSION.SDK_INT >= 24) locationManager.registerGnssStatusCallback(gnssCallback);
        } catch (SecurityException e) {
            // MainActivity opens this screen only with the location permission.
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both listeners registered in onResume; the SDK check mirrors the one used at
        // registration.
        locationManager.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= 24) locationManager.unregisterGnssStatusCallback(gnssCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude.setText(getString(R.string.gps_latitude, location.getLatitude()));
        longitude.setText(getString(R.string.gps_longitude, location.getLongitude()));
        altitude.setText(getString(R.string.gps_altitude, location.getAltitude()));
        bearing.setText(getString(R.string.gps_bearing, location.getBearing()));
        accuracy.setText(getString(R.string.gps_accuracy, location.getAccuracy()));
        // Location speed is in m/s: multiplying by 3.6 gives km/h and by 2.23694 gives mph, so 10
        // m/s shows as 36 km/h or 22.37 mph.
        if (kmh) speed.setText(getString(R.string.gps_speed, location.getSpeed() * 3.6, "km/h"));
        else if (mph) speed.setText(getString(R.string.gps_speed, location.getSpeed() * 2.23694, "mph"));
        else speed.setText(getString(R.string.gps_speed, location.getSpeed(), "m/s"));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
