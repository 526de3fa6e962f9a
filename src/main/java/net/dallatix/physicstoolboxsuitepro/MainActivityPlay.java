/*
 * Shows the list of challenges and serves as the host for its ChallengeMenulistAdapter, giving it
 * bitmaps, inflated rows, strings and the progress preferences through the ChallengeMenulistHost
 * methods. Picking a challenge starts ChallengeActivity. The list is redrawn on resume and after a
 * progress reset, and both of those act on the same "PROGRESS" preferences file. A welcome dialog
 * appears once, guarded by a flag in the default preferences.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.dallatix.physicstoolboxsuitepro.challengemenulist.ChallengeMenulistAdapter;
import net.dallatix.physicstoolboxsuitepro.challengemenulist.ChallengeMenulistHost;

public class MainActivityPlay extends AppCompatActivity implements ChallengeMenulistHost {
    /**
     * Stays null until initChallengeList runs from onCreate; onResume checks for null,
     * resetProgress does not.
     */
    ChallengeMenulistAdapter adapter;// set by initChallengeList
    /**
     * Kept so onDestroy can dismiss it; stays null when the welcome dialog was never shown.
     */
    private AlertDialog alertDialog;

    private void resetProgress() {
        // The file name must match getProgressPreferences, or the reset would clear a different
        // store than the one the list reads.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE);
        Log.d("MainActivity", "Shared data: " + preferences.getAll());
        // clear removes every key, and apply updates the in-memory copy at once, so the redraw
        // below already sees empty progress even before the disk write ends.
        preferences.edit().clear().apply();
        adapter.notifyDataSetChanged();
    }

    private void initChallengeList() {
        ListView challengeList = findViewById(R.id.challenge_menulist);
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        ChallengeType.getHostableChallenges(sensorManager);
        adapter = new ChallengeMenulistAdapter(this);
        challengeList.setAdapter(adapter);
    }

    @Override
    public Bitmap loadBitmap(int resource) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Gives the decoder the real screen density so the resource is scaled for this display.
        opts.inScreenDensity = metrics.densityDpi;
        opts.outHeight = metrics.heightPixels;
        opts.outWidth = metrics.widthPixels;

        return BitmapFactory.decodeResource(getResources(), resource, opts);
    }

    @Override
    public void runOnUi(Runnable code) {
        // Lets adapter code running off the main thread post view changes safely.
        this.runOnUiThread(code);
    }

    @Override
    public View inflateView(int resource, @NonNull ViewGroup parent) {
        // With attachToRoot false the row gets the parent's layout params but is returned
        // unattached, so the ListView can add it itself.
        return ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(resource, parent, false);
    }

    @Override
    public String getStringResource(int resource) {
        return getString(resource);
    }

    @Override
    public void openChallenge(ChallengeType challenge) {
        Intent intent = new Intent(MainActivityPlay.this, ChallengeActivity.class);
        // Sends the enum's ordinal, not the enum, so the receiver must map it back with the same
        // constant order.
        intent.putExtra("net.dallatix.physicstoolboxplay.CHALLENGE", challenge.ordinal());
        startActivity(intent);
    }

    @Override
    public SharedPreferences getProgressPreferences() {
        return getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_play);
        initChallengeList();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so a fresh install counts as the first run; commit writes
        // the flag synchronously before the dialog is built.
        if (mPrefs.getBoolean("FIRSTRUNPLAY", true)) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean("FIRSTRUNPLAY", false);
            edit.commit();
            SpannableString title = new SpannableString(getString(R.string.startup_welcome_title));
            // Colours the whole text black rather than using the theme's dialog text colour.
            title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
            SpannableString message = new SpannableString(getResources().getText(R.string.startup_welcome_message));
            message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), 0);
            // Skips the dialog when the activity is being recreated from saved state.
            if (savedInstanceState == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton(R.string.startup_welcome_positivebutton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_play, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Dismissing here avoids leaking the dialog's window when the activity is destroyed while
        // it is open.
        if (alertDialog != null)
            alertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent openNewActivity;
        // The guide and about items share the startActivity call below; reset returns early since
        // it opens nothing, and unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_main_user_guide:
                openNewActivity = new Intent(getApplicationContext(), UserGuideActivity.class);
                break;
            case R.id.menu_main_about_us:
                openNewActivity = new Intent(getApplicationContext(), AboutActivity.class);
                break;
            case R.id.menu_main_reset_progress:
                resetProgress();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(openNewActivity);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so progress changed in ChallengeActivity shows on return.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

}
