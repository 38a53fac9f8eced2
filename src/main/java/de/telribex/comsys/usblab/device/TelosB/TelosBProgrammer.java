/*
 * Flashes a list of program records into a device through its serial bootloader, on a thread of
 * its own. run first merges address-adjacent records, puts the device into bootloader mode at 9600
 * baud with 8 data bits, even parity and 1 stop bit, then mass-erases, sends a 32-byte password of
 * 0xFF and, when enabled, moves both sides to 38400 baud before writing each record. Every
 * bootloader command goes through executeCommand, which syncs, writes, waits and checks the first
 * reply byte against ACK. setProgramRecords and setProgressCallbacks must both be called before
 * startProgramming, because run calls the callbacks without a null check.
 */
package de.telribex.comsys.usblab.device.TelosB;

import android.os.SystemClock;
import android.util.Log;

import de.telribex.comsys.usblab.binloader.Record;
import de.telribex.comsys.usblab.device.ProgrammerInterface;
import de.telribex.comsys.usblab.device.ProgressCallbackInterface;
import de.telribex.comsys.usblab.util.ByteConverter;

import java.util.ArrayList;
import java.util.Arrays;

import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.BREAK_OFF;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.DATA_BITS_8;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.PARITY_EVEN;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.STOP_BITS_1;

/**
 * Because startProgramming calls Thread.start, an instance can program only once; a second start
 * throws IllegalThreadStateException.
 */
public class TelosBProgrammer extends Thread implements ProgrammerInterface {

    private static final String LOG_LABEL = "TelosB_Programmer";

    // Command retry count
    private final int MAX_CMD_ATTEMPTS = 5;
    /**
     * Each record gets one attempt at this level, but every command already retries up to
     * MAX_CMD_ATTEMPTS times inside executeCommand, so a record is sent at most 5 times.
     */
    private final int MAX_ATTEMPTS = 1;

    // Programm records
    private ArrayList<Record> programRecords;
    /**
     * Reset to 0 before writing starts and used only in the timing log; it grows by the converted
     * length on every attempt.
     */
    private int totalProgramBytes;

    // Communication with hardware
    private TelosBInterface mspInterface;

    // Progress callbacks for GUI update
    private ProgressCallbackInterface progressCallbacks;

    // Maximum size of a consolidated record
    final int MAX_RECORD_SIZE = 245;

    /**
     * Pause between writing a command and reading its reply in executeCommand, taken even when the
     * write failed.
     */
    final int CMD_GUARD_TIME = 80;

    /**
     * Passed to sendBslSync before every command attempt.
     */
    private final int SYNC_TIMEOUT = 200;
    /**
     * Default write and read timeout for commands; record writes pass a larger, length-based value
     * instead.
     */
    private final int TX_TIMEOUT = 70;

    /**
     * 144 is 0x90; isAck compares against it.
     */
    private final byte ACK = (byte) 144;

    // Save timestamps
    private long timeStartAll;
    private long timeStartResetDevice;
    private long timeStartProgram;
    private long timeEnd;

    /**
     * When true, run asks the bootloader for 38400 baud after unlocking and then changes the local
     * line to match.
     */
    private boolean highSpeedProgramming = true;

    TelosBProgrammer(TelosBInterface mspInterface) {
        this.mspInterface = mspInterface;
    }

    @Override
    public void setProgressCallbacks(ProgressCallbackInterface callbacks) {
        // A null argument is replaced by a no-op implementation so run can call updateProgress and
        // finish unconditionally.
        if (callbacks != null) {
            this.progressCallbacks = callbacks;
        } else {
            this.progressCallbacks = new ProgressCallbackInterface() {
                @Override
                public void updateProgress(int current, int max) {

                }

                @Override
                public void finish(boolean success) {

                }
            };
        }
    }

    @Override
    public void setProgramRecords(ArrayList<Record> records) {
        // The list is held by reference, not copied, and run changes it: merging replaces data
        // arrays and removes entries, and writing removes each record, so after success the
        // caller's list is empty.
        programRecords = records;
    }

    @Override
    public void startProgramming() {
        start();
    }

