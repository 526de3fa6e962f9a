/*
 * Hosts ColorDetectorFragment and pushes synthetic NV21 preview frames through the shadow camera's
 * callback, then reads the RGB text and swatch the fragment shows. nv21 builds frames of one
 * colour. shown parses the text and checks its hex part against the decimals. assertShown allows
 * ±2 per channel but needs the swatch to equal the shown values exactly.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorDetectorFragmentTest {

    private ActivityController<FragmentHostActivity> controller;
    private ColorDetectorFragment fragment;

    private void host() {
        fragment = new ColorDetectorFragment();
        controller = FragmentHostActivity.show(fragment);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** An NV21 frame of one colour. */
    static byte[] nv21(int w, int h, int y, int u, int v) {
        // A full luma plane is followed by interleaved chroma at half that size; for example, 640
        // × 480 gives 307200 + 153600 = 460800 bytes, with V before U in each pair.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) y);
        for (int i = w * h; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private int[] shown() {
        String text = ((TextView) controller.get().findViewById(R.id.color_values)).getText().toString();
        Matcher m = Pattern.compile("R: (\\d+)  G: (\\d+)  B: (\\d+)  #([0-9A-F]{6})").matcher(text);
        assertTrue(text, m.matches());
        int[] rgb = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        assertEquals(String.format("%02X%02X%02X", rgb[0], rgb[1], rgb[2]), m.group(4));
        return rgb;
    }

    private void assertShown(int r, int g, int b) {
        int[] rgb = shown();
        assertEquals(r, rgb[0], 2);
        assertEquals(g, rgb[1], 2);
        assertEquals(b, rgb[2], 2);
        assertEquals(Color.rgb(rgb[0], rgb[1], rgb[2]),
                ((ColorDrawable) controller.get().findViewById(R.id.color_swatch).getBackground()).getColor());
    }

    @Test
    public void showsFrameColour() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host();
        shadowOf(fragment.camera).invokePreviewCallback(nv21(640, 480, 124, 86, 182));
        // The expected values agree with full-range YUV to RGB conversion: R ≈ 124 + 1.402 × (182
        // − 128) ≈ 200 and B ≈ 124 + 1.772 × (86 − 128) ≈ 50.
        assertShown(200, 100, 50);
    }

    @Test
    public void asksForCameraAndOpensItOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host();
        // With permission denied, the fragment asks for the camera and leaves camera null.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(fragment.camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pause and resume give the fragment another chance to open the camera now that permission
        // is granted.
        controller.pause().resume();
        assertNotNull(fragment.camera);
        shadowOf(fragment.camera).invokePreviewCallback(nv21(640, 480, 124, 86, 182));
        assertShown(200, 100, 50);
    }

    @Test
    public void conversionClampsAndAveragesOnlyTheCentre() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host();
        shadowOf(fragment.camera).invokePreviewCallback(nv21(640, 480, 128, 128, 128));
        assertShown(128, 128, 128);
        // Neutral 128 chroma leaves grey unchanged; Y 255 with V 255 pushes red and blue past 255
        // so they clip, while G ≈ 255 − 0.714 × 127 ≈ 164.
        shadowOf(fragment.camera).invokePreviewCallback(nv21(640, 480, 255, 128, 255));
        assertShown(255, 164, 255);

        // The frame is black with a 100 × 100 colour square centred on (320, 240); averaging any
        // black from outside the square would pull the result well below (200, 100, 50).
        byte[] frame = nv21(640, 480, 0, 128, 128);
        for (int y = 190; y < 290; y++) {
            for (int x = 270; x < 370; x++) {
                frame[y * 640 + x] = (byte) 124;
                // The chroma row is y / 2 of the 640-byte rows after the luma plane, and each pair
                // starts at the even column (x / 2) × 2, with V first.
                int index = 640 * 480 + (y / 2) * 640 + (x / 2) * 2;
                frame[index] = (byte) 182;
                frame[index + 1] = (byte) 86;
            }
        }
        shadowOf(fragment.camera).invokePreviewCallback(frame);
        assertShown(200, 100, 50);
    }
}
