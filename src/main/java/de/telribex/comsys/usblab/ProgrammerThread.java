/*
 * Drives the MSP430 bootstrap loader over an FTDI link on a worker thread. run first bit-bangs a
 * command sequence onto the DTR and RTS lines to enter the loader, then executes the given
 * MSP430Command list in order. It ends by setting the FTDI baud rate and sending a shorter exit
 * sequence. Most steps start with a one-byte sync (0x80), treat a reply beginning with 0x90 as an
 * acknowledgement and retry a fixed number of times. Flashing merges contiguous data records into
 * blocks and reports per-block progress and the final outcome to two listeners. All steps share
 * one FTDIConnection and rely on running strictly one after another.
 */
package de.telribex.comsys.usblab;

import android.util.Log;

import de.telribex.comsys.usblab.binloader.Record;
import de.telribex.comsys.usblab.bsl.MSP430Command;
import de.telribex.comsys.usblab.bsl.MSP430Variant;
import de.telribex.comsys.usblab.device.TelosB.MSP430Bsl;
import de.telribex.comsys.usblab.util.ByteConverter;

import java.util.ArrayList;
import java.util.Arrays;

public class ProgrammerThread extends Thread {
    private FTDIConnection ftdiInterface;
    private ArrayList<MSP430Command> commands;
    /**
     * Both listeners receive the same calls, the service listener first; only flash calls them.
     */
    private IUpdateFunction updateService;
    private IUpdateFunction updateApplication;

    /**
     * Used by sendBslSync as the timeout for both its write and its read; it is public, so other
     * code may change it.
     */
    public int timeout = 55;

    /** Interface for update-progress */
    public interface IUpdateFunction {
        /**
         * Called before each block is sent, with a 1-based block number and the block count after
         * merging, for example 3 and 12.
         */
        void UpdateProgress(int currentRecord, int maxRecords);
        /**
         * Called only from flash, at most once per listener per flash, with the outcome.
         */
        void Finish(boolean success);
    }

    public ProgrammerThread(ArrayList<MSP430Command> cmds, FTDIConnection connection,
                            IUpdateFunction updateService, IUpdateFunction updateApplication) {
        ftdiInterface = connection;
        commands = cmds;
        this.updateService = updateService;
        this.updateApplication = updateApplication;
    }

    public void run() {
        Log.d("ProgThread", "Thread started");
        // The loader entry sequence is sent before the first command is processed.
        sendResetSequence(true);

        /* Process commands */
        for (MSP430Command cmd : commands) {
            Log.d("ProgThread", "Command: " + cmd.getCommand().toString());
            // Commands run in list order, and an unlisted command type is skipped. A step that
            // gives up only returns, so later commands still run.
            switch (cmd.getCommand()) {
                case MASS_ERASE:
                    doMassErase();
                    break;
                case SET_PASSWORD:
                    setPassword(cmd.getData());
                    break;
                case TRANSMIT_PASSWORD:
                    transmitPassword(cmd.getData());
                    break;
                case FLASH:
                    flash(cmd.getRecords());
                    break;
                case LOAD_PC:
                    loadPC(cmd.getStartAddress());
                    break;
                case TX_BSL_VERSION:
                    requestBSLVersion();
                    break;
                default:
                    break;
            }
        }
        // After the last command the FTDI rate is set again and the exit reset sequence is sent,
        // whatever the earlier steps returned.
        ftdiInterface.setBaudrate();
        sendResetSequence(false);
        return;
    }

    /**
     * Writes the password bytes as they are, with no sync, framing or acknowledgement check.
     */
    private void setPassword(byte[] password) {
        ftdiInterface.Write(password, 5000);

        return;
    }

