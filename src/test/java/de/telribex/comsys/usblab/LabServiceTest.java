package de.telribex.comsys.usblab;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;

import de.telribex.comsys.usblab.device.DeviceInterface;
import de.telribex.comsys.usblab.device.TelosB.TelosBInterface;
import de.telribex.comsys.usblab.io.ByteBufferInputStream;
import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LabServiceTest {
    private TelosBMote mote;
    private LabService service;

    @Before
    public void plugMote() {
        mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        service = Lab.attach(mote);
    }

    @After
    public void stop() {
        Lab.stop();
    }

    @Test
    public void attachListsTheMoteAndBroadcastsUsbAttach() {
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listView);
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        // A mote without a row in the provider is listed as "New Device".
        assertEquals("New Device", ((TextView) list.getChildAt(0).findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Lab.SERIAL, ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
        assertTrue(Lab.broadcast(LabConstants.BROADCAST_USB_ATTACH, Lab.SERIAL));
    }

    @Test
    public void inquiryIsAnsweredWithBeacon() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LabConstants.BROADCAST_SERVICE_INQUIRY));
        Lab.until("the beacon", () -> Lab.broadcast(LabConstants.BROADCAST_SERVICE_BEACON, Lab.SERIAL));
    }

    @Test
    public void detachingTheLastMoteBroadcastsUsbDetachAndEndsTheService() {
        DeviceInterface telosB = service.getConnectedDevice(Lab.SERIAL).getDeviceInterface();
        AndroidHost.detach(mote);
        // The service stops by itself once no mote is left.
        Lab.until("the service to end", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(telosB.isConnected()); // its device thread ends with the connection
        assertTrue(Lab.broadcast(LabConstants.BROADCAST_USB_DETACH, Lab.SERIAL));
        assertFalse(LabService.serviceRunning);
        assertTrue(service.getConnectedDevices().isEmpty());
    }

    @Test
    public void debugDeviceAppearsAndLeaves() {
        service.connectDebugDevice("DEBUG1");
        // Two devices: the plugged mote and DEBUG1.
        assertEquals(2, service.getConnectedDevices().size());
        DeviceInterface debug = service.getConnectedDevice("DEBUG1").getDeviceInterface();

        service.disconnectDebugDevice(debug);
        assertEquals(1, service.getConnectedDevices().size());
        assertTrue(Lab.broadcast(LabConstants.BROADCAST_USB_DETACH, "DEBUG1"));
    }

    @Test
    public void aDisconnectedTelosBEndsItsDeviceThread() {
        TelosBInterface telosB = new TelosBInterface();
        // The second mote is connected only to this interface, not to the service.
        telosB.connect(TelosBMote.plug(RuntimeEnvironment.getApplication(), "SECOND01").getDevice(), RuntimeEnvironment.getApplication());
        telosB.disconnect();
        // The private deviceTask is done once its thread has ended.
        Lab.until("the device thread to end", () -> ReflectionHelpers.<FutureTask<?>>getField(telosB, "deviceTask").isDone());
    }

    @Test
    public void aDeviceThatComesWhileTheLoopReadsLeavesTheServiceRunning() {
        // Holding the static lock of ByteBufferInputStream makes the service loop block in the
        // middle of a read.
        ReentrantLock streams = ReflectionHelpers.getStaticField(ByteBufferInputStream.class, "lock");
        Thread loop = ReflectionHelpers.getField(service, "serviceThread");
        streams.lock();
        try {
            // The loop is queued on the lock only while it is inside its pass over the devices.
            Lab.until("the loop to read the mote", () -> streams.hasQueuedThread(loop));
            service.connectDebugDevice("DEBUG1"); // while the loop walks the device list
        } finally {
            // Released in finally because the lock is static and would block later tests.
            streams.unlock();
        }
        // The service must still stop within Lab.until's 10 seconds after the list changed during
        // its pass.
        service.stopService();
        Lab.until("the service to end", () -> !LabService.serviceRunning);
    }
}
