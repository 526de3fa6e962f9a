/*
 * Opens the back camera in onResume once the camera permission is granted, and releases it in
 * onPause. startPreview runs both from onResume and from surfaceCreated, so the preview starts
 * whichever of camera and surface arrives second. Each preview frame goes to onPreviewFrame, which
 * averages a small centre square of the NV21 data, converts the mean to RGB and shows it on the
 * swatch and the text view. previewWidth and previewHeight are read in onResume and must match the
 * layout of the frames that the callback indexes.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Locale;

/**
 * Colour detector: the back camera's preview, with the average colour of the centre of each frame shown as a swatch
 * and as R, G, B values.
 */
public class ColorDetectorFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    private SurfaceHolder surfaceHolder;
    private int previewWidth;
    private int previewHeight;
    /**
     * Reset in each onCreateView, so the permission dialog is shown at most once per view; after a
     * refusal onResume just returns without a camera.
     */
    private boolean permissionAsked;
    private View colorSwatch;
    private TextView colorValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_detector, container, false);
        ((SurfaceView) view.findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        colorSwatch = view.findViewById(R.id.color_swatch);
        colorValues = view.findViewById(R.id.color_values);
        permissionAsked = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true;
                // The request returns before the user answers, so the camera is opened on a later
                // onResume once the permission has been granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }
        // Camera.open throws if the camera is busy or cannot be opened, and returns null when
        // there is no back camera; both cases leave camera null and the screen without a preview.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the on-screen preview; the frames given to onPreviewFrame keep the sensor's
        // layout, which does not matter for a centred square.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // Cleared before stopPreview and release, so no frame callback reaches a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /** Starts the preview once both the camera and the surface exist. */
    private void startPreview() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException ignored) {
        }
    }

    /** Averages the centre square of an NV21 frame and shows it. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int w = previewWidth;
        int h = previewHeight;
        // Example: a 640x480 preview gives side 60, left 290 and top 210, so 3600 luma bytes and
        // 900 chroma pairs are summed.
        int side = Math.min(w, h) / 8;
        // Clearing the low bit makes left and top even, so the stepped chroma loop starts on a 2x2
        // block boundary of the half-resolution V/U plane.
        int left = ((w - side) / 2) & ~1;
        int top = ((h - side) / 2) & ~1;
        long sumY = 0, sumU = 0, sumV = 0;
        int chroma = 0;
        for (int y = top; y < top + side; y++) {
            for (int x = left; x < left + side; x++) {
                sumY += data[y * w + x] & 0xFF;
            }
        }
        for (int y = top; y < top + side; y += 2) {
            for (int x = left; x < left + side; x += 2) {
                // NV21 stores the w*h luma bytes first, then one interleaved V,U pair per 2x2
                // block; each row of that plane is w bytes, so row y/2 starts at (y/2)*w and the
                // pair for column x sits at byte 2*(x/2).
                int index = w * h + (y / 2) * w + (x / 2) * 2;
                sumV += data[index] & 0xFF;
                sumU += data[index + 1] & 0xFF;
                chroma++;
            }
        }
        double lum = (double) sumY / (side * side);
        double u = (double) sumU / chroma - 128;
        double v = (double) sumV / chroma - 128;
        // JPEG (JFIF) full-range YCbCr-to-RGB coefficients, applied to the mean luma and to the
        // mean chroma taken as offsets from 128.
        int r = clamp(lum + 1.402 * v);
        int g = clamp(lum - 0.344136 * u - 0.714136 * v);
        int b = clamp(lum + 1.772 * u);
        colorSwatch.setBackgroundColor(Color.rgb(r, g, b));
        colorValues.setText(String.format(Locale.ROOT, "R: %d  G: %d  B: %d  #%02X%02X%02X", r, g, b, r, g, b));
    }

    private static int clamp(double value) {
        // Rounds and then limits to 0..255, so Color.rgb and the two-digit hex fields stay in
        // range; for example 262.6 becomes 255 and -3.2 becomes 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
