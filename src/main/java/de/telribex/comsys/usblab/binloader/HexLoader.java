/*
 * Parses Intel HEX text into Record objects, in file order, until the end-of-file record or the
 * end of the stream. createHexLoader reads the stream line by line and skips blank lines. It hands
 * each other line to parseLine, which checks the framing, the hex digits, the byte count, the
 * checksum and the fixed fields of some record types. Any failure becomes an IOException from
 * error, carrying an ErrorCodes value and the file line number. The end-of-file record is checked
 * but never stored.
 */
package de.telribex.comsys.usblab.binloader;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads an Intel HEX file into its records, in file order, up to the end-of-file record. A
 * malformed line or a wrong checksum fails with an IOException that names the ErrorCodes value.
 */
public class HexLoader {
    /**
     * Filled only by createHexLoader; records of any type other than end-of-file are kept, in the
     * order they appear.
     */
    public ArrayList<Record> records = new ArrayList<>();

    public static HexLoader createHexLoader(FileDescriptor fd) throws IOException {
        // The FileInputStream is opened over the descriptor and is not closed here.
        return createHexLoader(new FileInputStream(fd));
    }

    public static HexLoader createHexLoader(InputStream is) throws IOException {
        HexLoader loader = new HexLoader();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
        String line;
        // Blank lines are counted too, so the line numbers in error messages match the file.
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Record record = parseLine(line, lineNumber);
            if (record.type == Record.TYPE_END_OF_FILE) {
                // Nothing after the end-of-file record is read or checked; without such a record
                // the loop simply ends at the end of the stream.
                break;
            }
            loader.records.add(record);
        }
        return loader;
    }

    private static Record parseLine(String line, int lineNumber) throws IOException {
        // ':' count(1) address(2) type(1) data(count) checksum(1), each byte as two hex digits
        if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) {
            throw error(ErrorCodes.HEXLOADER_RECORD_PARSING_ERROR, lineNumber);
        }
        int[] bytes = new int[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, in either case.
            int high = Character.digit(line.charAt(1 + 2 * i), 16);
            int low = Character.digit(line.charAt(2 + 2 * i), 16);
            if (high < 0 || low < 0) {
                throw error(ErrorCodes.HEXLOADER_RECORD_PARSING_ERROR, lineNumber);
            }
            bytes[i] = (high << 4) | low;
            sum += bytes[i];
        }
        int count = bytes[0];
        // For ":02440000A05AC0" the bytes are 02 44 00 00 A0 5A C0: the count 2 plus 5 gives 7
        // bytes, and the sum 512 has a low byte of 0.
        if (bytes.length != count + 5 || (sum & 0xFF) != 0) {
            throw error(ErrorCodes.HEXLOADER_RECORD_PARSING_ERROR, lineNumber);
        }
        // The address is big-endian, so 44 00 gives 0x4400.
        int address = (bytes[1] << 8) | bytes[2];
        int type = bytes[3];
        if (type == Record.TYPE_END_OF_FILE && (count != 0 || address != 0)) {
            throw error(ErrorCodes.HEXLOADER_RECORD_INVALID_END_OF_FILE_RECORD, lineNumber);
        }
        // Other record types pass without field checks.
        if (type == Record.TYPE_START_SEGMENT_ADDRESS && (count != 4 || address != 0)) {
            throw error(ErrorCodes.HEXLOADER_RECORD_INVALID_START_SEGMENT_ADDRESS_RECORD, lineNumber);
        }
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = (short) bytes[4 + i];
        }
        return new Record(type, address, data);
    }

    private static IOException error(ErrorCodes code, int lineNumber) {
        // The message is the code's string form followed by " in line N".
        return new IOException(code + " in line " + lineNumber);
    }
}
