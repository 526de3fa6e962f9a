/*
 * Registers for accelerometer and magnetometer events between onResume and onPause.
 * onSensorChanged keeps the latest reading of each sensor, and once both exist it turns them into
 * an azimuth that sets the heading text and the dial's rotation.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Compass: the heading from the accelerometer and the magnetometer, as degrees, a point and a turned dial. */
public class CompassFragment extends Fragment implements SensorEventListener {
    /**
     * Eight points, one per 45° sector, going clockwise from north.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private SensorManager sensorManager;
    private float[] gravity;
    private float[] geomagnetic;
    private ImageView compassImage;
    private TextView headingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass, container, false);
        compassImage = view.findViewById(R.id.compass_image);
        headingView = view.findViewById(R.id.compass_heading);
        sensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (magnetometer != null) sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied because the framework may reuse an event's values array for later events.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = event.values.clone();
        if (gravity == null || geomagnetic == null) return;
        float[] rotation = new float[9];
        // getRotationMatrix fails, for instance in free fall; the last heading shown then stays.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians from -π to π; adding 360 before taking the
        // remainder maps it to 0..360, so -90° becomes 270°.
        float heading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
        // Rounding can give 360, hence the second remainder. The point comes from the nearest
        // sector: 350° gives 7.78, which rounds to 8, and 8 modulo 8 is 0, so N.
        headingView.setText(Math.round(heading) % 360 + "° " + POINTS[Math.round(heading / 45) % 8]);
        // Turning the dial by minus the heading keeps its north mark pointing towards magnetic
        // north.
        compassImage.setRotation(-heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
