/*
 * Hosts a live AChartEngine line chart with one series per requested title, fed by a background
 * sampler. append and clear only enqueue UpdateEvents. The PlotUpdater thread drains the queue,
 * keeps the latest y value of each series, and more than every 100 ms adds one point per series at
 * the elapsed time in seconds, keeps the x axis on the last 10 seconds and repaints. notifyStart,
 * setState and setBackground work only once onCreateView has run (attach); earlier calls are
 * stored and replayed there. notifyStart creates the chart view once and starts the thread, and
 * notifyStop interrupts it.
 */
package com.pririvo.physicstoolboxsuite.challengefrags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.pririvo.physicstoolboxsuite.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class PlotFragment extends Fragment implements Plot {
    public final static int TEXT_SIZE_MDPI = 19;
    public final static int TEXT_SIZE_LDPI = 14;
    public final static int TEXT_SIZE_HDPI = 21;
    public final static int TEXT_SIZE_XHDPI = 30;
    public final static int TEXT_SIZE_XXHDPI = 36;
    public final static int TEXT_SIZE_XXXHDPI = 55;
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static String COUNT_KEY = "net.examplesoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_COUNT";
    public static String TITLE_KEY = "net.examplesoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_TITLES";
    public static String LABEL_KEY = "net.examplesoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_TITLES";
    public static String TAG = "PlotFragment";

    private FrameLayout containerFramelayout;
    private List<XYSeriesRenderer> rendererList = new ArrayList<>();
    private List<XYSeries> seriesList = new ArrayList<>();
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer rootRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView plotGraphview;
    /**
     * Holds the most recent setState call made before the view existed; onCreateView applies it.
     */
    private Plot.State state = null;

    private Drawable background = null;
    /**
     * Becomes true at the end of onCreateView's renderer setup. Before that, setState,
     * setBackground and notifyStart only record their input.
     */
    private boolean attach = false;
    /**
     * Remembers a notifyStart made before the view existed, so that onCreateView can repeat it.
     */
    private boolean willStart = false;
    /**
     * Null whenever no sampler is running, which is what lets notifyStart start a new one after
     * notifyStop.
     */
    private Thread updateThread;
    /**
     * One Runnable is reused across every start and stop, so its queue, start time and buffers
     * carry over and run resets them.
     */
    private PlotUpdater updater = new PlotUpdater();

    public static PlotFragment newInstance(int seriesCount, String[] seriesTitles) {
        PlotFragment fragment = new PlotFragment();
        Bundle args = new Bundle();
        args.putInt(COUNT_KEY, seriesCount);
        args.putStringArray(TITLE_KEY, seriesTitles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void append(int i, Point point) {
        // Rewrites the caller's Point in place to seconds since the updater started: start 5000 ms
        // and x 7500 give 2.5. The updater itself stores only point.y.
        point.x = (point.x - updater.start) / 1E3d;
        updater.queueEvent(new UpdateEvent(UpdateEvent.UpdateType.APPEND, i, point));
    }

    @Override
    public void clear() {
        // CLEAR carries no series index or point. All series are emptied on the updater thread,
        // not on the caller's.
        updater.queueEvent(new UpdateEvent(UpdateEvent.UpdateType.CLEAR, -1, null));
    }

    @Override
    public void notifyStart(Context context) {
        // Before attach the request is only remembered; once acted on, the flag is reset so
        // onCreateView does not start again.
        if (!willStart) willStart = true;
        if (!attach) return;
        willStart = false;
        // The chart view is built once per fragment instance. Later view recreations move it into
        // the new container instead of building another.
        if (plotGraphview == null) {
            plotGraphview = ChartFactory.getLineChartView(context, dataset, rootRenderer);

            if (background != null) setBackground(background);
            rootRenderer.setClickEnabled(true);
            plotGraphview.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press only when a chart point is under the
                    // touch.
                    return plotGraphview.getCurrentSeriesAndPoint() != null;
                }
            });
            plotGraphview.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                }

                public void zoomReset() {
                }
            }, true, true);
            plotGraphview.addPanListener(new PanListener() {
                public void panApplied() {
                }
            });
            containerFramelayout.addView(plotGraphview, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Only one sampler thread runs at a time, so repeated notifyStart calls do not start extra
        // ones.
        if (updateThread == null) {
            updateThread = new Thread(updater);
            updateThread.start();
        }
    }

    @Override
    public void notifyStop() {
        // The sampler loop checks its interrupt flag on each pass, then re-enables vertical pan
        // before it ends.
        if (updateThread != null) updateThread.interrupt();
        updateThread = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            int seriesCount = args.getInt(COUNT_KEY);
            String[] titles = args.getStringArray(TITLE_KEY);
            for (int i = 0; i < seriesCount; i++) {
                rendererList.add(new XYSeriesRenderer());
                // When titles are given, there must be at least seriesCount of them. Without
                // titles, each series is named by its index in hex, so index 10 becomes "a".
                seriesList.add(new XYSeries(titles == null ? Integer.toHexString(i) : titles[i]));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Inflating layout.");
        View v = inflater.inflate(
                R.layout.fragment_plot, container, false);
        containerFramelayout = (FrameLayout) v.findViewById(R.id.plotContainerFrameLayout);

        // The renderer must be configured before attach is set. Only then are the pending state
        // and background replayed and the existing chart moved over.
        fontSizeInit();
        graphFormatInit();
        graphRenderInit();
        attach = true;
        if (state != null) setState(state);
        if (background != null) setBackground(background);
        if (plotGraphview != null) {
            ViewGroup oldParent = (ViewGroup) plotGraphview.getParent();
            // An Android view can have only one parent, so the chart must leave the previous
            // layout before being added here.
            if (oldParent != null) oldParent.removeView(plotGraphview);
            containerFramelayout.addView(plotGraphview, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (willStart) notifyStart(getContext());
        return v;
    }

    @Override
    public void setBackground(Drawable b) {
        if (attach) {
            // Once attached, the chart's own background is made fully transparent so the drawable
            // shows through. Before that, the drawable is only stored.
            rootRenderer.setBackgroundColor(Color.argb(0, 0, 0, 0));
        } else {
            background = b;
        }
        if (plotGraphview != null) plotGraphview.setBackground(b);
        else background = b;
    }

    @Override
    public void setState(State newState) {
        if (attach) {
            // Titles and series names are string resource ids. getColors()[i] gives red, green and
            // blue values from 0 to 255 for series i. There must be no more names than series, or
            // get(i) throws.
            rootRenderer.setChartTitle(getString(newState.getChartTitleId()));
            rootRenderer.setXTitle(getString(newState.getXTitleId()));
            rootRenderer.setYTitle(getString(newState.getYTitleId()));
            for (int i = 0; i < newState.getSeriesNames().length; i++) {
                seriesList.get(i).setTitle(getString(newState.getSeriesNames()[i]));
                rootRenderer.getSeriesRendererAt(i).setColor(Color.rgb(
                        newState.getColors()[i][0],
                        newState.getColors()[i][1],
                        newState.getColors()[i][2]));
            }
        } else {
            state = newState;
        }
    }

    private void fontSizeInit() {
        // Picks margins ({top, left, bottom, right}) and one text size for every chart text, based
        // on the density bucket.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: {
                rootRenderer.setMargins(new int[]{20, 30, 15, 0});
                rootRenderer.setAxisTitleTextSize(21);
                rootRenderer.setChartTitleTextSize(21);
                rootRenderer.setLabelsTextSize(21);
                rootRenderer.setLegendTextSize(21);
                break;
            }
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM: {
                rootRenderer.setMargins(new int[]{20, 30, 15, 0});
                rootRenderer.setAxisTitleTextSize(14);
                rootRenderer.setChartTitleTextSize(14);
                rootRenderer.setLabelsTextSize(14);
                rootRenderer.setLegendTextSize(14);
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                rootRenderer.setMargins(new int[]{20, 30, 25, 0});
                rootRenderer.setAxisTitleTextSize(30);
                rootRenderer.setChartTitleTextSize(30);
                rootRenderer.setLabelsTextSize(30);
                rootRenderer.setLegendTextSize(30);
                break;
            }
            case DisplayMetrics.DENSITY_XXHIGH: {
                rootRenderer.setMargins(new int[]{20, 45, 50, 0});
                rootRenderer.setAxisTitleTextSize(36);
                rootRenderer.setChartTitleTextSize(36);
                rootRenderer.setLabelsTextSize(36);
                rootRenderer.setLegendTextSize(36);
                break;
            }
            case DisplayMetrics.DENSITY_XXXHIGH: {
                rootRenderer.setMargins(new int[]{20, 55, 75, 0});
                rootRenderer.setAxisTitleTextSize(55);
                rootRenderer.setChartTitleTextSize(55);
                rootRenderer.setLabelsTextSize(55);
                rootRenderer.setLegendTextSize(55);
                break;
            }
            default: {
                rootRenderer.setMargins(new int[]{20, 35, 25, 0});
                rootRenderer.setAxisTitleTextSize(30);
                rootRenderer.setChartTitleTextSize(30);
                rootRenderer.setLabelsTextSize(30);
                rootRenderer.setLegendTextSize(30);
                // Densities between the XXHIGH and XXXHIGH buckets, such as 560 dpi, get the
                // largest sizes; other unlisted densities keep the size 30 set above.
                if ((getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH) && (getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH)) {
                    rootRenderer.setMargins(new int[]{20, 65, 105, 0});
                    rootRenderer.setAxisTitleTextSize(55);
                    rootRenderer.setChartTitleTextSize(55);
                    rootRenderer.setLabelsTextSize(55);
                    rootRenderer.setLegendTextSize(55);
                }
                break;
            }
        }
    }

    private void graphFormatInit() {
        // The y range is fixed at ±1.7. Panning is limited to the x axis and zoom is off.
        rootRenderer.setYAxisMax(1.7);
        rootRenderer.setYAxisMin(-1.7);

        rootRenderer.setFitLegend(true);
        rootRenderer.setApplyBackgroundColor(true);
        rootRenderer.setBackgroundColor(Color.rgb(33, 33, 33));
        rootRenderer.setShowGrid(true);
        rootRenderer.setClickEnabled(true);
        rootRenderer.setMarginsColor(Color.rgb(33, 33, 33));
        rootRenderer.setAxesColor(Color.WHITE);

        rootRenderer.setPanEnabled(true, false);
        rootRenderer.setZoomEnabled(false, false);
        rootRenderer.setYLabelsAlign(Paint.Align.LEFT);
    }

    private void graphRenderInit() {
        // The fragment keeps its renderer across view recreations, so this guard stops the series
        // renderers and series from being added a second time.
        if (rootRenderer.getSeriesRendererCount() > 0) return;
        for(XYSeriesRenderer r: rendererList) {
            r.setColor(Color.WHITE);
            r.setLineWidth(3.0f);
            rootRenderer.addSeriesRenderer(r);
        }
        dataset.addAllSeries(seriesList);
    }
    
    private class PlotUpdater implements Runnable {
        /**
         * At most this many queued events are handled per loop pass, so sampling is not held back
         * by a burst of appends.
         */
        private final int WINDOW_SIZE = 10;
        /**
         * Minimum milliseconds between sample points.
         */
        private final long UPDATE_SEP = 100;
        /**
         * Latest y value per series, created at the start of each run. seriesIndex must be below
         * the series count, or processEvent throws.
         */
        private double[] dimen;
        private long start, lastUpdate = 0;
        /**
         * offer and poll on this deque are done while holding updatesLock.
         */
        Deque<UpdateEvent> updates = new ArrayDeque<>();
        private final Object updatesLock = new Object();

        private void processEvent(UpdateEvent event) {
            switch (event.type) {
                // Each APPEND overwrites the held value, so several appends to one series within
                // one 100 ms slot leave only the last y value.
                case APPEND:dimen[event.seriesIndex] = event.point.y; break;
                case CLEAR:
                    for(XYSeries s : seriesList) {
                        s.clearSeriesValues();
                    }
                    break;
            }
        }

        void queueEvent(UpdateEvent e) {
            synchronized (updatesLock) {
                updates.offer(e);
            }
        }

        @Override
        public void run() {
            // Each run resets the time origin used by append and the sample timestamps, and queues
            // a CLEAR so earlier data is wiped on the first pass.
            start = SystemClock.uptimeMillis();
            rootRenderer.setPanEnabled(true, false);
            dimen = new double[seriesList.size()];
            clear();
            while (!Thread.interrupted()) {
                // Process pending updates, at most WINDOW_SIZE per pass.
                for (int i = 0; (!updates.isEmpty()) && (i < (Math.min(updates.size(), WINDOW_SIZE))); i++) {
                    UpdateEvent event;
                    // Poll the event inside the lock
                    synchronized (updatesLock) {
                        event = updates.poll();
                    }
                    // Process the event outside of the lock
                    processEvent(event);
                }
                // lastUpdate starts at 0, so the very first pass samples at once. Every later
                // sample needs more than 100 ms to have passed.
                if ((SystemClock.uptimeMillis() - lastUpdate) > UPDATE_SEP) {
                    // Add new data points
                    for (int i = 0; i < seriesList.size(); i++) {
                        seriesList.get(i).add((SystemClock.uptimeMillis() - start) / 1E3d, dimen[i]);
                    }
                    lastUpdate = SystemClock.uptimeMillis();
                    // Keep the latest 10 seconds in view, even if the user has scrolled the chart
                    double maxX = dataset.getSeriesAt(0).getMaxX();
                    rootRenderer.setXAxisMax(Math.max(maxX, 10.0));
                    rootRenderer.setXAxisMin(Math.max(maxX - 10.0, 0));
                    plotGraphview.repaint();
                }
            }
            // Once sampling stops, panning is allowed on both axes again.
            rootRenderer.setPanEnabled(true, true);
        }
    }

    /**
     * One queued request for the sampler. A CLEAR event carries seriesIndex -1 and a null point.
     */
    private static class UpdateEvent {
        private enum UpdateType {
            APPEND, CLEAR
        }

        UpdateType type;
        int seriesIndex;
        Point point;

        UpdateEvent(UpdateType updateType, int seriesIndex, Point point) {
            this.type = updateType;
            this.seriesIndex = seriesIndex;
            this.point = point;
        }
    }
}
