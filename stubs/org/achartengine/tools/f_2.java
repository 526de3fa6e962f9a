/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
/* Other name of ZoomListener used by the first-commit callers. */
package org.achartengine.tools;

public interface f_2 extends ZoomListener {
}
