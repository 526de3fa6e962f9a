/*
 * Draws a horizontal time ruler: short ticks every 20 px, taller ones every 100 px, and a numeric
 * label every 200 px computed from originOffset and unitsPerPixel. The unit is ms or sec depending
 * on unitsPerPixel. onSizeChanged stores the size for drawing, and onMeasure sets the height to
 * the width divided by 32.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class XScale extends View{
    protected float originOffset = 0;
    /**
     * Together with originOffset this sets each label: in the ms branch the value is (originOffset
     * + x*unitsPerPixel)/200.
     */
    protected float unitsPerPixel = 1;
    protected float interval;

    private int width,height;
    private Paint paint = new Paint();

    public XScale(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onDraw(Canvas canvas) {

        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);

        for (int x = 0; x < width; x += 20) {
            canvas.drawLine(x,0, x, height / 4, paint);
        }

        for (int x = 0; x < width; x += 100) {
            canvas.drawLine(x,0, x, height / 3, paint);
        }

        paint.setAntiAlias(true);
        // height*2/2 equals height, so the text is as tall as the view.
        paint.setTextSize(height * 2/ 2 );
        paint.setTextAlign(Paint.Align.CENTER);

        double time;
        // Below 100 units per pixel the labels read ms; for example offset 0, one unit per pixel
        // and x 400 give 2.0.
        if(unitsPerPixel < 100) {
            canvas.drawText("ms", 0f, height - height / 6, paint);
            for (int x = 200; x < width; x += 200) {
                time = (originOffset + x * unitsPerPixel) / 200;
                canvas.drawText(String.format("%1.1f", time), x, height - height / 8, paint);
            }
        }else{
            canvas.drawText("sec", 0f, height - height / 6, paint);
            for (int x = 200; x < width; x += 200) {
                // Example: offset 0, 100 units per pixel and x 200 give 20000/200000 = 0.1.
                time = (originOffset + x * unitsPerPixel) / 200000;
                canvas.drawText(String.format("%1.1f", time), x, height - height / 8, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int height = 32;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 640 px gives a height of 20 px.
        setMeasuredDimension(width, width / height);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        // Both start at 0, so nothing is drawn until the first size change.
        this.width = w;
        this.height = h;
    }
}
