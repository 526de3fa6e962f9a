/*
 * Logs GPS fixes as CSV rows in a timestamped file inside a PhysicsToolboxSuitePro folder on
 * external storage. Callers must call open before writeLocation, and close when finished. All
 * three methods share the single writer field, and writeLocation and close do nothing while it is
 * null.
 */
package net.dallatix.physicstoolboxsuitepro.location;

import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes GPS fixes to PhysicsToolboxSuitePro/gps_<date>.csv on the external storage, one row per fix.
 */
public class LocationLogger {
    /**
     * Null until open succeeds and again after close, which is how writeLocation and close detect
     * that no file is open.
     */
    private PrintWriter writer;

    public LocationLogger() {
    }

    public void open() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro");
        // The result of mkdirs is not checked, so a folder that cannot be created only shows up
        // when the FileWriter below throws IOException.
        folder.mkdirs();
        // Second-level precision in the name means two opens within the same second reuse the same
        // file name, and FileWriter overwrites that file.
        String date = new SimpleDateFormat("yyyy-MM-ddHH.mm.ss", Locale.US).format(new Date());
        writer = new PrintWriter(new FileWriter(new File(folder, "gps_" + date + ".csv")));
        writer.println("time,latitude,longitude,altitude,speed,bearing,accuracy");
        // Flushing the header at once puts it on disk before the first fix arrives.
        writer.flush();
    }

    public void writeLocation(Location location) {
        if (writer == null) return;
        // The time column comes from the fix's own timestamp, not the time of writing, and uses
        // Locale.US so the row layout does not depend on the device language.
        writer.println(new SimpleDateFormat("HH:mm:ss:SSS", Locale.US).format(new Date(location.getTime()))
                + "," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAltitude()
                + "," + location.getSpeed() + "," + location.getBearing() + "," + location.getAccuracy());
        // Each row is flushed as soon as it is written, so the file holds every logged fix even if
        // close is never called.
        writer.flush();
    }

    public void close() {
        if (writer == null) return;
        writer.close();
        // Clearing the field makes a second close, or a later writeLocation, a no-op.
        writer = null;
    }
}
