/*
 * Draws one block of 16-bit samples as a green polyline stretched across the view, redrawn
 * whenever a new block is set.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** The oscilloscope's trace: one block of samples drawn as a green line across the view. */
public class ScopeView extends View {
    short[] samples;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ScopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
    }

    void setSamples(short[] s) {
        samples = s;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // At least two samples are needed, since x divides by length - 1; an unsized view draws
        // nothing.
        if (samples == null || samples.length < 2 || w == 0 || h == 0) return;
        path.reset();
        for (int i = 0; i < samples.length; i++) {
            // The first sample lands at x = 0 and the last at w - 1.
            float x = i * (w - 1f) / (samples.length - 1);
            // Zero maps to mid-height and positive values go upward; with h = 200, a sample of
            // 16384 gives y = 100 - 50 = 50.
            float y = h / 2f - samples[i] * (h / 2f) / 32768f;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }
}
