/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new CopyOnWriteArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    /**
     * Short-named methods here only forward to a named one; the public class has none of them.
     */
    public void b(XYSeries s) {
        addSeries(s);
    }

    public void addAllSeries(List<XYSeries> list) {
        series.addAll(list);
    }

    public void a(List<XYSeries> list) {
        addAllSeries(list);
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends XYSeries> T d(int index) {
        return (T) getSeriesAt(index);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public int e() {
        return getSeriesCount();
    }
}
