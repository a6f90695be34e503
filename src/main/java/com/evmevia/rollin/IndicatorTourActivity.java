/*
 * Shows the indicator tour screen with an up button and records in the default shared preferences
 * that the tour was seen.
 */
package com.evmevia.rollin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class IndicatorTourActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indicator_tour);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written only when it is not already set. Other code can read
        // "tour_indicator" to know the tour was shown.
        if (!preferences.getBoolean("tour_indicator", false)) {
            preferences.edit().putBoolean("tour_indicator", true).apply();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen with its shared-element transition.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
