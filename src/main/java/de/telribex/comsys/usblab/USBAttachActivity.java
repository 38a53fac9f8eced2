package de.telribex.comsys.usblab;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;

/**
 * This activity does nothing but start the service (and the app) if it isn't running already.
 */

public class USBAttachActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbattach);

        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (! LabService.serviceRunning) {
            startLabService(device);
            if (!MainActivity.appRunning) {
                startApp();
            }

        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.usbattach, menu);
        return true;
    }

    private void startLabService(UsbDevice device) {
        Intent intent = new Intent(this, LabService.class);
        intent.putExtra("device", device);
        startService(intent);
    }

    private void startApp() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
