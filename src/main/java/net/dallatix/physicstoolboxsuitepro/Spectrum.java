/*
 * Draws a frequency spectrum from the shared spectrumData as a green line on a logarithmic
 * frequency axis, with the peak frequency marked in red and labelled in Hz. The Android framework
 * calls onSizeChanged to record the view size, and onDraw uses that size to map pixel columns to
 * frequency bins. The scale factor found in one draw sets the height scale of the next draw.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class Spectrum extends View {

    private Bitmap cachedBitmap;
    /**
     * Largest column value found in the last draw; the next draw divides by it, so the curve
     * rescales to fit one frame late.
     */
    private float maxMagnitude;
    private Paint paint;
    private Path path;
    private int height;
    private int width;
    protected SpectrumData spectrumData;

    public Spectrum(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        paint = new Paint();
    }    @SuppressLint("DefaultLocale")
    @Override    protected void onDraw(Canvas canvas) {
        if (spectrumData==null||spectrumData.magnitudes==null) {
            //this sets the initial color to white
            canvas.drawColor(Color.WHITE);
            return;
        }
        // Column a maps to bin e^(a*ppfm), so the last column reaches the top bin; with 1024 bins
        // and width 500, ppfm is about 0.01386 and column 250 lands on bin 32.
        float ppfm = (float) Math.log(spectrumData.magnitudes.length)/width;

        // The background bitmap is rebuilt only when it is missing or the view size has changed.
        if (cachedBitmap==null||cachedBitmap.getWidth()!=width||cachedBitmap.getHeight()!=height) {
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(cachedBitmap);

            int minorgreen = Color.argb(255,0,63,0);
            //initial background color
            c.drawColor(Color.rgb(33,33,33));

            //vertical grid line positions
            float[] mult = {1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f, 2.2f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f};
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(minorgreen);

            float[] loggridsize = {1.0f, 10.0f, 100.0f, 1000.0f, 10000.0f};
            for (int p=0; p<5; ++p) {
                float gridsize = loggridsize[p];
                for (int i=0; i<22; ++i) {
                    // Inverse of the column mapping: a frequency f sits at column
                    // ln(f/binWidth)/ppfm.
                    float xpos = (float) (Math.log(gridsize*mult[i]/spectrumData.binWidth)/ppfm);
                }
            }    //horizontal grid lines
            int lgridsize = 20;
            for (int y = 0; y<height; y+=lgridsize) {
            }
        }

        //flip the canvas so that y grows upwards from the bottom
        canvas.translate(0, height);
        canvas.scale(1, -1);

        //draw the new data
        // scale it to fit the height
        if (maxMagnitude<1.0f) maxMagnitude=1.0f; //avoid possible division by 0
        float yfactor = height/maxMagnitude;

        // Cleared so that only this frame's columns set the scale for the next frame.
        maxMagnitude = 0;

        path.rewind();
        path.moveTo(0, 0);
        //take the largest magnitude of the bins that fall on each pixel column (log frequency scale)
        int j = 1;
        for (int a=0; a<width; ++a) {
            int index = (int)Math.round(Math.pow(Math.E, a *ppfm));
            float max = 0;
            for (; j<=index; ++j) {
                if (j>0 && j<spectrumData.magnitudes.length && max<spectrumData.magnitudes[j]) max = (float) spectrumData.magnitudes[j];
            }
            j = index +1;
            if (maxMagnitude<max) maxMagnitude = max;
            float yd = max * yfactor;
            path.lineTo(a, yd);
        }
        paint.setColor(Color.parseColor("#388E3C"));

        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
        if (spectrumData.peakFrequency>0) {
            paint.setColor(Color.parseColor("#d32f2f"));
            float xPos = (float) Math.log(spectrumData.peakFrequency/spectrumData.binWidth)/ppfm;
            paint.setAntiAlias(false);
            canvas.drawLine(xPos, 0, xPos, height/4, paint);
            // Flips y back so the label is upright, and y=0 is now the bottom edge, which puts the
            // text baseline there.
            canvas.scale(1, -1);
            String peakFreq = String.format("%1.1fHz", spectrumData.peakFrequency);
            paint.setTextSize(height /10);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            canvas.drawText(peakFreq, xPos, 0, paint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both must be set before a useful draw, because ppfm divides by width.
        width = w;
        height = h;
    }



}
