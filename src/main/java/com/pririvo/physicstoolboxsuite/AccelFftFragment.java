/*
 * Shows a live frequency spectrum of the three accelerometer axes on an achartengine line chart,
 * refreshed on every sensor event. Each event converts the readings to g, writes them into a
 * 128-sample ring buffer and rotates that into oldest-first order. In the default mode 1 it then
 * transforms each axis with FastFourier, applies a frequency cutoff to the bins, plots magnitudes
 * scaled so the largest is 1, and inverse-transforms to append one filtered sample per axis to a
 * history. setupChart builds the series and chart view the listener writes to, and runs only when
 * the sensor exists. startSensor and stopSensor register and unregister the listener and are
 * driven by the play/pause button, onPause and onResume; onResume also swaps in a settings
 * fragment when the fftKey preference is off.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import static java.lang.Math.sqrt;

public class AccelFftFragment extends Fragment {
    private XYMultipleSeriesDataset dataset;
    private XYSeries seriesX, seriesY, seriesZ;
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * Inflated in onCreateView; setupChart looks up the chart container inside it.
     */
    View rootView;
    private GraphicalView chartView;
    XYSeriesRenderer rendererX, rendererY, rendererZ;
    /**
     * Started and stopped around each frame's processing in both modes.
     */
    PerfTimer timer = new PerfTimer("Test");

    /**
     * Scratch values reused for every bin and axis and overwritten inside each loop.
     */
    double frequency;
    double real, imag;
    boolean fftEnabled = false;

    private Sensor accel;
    private SensorManager sensorManager = null;
    private final int dBase = 100;

    /**
     * Next slot to fill in the raw arrays; it wraps at the start of the event that finds it equal
     * to bufferSize, so between events it can hold bufferSize.
     */
    int writeIndex;
    int writeIndex2;
    CharSequence[] fftLibraryNames = new CharSequence[]{"jTransform", "FFT introcs"};
    CharSequence[] fftLibraryShortNames = new CharSequence[]{"jTrans", "introcs"};
    int clickCount = 0;
    /**
     * 0 selects the interleaved-pair path and 1 the FastFourier path; any other value adds no
     * points, so the cleared series repaint empty.
     */
    int mode = 1;
    /**
     * Window length: the size of the raw, real, input and magnitude arrays and the cap on every
     * history list.
     */
    final int bufferSize = 128;
    final int origin = 0;
    /**
     * Sets the x scale of mode 0's plot only.
     */
    final int frequencyLimit = 50;
    /**
     * onCreateView reads sensorType to pick the sensor and onResume reads fftKey as the preference
     * key.
     */
    protected int sensorType = Sensor.TYPE_ACCELEROMETER;
    protected String fftKey = "fftgforce";
    /**
     * Refilled from the rotated buffers on every mode-1 frame before the forward transform.
     */
    Complex[] inputX = new Complex[bufferSize];
    Complex[] fftX, spectrumX;
    Complex[] inputY = new Complex[bufferSize];
    Complex[] fftY, spectrumY;
    Complex[] inputZ = new Complex[bufferSize];

    Complex[] fftZ, spectrumZ;

    Double[] magnitudeX = new Double[bufferSize];
    Double[] magnitudeY = new Double[bufferSize];
    Double[] magnitudeZ = new Double[bufferSize];

    List accelHistoryX = new ArrayList();
    List accelHistoryY = new ArrayList();
    List accelHistoryZ = new ArrayList();

    List fftHistoryX = new ArrayList();
    List fftHistoryY = new ArrayList();
    List fftHistoryZ = new ArrayList();
    double[] gravity = {0.0 ,0.0, 9.81};
    double[] acceleration = new double[3];

    double alpha = 0.8;

    /**
     * Twice bufferSize long, but the rotation copy fills only indices 0 to bufferSize-1, so the
     * upper half keeps its initial zeros; mode 0 reads pairs across the whole length, mode 1 reads
     * the first bufferSize entries.
     */
    double[] bufferX = new double[bufferSize * 2];
    double[] bufferY = new double[bufferSize * 2];
    double[] bufferZ = new double[bufferSize * 2];

    double[] realX = new double[bufferSize];
    double[] realY = new double[bufferSize];
    double[] realZ = new double[bufferSize];

    /**
     * Ring storage for the latest bufferSize samples in g; startSensor zeroes it so unfilled slots
     * read as 0.
     */
    double[] rawX = new double[bufferSize];
    double[] rawY = new double[bufferSize];
    double[] rawZ = new double[bufferSize];

    /**
     * Index of the oldest sample in the raw arrays; it stays 0 until bufferSize frames have
     * arrived, then advances by one per event, wrapping at bufferSize.
     */
    int bufferOffset = 0;

    /**
     * Events since the last startSensor; used to tell a filling window from a full one.
     */
    int frameCount;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Converts m/s² to g, e.g. a reading of 9.8 becomes 1.0.
            acceleration[0] = sensorEvent.values[0]/9.8;
            acceleration[1] = sensorEvent.values[1]/9.8;
            acceleration[2] = sensorEvent.values[2]/9.8;


            // These lists gain one entry per event and keep the last bufferSize; startSensor
            // empties them.
            accelHistoryX.add(acceleration[0]);
            accelHistoryY.add(acceleration[1]);
            accelHistoryZ.add(acceleration[2]);
            if (accelHistoryX.size() > bufferSize) {
                accelHistoryX.remove(0);
                accelHistoryY.remove(0);
                accelHistoryZ.remove(0);
            }

            // ring buffer
            if (writeIndex == bufferSize) {
                writeIndex = 0; // reset buffer
            }
            rawX[writeIndex] = acceleration[0];
            rawY[writeIndex] = acceleration[1];
            rawZ[writeIndex] = acceleration[2];

            // Trace: frame 128 wraps writeIndex to 0 and overwrites raw[0], and this bumps the
            // offset to 1, making raw[1] the oldest sample.
            if (frameCount >= bufferSize) {
                bufferOffset ++;
            }
            if (bufferOffset == bufferSize) {
                bufferOffset = 0; // reset buffer
            }

            // buffer copy
            System.arraycopy(rawX, bufferOffset, bufferX, 0, (bufferSize - bufferOffset));
            System.arraycopy(rawX, 0, bufferX, (bufferSize - bufferOffset), bufferOffset);

            System.arraycopy(rawY, bufferOffset, bufferY, 0, (bufferSize - bufferOffset));
            System.arraycopy(rawY, 0, bufferY, (bufferSize - bufferOffset), bufferOffset);

            System.arraycopy(rawZ, bufferOffset, bufferZ, 0, (bufferSize - bufferOffset));
            System.arraycopy(rawZ, 0, bufferZ, (bufferSize - bufferOffset), bufferOffset);


            // Cleared each event so the chart shows only the current frame's spectrum.
            seriesX.clear();
            seriesY.clear();
            seriesZ.clear();

                // No transform here: each pair (2i, 2i+1) of the rotated buffer is read as the
                // real and imaginary part of bin i, labelled i*10/128 Hz.
                if (mode == 0) {
                    timer.start();
                    double sampleRate = 10.0;
                    writeIndex2 = 2 * bufferSize;
                    for (int i = 0; i < bufferSize; i++) {
                        frequency = i * sampleRate / bufferSize;

                        // Zeroes both parts of the pair on all three axes when the bin's frequency
                        // is strictly between sampleRate and five times sampleRate.
                        if (frequency > (sampleRate * 1.0) && frequency < (sampleRate * 5.0)) {
                            // band-stop filter
                            bufferX[i * 2] = 0;
                            bufferX[i * 2 + 1] = 0;
                            bufferY[i * 2] = 0;
                            bufferY[i * 2 + 1] = 0;
                            bufferZ[i * 2] = 0;
                            bufferZ[i * 2 + 1] = 0;
                        }
                        real = bufferX[i * 2];
                        imag = bufferX[i * 2 + 1];
                        magnitudeX[i] = sqrt((real) * (real) + (imag) * (imag));

                        real = bufferY[i * 2];
                        imag = bufferY[i * 2 + 1];
                        magnitudeY[i] = sqrt((real) * (real) + (imag) * (imag));

                        real = bufferZ[i * 2];
                        imag = bufferZ[i * 2 + 1];
                        magnitudeZ[i] = sqrt((real) * (real) + (imag) * (imag));

                    }
                    // live autoscale (maximum is 0 dB for all series)
                    double maxV = 0.0;

                    for (int i = 0; i < bufferSize; i++) {
                        if (magnitudeX[i] > maxV || magnitudeY[i] > maxV || magnitudeZ[i] > maxV) {
                            if (magnitudeX[i] > magnitudeY[i]) {
                                if (magnitudeX[i] > magnitudeZ[i]) {
                                    maxV = magnitudeX[i];
                                } else {
                                    maxV = magnitudeZ[i];
                                }
                            } else {
                                if (magnitudeY[i] > magnitudeZ[i]) {
                                    maxV = magnitudeY[i];
                                } else {
                                    maxV = magnitudeZ[i];
                                }
                            }
                        }
                    }

                    // normalizedTo0dB
                    for (int i = 0; i < bufferSize; i++) {
                        // x = i*50/128, e.g. bin 64 is plotted at 25.0.
                        frequency = (double) i * frequencyLimit / bufferSize;
                        seriesX.add(frequency, ((magnitudeX[i]) / maxV));
                        seriesY.add(frequency, ((magnitudeY[i]) / maxV));
                        seriesZ.add(frequency, ((magnitudeZ[i]) / maxV));
                    }

                    // Keeps the even (real) entries of each pair.
                    for (int i = 0; i < bufferSize; i++) {
                        realX[i] = bufferX[i * 2];
                        realY[i] = bufferY[i * 2];
                        realZ[i] = bufferZ[i * 2];
                    }

                    // Picks index frameCount while the window is still filling, otherwise the last
                    // index.
                    if (frameCount < bufferSize) {
                        fftHistoryX.add(realX[frameCount]);
                        fftHistoryY.add(realY[frameCount]);
                        fftHistoryZ.add(realZ[frameCount]);
                    } else {
                        fftHistoryX.add(realX[bufferSize - 1]);
                        fftHistoryY.add(realY[bufferSize - 1]);
                        fftHistoryZ.add(realZ[bufferSize - 1]);
                    }

                    timer.stop();
                } else if (mode == 1) {
                    timer.start();
                    // Real parts come from the first bufferSize rotated samples; imaginary parts
                    // are 0.
                    for (int i = 0; i < bufferSize; i++) {
                        inputX[i] = new Complex(bufferX[i], 0);
                        inputY[i] = new Complex(bufferY[i], 0);
                        inputZ[i] = new Complex(bufferZ[i], 0);
                    }
                    fftX = FastFourier.fft(inputX);
                    fftY = FastFourier.fft(inputY);
                    fftZ = FastFourier.fft(inputZ);

                    double sampleRate = 10.0;

                    // Only bins 0 to 63 get the cutoff and a magnitude; bin i is labelled i*10/128
                    // Hz, so bin 63 is about 4.92.
                    for (int i = 0; i < bufferSize / 2; i++) {
                        frequency = i * sampleRate / bufferSize;
                        // Above 0.9 times sampleRate (9.0) the bin is replaced by itself minus
                        // itself on every axis; bins 64 to 127 are left untouched before the
                        // inverse transform.
                        if (frequency > (sampleRate * 0.9)) {
                            fftX[i] = fftX[i].minus(fftX[i]);
                            fftY[i] = fftY[i].minus(fftY[i]);
                            fftZ[i] = fftZ[i].minus(fftZ[i]);
                        }
                        real = fftX[i].re();
                        imag = fftX[i].im();
                        magnitudeX[i] = sqrt((real) * (real) + (imag) * (imag));

                        real = fftY[i].re();
                        imag = fftY[i].im();
                        magnitudeY[i] = sqrt((real) * (real) + (imag) * (imag));

                        real = fftZ[i].re();
                        imag = fftZ[i].im();
                        magnitudeZ[i] = sqrt((real) * (real) + (imag) * (imag));
                    }

                    // live autoscale (maximum is 0 dB for all series)
                    double maxV = 0.0;

                    // Same running maximum as above, over the first half of the bins.
                    for (int i = 0; i < bufferSize / 2; i++) {
                        if (magnitudeX[i] > maxV || magnitudeY[i] > maxV || magnitudeZ[i] > maxV) {
                            if (magnitudeX[i] > magnitudeY[i]) {
                                if (magnitudeX[i] > magnitudeZ[i]) {
                                    maxV = magnitudeX[i];
                                } else {
                                    maxV = magnitudeZ[i];
                                }
                            } else {
                                if (magnitudeY[i] > magnitudeZ[i]) {
                                    maxV = magnitudeY[i];
                                } else {
                                    maxV = magnitudeZ[i];
                                }
                            }
                        }
                    }

                    // normalizedTo0dB
                    for (int i = 0; i < bufferSize / 2 - 1; i++) {
                        frequency = i * 200.0 / bufferSize;
                        seriesX.add(frequency, ((magnitudeX[i]) / maxV));
                        seriesY.add(frequency, ((magnitudeY[i]) / maxV));
                        seriesZ.add(frequency, ((magnitudeZ[i]) / maxV));
                    }

                    // Reverse FFT
                    spectrumX = FastFourier.ifft(fftX);
                    spectrumY = FastFourier.ifft(fftY);
                    spectrumZ = FastFourier.ifft(fftZ);

                    for (int i = 0; i < bufferSize; i++) {
                        realX[i] = spectrumX[i].re();
                        realY[i] = spectrumY[i].re();
                        realZ[i] = spectrumZ[i].re();
                    }

                    // While filling, index frameCount is the time slot of the sample just written;
                    // once full the rotation puts the newest sample last, so each event appends
                    // the filtered value of its own sample.
                    if (frameCount < bufferSize) {
                        fftHistoryX.add(realX[frameCount]);
                        fftHistoryY.add(realY[frameCount]);
                        fftHistoryZ.add(realZ[frameCount]);
                    } else {
                        fftHistoryX.add(realX[bufferSize - 1]);
                        fftHistoryY.add(realY[bufferSize - 1]);
                        fftHistoryZ.add(realZ[bufferSize - 1]);
                    }

                    timer.stop();
            }


            // Reapplied on every event, so the x range stays fixed at 0–100.
            chartRenderer.setXAxisMin(0);
            chartRenderer.setXAxisMax(100);

            // The spectrum histories keep the last bufferSize entries too.
            if (fftHistoryX.size() > bufferSize) {
                fftHistoryX.remove(0);
                fftHistoryY.remove(0);
                fftHistoryZ.remove(0);
            }
            // Counters advance only after processing, so this event's slot and frame test used the
            // old values.
            writeIndex += 1;
            frameCount += 1;
            chartView.repaint();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Renderers are added in the same order as the series because achartengine pairs them by
     * index, giving x red, y green and z light blue.
     */
    private void setupChart(){
        // Define the data set
        seriesX = new XYSeries("x");
        seriesY = new XYSeries("y");
        seriesZ = new XYSeries("z");
        dataset = new XYMultipleSeriesDataset();
        // Add the three series to the data set (x, y, z)
        dataset.addSeries(seriesX);
        dataset.addSeries(seriesY);
        dataset.addSeries(seriesZ);

        // An XYSeriesRenderer for our series, with customizations
        rendererX = new XYSeriesRenderer();
        rendererX.setColor(0xffd32f2f); // Red
        rendererX.setLineWidth(3);

        rendererY = new XYSeriesRenderer();
        rendererY.setColor(0xff4caf50); // Green
        rendererY.setLineWidth(3);

        rendererZ = new XYSeriesRenderer();
        rendererZ.setColor(0xff4fc3f7); // Light blue
        rendererZ.setLineWidth(3);

        // A XYMultipleSeriesRenderer to customize the whole chart
        chartRenderer = new XYMultipleSeriesRenderer();
        chartRenderer.setChartTitle(getString(R.string.spectrumTitle));
        chartRenderer.setXTitle(getString(R.string.frequencyAxis) + " (Hz)");
        // Draws no y-axis labels.
        chartRenderer.setYLabels(0);
        // achartengine reads this array as top, left, bottom, right.
        chartRenderer.setMargins(new int[] { 20, 65, 105, 0 });
        chartRenderer.setFitLegend(true);
        chartRenderer.setChartTitleTextSize(getResources().getDimension(R.dimen.large_text_size));
        chartRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.small_text_size));
        chartRenderer.setLegendTextSize(getResources().getDimension(R.dimen.medium_text_size));
        chartRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.smaller_text_size));
        chartRenderer.setPointSize((float) 5.0);
        chartRenderer.setApplyBackgroundColor(true);
        chartRenderer.setMarginsColor(0xff212121);
        chartRenderer.setBackgroundColor(0xff212121);
        chartRenderer.setShowGrid(true);


        // disable pan and zoom
        chartRenderer.setPanEnabled(false, false);
        chartRenderer.setZoomEnabled(false, false);
        chartRenderer.addSeriesRenderer(rendererX);
        chartRenderer.addSeriesRenderer(rendererY);
        chartRenderer.addSeriesRenderer(rendererZ);
        // Create the chart ONCE at the end of the initialization:
        chartView = ChartFactory.getLineChartView(getActivity(), dataset, chartRenderer);

        // Add the graphical view to the layout
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.spectrumChart);
        layout.addView(chartView);
    }

    /**
     * Besides registering, resets all per-run state: empty histories, zeroed raw samples and
     * frameCount, writeIndex and bufferOffset back to 0; the series are null when setupChart was
     * skipped for a missing sensor, hence the check.
     */
    public void startSensor() {
        sensorManager.registerListener(sensorListener, accel,
                sensorManager.SENSOR_DELAY_FASTEST);
        if (seriesY != null) {
            seriesX.clear();
            seriesY.clear();
            seriesZ.clear();
        }
        accelHistoryX.clear();
        accelHistoryY.clear();
        accelHistoryZ.clear();
        fftHistoryX.clear();
        fftHistoryY.clear();
        fftHistoryZ.clear();
        frameCount = 0;
        writeIndex = 0;
        bufferOffset = 0;
        for (int i = 0; i < bufferSize; i++) {
            rawX[i] = 0.0;
            rawY[i] = 0.0;
            rawZ[i] = 0.0;
        }
    }

    /**
     * Leaves buffers and series as they are until the next startSensor.
     */
    public void stopSensor() {
        sensorManager.unregisterListener(sensorListener);
    }

    public AccelFftFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fft, container, false);
        sensorManager = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no such sensor, and then no chart is
        // built.
        accel = sensorManager.getDefaultSensor(sensorType);


        if (accel != null) {
            setupChart();

            for (int i = 0; i < bufferSize; i++) {
                rawX[i] = 0f;
            }
        }

        // Sampling starts as soon as the view is created.
        startSensor();


        final ImageButton button = rootView.findViewById(R.id.fft_button);

        // clickCount cycles 0, 1, 2, 0: the first click pauses, the second resumes and resets it;
        // a value of 1 marks a user pause that onResume respects.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;

                if (clickCount == 1) {
                    button.setImageResource(R.drawable.ic_pause_button_gray);
                    stopSensor();
                }

                if (clickCount == 2) {
                    button.setImageResource(R.drawable.ic_play_button_gray);
                    startSensor();
                    clickCount = 0;
                }
            }
        });
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so no events are processed while the fragment is paused.
        stopSensor();
    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Read on every resume, defaulting to false when the key is absent.
        fftEnabled=sharedPref.getBoolean(fftKey, false);

        // When the preference is off, the settings fragment replaces the fragment_fft container;
        // the sensor is still restarted below.
        if (fftEnabled == false) {
            FftSettingsFragment settingsFragment = new FftSettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_fft, settingsFragment)
                    .commit();
        }

        // Unregistering first means the restart always follows a stop, including when onCreateView
        // has just started it; a user-paused view (clickCount 1) stays stopped.
        stopSensor();
        if (clickCount != 1) {
            startSensor();
        }
    }
}
