/*
 * Shows the user guide by inflating activity_user_guide as the content view when the activity is
 * created.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Play's user guide: one scrolling text.
 */
public class UserGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
