/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How a chart looks and which range it shows. The ranges are volatile: the screens' scroll loops read and write them
 * on worker threads while the view pans and zooms them on the main thread. Double.MAX_VALUE (min) and
 * -Double.MAX_VALUE (max) mean "not set": the view then fits the data.
 */
public class XYMultipleSeriesRenderer {
    /**
     * The public class extends DefaultRenderer and keeps the axis ranges per scale in arrays; here
     * there is no superclass and each setting is one field, so code that expects a DefaultRenderer
     * will not compile against this stub.
     */
    private final List<XYSeriesRenderer> seriesRenderers = new CopyOnWriteArrayList<>();
    private int[] margins = {20, 30, 10, 20};
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private boolean showGrid;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int yLabels = 5;
    private float pointSize;
    private boolean fitLegend;
    private boolean externalZoomEnabled;
    private volatile boolean clickEnabled;
    private volatile boolean panXEnabled = true;
    private volatile boolean panYEnabled = true;
    private volatile boolean zoomXEnabled = true;
    private volatile boolean zoomYEnabled = true;
    private volatile double xAxisMin = Double.MAX_VALUE;
    private volatile double xAxisMax = -Double.MAX_VALUE;
    private volatile double yAxisMin = Double.MAX_VALUE;
    private volatile double yAxisMax = -Double.MAX_VALUE;

    public XYMultipleSeriesRenderer() {
    }

    /** One scale only: the count is not used. */
    public XYMultipleSeriesRenderer(int scaleNumber) {
    }

    /** {top, left, bottom, right} in px. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /**
     * This and the other short-named methods below only forward to a named method; the public
     * class has none of them.
     */
    public void a0(int[] margins) {
        setMargins(margins);
    }

    public int[] getMargins() {
        return margins;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void U(float size) {
        setChartTitleTextSize(size);
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void j1(float size) {
        setAxisTitleTextSize(size);
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void Y(float size) {
        setLabelsTextSize(size);
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void Z(float size) {
        setLegendTextSize(size);
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void T(String title) {
        setChartTitle(title);
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void s1(String title) {
        setXTitle(title);
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void A1(String title) {
        setYTitle(title);
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void Q(boolean apply) {
        setApplyBackgroundColor(apply);
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void S(int color) {
        setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void k1(int color) {
        setMarginsColor(color);
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void R(int color) {
        setAxesColor(color);
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void c0(boolean showGrid) {
        setShowGrid(showGrid);
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void y1(Paint.Align align) {
        setYLabelsAlign(align);
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    /** Stored only: a line chart draws no point marks. */
    public void setPointSize(float size) {
        pointSize = size;
    }

    /** Stored only. */
    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public void X(boolean fit) {
        setFitLegend(fit);
    }

    /** Stored only: there are no zoom buttons. */
    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }

    public void W(boolean enabled) {
        setExternalZoomEnabled(enabled);
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void V(boolean enabled) {
        setClickEnabled(enabled);
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setPanEnabled(boolean x, boolean y) {
        panXEnabled = x;
        panYEnabled = y;
    }

    public void l1(boolean x, boolean y) {
        setPanEnabled(x, y);
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public void C1(boolean x, boolean y) {
        setZoomEnabled(x, y);
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void a(XYSeriesRenderer renderer) {
        addSeriesRenderer(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public XYSeriesRenderer o(int index) {
        return getSeriesRendererAt(index);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public void q1(double min) {
        setXAxisMin(min);
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public double s0() {
        return getXAxisMin();
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public void o1(double max) {
        setXAxisMax(max);
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public double u0() {
        return getXAxisMax();
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public void v1(double min) {
        setYAxisMin(min);
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void t1(double max) {
        setYAxisMax(max);
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public double G0() {
        return getYAxisMax();
    }
}
