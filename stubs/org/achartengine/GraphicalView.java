/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A line chart: each series of the dataset is drawn as a line within the renderer's ranges. A one-finger drag pans
 * and a pinch zooms the axes the renderer allows, writing the new ranges back to the renderer.
 */
public class GraphicalView extends View {
    private static final int GRID_LINES = 5;
    private static final float HIT_RADIUS = 15;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final List<ZoomListener> zoomListeners = new CopyOnWriteArrayList<>();
    private final List<PanListener> panListeners = new CopyOnWriteArrayList<>();
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelFormat = new DecimalFormat("0.##");
    /** {xMin, xMax, yMin, yMax} of the last draw; null before the first. */
    private double[] drawnRange;
    private boolean touched;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    /**
     * Built here from a dataset and a renderer; AChartEngine's public GraphicalView is built from
     * a chart object instead.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
        scaleDetector.setQuickScaleEnabled(false);
    }

    /** Redraws; safe from any thread. */
    public void repaint() {
        postInvalidate();
    }

    public void c() {
        repaint();
    }

    /**
     * Registers the listener whatever the two flags say, whereas AChartEngine attaches it to the
     * zoom buttons and to pinch only as onButtons and onPinch ask.
     */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        zoomListeners.add(listener);
    }

    public void b(ZoomListener listener, boolean onButtons, boolean onPinch) {
        addZoomListener(listener, onButtons, onPinch);
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void a(PanListener listener) {
        addPanListener(listener);
    }

    /** Non-null when the last touch went down within reach of a drawn point. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        Rect plot = plotRect();
        if (!renderer.isClickEnabled() || !touched || getWidth() == 0 || getHeight() == 0
                || plot.width() <= 0 || plot.height() <= 0) {
            return null;
        }
        List<double[]> points = copyPoints();
        double[] range = drawnRange != null ? drawnRange : range(points);
        for (double[] xy : points) {
            for (int j = 0; j + 1 < xy.length; j += 2) {
                float dx = toPixelX(xy[j], range, plot) - downX;
                float dy = toPixelY(xy[j + 1], range, plot) - downY;
                if (dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS) {
                    // This selection carries no series index, point index or values, unlike
                    // AChartEngine's, which names the hit series, the point and its x and y.
                    return new SeriesSelection();
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            pan(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
        }
        super.onTouchEvent(event);
        return true;
    }

    private void pan(float dx, float dy) {
        Rect plot = plotRect();
        boolean panX = renderer.isPanXEnabled();
        boolean panY = renderer.isPanYEnabled();
        if (plot.width() <= 0 || plot.height() <= 0 || (!panX && !panY) || (dx == 0 && dy == 0)) {
            return;
        }
        double[] r = range(copyPoints());
        if (panX && dx != 0) {
            double shift = -dx * (r[1] - r[0]) / plot.width();
            renderer.setXAxisMin(r[0] + shift);
            renderer.setXAxisMax(r[1] + shift);
        }
        if (panY && dy != 0) {
            double shift = dy * (r[3] - r[2]) / plot.height();
            renderer.setYAxisMin(r[2] + shift);
            renderer.setYAxisMax(r[3] + shift);
        }
        invalidate();
        for (PanListener listener : panListeners) {
            listener.panApplied();
        }
    }

    private void zoom(float factor) {
        boolean zoomX = renderer.isZoomXEnabled();
        boolean zoomY = renderer.isZoomYEnabled();
        if (factor <= 0 || (!zoomX && !zoomY)) {
            return;
        }
        double[] r = range(copyPoints());
        if (zoomX) {
            double centre = (r[0] + r[1]) / 2;
            double half = (r[1] - r[0]) / factor / 2;
            renderer.setXAxisMin(centre - half);
            renderer.setXAxisMax(centre + half);
        }
        if (zoomY) {
            double centre = (r[2] + r[3]) / 2;
            double half = (r[3] - r[2]) / factor / 2;
            renderer.setYAxisMin(centre - half);
            renderer.setYAxisMax(centre + half);
        }
        invalidate();
        ZoomEvent event = new ZoomEvent(factor > 1, factor);
        for (ZoomListener listener : zoomListeners) {
            listener.zoomApplied(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Rect plot = plotRect();
        paint.setStyle(Paint.Style.FILL);
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(0, 0, width, height, paint);
        }
        if (renderer.getMarginsColor() != 0) {
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(0, 0, width, plot.top, paint);
            canvas.drawRect(0, plot.bottom, width, height, paint);
            canvas.drawRect(0, plot.top, plot.left, plot.bottom, paint);
            canvas.drawRect(plot.right, plot.top, width, plot.bottom, paint);
        }
        List<double[]> points = copyPoints();
        double[] r = range(points);
        drawnRange = r;
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        drawAxes(canvas, plot, r);
        drawTitles(canvas, plot, width, height);
        canvas.save();
        canvas.clipRect(plot);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < points.size(); i++) {
            XYSeriesRenderer seriesRenderer = i < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(i) : null;
            paint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : Color.BLUE);
            paint.setStrokeWidth(seriesRenderer != null ? seriesRenderer.getLineWidth() : 1f);
            canvas.drawPath(line(points.get(i), r, plot), paint);
        }
        canvas.restore();
    }

    /** The series' points as a path, leaving out segments wholly outside the x range. */
    private Path line(double[] xy, double[] r, Rect plot) {
        Path path = new Path();
        boolean open = false;
        for (int j = 0; j + 3 < xy.length; j += 2) {
            double x0 = xy[j];
            double x1 = xy[j + 2];
            if (Math.max(x0, x1) < r[0] || Math.min(x0, x1) > r[1]) {
                open = false;
                continue;
            }
            if (!open) {
                path.moveTo(toPixelX(x0, r, plot), toPixelY(xy[j + 1], r, plot));
                open = true;
            }
            path.lineTo(toPixelX(x1, r, plot), toPixelY(xy[j + 3], r, plot));
        }
        return path;
    }

    private void drawAxes(Canvas canvas, Rect plot, double[] r) {
        int axesColor = renderer.getAxesColor();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        if (renderer.isShowGrid()) {
            paint.setColor((axesColor & 0x00ffffff) | 0x40000000);
            for (int i = 0; i < GRID_LINES; i++) {
                float x = plot.left + plot.width() * (i + 1) / (float) GRID_LINES;
                float y = plot.bottom - plot.height() * (i + 1) / (float) GRID_LINES;
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
        }
        paint.setColor(axesColor);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        float labelsSize = renderer.getLabelsTextSize();
        paint.setTextSize(labelsSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Always five x labels at even steps, whereas AChartEngine takes the count from the
        // renderer's x-label setting.
        for (int i = 0; i < GRID_LINES; i++) {
            double value = r[0] + (r[1] - r[0]) * i / (GRID_LINES - 1);
            canvas.drawText(label(value), toPixelX(value, r, plot), plot.bottom + labelsSize + 4, paint);
        }
        int yLabels = renderer.getYLabels();
        Paint.Align align = renderer.getYLabelsAlign();
        paint.setTextAlign(align);
        float x = align == Paint.Align.LEFT ? plot.left + 4 : align == Paint.Align.RIGHT ? plot.left - 4 : plot.left / 2f;
        for (int i = 0; i < yLabels; i++) {
            double value = yLabels == 1 ? r[2] : r[2] + (r[3] - r[2]) * i / (yLabels - 1);
            canvas.drawText(label(value), x, toPixelY(value, r, plot) + labelsSize / 3, paint);
        }
    }

    private void drawTitles(Canvas canvas, Rect plot, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float titleSize = renderer.getChartTitleTextSize();
        paint.setTextSize(titleSize);
        canvas.drawText(renderer.getChartTitle(), width / 2f, (plot.top + titleSize) / 2, paint);

        float axisSize = renderer.getAxisTitleTextSize();
        paint.setTextSize(axisSize);
        float xTitleY = plot.bottom + renderer.getLabelsTextSize() + axisSize + 8;
        canvas.drawText(renderer.getXTitle(), plot.exactCenterX(), xTitleY, paint);
        canvas.save();
        canvas.rotate(-90, axisSize, plot.exactCenterY());
        canvas.drawText(renderer.getYTitle(), axisSize, plot.exactCenterY(), paint);
        canvas.restore();

        float legendSize = renderer.getLegendTextSize();
        paint.setTextSize(legendSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = plot.left;
        float legendY = Math.min(xTitleY + legendSize + 4, height - 2);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeriesRenderer seriesRenderer = i < renderer.getSeriesRendererCount()
                    ? renderer.getSeriesRendererAt(i) : null;
            paint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : Color.BLUE);
            String title = String.valueOf(dataset.getSeriesAt(i).getTitle());
            canvas.drawText(title, legendX, legendY, paint);
            legendX += paint.measureText(title) + legendSize;
        }
    }

    /** The view less the renderer's margins {top, left, bottom, right}. */
    private Rect plotRect() {
        int[] m = renderer.getMargins();
        return new Rect(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
    }

    /** Each series' points as {x0, y0, x1, y1, ...}, copied under the series' lock. */
    private List<double[]> copyPoints() {
        List<double[]> copies = new ArrayList<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            synchronized (series) {
                double[] xy = new double[series.getItemCount() * 2];
                for (int j = 0; j < series.getItemCount(); j++) {
                    xy[2 * j] = series.getX(j);
                    xy[2 * j + 1] = series.getY(j);
                }
                copies.add(xy);
            }
        }
        return copies;
    }

    /** {xMin, xMax, yMin, yMax}: the renderer's values, and the data's extent (0..1 without data) for ends not set. */
    private double[] range(List<double[]> points) {
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] xy : points) {
            for (int j = 0; j + 1 < xy.length; j += 2) {
                data[0] = Math.min(data[0], xy[j]);
                data[1] = Math.max(data[1], xy[j]);
                data[2] = Math.min(data[2], xy[j + 1]);
                data[3] = Math.max(data[3], xy[j + 1]);
            }
        }
        double[] r = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        for (int k = 0; k < 4; k++) {
            if (unset(r[k])) {
                r[k] = unset(data[k]) ? k % 2 : data[k];
            }
        }
        for (int k = 0; k < 4; k += 2) {
            if (r[k + 1] <= r[k]) {
                r[k + 1] = r[k] + 1;
                r[k] = r[k] - 1;
            }
        }
        return r;
    }

    /** Up to 2 decimals; a value that rounds to zero shows as 0, not -0. */
    private String label(double value) {
        return labelFormat.format(Math.abs(value) < 0.005 ? 0 : value);
    }

    private static boolean unset(double value) {
        return value == Double.MAX_VALUE || value == -Double.MAX_VALUE;
    }

    private static float toPixelX(double x, double[] r, Rect plot) {
        return (float) (plot.left + (x - r[0]) * plot.width() / (r[1] - r[0]));
    }

    private static float toPixelY(double y, double[] r, Rect plot) {
        return (float) (plot.bottom - (y - r[2]) * plot.height() / (r[3] - r[2]));
    }
}
