/*
 * Stand-in part of the Android host: Robolectric's UsbManager shadow, whose openDevice opens the
 * TelosBMote stand-in plugged for that device. Listed in src/test/resources/robolectric.properties.
 */
package de.telribex.comsys.usblab.stubs;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;

@Implements(UsbManager.class)
public class ShadowMoteUsbManager extends ShadowUsbManager {
    // A custom shadow's @Resetter is not called between tests: forget the motes of an earlier one.
    private static final HashMap<String, UsbDeviceConnection> motes = new HashMap<>();
    private static Application owner;

    static synchronized void register(UsbDevice device, UsbDeviceConnection mote) {
        if (owner != RuntimeEnvironment.getApplication()) {
            motes.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        motes.put(device.getDeviceName(), mote);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        synchronized (ShadowMoteUsbManager.class) {
            UsbDeviceConnection mote = motes.get(device.getDeviceName());
            if (mote != null) {
                return mote;
            }
        }
        return super.openDevice(device);
    }
}
