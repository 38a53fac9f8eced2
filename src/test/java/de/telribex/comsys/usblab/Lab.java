package de.telribex.comsys.usblab;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a plugged mote with its LabService running, and waiting for the app's threads. */
final class Lab {
    static final String SERIAL = "XBQ5F2C1";

    /** Plugs the stand-in mote and lets Android start LabService, until the mote is connected. */
    static LabService attach(TelosBMote mote) {
        AndroidHost.attach(mote);
        LabService service = (LabService) AndroidHost.startRequestedServices().get(0);
        Intent inquiry = new Intent(LabConstants.BROADCAST_SERVICE_INQUIRY);
        until("LabService to run", () -> service.getConnectedDevice(mote.getSerial()) != null
                && shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(inquiry));
        return service;
    }

    /** Ends what a test left running: the app's services keep static state between tests. */
    static void stop() {
        if (LabService.serviceRunning && LabService.getInstance() != null) {
            LabService.getInstance().stopService();
            until("LabService to stop", () -> !LabService.serviceRunning);
        }
        LabService.instance = null;
        MainActivity.appRunning = false;
        TCPService.serviceRunning = false;
    }

    static boolean broadcast(String action, String serial) {
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction()) && serial.equals(intent.getStringExtra("Serial"))) {
                return true;
            }
        }
        return false;
    }

    /** The broadcasts so far, copied under the list's own lock: the app's threads add to it meanwhile. */
    static List<Intent> broadcasts() {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (intents) {
            return new ArrayList<>(intents);
        }
    }

    /** Runs the main looper until a condition holds: loaders and services work on other threads. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
