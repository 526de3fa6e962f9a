/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
/* Other name of PanListener used by the first-commit callers. */
package org.achartengine.tools;

public interface d_2 extends PanListener {
}
