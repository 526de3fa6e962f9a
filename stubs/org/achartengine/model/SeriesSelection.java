/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.model;

/** What a long press hit; the app only checks it against null. */
public class SeriesSelection {
    public SeriesSelection() {
    }
}
