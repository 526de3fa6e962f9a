/*
 * Opens FileViewerFragment on paths under a temporary folder by passing the path as the "file"
 * argument. It then checks the file name, header and row list the fragment shows.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FileViewerFragment on its own: separators, blank lines, unreadable and empty files. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FragmentHostActivity show(String path) {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        FileViewerFragment fragment = new FileViewerFragment();
        Bundle args = new Bundle();
        args.putString("file", path);
        fragment.setArguments(args);
        // commitNow makes the fragment's views exist before the returned activity is queried.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return host;
    }

    private static String text(FragmentHostActivity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private static ListView rows(FragmentHostActivity host) {
        return host.findViewById(R.id.file_rows);
    }

    @Test
    public void semicolonFileSkipsTheBlankLine() throws Exception {
        File file = folder.newFile("run2.csv");
        // Fields split at semicolons, so the decimal commas stay inside values; the empty second
        // line gives no row, leaving one.
        Files.write(file.toPath(), "time;gFx\n\n0,000;0,01\n".getBytes(StandardCharsets.UTF_8));
        FragmentHostActivity host = show(file.getAbsolutePath());
        assertEquals("run2.csv", text(host, R.id.file_name));
        assertEquals("time | gFx", text(host, R.id.file_header));
        assertEquals(1, rows(host).getAdapter().getCount());
        assertEquals("0,000 | 0,01", rows(host).getAdapter().getItem(0));
    }

    @Test
    public void unreadableAndEmptyFilesSaySo() throws Exception {
        // Both the literal text "null" and a path that does not exist give the read error and
        // leave the list without an adapter.
        for (String path : new String[] {"null", folder.getRoot().getAbsolutePath() + "/missing.csv"}) {
            FragmentHostActivity host = show(path);
            assertEquals("The file could not be read.", text(host, R.id.file_header));
            assertNull(rows(host).getAdapter());
        }
        // An existing file of zero bytes gets its own message, distinct from the unreadable case.
        FragmentHostActivity host = show(folder.newFile("empty.csv").getAbsolutePath());
        assertEquals("The file has no data.", text(host, R.id.file_header));
    }
}