    @Override
    public void run() {
        Log.d(LOG_LABEL, "Programmer thread started");
        this.timeStartAll = SystemClock.elapsedRealtime();

        /*
         * Try to consolidate flash records to blocks of 245 bytes
         * to speed up programming.
         */
        if (programRecords == null) {
            Log.d(LOG_LABEL, "No records to flash!");
            return;
        }

        int startSize = programRecords.size();
        Log.d(LOG_LABEL, String.format("Consolidating %d records to %d byte long blocks...", startSize,
                MAX_RECORD_SIZE));

        // Because i is not advanced after a merge, a merged record can absorb further neighbours
        // until the next one is not contiguous or the sum would exceed MAX_RECORD_SIZE. Example:
        // records at 0x4000 with 100 entries, 0x4064 with 100 and 0x40C8 with 100; the first two
        // merge to 200, and 300 > 245 stops the third.
        int i = 0;
        while (i < programRecords.size() - 1) {
            Record current = programRecords.get(i);
            Record next = programRecords.get(i + 1);

            // The address is high * 65536 + low, and adding data.length gives the address just
            // past this record, which must equal the next record's start to merge.
            long currentAddress = current.addressHighByte * 65536 + current.addressLowByte;
            currentAddress += current.data.length;

            long nextAddress = next.addressHighByte * 65536 + next.addressLowByte;

            // Are the adresses concurrent?
            if (currentAddress == nextAddress) {
                // Data blocks > MAX_RECORD_SIZE can not be joined.
                if (current.data.length + next.data.length <= MAX_RECORD_SIZE) {
                    // Copies current data into a longer array, appends next data behind it, swaps
                    // it in and drops the absorbed record.
                    short[] buffer = Arrays.copyOf(current.data, current.data.length + next.data.length);
                    System.arraycopy(next.data, 0, buffer, current.data.length, next.data.length);
                    current.data = buffer;
                    programRecords.remove(i + 1);
                } else {
                    i++;
                }
            } else {
                // Try next
                i++;
            }
        }

        Log.d("TelosB Programmer", String.format("Consolidated %d records into %d.", startSize,
                programRecords.size()));

        Log.d(LOG_LABEL, "Reset to bootloader...");
        this.mspInterface.setBootloaderMode();

        Log.d(LOG_LABEL, "Setting up line parameters...");
        this.mspInterface.setBaudrate(9600);

        this.mspInterface.setLineProperties(DATA_BITS_8, PARITY_EVEN, STOP_BITS_1, BREAK_OFF);

        // Marks the end of consolidation and line setup, which the diagnostics report separately
        // from the bootloader phase.
        this.timeStartResetDevice = SystemClock.elapsedRealtime();

        // Erase device
        Log.d(LOG_LABEL, "Mass erasing device...");
        // Erase runs before the password is sent. Any failed command here ends the thread with a
        // failed result, and resets the device out of the bootloader.
        if (!cmdMassErase()) {
            this.progressCallbacks.finish(false);
            mspInterface.reset();
            return;
        }

        // Send default password
        Log.d(LOG_LABEL, "Sending password...");
        // The loop reuses i, which consolidation no longer needs.
        byte[] password = new byte[32];
        for (i = 0; i < password.length; i++)
            password[i] = (byte) 0xFF;

        // Unlock flash
        if (!cmdRxPassword(password)) {
            this.progressCallbacks.finish(false);
            mspInterface.reset();
            return;
        }

        // Switch to high speed line (38 kBaud)
        if (highSpeedProgramming) {
            Log.d(LOG_LABEL, "Configuring high speed line...");
            // The new rate is requested while both sides still run at 9600 and the local rate
            // changes only after the ack; changing it first would send the command at the wrong
            // speed.
            if (!cmdSetBaudrate(38400)) {
                this.progressCallbacks.finish(false);
                mspInterface.reset();
                return;
            }

            // Adjust line speed
            mspInterface.setBaudrate(38400);
        }

        Log.d(LOG_LABEL, "Starting programming procedure...");
        this.timeStartProgram = SystemClock.elapsedRealtime();
        this.totalProgramBytes = 0;

        int currentRecordCount = 0;
        // Captured before the loop because the list shrinks as records are taken.
        int programRecordCount = programRecords.size();
        while (!programRecords.isEmpty()) {
            // Take one record from the list
            Record currentRecord = programRecords.get(0);
            // Removing before writing means that on failure the list holds only the records not
            // yet attempted.
            programRecords.remove(0);

            currentRecordCount++;

            progressCallbacks.updateProgress(currentRecordCount, programRecordCount);

            boolean successfullyWritten = false;
            int currentAttempt = 0;
            while(!successfullyWritten && MAX_ATTEMPTS > currentAttempt) {
                try {
                    Thread.sleep(1);

                    // The percentage uses integer division: record 3 of 12 logs 25 %.
                    Log.d(LOG_LABEL, "[" + currentRecordCount + "/" + programRecordCount
                            + "] " + currentRecordCount * 100 / programRecordCount + " %    | 0x"
                            + Integer.toHexString(currentRecord.addressHighByte)
                            + Integer.toHexString(currentRecord.addressLowByte) + "...");

                    // Transmit data

                    byte[] data = ByteConverter.convertShortArrayToByteArray(currentRecord.data);
                    totalProgramBytes += data.length;

                    // The timeout grows with the record: 245 entries give 45 + 208.25, truncated
                    // to 253. The address parts are narrowed to single bytes for the command.
                    successfullyWritten = cmdRxData(data,
                            (byte) currentRecord.addressHighByte,
                            (byte) currentRecord.addressLowByte,
                            (int) (45 + currentRecord.data.length * 0.85f));

                    if (successfullyWritten) {
                        Log.d(LOG_LABEL, "  FLASH PAGE OK!");
                    } else {
                        currentAttempt++;
                        Log.w(LOG_LABEL, "  Flashing to 0x" + 
                                Integer.toHexString(currentRecord.addressHighByte) + 
                                Integer.toHexString(currentRecord.addressLowByte) + 
                                " failed! Retry. Attempt: " + currentAttempt);
                        // With MAX_ATTEMPTS at 1 this pause runs even though no further attempt
                        // follows.
                        sleep(250);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt leaves successfullyWritten false, so run ends through the
                    // failure branch below; the interrupt flag is not restored.
                    break;
                }
            } 

            // This failure path reports finish(false) and returns without calling
            // mspInterface.reset, unlike the earlier failure paths.
            if (!successfullyWritten) {
                Log.e(LOG_LABEL, "Flashing failed!");
                this.progressCallbacks.finish(false);
                return;
            }
        }

        Log.d(LOG_LABEL, "Flashing successfull.");

        // ## Programming finished ##
        this.timeEnd = SystemClock.elapsedRealtime();

        Log.d(LOG_LABEL, "PROGRAMMER TIME DIAGNOSTICS");
        Log.d(LOG_LABEL, "------------------------------------------------");
        Log.d(LOG_LABEL, String.format(" Program Bytes: %7d bytes", totalProgramBytes));
        Log.d(LOG_LABEL, String.format(" Consolidation: %7d ms", timeStartResetDevice - timeStartAll));
        Log.d(LOG_LABEL, String.format(" Bootloader   : %7d ms", timeStartProgram - timeStartResetDevice));
        Log.d(LOG_LABEL, String.format(" Programming  : %7d ms", timeEnd - timeStartProgram));
        Log.d(LOG_LABEL, String.format(" Total        : %7d ms", timeEnd - timeStartAll));

        // Success is reported before the device is reset out of the bootloader.
        this.progressCallbacks.finish(true);
        mspInterface.reset();
    }

    private boolean isAck(byte[] data) {
        // Only the first byte is checked; executeCommand calls this only after confirming the
        // response is non-empty.
        return data[0] == ACK;
    }

    private boolean cmdRequestBslVersion() {
        byte[] cmd = MSP430Bsl.buildTXBSLVersion().getBytes();

        return executeCommand(cmd);
    }

    private boolean cmdMassErase() {
        byte[] cmd = MSP430Bsl.buildMassErase().getBytes();

        return executeCommand(cmd);
    }

    private boolean cmdLoadPC(short startAddress) {
        byte startAddressHighByte = (byte) ((startAddress >> 8) & 0xff);
        // Splits a 16-bit address into two bytes: 0xF010 gives high 0xF0 and low 0x10, the mask
        // dropping the sign bits of a negative short.
        byte startAddressLowByte = (byte) (startAddress & 0xff);

        byte[] cmd = MSP430Bsl.buildLoadPC(startAddressHighByte, startAddressLowByte).getBytes();

        return executeCommand(cmd);
    }

    private boolean cmdRxData(byte[] data, byte addressH, byte addressL, int timeout) {
        byte[] cmd = MSP430Bsl.buildRXData(data, addressH, addressL).getBytes();

        return this.executeCommand(cmd, timeout);
    }

    private boolean cmdRxPassword(byte[] password) {
        byte[] cmd = MSP430Bsl.buildRXPassword(password).getBytes();

        return executeCommand(cmd);
    }

    private boolean cmdSetBaudrate(int baudrate) {
        byte[] cmd = MSP430Bsl.buildSetBaudrate(baudrate).getBytes();

        return executeCommand(cmd);
    }

    private boolean executeCommand(byte[] command) {
        return executeCommand(command, TX_TIMEOUT);
    }

    /**
     * Each attempt sends a sync, then the command, waits CMD_GUARD_TIME, then reads one reply,
     * writing and reading within timeout (RX data gives one that grows with the record). A
     * failed sync also uses up an attempt; that path skips the increment at the end of the loop.
     */
    private boolean executeCommand(byte[] command, int timeout) {
        boolean result = true;
        int currentAttempt = 0;
        boolean successfullySent = false;
        Log.d(LOG_LABEL, "Executing command...");
        while(!successfullySent && currentAttempt < MAX_CMD_ATTEMPTS) {
            try {
                if (!mspInterface.sendBslSync(SYNC_TIMEOUT)) {
                    currentAttempt++;
                    continue;
                }

                boolean commandSuccessfullySent = mspInterface.write(command, timeout);

                Thread.sleep(CMD_GUARD_TIME);

                // Check command
                if (commandSuccessfullySent) {
                    // Command was sent
                    byte[] response = mspInterface.read(timeout);

                    // Null and empty replies are treated the same, and the length check must come
                    // first because isAck reads index 0.
                    if (response != null && response.length > 0) {
                        // Received something
                        if (isAck(response)) {
                            // Command OK!
                            Log.d(LOG_LABEL, "Command OK!");
                            successfullySent = true;
                        } else {
                            Log.w(LOG_LABEL, "Command not acked. Retry.");
                        }
                    } else {
                        Log.w(LOG_LABEL, "No command response. Retry.");
                    }
                } else {
                    Log.w(LOG_LABEL, "Could not transmit command. Retry.");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends all remaining attempts and the command counts as failed.
                break;
            }

            currentAttempt++;
        }

        if (!successfullySent) {
            Log.e(LOG_LABEL, "Could not execute command!");
            result = false;
        }

        return result;
    }
}
