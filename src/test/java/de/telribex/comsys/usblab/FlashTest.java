package de.telribex.comsys.usblab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Flashing the stand-in mote, started from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    private TelosBMote mote;
    private LabService service;

    @Before
    public void attachMote() {
        MoteScreensTest.insert(Lab.SERIAL, "Lab mote");
        mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        service = Lab.attach(mote);
    }

    @After
    public void stop() {
        Lab.stop();
    }

    @Test
    public void chosenFileFromTheDetailScreen() throws IOException {
        String[] records = {":02440000A05AC0", ":02442000A15A9F", ":02444000A25A7E", ":02446000A35A5D",
                ":02448000A45A3C", ":0244A000A55A1B", ":0244C000A65AFA", ":0244E000A75AD9", ":00000001FF"};
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listView);
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Lab.until("the detail screen", () -> main.findViewById(R.id.main_frame) != null);
        shadowOf(main).clickMenuItem(R.id.action_flash);

        FlashInvoker invoker = AndroidHost.startRequestedActivity(FlashInvoker.class);
        pick(invoker, "Select a file...");
        Intent chooser = shadowOf(invoker).getNextStartedActivityForResult().intent;
        shadowOf(invoker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(hexFile(records))));
        Set<String> progress = new HashSet<>();
        Lab.until("the flash result", () -> {
            TextView state = main.findViewById(R.id.textView1);
            TextView percent = main.findViewById(R.id.textView5);
            if (percent != null) progress.add(percent.getText().toString());
            return state != null && state.getText().toString().equals("Flashing successful");
        });
        progress.remove("0%");
        assertFalse("no progress shown", progress.isEmpty());
        for (int i = 0; i < 8; i++) {
            assertFlash(0x4400 + 0x20 * i, 0xA0 + i, 0x5A);
        }

        Lab.until("the list with the mote's alias", () -> {
            ListView again = main.findViewById(R.id.listView);
            return again != null && again.getChildCount() == 1
                    && ((TextView) again.getChildAt(0).findViewById(R.id.toolbar_title)).getText().toString().equals("Lab mote");
        });
    }

    @Test
    public void bundledImageFromNodeInfo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NodeInfoActivity.class)
                .setAction("edit").putExtra("MoteSerial", Lab.SERIAL).putExtra("MoteConnected", true);
        NodeInfoActivity info = Robolectric.buildActivity(NodeInfoActivity.class, intent).setup().get();
        ListView options = info.findViewById(R.id.listView1);
        options.performItemClick(null, 0, 10); // Flash

        pick(AndroidHost.startRequestedActivity(FlashInvoker.class), "blink.ihex");
        Lab.until("the flash result", () -> Lab.broadcast(LabConstants.BROADCAST_PROGRAMMER_FINISHED, Lab.SERIAL));
        assertFlash(0x4000, 0xB2, 0x40, 0x80, 0x5A, 0x20, 0x01, 0xF2, 0xD0, 0x70, 0x00, 0x32, 0x00, 0xFF, 0x3F);
        assertFlash(0xFFFE, 0x00, 0x40);
    }

    @Test
    public void malformedFileFlashesNothing() throws IOException, InterruptedException {
        File image = hexFile(":04440000DEADBEEF00", ":00000001FF"); // wrong checksum
        service.flashHEX(Lab.SERIAL, Uri.fromFile(image).toString(), false, service.getProgressCallbacks(Lab.SERIAL));
        Thread.sleep(300);
        assertFalse(service.getConnectedDevice(Lab.SERIAL).isInBootloaderMode());
        assertFlash(0x4400, 0xFF, 0xFF, 0xFF, 0xFF);
        assertFalse(Lab.broadcast(LabConstants.BROADCAST_PROGRAMMER_FINISHED, Lab.SERIAL));
    }

    private static void pick(FlashInvoker invoker, String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + invoker.getLocalClassName() + "'s dialog");
    }

    private void assertFlash(int address, int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            assertEquals("flash at " + Integer.toHexString(address + i), (byte) bytes[i], mote.readFlash(address + i));
        }
    }

    private static File hexFile(String... lines) throws IOException {
        File file = File.createTempFile("image", ".ihex", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        return file;
    }
}
