package de.telribex.comsys.usblab.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the drawer's "Settings" entry; the app has no settings yet.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Settings");
    }
}
