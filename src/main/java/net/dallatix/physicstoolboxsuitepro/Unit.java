/*
 * Draws a unit caption for a time axis: "freq" when period is 0, "ms" below 100 and "sec"
 * otherwise, with a short vertical mark at the right edge. onSizeChanged stores the view size that
 * onDraw uses for positions and text size.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Unit extends View {

    private Paint paint = new Paint();

    /**
     * Starts at 1, so the default caption is "ms".
     */
    protected float period = 1;

    private int width, height;

    public Unit(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);
        // The mark runs from the top down to a third of the height at x = width.
        canvas.drawLine(width, 0, width, height / 3, paint);

        paint.setAntiAlias(true);
        paint.setTextSize(height * 2/2);
        paint.setTextAlign(Paint.Align.CENTER);

        if (period == 0) {
            canvas.drawLine(width/3, 0, width, 0, paint);
            canvas.drawText("freq", width/2, height-height/6, paint);
        } else {
            if (period < 100) {
                canvas.drawText("ms", width/2, height-height/6, paint);
            } else {
                canvas.drawText("sec", width/2, height-height/6, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }
}
