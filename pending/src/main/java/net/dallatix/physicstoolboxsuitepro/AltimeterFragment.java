package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class AltitudeGraphFragment extends Fragment implements SensorEventListener {

    private org.achartengine.model.c_2 series;

    float altitude;
    private XYMultipleSeriesDataset dataset;
    private GraphicalView chartView;
    private XYMultipleSeriesRenderer renderer;
    public int mode;

    long startTime;
    double elapsedTime;

    /**
     * Runs on a worker thread; onProgressUpdate carries each 100 ms tick to the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... c){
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
                        double d1 = dataset.d(0).l();

                        // e.g. d1 = 50 with bounds 10 and 31 gives d3 = 29.
                        double d3 = d1 - Math.abs(lastMinRange - lastMaxRange);


                        if(mode == 1) {

                            renderer.l1(true, true);
                        }
                        else{
                            renderer.l1(false, true);
                            renderer.o1(d1);
                            renderer.q1(d3);
                        }

                    }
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

            if(mode!=1) {
                //update series with new x and y values
                series.a(elapsedTime - startTime, altitude);
            }
            series.l();
            double d1 = dataset.d(0).l();
            // The branch runs only while d1 is below 24, e.g. d1 = 20 gives d2 = -1.
            double d2 = d1 - 21.0;
            if (d2 < 3.0) {
                renderer.q1(d2);
                renderer.o1(d1);
            }

            if (chartView != null && mode!=1) {
                chartView.c();
            }
        }
    }
}
