/*
 * Runs ProgrammerThread against an FTDIConnection opened on the TelosB mote's USB device, then
 * checks what ended up in the mote's flash and what the thread reported. Each thread test builds
 * an MSP430Command list, starts the thread, joins it for at most 30 seconds, and compares the
 * calls recorded by the two IUpdateFunction listeners handed to the constructor. The third test
 * uses FTDIConnection.Read directly to check that a reply longer than one USB transfer comes back
 * whole.
 */
package de.telribex.comsys.usblab;

import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.telribex.comsys.usblab.binloader.HexLoader;
import de.telribex.comsys.usblab.binloader.Record;
import de.telribex.comsys.usblab.bsl.MSP430Command;
import de.telribex.comsys.usblab.bsl.MSP430Command.Command;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProgrammerThreadTest {

    @Test
    public void programsTheImageOverAnFtdiConnection() throws Exception {
        TelosBMote mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        FTDIConnection connection = connect(mote);
        ArrayList<Record> records = HexLoader.createHexLoader(new ByteArrayInputStream(
                ":044000003140003912\n:02FFFE000040C1\n:00000001FF\n".getBytes())).records;
        byte[] password = new byte[32];
        Arrays.fill(password, (byte) 0xFF);
        // The order is mass erase, password, flash, load PC at 0x4000 (where the first record's
        // data lands), then the BSL version. The password is 32 bytes of 0xFF.
        ArrayList<MSP430Command> commands = new ArrayList<>(List.of(
                new MSP430Command(Command.MASS_ERASE, null, null, 0),
                new MSP430Command(Command.TRANSMIT_PASSWORD, password, null, 0),
                new MSP430Command(Command.FLASH, null, records, 0),
                new MSP430Command(Command.LOAD_PC, null, null, 0x4000),
                new MSP430Command(Command.TX_BSL_VERSION, null, null, 0)));
        List<String> service = new ArrayList<>();
        List<String> application = new ArrayList<>();

        ProgrammerThread thread = new ProgrammerThread(commands, connection, listener(service), listener(application));
        thread.start();
        thread.join(30000);

        // Progress runs 1/2 then 2/2, matching the image's two data records, and then finish true.
        // The second listener must see the same sequence.
        assertEquals(List.of("1/2", "2/2", "finish true"), service);
        assertEquals(service, application);
        byte[] expected = {0x31, 0x40, 0x00, 0x39};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], mote.readFlash(0x4000 + i));
        }
        // 0xFFFF holds 0x40, the second byte of the record at 0xFFFE.
        assertEquals(0x40, mote.readFlash(0xFFFF));
    }

    @Test
    public void aLineThatTakesNoBaudRateEndsTheFlashAsFailed() throws Exception {
        TelosBMote mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        FTDIConnection connection = connect(mote);
        // The thread must report only a failed finish, with no progress call before it.
        mote.close(); // the FTDI chip answers no control transfer
        ArrayList<Record> records = HexLoader.createHexLoader(new ByteArrayInputStream(
                ":044000003140003912\n:00000001FF\n".getBytes())).records;
        List<String> calls = new ArrayList<>();

        ProgrammerThread thread = new ProgrammerThread(new ArrayList<>(List.of(new MSP430Command(Command.FLASH, null, records, 0))),
                connection, listener(calls), listener(new ArrayList<>()));
        thread.start();
        thread.join(30000);

        assertEquals(List.of("finish false"), calls);
    }

    @Test
    public void aReadKeepsAReplyLongerThanOneUsbPacket() {
        TelosBMote mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        FTDIConnection connection = connect(mote);
        byte[] reply = new byte[100]; // two IN transfers of 62 and 38 bytes after the status bytes
        for (int i = 0; i < reply.length; i++) reply[i] = (byte) i;
        mote.send(reply);

        // A single Read call returns all 100 bytes, across both transfers and in order.
        assertArrayEquals(reply, connection.Read(50));
    }

    private static FTDIConnection connect(TelosBMote mote) {
        // Endpoints 0 and 1 of interface 0 are passed in that order, on a device opened through
        // UsbManager.
        UsbInterface usbInterface = mote.getDevice().getInterface(0);
        return new FTDIConnection(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(mote.getDevice()),
                usbInterface.getEndpoint(0), usbInterface.getEndpoint(1));
    }

    private static ProgrammerThread.IUpdateFunction listener(List<String> calls) {
        // Records every call as a string in call order: "current/max" for progress and "finish
        // <success>" at the end.
        return new ProgrammerThread.IUpdateFunction() {
            @Override
            public void UpdateProgress(int currentRecord, int maxRecords) {
                calls.add(currentRecord + "/" + maxRecords);
            }

            @Override
            public void Finish(boolean success) {
                calls.add("finish " + success);
            }
        };
    }
}
