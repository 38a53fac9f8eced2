package de.telribex.comsys.usblab.bsl;

import de.telribex.comsys.usblab.binloader.Record;

import java.util.ArrayList;

/**
 * One step for ProgrammerThread: the command and the operand it takes (password bytes, the
 * records to flash or the start address); the others may be left empty.
 */
public class MSP430Command {
    public enum Command { MASS_ERASE, SET_PASSWORD, TRANSMIT_PASSWORD, FLASH, LOAD_PC, TX_BSL_VERSION }

    private final Command command;
    private final byte[] data;
    private final ArrayList<Record> records;
    private final int startAddress;

    public MSP430Command(Command command, byte[] data, ArrayList<Record> records, int startAddress) {
        this.command = command;
        this.data = data;
        this.records = records;
        this.startAddress = startAddress;
    }

    public Command getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public ArrayList<Record> getRecords() {
        return records;
    }

    public int getStartAddress() {
        return startAddress;
    }
}
