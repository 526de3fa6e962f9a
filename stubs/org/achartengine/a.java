/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
/* Other name of ChartFactory used by the first-commit callers. */
package org.achartengine;

public class a extends ChartFactory {
    private a() {
    }
}
