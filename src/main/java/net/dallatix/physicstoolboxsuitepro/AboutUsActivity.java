/*
 * Displays a screen built only from the activity_about_us layout, differing from AboutActivity
 * just in that resource.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
