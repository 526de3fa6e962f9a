/*
 * Shows each of three sensor screens in its own host over a temporary folder and presses the
 * record button, expecting a dialog that explains the write permission instead of a recording.
 * Pressing the dialog's positive button must then request WRITE_EXTERNAL_STORAGE alone, with
 * request code 1. Meanwhile the app's folder must not yet exist under the storage root.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordPermissionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutWritePermissionTheRecordButtonAsksAndRecordsNothing() {
        // Set once before the loop, so it holds for all three screens.
        SensorScreenHost.setPreference("graphinclinometer", true);
        Fragment[] screens = {new RollerCoasterFragment(), new DualSensorGraphFragment(), new OrientationGraphFragment()};
        for (Fragment screen : screens) {
            SensorScreenHost host = new SensorScreenHost(folder.getRoot(), false);
            host.show(screen);
            host.click(R.id.fab);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(host.activity.getString(R.string.write_file_permission),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Checked before the dialog is answered, so nothing may be written while the
            // permission is still missing.
            assertFalse(new File(folder.getRoot(), "PhysicsToolboxSuitePro").exists());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the positive button posts, which makes the permission request that the
            // next line reads.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Closed at the end of each pass; the next screen gets a new host and activity.
            host.close();
        }
    }
}
