/*
 * Wraps a chart-library line chart in a fragment that implements Plot. Calls to setState,
 * setBackground and notifyStart that arrive before onCreateView are stored and replayed once the
 * layout and renderers exist. notifyStart creates the chart view and starts a background
 * PlotUpdater thread. append and clear only queue events; the thread drains them and, about every
 * 100 ms, adds one sample per series and moves the visible window. notifyStop interrupts that
 * thread.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.dallatix.physicstoolboxsuitepro.R;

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
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static String COUNT_KEY = "net.vieyrassoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_COUNT";
    public static String TITLE_KEY = "net.vieyrassoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_TITLES";
    public static String LABEL_KEY = "net.vieyrassoftware.physicstoolboxplay.challengefrags.PlotFragment.ARG_SERIES_TITLES";

    public static String TAG = "PlotFragment";

    /**
     * Renderers and series are parallel lists: index i addresses the same series in both, and in
     * append and setState.
     */
    private List<XYSeriesRenderer> rendererList = new ArrayList<>();
    private List<XYSeries> seriesList = new ArrayList<>();
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer rootRenderer = new XYMultipleSeriesRenderer();

    private Plot.State state = null;
    private Drawable background = null;
    /**
     * Set once onCreateView has built the renderers and found the container; until then, setState
     * and setBackground only cache their argument.
     */
    private boolean attach = false;
    /**
     * Records a notifyStart request made before the view existed, so onCreateView can repeat it.
     */
    private boolean willStart = false;
    private PlotUpdater updater = new PlotUpdater();
    private FrameLayout containerFramelayout;
    private GraphicalView plotGraphview;
    /**
     * Null while no updater is running; notifyStart starts a new thread only when this is null.
     */
    private Thread updateThread;

    public static PlotFragment newInstance(int seriesCount, String[] seriesTitles){
        PlotFragment fragment = new PlotFragment();
        Bundle args = new Bundle();
        args.putInt(COUNT_KEY,seriesCount);
        args.putStringArray(TITLE_KEY,seriesTitles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 for a missing key, which creates no series.
            int seriesCount = args.getInt(COUNT_KEY);
            String[] seriesTitles = args.getStringArray(TITLE_KEY);
            for(int i = 0; i < seriesCount; i++){
                rendererList.add(new XYSeriesRenderer());
                // Without titles, series are named by hex index, so the 11th is "a". A titles
                // array shorter than seriesCount throws ArrayIndexOutOfBoundsException.
                seriesList.add(new XYSeries(seriesTitles == null ? Integer.toHexString(i):seriesTitles[i]));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Inflating layout.");
        View v = inflater.inflate(R.layout.fragment_plot, container, false);

        containerFramelayout = v.findViewById(R.id.plot_body_framelayout);

        // Renderers are added and the dataset filled before attach is set, so the replayed calls
        // below find a renderer for each series.
        fontSizeInit();
        graphFormatInit();
        graphRenderInit();
        attach = true;

        if(state != null) setState(state);
        if(background != null) setBackground(background);
        if(willStart) notifyStart(getContext());

        return v;
    }

    @Override
    public void setBackground(Drawable d) {
        // When attached, the root renderer is given Color.argb(0,0,0,0), which is fully
        // transparent.
        if(attach) {
            rootRenderer.S(Color.argb(0,0,0,0));
        }
        else background = d;
        // Before the chart view exists the drawable is kept, so notifyStart can apply it once it
        // creates the view.
        if(plotGraphview != null) plotGraphview.setBackground(d);
        else background = d;
    }

    @Override
    public void setState(Plot.State newState){
        // getString needs the fragment attached to a context, so titles are resolved only after
        // onCreateView; earlier calls just store newState.
        if (attach) {
            rootRenderer.T(getString(newState.getChartTitleId()));
            rootRenderer.s1(getString(newState.getXTitleId()));
            rootRenderer.A1(getString(newState.getYTitleId()));
            // getSeriesNames() must not be longer than the series count, or seriesList.get(i)
            // throws. Color row {255,0,0} gives red for series i.
            for (int i = 0; i < newState.getSeriesNames().length; i++) {
                seriesList.get(i).w(getString(newState.getSeriesNames()[i]));
                rootRenderer.o(i).f(Color.rgb(
                        newState.getColors()[i][0],
                        newState.getColors()[i][1],
                        newState.getColors()[i][2]
                ));
            }
        } else state = newState;
    }

    @Override
    public void clear(){
        updater.queueEvent(new UpdateEvent(UpdateEvent.UpdateType.CLEAR, -1, null));
    }

    @Override
    public void append(int dimension, Plot.Point point){
        // Turns an uptime in milliseconds into seconds since the updater started: x = 5500 with
        // start = 3000 becomes 2.5.
        point.x -= updater.start;
        point.x /= 1000d;
        updater.queueEvent(new UpdateEvent(UpdateEvent.UpdateType.APPEND, dimension, point));
    }

    @Override
    public void notifyStart(@NonNull Context context) {
        // A call before onCreateView leaves willStart true; onCreateView calls this again with its
        // own context.
        if(!willStart) willStart=true;
        if(attach){
            willStart = false;
            // The chart view is created only once and survives notifyStop, so a later start reuses
            // it.
            if(plotGraphview == null) {
                plotGraphview = ChartFactory.b(context, dataset, rootRenderer);
                // plotGraphview now exists, so the cached background can be applied to it.
                if(background != null) setBackground(background);
                rootRenderer.V(true);
                plotGraphview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes the long press only when a series point lies under it;
                        // otherwise the event passes on.
                        return plotGraphview.getCurrentSeriesAndPoint() != null;
                    }
                });
                plotGraphview.addZoomListener(new ZoomListener() {
                    @Override
                    public void zoomApplied(ZoomEvent zoomEvent) {

                    }

                    @Override
                    public void zoomReset() {

                    }
                }, true, true);

                plotGraphview.a(new PanListener() {
                    @Override
                    public void panApplied() {

                    }
                });

                containerFramelayout.addView(plotGraphview,new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
            // A stopped plot gets a new Thread around the same PlotUpdater, whose run() resets
            // start, dimen and the series.
            if(updateThread == null){
                updateThread = new Thread(updater);
                updateThread.start();
            }
        }
    }

    @Override
    public void notifyStop(){
        // run() leaves its loop at its next Thread.interrupted() check; the reference is cleared
        // without waiting for that.
        if(updateThread != null) updateThread.interrupt();
        updateThread = null;
    }
    private void graphFormatInit(){
        rootRenderer.t1(1.7);
        rootRenderer.v1(-1.7);
        rootRenderer.X(true);
        rootRenderer.Q(true);
        rootRenderer.S(Color.rgb(33,33,33));
        rootRenderer.c0(true);
        rootRenderer.V(true);
        rootRenderer.k1(Color.rgb(33,33,33));
        rootRenderer.R(Color.WHITE);
        rootRenderer.l1(true,false);
        rootRenderer.C1(false,false);
        rootRenderer.y1(Paint.Align.LEFT);
    }

    private void graphRenderInit(){
        for(XYSeriesRenderer r:rendererList){
            r.f(Color.WHITE);
            r.u(3);
            rootRenderer.a(r);
        }
        dataset.a(seriesList);
    }

    private void fontSizeInit() {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Exact density buckets take fixed values and all others use the default. For example, 420
        // dpi gets TEXT_SIZE_XHDPI (30), while 560 dpi, between 480 and 640, gets the xxxhdpi
        // values set below.
        switch(densityDpi){
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                rootRenderer.a0(new int[] {20,30,15,0});
                rootRenderer.j1(TEXT_SIZE_LDPI);
                rootRenderer.U(TEXT_SIZE_LDPI);
                rootRenderer.Y(TEXT_SIZE_LDPI);
                rootRenderer.Z(TEXT_SIZE_LDPI);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                rootRenderer.a0(new int[] {20,30,15,0});
                rootRenderer.j1(TEXT_SIZE_HDPI);
                rootRenderer.U(TEXT_SIZE_HDPI);
                rootRenderer.Y(TEXT_SIZE_HDPI);
                rootRenderer.Z(TEXT_SIZE_HDPI);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                rootRenderer.a0(new int[] {20,30,25,0});
                rootRenderer.j1(TEXT_SIZE_XHDPI);
                rootRenderer.U(TEXT_SIZE_XHDPI);
                rootRenderer.Y(TEXT_SIZE_XHDPI);
                rootRenderer.Z(TEXT_SIZE_XHDPI);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                rootRenderer.a0(new int[] {20,45,50,0});
                rootRenderer.j1(TEXT_SIZE_XXHDPI);
                rootRenderer.U(TEXT_SIZE_XXHDPI);
                rootRenderer.Y(TEXT_SIZE_XXHDPI);
                rootRenderer.Z(TEXT_SIZE_XXHDPI);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                rootRenderer.a0(new int[] {20,55,75,0});
                rootRenderer.j1(TEXT_SIZE_XXXHDPI);
                rootRenderer.U(TEXT_SIZE_XXXHDPI);
                rootRenderer.Y(TEXT_SIZE_XXXHDPI);
                rootRenderer.Z(TEXT_SIZE_XXXHDPI);
                break;
            default:
                rootRenderer.a0(new int[] {20,35,25,0});
                rootRenderer.j1(TEXT_SIZE_XHDPI);
                rootRenderer.U(TEXT_SIZE_XHDPI);
                rootRenderer.Y(TEXT_SIZE_XHDPI);
                rootRenderer.Z(TEXT_SIZE_XHDPI);
                // densities between xxhdpi and xxxhdpi use the xxxhdpi text size
                if(densityDpi > DisplayMetrics.DENSITY_XXHIGH && densityDpi < DisplayMetrics.DENSITY_XXXHIGH){
                    rootRenderer.a0(new int[] {20,65,105,0});
                    rootRenderer.j1(TEXT_SIZE_XXXHDPI);
                    rootRenderer.U(TEXT_SIZE_XXXHDPI);
                    rootRenderer.Y(TEXT_SIZE_XXXHDPI);
                    rootRenderer.Z(TEXT_SIZE_XXXHDPI);
                }
                break;
        }
    }

    /**
     * Text sizes picked by fontSizeInit; DENSITY_MEDIUM shares the LDPI size 14.
     */
    public static final int TEXT_SIZE_LDPI = 14;
    public static final int TEXT_SIZE_MDPI = 19;
    public static final int TEXT_SIZE_HDPI = 21;
    public static final int TEXT_SIZE_XHDPI = 30;
    public static final int TEXT_SIZE_XXHDPI = 36;
    public static final int TEXT_SIZE_XXXHDPI = 55;

    /**
     * Runs on its own thread; it is the only code that reads the update queue and adds samples to
     * the series.
     */
    private class PlotUpdater implements Runnable{
        /**
         * Upper bound on queued events handled per loop pass.
         */
        private final int WINDOW_SIZE = 10;
        /**
         * Minimum milliseconds between two samples.
         */
        private final long UPDATE_SEP = 100;

        /**
         * Uptime at which run() began; append subtracts it, and it is 0 before the first run.
         */
        private long start;
        /**
         * Latest y per series index; each sample repeats the last appended value until a new one
         * arrives.
         */
        private double[] dimen;
        private long lastUpdate = 0;

        private final Object updatesLock = new Object();
        Deque<UpdateEvent> updates = new ArrayDeque<>();

        /**
         * append and clear call this from other threads, so the deque is touched only under
         * updatesLock.
         */
        void queueEvent(UpdateEvent updateEvent){
            synchronized (updatesLock){
                updates.offer(updateEvent);
            }
        }

        private void processEvent(UpdateEvent updateEvent){
            switch(updateEvent.type){
                case APPEND:
                    // seriesIndex must be below the series count, or the array store throws.
                    dimen[updateEvent.seriesIndex] = updateEvent.point.y;
                    break;
                case CLEAR:
                    // A CLEAR ignores its index and point and acts on every series in seriesList.
                    for(XYSeries series:seriesList){
                        series.d();
                    }
                    break;
            }
        }

        @Override
        public void run() {
            start = SystemClock.uptimeMillis();
            rootRenderer.l1(true,false);

            // A fresh array holds zeros, so each series plots 0 until its first append.
            dimen = new double[seriesList.size()];

            // Queues a CLEAR behind any events already pending, so the first pass handles them
            // before it resets the series.
            clear();

            while (!Thread.interrupted()) {
                // The bound is re-read after each poll, so a pass handles about half of what is
                // pending. With 4 queued, i = 0 and i = 1 run, and the loop stops at i = 2 with 2
                // events left.
                for(int i = 0; !updates.isEmpty() && i < Math.min(updates.size(), WINDOW_SIZE); i++){
                    UpdateEvent event;
                    synchronized (updatesLock){
                        event = updates.poll();
                    }
                    processEvent(event);
                }

                // Each sample's x is seconds since start: 2350 ms elapsed gives 2.35, and every
                // series gets the same x.
                if(SystemClock.uptimeMillis() - lastUpdate > UPDATE_SEP){
                    for(int i = 0; i < seriesList.size(); i++){
                        seriesList.get(i).a((SystemClock.uptimeMillis()-start)/1000d,dimen[i]);
                    }

                    lastUpdate = SystemClock.uptimeMillis();

                    // The value read from the first series sets a window 10 wide. A value of 25
                    // passes 25 to o1 and 15 to q1, and a value of 4 passes 10 and 0. dataset must
                    // hold at least one series.
                    double max = dataset.d(0).l();
                    rootRenderer.o1(Math.max(max, 10d));
                    rootRenderer.q1(Math.max(max - 10d, 0d));

                    // plotGraphview is created in notifyStart before this thread starts, so it is
                    // not null here.
                    plotGraphview.c();
                }
            }

            // Runs after an interrupt ends the loop, passing true, true where run() began with
            // true, false.
            rootRenderer.l1(true,true);
        }
    }

    /**
     * A CLEAR event carries index -1 and a null point.
     */
    private static class UpdateEvent{
        UpdateType type;
        int seriesIndex;
        Plot.Point point;

        private UpdateEvent(UpdateType type, int seriesIndex, Plot.Point point){
            this.type = type;
            this.seriesIndex = seriesIndex;
            this.point = point;
        }

        private enum UpdateType{APPEND,CLEAR}
    }
}
