/*
 * Draws a narrow vertical ruler centred on the view's midline, with short ticks every 20 pixels
 * and long ticks every 100 pixels. It also draws a filled arrow marker at a vertical distance
 * `offset` from the centre. onMeasure makes the strip 1/24 as wide as it is tall. onSizeChanged
 * stores the size and rebuilds the arrow scaled to that width, so onDraw relies on it having run
 * first.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class YScale extends View {
    private Path arrowPath;
    private int width;
    private int height;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    protected float offset;

    public YScale(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        // Moving the origin to mid-height lets each loop draw a pair of ticks at +i and -i; at i =
        // 0 both lines land on the centre line.
        canvas.translate(0,height/2);
        for(int i = 0; i < height/2; i+=20){
            canvas.drawLine(2*width/3,i,width,i,paint);
            canvas.drawLine(2*width/3,-i,width,-i,paint);
        }
        for(int i = 0; i < height/2; i+=100) {
            canvas.drawLine(width/3,i,width,i,paint);
            canvas.drawLine(width/3,-i,width,-i,paint);
        }
        // offset is in pixels from the centre, positive downward; a value of exactly 0 hides the
        // marker.
        if(offset != 0) {
            canvas.translate(width / 3, offset);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(arrowPath, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int length = MeasureSpec.getSize(heightMeasureSpec);
        // Width follows height: a 960-pixel tall spec gives a 40-pixel wide strip.
        this.setMeasuredDimension(length/24,length);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        // The unit shape is a square from (-1,-1) to (1,1) with a point at (2,0), so it points
        // right. Scaling by width/4 (integer division) makes each unit 10 pixels at width 40.
        arrowPath = new Path();
        arrowPath.moveTo(-1,-1);
        arrowPath.lineTo(-1,1);
        arrowPath.lineTo(1,1);
        arrowPath.lineTo(2,0);
        arrowPath.lineTo(1,-1);
        arrowPath.close();
        matrix.setScale(width/4,width/4);
        arrowPath.transform(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims every touch gesture that reaches this view.
        return true;
    }
}
