/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
