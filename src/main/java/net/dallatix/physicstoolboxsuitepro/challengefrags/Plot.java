/*
 * Describes a live chart that a caller starts, clears, feeds points into by series index, and
 * stops. Its titles, series names and colours come from a State of resource ids; Point is a
 * mutable x/y pair.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface Plot {
    void notifyStart(Context context);

    void setState(State state);

    void clear();

    void setBackground(Drawable drawable);

    void append(int index, Point point);

    void notifyStop();

    class Point{
        public Point(double x, double y){
            this.x = x;
            this.y = y;
        }
        public double x;
        public double y;
    }

    interface State{
        int getChartTitleId();
        int getXTitleId();
        int getYTitleId();
        int[] getSeriesNames();
        /**
         * Row i holds the red, green and blue parts of series i.
         */
        int[][] getColors();
    }
}
