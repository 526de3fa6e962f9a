/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
/* Other name of XYSeries used by the first-commit callers. */
package org.achartengine.model;

public class c_2 extends XYSeries {
    public c_2(String title) {
        super(title);
    }
}
