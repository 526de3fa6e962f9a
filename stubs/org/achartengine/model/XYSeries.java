/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** One line of points; every method is synchronized because points are added on other threads than the drawing one. */
public class XYSeries {
    private String title;
    private final List<double[]> points = new ArrayList<>();
    private double maxX = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
        maxX = Math.max(maxX, x);
    }

    public synchronized void a(double x, double y) {
        add(x, y);
    }

    public synchronized double getMaxX() {
        return maxX;
    }

    public synchronized double l() {
        return getMaxX();
    }

    public synchronized void clear() {
        points.clear();
        maxX = -Double.MAX_VALUE;
    }

    public synchronized void clearSeriesValues() {
        clear();
    }

    public synchronized void d() {
        clearSeriesValues();
    }

    public synchronized void setTitle(String title) {
        this.title = title;
    }

    public synchronized void w(String title) {
        setTitle(title);
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }
}
