/* Stand-in for AChartEngine (org.achartengine), which no registry serves; only the members the app calls. */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1f;

    public void setColor(int color) {
        this.color = color;
    }

    public void f(int color) {
        setColor(color);
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void u(float lineWidth) {
        setLineWidth(lineWidth);
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
