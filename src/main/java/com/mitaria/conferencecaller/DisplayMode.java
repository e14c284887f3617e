/*
 * Lets the user choose between two display modes, stored under the DisplayMode setting as 0 for
 * classic and 1 for modern. The starting choice comes from the saved instance state after
 * recreation and from the stored setting otherwise. OK saves the radio selection, sends a local
 * CHANGE_DISPLAY_MODE broadcast, sets RESULT_OK and closes. Cancel, Back and Up close with
 * RESULT_CANCELED.
 */
package com.mitaria.conferencecaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DisplayMode extends AppCompatActivity {

    /**
     * 0 means classic and any other value is shown as modern. It is updated only when OK is
     * pressed.
     */
    private int m_iDisplayMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_mode);

        // Set up front so every way out except OK reports a cancel.
        setResult(RESULT_CANCELED);

        Button btnOK, btnCancel;

        // Exceptions during toolbar setup are swallowed, so the screen still opens without an
        // action bar.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Show the Up button in the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
        }

        if (savedInstanceState != null) {
            m_iDisplayMode = savedInstanceState.getInt("iDisplayMode");
        } else {
            m_iDisplayMode = CSettingsManager.GetSetting(DisplayMode.this,"DisplayMode", 0);
        }

        RadioGroup radioGroup = findViewById(R.id.display_mode_grp);

        // Any nonzero value, not only 1, selects modern.
        if (m_iDisplayMode == 0) {
            radioGroup.check(R.id.display_mode_classic);
        } else {
            radioGroup.check(R.id.display_mode_modern);
        }


        btnOK = findViewById(R.id.button_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                setResult(RESULT_OK);

                // Any checked id other than classic, including no selection, is saved as 1.
                if (radioGroup.getCheckedRadioButtonId() == R.id.display_mode_classic) {
                    m_iDisplayMode = 0;
                } else {
                    m_iDisplayMode = 1;
                }

                CSettingsManager.SaveSetting(v.getContext(), "DisplayMode", m_iDisplayMode);

                // Sent after the setting is saved, so receivers that read DisplayMode see the new
                // value.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mitaria.conferencecaller.CHANGE_DISPLAY_MODE"));

                DisplayMode.this.finish();
            }
        });

        btnCancel = findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayMode.this.finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Exceptions are swallowed here so a failing save never stops the activity. The mode is
        // still stored below.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
        }

        try {
            outState.putInt("iDisplayMode", m_iDisplayMode);

        } catch (Exception e) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up button in the action bar pressed; close this screen
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
