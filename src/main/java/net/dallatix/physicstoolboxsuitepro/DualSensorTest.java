/*
 * Plots sensor readings on two scrolling charts, driven by the nested Update task. Update's
 * background loop wakes every 100 ms, advances elapsedTime by 0.1 and, for each renderer whose two
 * read values are not both at the ±Double.MAX_VALUE sentinels, reconfigures that renderer
 * according to displayMode before publishing progress. On the UI thread, onProgressUpdate appends
 * the current readings, chosen by selectedKey1 and selectedKey2, to the series at elapsedTime,
 * then adjusts the renderers and redraws both chart views. Concrete subclasses must supply the
 * SensorEventListener callbacks, since this class is abstract.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class DualSensorTest extends Fragment implements SensorEventListener
{
    private XYMultipleSeriesDataset dataset1;
    private XYSeries series1X, series1Y, series1Z;
    private XYMultipleSeriesDataset dataset2;
    private XYSeries series2X, series2Y, series2Z;
    /**
     * Advanced by 0.1 on each 100 ms tick of Update, so it tracks roughly seconds of running time;
     * it is the x value of every point appended.
     */
    double elapsedTime;
    private XYMultipleSeriesRenderer renderer1, renderer2;

    /**
     * Within this class these readings are only read, in onProgressUpdate, which plots whichever
     * group the selected keys ask for.
     */
    private double valueX2, valueY2, valueZ2, valueK1, valueSeriesA1,
            valueSeriesB1, valueSeriesC1, valueSeriesA2, valueSeriesB2, valueSeriesC2, lastSampleValue;

    private GraphicalView chartView1;
    private GraphicalView chartView2;

    /**
     * In mode 1 onProgressUpdate appends no points and does not redraw either chart.
     */
    public int displayMode;

    private double baseValueX1, baseValueY1, baseValueZ1;

    double timeAxis1, firstAxisMin;

    /**
     * The selected keys are compared with ==, so a selected key only matches when it is the very
     * same String instance as one of the key fields, not merely an equal string.
     */
    String selectedKey1, selectedKey2, keyAccelerometer, keyGyroscope, keyMagnetometer,
            keyGravity, keyOrientation, keyLight, keyProximity;

	/**
	 * The Context parameter is never read; the String result is returned only when the task is
	 * cancelled.
	 */
	protected class Update extends AsyncTask<Context, Integer, String>
    {    //capture new value
        @Override
        protected String doInBackground(Context... params)
        {
            // Passed to publishProgress and incremented, but onProgressUpdate does not use its
            // value.
            int progress = 0;
            // The loop ends only through cancellation; an exception inside a tick is printed and
            // the next tick starts.
            while (true)
            {
                try
                {

                    Thread.sleep(100);
                    firstAxisMin = renderer1.s0();
                    double firstAxisMax = renderer1.u0();
                    double secondAxisMin = renderer2.s0();
                    double secondAxisMax = renderer2.u0();
                    elapsedTime = elapsedTime + 0.1;

                    // Cancellation is checked after the sleep and the renderer reads, so a
                    // cancelled task can still run one partial tick.
                    if (isCancelled())
                        return "COMPLETE!";

                    // The test passes when either value is a real number; e.g. if both reads
                    // return Double.MAX_VALUE the renderer is left untouched on this tick.
                    if (firstAxisMin != Double.MAX_VALUE && firstAxisMin != -Double.MAX_VALUE
                            || firstAxisMax != Double.MAX_VALUE && firstAxisMax != -Double.MAX_VALUE)
                    {
                        timeAxis1 = dataset1.d(0).l();
                        // Example: timeAxis1 = 30, firstAxisMin = 10 and firstAxisMax = 25 give 30
                        // − |10 − 25| = 15.
                        double rangeAxis1 = timeAxis1 - Math.abs(firstAxisMin - firstAxisMax);
                        // Only modes other than 1 pass timeAxis1 and rangeAxis1 to the renderer.
                        if (displayMode == 1)
                        {
                            renderer1.l1(true, true);
                            renderer1.C1(true, false);
                        }
                        else
                        {
                            renderer1.l1(false, true);
                            renderer1.C1(true, true);
                            renderer1.o1(timeAxis1);
                            renderer1.q1(rangeAxis1);
                        }
                    }

                    if (secondAxisMin != Double.MAX_VALUE && secondAxisMin != -Double.MAX_VALUE
                            || secondAxisMax != Double.MAX_VALUE && secondAxisMax != -Double.MAX_VALUE)
                    {
                        double timeAxis2 = dataset2.d(0).l();
                        double rangeAxis2 = timeAxis2 - Math.abs(firstAxisMin - firstAxisMax);
                        if (displayMode == 1)
                        {
                            renderer2.l1(true, true);
                            renderer2.C1(true, false);
                        }
                        else
                        {
                            renderer2.l1(false, true);
                            renderer2.C1(true, true);
                            renderer2.o1(timeAxis2);
                            renderer2.q1(rangeAxis2);
                        }
                    }

                    //update chart values and draw
                    publishProgress(progress);
                    // Reached only when the tick threw nothing, so a failed tick publishes no
                    // update.
                    progress++;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);

            if(displayMode != 1)
            {
                // selectedKey1 picks what goes into the series2 group, while selectedKey2 below
                // fills series1.
                if (selectedKey1 == keyAccelerometer)
                {
                    series2X.a(elapsedTime, baseValueX1);
                    series2Y.a(elapsedTime, baseValueY1);
                    series2Z.a(elapsedTime, baseValueZ1);
                }
                if (selectedKey1 == keyGyroscope)
                {
                    series2X.a(elapsedTime, valueSeriesA1);
                    series2Y.a(elapsedTime, valueSeriesB1);
                    series2Z.a(elapsedTime, valueSeriesC1);
                }
                if (selectedKey1 == keyMagnetometer)
                {
                    series2X.a(elapsedTime, valueX2);
                    series2Y.a(elapsedTime, valueY2);
                    series2Z.a(elapsedTime, valueZ2);
                }
                if (selectedKey1 == keyGravity)
                {
                    // A gravity value below 5 is not plotted for selectedKey1; e.g. 4.9 is skipped
                    // and 5.0 is appended.
                    if (!(lastSampleValue < 5))
                        series2X.a(elapsedTime, lastSampleValue);
                }
                if (selectedKey1 == keyOrientation)
                {
                    series2X.a(elapsedTime, valueSeriesA2);
                    series2Y.a(elapsedTime, valueSeriesB2);
                    series2Z.a(elapsedTime, valueSeriesC2);
                }
                if (selectedKey1 == keyLight)
                {
                    series2X.a(elapsedTime, valueK1);
                }
                if (selectedKey1 == keyProximity)
                {
                    series2X.a(elapsedTime, baseValueX1);
                }

                if (selectedKey2 == keyAccelerometer)
                {
                    series1X.a(elapsedTime, baseValueX1);
                    series1Y.a(elapsedTime, baseValueY1);
                    series1Z.a(elapsedTime, baseValueZ1);
                }
                if (selectedKey2 == keyGyroscope)
                {
                    series1X.a(elapsedTime, valueSeriesA1);
                    series1Y.a(elapsedTime, valueSeriesB1);
                    series1Z.a(elapsedTime, valueSeriesC1);
                }
                if (selectedKey2 == keyMagnetometer)
                {
                    series1X.a(elapsedTime, valueX2);
                    series1Y.a(elapsedTime, valueY2);
                    series1Z.a(elapsedTime, valueZ2);
                }
                if (selectedKey2 == keyGravity)
                    series1X.a(elapsedTime, lastSampleValue);
                if (selectedKey2 == keyOrientation)
                {
                    series1X.a(elapsedTime, valueSeriesA2);
                    series1Y.a(elapsedTime, valueSeriesB2);
                    series1Z.a(elapsedTime, valueSeriesC2);
                }
                if (selectedKey2 == keyLight)
                    series1X.a(elapsedTime, valueK1);
                if (selectedKey2 == keyProximity)
                    series1X.a(elapsedTime, baseValueX1);
            }

            //update Graph window
            double max = dataset1.d(1).l();
            // The window is set only while min < 3, i.e. max below 24; e.g. max 20 gives min −1
            // and is applied, max 30 gives min 9 and is skipped.
            double min = max - 21;
            if (min < 3)
            {
               renderer1.q1(min);
               renderer1.o1(max);
            }

            //update Graphs
            if (chartView1 != null)
            	if(displayMode != 1)
            		chartView1.c();

            double secondMax = dataset1.d(0).l();
            double secondMin = secondMax - 21;
            if (secondMin < 3)
            {
                renderer2.q1(min);
                renderer2.o1(max);
            }

            if (chartView2 != null)
            	if(displayMode != 1)
            		chartView2.c();
        }
    }

}
