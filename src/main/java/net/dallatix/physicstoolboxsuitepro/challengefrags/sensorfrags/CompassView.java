/*
 * Draws a compass dial whose state is set only through updateDegree, which stores direction, pitch
 * and roll and calls invalidate so that onDraw repaints. onDraw rotates the canvas by direction
 * around the centre and draws the ring, the four letters a quarter turn apart, and a needle
 * pointing at the top of the rotated dial. It then restores the canvas, so the level bubble is
 * drawn unrotated, offset by roll horizontally and by pitch vertically.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass dial of the compass challenge: a ring with N/E/S/W marks and a needle, turned by the
 * direction, and a level bubble moved off centre by pitch and roll.
 */
public class CompassView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();
    private float direction, pitch, roll;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        ringPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(Color.rgb(211, 47, 47));
        bubblePaint.setColor(Color.rgb(26, 175, 80));
    }

    public void updateDegree(float direction, float pitch, float roll) {
        this.direction = direction;
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Keeps the ring stroke inside the smaller half-size of the view; when the view is too
        // small, radius is 0 or less and nothing is drawn.
        float radius = Math.min(cx, cy) - 4;
        if (radius <= 0) return;
        canvas.save();
        canvas.rotate(direction, cx, cy);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        textPaint.setTextSize(radius / 5);
        String[] marks = {"N", "E", "S", "W"};
        for (int i = 0; i < marks.length; i++) {
            canvas.drawText(marks[i], cx, cy - radius * 0.75f, textPaint);
            // Each letter is drawn at the top and then the canvas turns 90° clockwise, so N, E, S
            // and W land at top, right, bottom and left. The four turns add to 360°, which puts
            // the needle back on N.
            canvas.rotate(90, cx, cy);
        }
        needle.reset();
        needle.moveTo(cx, cy - radius * 0.6f);
        needle.lineTo(cx - radius / 12, cy);
        needle.lineTo(cx + radius / 12, cy);
        needle.close();
        canvas.drawPath(needle, needlePaint);
        canvas.restore();
        // A value of 90 moves the bubble one full radius, e.g. radius 100 and roll 45 puts its
        // centre 50 px right of cx; nothing clamps it, so larger values place it past the ring.
        canvas.drawCircle(cx + roll * radius / 90, cy + pitch * radius / 90, radius / 10, bubblePaint);
    }
}
