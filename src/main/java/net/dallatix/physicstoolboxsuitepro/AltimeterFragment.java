/*
 * A barometric altimeter. Each pressure event, offset by the "offsetb" preference, becomes an
 * altitude shown in the text view and kept in the altitude field. While resumed, an AsyncTask
 * ticks every 100 ms: it advances elapsedTime on its worker thread and, through publishProgress,
 * appends (elapsedTime − startTime, altitude) to the chart series on the UI thread. The play
 * button flips mode between 0 and 1, and mode 1 stops points being appended and the chart being
 * repainted.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class AltimeterFragment extends Fragment implements SensorEventListener {

    private org.achartengine.model.XYSeries series;

    /**
     * onSensorChanged writes this and onProgressUpdate reads it, both on the UI thread. The chart
     * plots whatever value was last set, even between sensor events.
     */
    float altitude;
    private XYMultipleSeriesDataset dataset;
    private GraphicalView chartView;
    private XYMultipleSeriesRenderer renderer;
    /**
     * mode starts at 0, the running state; the button flips it with 1 − mode.
     */
    public int mode;

    long startTime;
    /**
     * Only the worker loop advances this, by 0.1 per tick; the UI thread reads it as the x value.
     */
    double elapsedTime;

    // altitude from air pressure in the standard atmosphere; mode 1 pauses the chart
    private SensorManager sensorManager;
    private TextView valueView;
    private LinearLayout chartLayout;
    private Update updateTask;
    /**
     * This uses the same preference key as the barometer readout's offset and is added to each raw
     * reading in hPa.
     */
    private float offset;
    private final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_altimeter, container, false);
        valueView = (TextView) v.findViewById(R.id.x_values);
        valueView.setTextColor(Color.WHITE);
        chartLayout = (LinearLayout) v.findViewById(R.id.chart);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // ChartFactory.b in onResume receives these two objects; the single series is added to the
        // dataset below.
        dataset = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();
        renderer.T(getString(R.string.altitude_vs_time));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.altitude_m));
        renderer.S(Color.rgb(33, 33, 33));
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        series = new org.achartengine.model.XYSeries(" ");
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.f(Color.WHITE);
        renderer.a(seriesRenderer);
        dataset.b(series);

        final ImageButton playButton = (ImageButton) v.findViewById(R.id.imageButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 − mode maps 0 to 1 and 1 to 0. The icon then offers the opposite action, so
                // play shows while paused.
                mode = 1 - mode;
                playButton.setImageResource(mode == 1 ? R.drawable.play : R.drawable.pause);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The offset is reread in each onResume, so a changed value applies on return.
        offset = preferences.getFloat("offsetb", 0);
        Sensor barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null) {
            sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            valueView.setText(R.string.device_no_barometer);
        }
        // The chart view is built once and kept across pause and resume, so the series keeps its
        // points.
        if (chartView == null) {
            chartView = ChartFactory.b(getActivity(), dataset, renderer);
            chartLayout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Each resume needs a new task because an AsyncTask can be executed only once.
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
    }

    @Override
    public void onPause() {
        // cancel(true) interrupts the sleeping worker. The loop catches that, sleeps once more,
        // then sees isCancelled and returns.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For example, 1013.25 hPa with zero offset gives 0 m, the standard-atmosphere reference.
        altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0] + offset);
        valueView.setText(twoDecimalFormat.format(altitude) + " m");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs on a worker thread; onProgressUpdate carries each 100 ms tick to the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params){
            int counter = 0;
            // Only cancellation ends this loop; any exception, an interrupted sleep included, is
            // printed and the loop goes on.
            while(true) {
                try {
                    // The 100 ms sleep matches the 0.1 s added to elapsedTime each pass.
                    Thread.sleep(100);

                    double lastMinRange = renderer.s0();
                    double lastMaxRange= renderer.u0();

                    //the X value is 'elapsed time' measured in seconds
                    elapsedTime += .1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }


                    // Skipped only while both bounds still equal ±Double.MAX_VALUE.
                    if (lastMinRange != Double.MAX_VALUE && lastMinRange != -Double.MAX_VALUE ||
                            lastMaxRange != Double.MAX_VALUE && lastMaxRange != -Double.MAX_VALUE) {


                        renderer.G0();
                        double maxX = dataset.d(0).l();

                        // e.g. maxX = 50 with bounds 10 and 31 gives minX = 29.
                        double minX = maxX - Math.abs(lastMinRange - lastMaxRange);


                        if(mode == 1) {

                            renderer.l1(true, true);
                        }
                        else{
                            renderer.l1(false, true);
                            renderer.o1(maxX);
                            renderer.q1(minX);
                        }

                    }
                    // Each call schedules one onProgressUpdate on the UI thread, where the tick is
                    // drawn.
                    publishProgress(counter);
                    counter++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer ... values){
            super.onProgressUpdate(values);

            // elapsedTime keeps advancing during a pause, so the first point after it lies further
            // right by the paused time.
            if(mode!=1) {
                //update series with new x and y values
                series.a(elapsedTime - startTime, altitude);
            }
            series.l();
            double maxX = dataset.d(0).l();
            // The branch runs only while maxX is below 24, e.g. maxX = 20 gives minX = -1.
            double minX = maxX - 21.0;
            if (minX < 3.0) {
                renderer.q1(minX);
                renderer.o1(maxX);
            }

            // chartView is null only until the first onResume builds it.
            if (chartView != null && mode!=1) {
                chartView.c();
            }
        }
    }
}