    private void transmitPassword(byte[] password) {

        final int maxRetrys = 3;
        int currentRetry = 0;
        boolean successfullySend = false;
        try {
            // Try to send password until max retrys or password was sent successful
            while (!successfullySend && currentRetry <= maxRetrys) {
                sendBslSync();
                Thread.sleep(20);

                // Send set password command
                boolean result = ftdiInterface.Write(MSP430Bsl.buildRXPassword(password).getBytes(), 500);
                Log.d("ProgThread", String.format("Transmitting password. Result: %b", result));

                // Await ACK
                byte[] BACK = ftdiInterface.Read(200);
                if (BACK != null) {
                    if (BACK.length > 0 && (BACK[0] & 0xFF) == 0x90) {
                        successfullySend = true;
                        Log.d("ProgThread", "Password accepted.");
                        break;
                    }
                }
                Log.d("ProgThread", String.format("FAILED! Now attempt %d", currentRetry));
                currentRetry += 1;
            }
        } catch (InterruptedException ex) {
        }

    }

    /**
     * Merges adjacent data records, raises the baud rate on both sides, then sends each block with
     * retries. Finish is called with false when the FTDI rate can't be set or a block fails, and
     * with true after the last block.
     */
    private void flash(ArrayList<Record> records) {
        // A null list returns before either listener is told anything.
        if(records == null) {
            Log.d("ProgThread", "No records to flash!");
            return;
        }

        /* START FLASH-PROCEDURE */
        Log.d("ProgThread", "Flash-procedure started.");
        byte[] packet = null;

        final int maxPacketSize = 240;
        final int maxRetrys = 5;
        int currentRetry = 0;
        int currentRecord = 0;

        // Prepare records
        ArrayList<Record> flashRecords = Record.getOnlyDataRecords(records);
        int noOfRecordsOrg = flashRecords.size();

        // Consolidate records
        Log.d("FLASH", String.format("Consolidating %d records to %d byte blocks...", noOfRecordsOrg, maxPacketSize));
        int i = 0;
        // Neighbours are merged in list order, with no sorting. Example: a record at 0x4000 with
        // 16 values followed by one at 0x4010 with 16 values gives 0x4000 + 16 = 0x4010, so they
        // merge into 32 values at 0x4000. Because i is not advanced, the loop keeps folding in
        // successors until there is a gap or the sum would exceed 240.
        while (i < (flashRecords.size() - 1)) {
            // Get records
            Record current = flashRecords.get(i);
            Record next = flashRecords.get(i + 1);

            // Compute 24 bit addresses
            long addressCurrent = (current.addressHighByte << 16) + current.addressLowByte;
            long lengthCurrent = current.data.length;
            long addressNext = (next.addressHighByte << 16) + next.addressLowByte;

            // If the records are consecutive, try to merge them
            if ((addressCurrent + lengthCurrent) == addressNext) {
                // Check total length of new records
                if ((current.data.length + next.data.length) <= maxPacketSize) {
                    short[] tmpBuffer = Arrays.copyOf(current.data,
                            current.data.length + next.data.length);
                    System.arraycopy(next.data, 0, tmpBuffer, current.data.length, next.data.length);
                    current.data = tmpBuffer;
                    flashRecords.remove(i + 1);
                    // Stay on the current record and try to merge the following one as well
                    continue;
                }
            }
            i++;
        }
        Log.d("FLASH", String.format("Consolidated %d records into %d.", noOfRecordsOrg, flashRecords.size()));
        // Fixed before the send loop removes items, so the total passed to UpdateProgress stays
        // the same for every block.
        int maxRecord = flashRecords.size();

        // Set higher baudrate on MSP430
        Log.d("FLASH", "Setting high baudrate on MSP430...");
        // The MSP430 is asked for 38400 baud first. Its acknowledgement is only logged, and a
        // missing one does not stop the flash.
        packet = MSP430Bsl.buildSetBaudrate(38400).getBytes();
        ftdiInterface.Write(packet, 100);
        try {
            sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] BACK = ftdiInterface.Read(60);
        if (BACK != null) {
            if (BACK.length > 0 && (BACK[0] & 0xFF) == 0x90) {
                Log.d("FLASH", " MSP OK!");
            }
        }

        // Set higher baudrate on FTDI
        Log.d("FLASH", "Setting high baudrate on FTDI...");
        // Then the FTDI side is changed. If that fails, both listeners get Finish(false) and no
        // data is sent.
        boolean success = ftdiInterface.setBaudrate();
        try {
            sleep(250);
        } catch (InterruptedException ex) { /*NOP*/ }
        if(success) {
            Log.d("FLASH", "  FTDI OK!");
        } else {
            Log.d("FLASH", "Setting FTDI baudrate failed!");
            updateService.Finish(false);
            updateApplication.Finish(false);
            return;
        }

        // Try BSL_SYNC
        sendBslSync();

        Log.d("FLASH", "Setting up line properties...");

        // After the line change and a 150 ms wait another sync is sent, and its result is ignored;
        // each send attempt below syncs again.
        ftdiInterface.setFastLine();
        try {
            sleep(150);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        sendBslSync();

        /* MAIN FLASH-LOOP */
        while (!flashRecords.isEmpty()) {
            // Get first element
            Record element = flashRecords.get(0);
            // Blocks are taken from the front, so they go out in merged order, and currentRecord
            // counts from 1.
            flashRecords.remove(0);
            currentRecord++;

            // Report progress to both listeners
            updateService.UpdateProgress(currentRecord, maxRecord);
            updateApplication.UpdateProgress(currentRecord, maxRecord);

            boolean successfullySend = false;
            currentRetry = 0;

            // Up to five attempts per block. A failed sync skips the write but still uses an
            // attempt and the 150 ms pause.
            while (!successfullySend && maxRetrys > currentRetry) {
                try {
                    boolean sync = sendBslSync();
                    if (sync) {
                        Thread.sleep(5);
                        // The block's values are converted to bytes and framed with its high and
                        // low address parts, each cast to a byte.
                        packet = MSP430Bsl.buildRXData(ByteConverter.convertShortArrayToByteArray(element.data),
                                (byte) element.addressHighByte, (byte) element.addressLowByte).getBytes();
                        if(packet == null) {
                            Log.d("ProgThread", "Cannot build packet");
                            return;
                        }

                        // The percentage uses integer division: block 3 of 12 gives 300 / 12 = 25.
                        Log.d("ProgThread", "[" + currentRecord + "/" +  maxRecord + "] "+
                                ((currentRecord*100)/maxRecord) +
                                " %    | 0x" +
                                Integer.toHexString(element.addressHighByte) + Integer.toHexString(element.addressLowByte) +
                                "...");
                        // Sending bytes
                        if (ftdiInterface.Write(packet, 45 + (int) (element.data.length * 0.85f))) {
                            // Reading reply
                            BACK = ftdiInterface.Read(45 + (int) (element.data.length * 0.65f));
                            if (BACK != null) {
                                if (BACK.length > 0 && (BACK[0] & 0xFF) == 0x90) {
                                    Log.d("ProgThread", "  OK!");
                                    successfullySend = true;
                                }
                            }
                        }

                    }
                    if (!successfullySend) {
                        currentRetry += 1;
                        Log.d("ProgThread", "  Flashing to 0x" + Integer.toHexString(element.addressHighByte) +Integer.toHexString(element.addressLowByte)
                                + " failed! Retry. Attempt: " + currentRetry);
                        sleep(150);
                    }
                } catch (InterruptedException ex) { break; }
            }

            // If flashing failed: five attempts, or an interrupt that ended them early
            if (!successfullySend) {
                Log.d("ProgThread", "Flashing failed!");
                updateService.Finish(false);
                updateApplication.Finish(false);
                return;
            }
        }

        Log.d("ProgThread", "Flashing successfull.");
        updateService.Finish(true);
        updateApplication.Finish(true);
        return;
    }

    /**
     * Splits the start address into two bytes: 0x4000 gives high 0x40 and low 0x00, and bits above
     * 16 are dropped.
     */
    private void loadPC(int startAddress) {
        final int maxRetrys = 5;
        int currentRetry = 0;
        boolean successfullySend = false;

        byte[] packet = null;
        short addressHigh = (short) ((startAddress >> 8) & 0xFF);
        short addressLow = (short) (startAddress & 0xFF);

        // Up to five attempts. Only a first reply byte of 0x90 stops early, an interrupt returns
        // at once, and the sync result is not checked.
        while (!successfullySend && maxRetrys > currentRetry) {
            try {
                sendBslSync();
                Thread.sleep(10);
                packet = MSP430Bsl.buildLoadPC((byte) addressHigh, (byte) addressLow).getBytes();
                if (ftdiInterface.Write(packet, 300)) {
                    // Reading reply
                    byte[] BACK = ftdiInterface.Read(100);
                    if (BACK != null) {
                        // Check if ACK was received
                        if (BACK.length > 0 && (BACK[0] & 0xFF) == 0x90) {
                            successfullySend = true;
                        }
                    }
                }
                currentRetry += 1;
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private void requestBSLVersion() {
        final int maxRetrys = 5;
        int currentRetry = 0;
        boolean successfullySent = false;

        byte[] packet = null;

        // Up to five attempts. Any first byte other than 0xA0 ends the loop, so even a short or
        // unexpected reply counts as answered.
        while (!successfullySent && maxRetrys > currentRetry) {
            try {
                sendBslSync();
                Thread.sleep(20);

                packet = MSP430Bsl.buildTXBSLVersion().getBytes();

                boolean sent = ftdiInterface.Write(packet, 2000);
                if (sent) {
                    byte[] rx = ftdiInterface.Read(2000);
                    if (rx != null) {
                        // Accept any reply that is not a NAK (0xA0)
                        if (rx.length > 0 && ((rx[0] & 0xFF) != 0xA0)) {
                            if (rx.length >= 6) {
                                byte primary = rx[4];
                                byte secondary = rx[5];

                                if (MSP430Variant.getDeviceVersion(primary, secondary) != null) {
                                }
                            }
                            successfullySent = true;
                        }
                    }
                }
                currentRetry += 1;
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * With >= and a counter running from 0 to 5 this allows up to six attempts. Each attempt needs
     * a successful sync, then waits 200 ms before sending the erase and allows 2000 for the reply.
     */
    private void doMassErase() {
        final int maxRetrys = 5;
        int currentRetry = 0;
        boolean successfullySend = false;
        try {
            while (!successfullySend && maxRetrys >= currentRetry) {
                if(sendBslSync()) {
                    Thread.sleep(200);
                    boolean result = ftdiInterface.Write(MSP430Bsl.buildMassErase().getBytes(), 500);
                    Log.d("ProgThread", String.format("Transmit MassErase. Result: %b", result));

                    byte[] BACK = ftdiInterface.Read(2000);
                    Log.d("ProgThread", "  Response to MassErase: ");
                    if (BACK != null) {
                        // Every reply byte is logged in hex, whatever the outcome.
                        for (byte b : BACK) {
                            Log.d("ProgThread", ("0x" + Integer.toHexString(b & 0xFF)));
                        }
                    }

                    // Check response
                    if (BACK != null && BACK.length > 0 && ((BACK[0] & 0xFF) == 0x90)) {
                        successfullySend = true;
                        Log.d("ProgThread", "MassErase successfull.");
                        break;
                    }
                }
                Log.d("ProgThread", "FAILED! Starting attempt " + currentRetry + "...");
                currentRetry++;
                // The 200 ms pause follows every failed attempt, including those where the sync
                // failed.
                Thread.sleep(200);
            }
        } catch (InterruptedException ex) {}
    }

    /**
     * Send the BSL_SYNC Byte to the MSP430
     *  @return TRUE if the MSP430 sent the expected response, if not or
     *          if it did not answer at all FALSE is returned
     */
    private boolean sendBslSync() {
        byte[] cmd = new byte[]{(byte) 0x80};
        byte[] BACK;

        Log.d("ProgThread", "  ----------- BSL SYNC -----------");
        // The write result is ignored; only the reply read below decides the return value.
        ftdiInterface.Write(cmd, timeout);
        BACK = ftdiInterface.Read(timeout);
        if (BACK != null) {
            if (BACK.length > 0) {
                if ((BACK[0] & 0xFF) == 0x90) {
                    Log.d("ProgThread", "  BSL SYNC OK!");
                    Log.d("ProgThread", "  --------------------------------");
                    return true;
                } else {
                    Log.d("ProgThread", "Awaited ACK, got: 0x" + Integer.toHexString(BACK[0]));
                }
            } else {
                Log.d("ProgThread", "Read operation timed out!");
            }
        }
        Log.d("ProgThread", "BSL SYNC failed!");
        Log.d("ProgThread", "  --------------------------------");

        return false;
    }

    /**
     * With true, six two-byte commands to address 0 (0x01, 0x03, 0x01, 0x03, 0x02, 0x00) are sent,
     * followed by a 50 ms wait and a draining read. With false, only 0x03, 0x02 and 0x00 are sent,
     * followed by a 250 ms wait.
     */
    private void sendResetSequence(boolean inv_bsl_active) {
        if(inv_bsl_active){
            // start bsl sequence
            Log.d("ProgThread", "Invoking BSL...");
            telosWriteCmd((byte) 0x00, (byte) 0x01);
            telosWriteCmd((byte) 0x00, (byte) 0x03);
            telosWriteCmd((byte) 0x00, (byte) 0x01);
            telosWriteCmd((byte) 0x00, (byte) 0x03);
            telosWriteCmd((byte) 0x00, (byte) 0x02);
            telosWriteCmd((byte) 0x00, (byte) 0x00);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.d("ProgThread", "Cleaning the pipes...");
            // Read incoming..
            ftdiInterface.Read(200);
        } else {
            Log.d("ProgThread", "Sending reset sequence...");
            telosWriteCmd((byte) 0x00, (byte) 0x03);
            telosWriteCmd((byte) 0x00, (byte) 0x02);
            telosWriteCmd((byte) 0x00, (byte) 0x00);
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With RTS low, DTR goes from high to low; telosStart makes the opposite DTR transition.
     */
    private void telosStop() {
        ftdiInterface.setDTR(true);
        ftdiInterface.setRTS(false);
        ftdiInterface.setDTR(false);
    }

    private void telosStart() {
        ftdiInterface.setDTR(false);
        ftdiInterface.setRTS(false);
        ftdiInterface.setDTR(true);
    }

    /**
     * For each bit, RTS is raised, DTR is set to the inverse of the bit, and RTS is pulsed low and
     * back high with nanosecond sleeps between the steps.
     */
    private void telosWriteBit(boolean bit) {
        try {
            ftdiInterface.setRTS(true);

            ftdiInterface.setDTR(!bit);
            Thread.sleep(0, 2);
            ftdiInterface.setRTS(false);
            Thread.sleep(0, 1);
            ftdiInterface.setRTS(true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Bits go out most significant first, and a ninth bit of false follows. For example, 0x90
     * sends 1,0,0,1,0,0,0,0 and then 0.
     */
    private void telosWriteByte(byte data) {
        telosWriteBit((data & 0x80) > 0);
        telosWriteBit((data & 0x40) > 0);
        telosWriteBit((data & 0x20) > 0);
        telosWriteBit((data & 0x10) > 0);
        telosWriteBit((data & 0x08) > 0);
        telosWriteBit((data & 0x04) > 0);
        telosWriteBit((data & 0x02) > 0);
        telosWriteBit((data & 0x01) > 0);

        //stop bit
        telosWriteBit(false);
    }

    private void telosWriteCmd(byte addr, byte cmd) {
        telosStart();
        // The address byte is 0x90 ORed with addr shifted left one: addr 0 gives 0x90 and addr 1
        // gives 0x92.
        telosWriteByte((byte) (0x90 | (addr << 1)));
        telosWriteByte(cmd);
        telosStop();
    }
}
