/*
 * Draws a square gauge showing a two-component acceleration as a vector from the gauge centre.
 * setAcceleration clamps each component to ±9.80665 (one standard gravity) and scales it to at
 * most 0.4 of the view width, then invalidates. onSizeChanged rebuilds a cached bitmap holding the
 * grey axes; onDraw copies that bitmap, then scales the canvas by the width so the red y line,
 * blue x line and green arrow are drawn in unit coordinates. onMeasure keeps the view square,
 * falling back to 300 px when unconstrained.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public final class GaugeVector extends View {
    private static final String TAG = GaugeVector.class.getSimpleName();

    // scaled accelerometer components
    private float accelX, accelY;

    private Bitmap backgroundBitmap;
    private Paint axisPaint, bitmapPaint, greenPaint, redPaint, bluePaint;
    /**
     * In unit coordinates: the gauge spans 0.1 to 0.9 of the side, centred at 0.5.
     */
    private RectF gaugeBounds;

    @SuppressLint("WrongConstant")
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before scaling because the bitmap is already in pixels.
        drawBackground(canvas);
        final float totSide = getWidth();
        canvas.save();
        // Height is scaled by the width too, which is correct only because onMeasure makes the
        // view square.
        canvas.scale(totSide, totSide);
        drawVectorLines(canvas);
        // Must come last, since drawArrow leaves the canvas rotated until restore.
        drawArrow(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int width = chooseDimension(widthMode, widthSize);
        final int height = chooseDimension(heightMode, heightSize);
        // Example: a 600 px AT_MOST width and a 400 px EXACTLY height give a 400 × 400 view.
        final int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
        Log.d(TAG, "Size changed to " + newWidth + "x" + newHeight);
        buildBackground();
    }

    public GaugeVector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private int chooseDimension(final int mode, final int size) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                return size;
            case MeasureSpec.UNSPECIFIED:
            default:
                return getPreferredSize();
        }
    }

    private void drawAxes(final Canvas canvas) {
        // draw axes
        canvas.drawLine(gaugeBounds.centerX(), gaugeBounds.top, gaugeBounds.centerX(), gaugeBounds.bottom, axisPaint);
        canvas.drawLine(gaugeBounds.left, gaugeBounds.centerY(), gaugeBounds.right, gaugeBounds.centerY(), axisPaint);

        // Each arrowhead is two strokes starting 0.002 either side of the tip and crossing to the
        // opposite side 0.05 back, so they meet in a point.
        final float rightArrowSide = .05f;
        final float delta = .002f;

        // render top arrow
        Path p0 = new Path();
        p0.setFillType(Path.FillType.EVEN_ODD);
        p0.moveTo(gaugeBounds.centerX() - delta, gaugeBounds.top);
        p0.lineTo(gaugeBounds.centerX() + rightArrowSide, gaugeBounds.top + rightArrowSide);
        p0.moveTo(gaugeBounds.centerX() + delta, gaugeBounds.top);
        p0.lineTo(gaugeBounds.centerX() - rightArrowSide, gaugeBounds.top + rightArrowSide);
        canvas.drawPath(p0, axisPaint);

        // render right arrow
        Path p1 = new Path();
        p1.setFillType(Path.FillType.EVEN_ODD);
        p1.moveTo(gaugeBounds.right, gaugeBounds.centerY() + delta);
        p1.lineTo(gaugeBounds.right - rightArrowSide, gaugeBounds.centerY() - rightArrowSide);
        p1.moveTo(gaugeBounds.right, gaugeBounds.centerY() - delta);
        p1.lineTo(gaugeBounds.right - rightArrowSide, gaugeBounds.centerY() + rightArrowSide);
        canvas.drawPath(p1, axisPaint);
    }

    private void drawVectorLines(final Canvas canvas) {
        // Screen y grows downward, so a positive accelY draws the red line below the centre, while
        // a positive accelX draws the blue line to the left.
        canvas.drawLine(gaugeBounds.centerX(), gaugeBounds.centerY(), gaugeBounds.centerX(), gaugeBounds.centerY() + accelY, redPaint);
        canvas.drawLine(gaugeBounds.centerX(), gaugeBounds.centerY(), gaugeBounds.centerX() - accelX, gaugeBounds.centerY(), bluePaint);
    }

    private void drawBackground(final Canvas canvas) {
        if (backgroundBitmap == null) {
            Log.w(TAG, "Background not created");
        } else {
            canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        }
    }

    private void drawArrow(final Canvas canvas) {
        canvas.drawLine(gaugeBounds.centerX(), gaugeBounds.centerY(), gaugeBounds.centerX() - accelX, gaugeBounds.centerY() + accelY, greenPaint);

        final double y = Math.pow(accelY, 2);
        final double x = Math.pow(accelX, 2);
        // Length of the vector, used to size the arrowhead.
        final float alpha = (float) Math.sqrt(x + y);

        // rotate the other lines
        float angle = -(float) ((Math.toDegrees(Math.atan2(accelY, accelX)) + 450) % 360);
        canvas.rotate(angle, gaugeBounds.centerX() - accelX, gaugeBounds.centerY() + accelY);

        // draw v symbol
        float side = alpha * 2.5f * .05f;
        canvas.drawLine(gaugeBounds.centerX() - accelX + .002f, gaugeBounds.centerY() + accelY, gaugeBounds.centerX() - accelX - side, gaugeBounds.centerY() + accelY + side, greenPaint);
        canvas.drawLine(gaugeBounds.centerX() - accelX - .002f, gaugeBounds.centerY() + accelY, gaugeBounds.centerX() - accelX + side, gaugeBounds.centerY() + accelY + side, greenPaint);
    }

    private void initView() {
        initPaints();
    }

    private void initPaints() {
        // Shared by the axes and vector drawing, which both run on canvases scaled by the view
        // width.
        gaugeBounds = new RectF(.1f, .1f, .9f, .9f);

        axisPaint = new Paint();
        axisPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStrokeWidth(.01f);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStyle(Paint.Style.STROKE);

        greenPaint = new Paint();
        greenPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setStrokeWidth(.01f);
        greenPaint.setColor(Color.rgb(76, 175, 80));
        greenPaint.setStyle(Paint.Style.STROKE);

        redPaint = new Paint();
        redPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        redPaint.setStrokeWidth(.01f);
        redPaint.setColor(Color.rgb(211, 47, 47));
        redPaint.setStyle(Paint.Style.STROKE);

        bluePaint = new Paint();
        bluePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bluePaint.setStrokeWidth(.01f);
        bluePaint.setColor(Color.rgb(79, 195, 247));
        bluePaint.setStyle(Paint.Style.STROKE);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
    }

    private int getPreferredSize() {
        return 300;
    }

    private void buildBackground() {
        // The old bitmap is recycled so each size change does not keep the previous pixel buffer
        // alive.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        // Before layout there is no size, so no bitmap is made and drawBackground only logs a
        // warning.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(backgroundBitmap);
        final float ctx = getWidth();
        // Uses the width for both axes, relying on the square measurement.
        final float cty = getWidth();
        canvas.scale(ctx, cty);
        drawAxes(canvas);
    }

    public void setAcceleration(final float x, final float y) {
        // clamp to +/- 1 g and scale to the gauge radius
        final float gaccx = x > 9.80665f ? 9.80665f : x;
        final float gaccy = y > 9.80665f ? 9.80665f : y;
        accelX = gaccx < -9.80665f ? -9.80665f : gaccx;
        accelX = (accelX / 9.80665f) * .4f;
        accelY = gaccy < -9.80665f ? -9.80665f : gaccy;
        accelY = (accelY / 9.80665f) * .4f;
        invalidate();
    }
}
