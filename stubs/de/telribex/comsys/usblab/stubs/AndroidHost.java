/*
 * Stand-in for the Android system around the app. Robolectric only records the app's
 * startService and startActivity calls; this does what Android does with them (and with a plugged
 * or unplugged mote): it delivers the USB intents, starts what the app asked for, and makes a
 * started service reachable by bindService.
 */
package de.telribex.comsys.usblab.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import de.telribex.comsys.usblab.USBAttachActivity;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static int startId = 0;

    private AndroidHost() {
    }

    /** Android's answer to a plugged mote: USB_DEVICE_ATTACHED with the device, to USBAttachActivity. */
    public static void attach(TelosBMote mote) {
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setClass(RuntimeEnvironment.getApplication(), USBAttachActivity.class)
                .putExtra(UsbManager.EXTRA_DEVICE, mote.getDevice());
        Robolectric.buildActivity(USBAttachActivity.class, intent).setup();
    }

    /** Android's answer to an unplugged mote: the USB_DEVICE_DETACHED broadcast. */
    public static void detach(TelosBMote mote) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).removeUsbDevice(mote.getDevice());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, mote.getDevice()));
    }

    /** Creates and starts every service the app asked for, each bindable afterwards. */
    public static List<Service> startRequestedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
            app.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            started.add(service);
        }
        return started;
    }

    /** Creates and shows the activity the app asked for last. */
    public static <T extends Activity> T startRequestedActivity(Class<T> type) {
        return startRequestedActivityController(type).get();
    }

    /** The same, with the controller that moves it through its lifecycle as Android would. */
    public static <T extends Activity> ActivityController<T> startRequestedActivityController(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("The app asked for no " + type.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }
}
