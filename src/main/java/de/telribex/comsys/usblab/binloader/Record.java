package de.telribex.comsys.usblab.binloader;

import java.util.ArrayList;

/**
 * One record of an Intel HEX file. The 16-bit load address is kept as its two bytes, as the BSL
 * frame's AH and AL take them; data holds unsigned byte values.
 */
public class Record {
    public static final int TYPE_DATA = 0x00;
    public static final int TYPE_END_OF_FILE = 0x01;
    public static final int TYPE_START_SEGMENT_ADDRESS = 0x03;

    public int type;
    /** Bits 15 to 8 of the load address. */
    public int addressHighByte;
    /** Bits 7 to 0 of the load address. */
    public int addressLowByte;
    public short[] data;

    public Record(int type, int address, short[] data) {
        this.type = type;
        this.addressHighByte = (address >> 8) & 0xFF;
        this.addressLowByte = address & 0xFF;
        this.data = data;
    }

    public static ArrayList<Record> getOnlyDataRecords(ArrayList<Record> records) {
        ArrayList<Record> dataRecords = new ArrayList<>();
        for (Record record : records) {
            if (record.type == TYPE_DATA) {
                dataRecords.add(record);
            }
        }
        return dataRecords;
    }
}
