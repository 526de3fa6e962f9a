/*
 * Keeps a bitmap the size of the view and a pixel array that mirrors it. Each addFrame scrolls the
 * image one pixel, paints the newest FFT frame as one line, then copies the array into the bitmap
 * for onDraw. A resize or a settings change starts again from black.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/** A scrolling time x frequency image: one line per FFT frame, brighter for louder frequencies. */
public class Spectrogram extends View {
    Bitmap bitmap;
    int[] pixels;
    private boolean blue;
    private int maxFrequency = 6000;
    private boolean vertical;

    public Spectrogram(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setSettings(boolean blue, int maxFrequency, boolean vertical) {
        this.blue = blue;
        this.maxFrequency = maxFrequency;
        this.vertical = vertical;
        clear();
    }

    private void clear() {
        if (bitmap == null) return;
        Arrays.fill(pixels, Color.BLACK);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            pixels = new int[w * h];
            clear();
        }
    }

    void addFrame(double[] magnitudes, double binWidth) {
        if (bitmap == null) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int n = vertical ? w : h;
        // Only bins below maxFrequency are shown; for example, 6000 Hz with 43 Hz bins gives 139
        // bins.
        int bins = Math.min(magnitudes.length, (int) (maxFrequency / binWidth));
        if (vertical) {
            // In vertical mode, rows move down one, freeing the top row for the new frame.
            // Otherwise everything shifts left one pixel and the right column is rewritten.
            System.arraycopy(pixels, 0, pixels, w, w * (h - 1));
        } else {
            System.arraycopy(pixels, 1, pixels, 0, w * h - 1);
        }
        for (int i = 0; i < n; i++) {
            int from = i * bins / n;
            // Each pixel takes the loudest bin of its share; with more pixels than bins, it still
            // reads at least one bin.
            int to = Math.max((i + 1) * bins / n, from + 1);
            double m = 0;
            for (int k = from; k < to && k < magnitudes.length; k++) m = Math.max(m, magnitudes[k]);
            double amplitude = m / magnitudes.length;
            double dB = 20 * Math.log10(Math.max(amplitude, 1) / 32768);
            // Full scale (32768) maps to 0 dB and 255, and -90 dB or below maps to 0; an amplitude
            // of 1036 is about -30 dB, giving 170.
            int v = (int) Math.max(0, Math.min(255, Math.round(255 * (dB + 90) / 90)));
            int color = blue ? Color.rgb(0, 0, v) : Color.rgb(v, 0, 0);
            if (vertical) pixels[i] = color;
            else pixels[(h - 1 - i) * w + w - 1] = color;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
    }
}
