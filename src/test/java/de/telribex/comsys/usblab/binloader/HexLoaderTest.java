/*
 * Feeds Intel HEX text to HexLoader.createHexLoader, then checks the records it keeps and the
 * IOException messages it throws for bad lines.
 */
package de.telribex.comsys.usblab.binloader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HexLoaderTest {

    private static HexLoader load(String text) throws IOException {
        return HexLoader.createHexLoader(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void readsRecordsUpToTheEndOfFile() throws IOException {
        // A blank line and a CRLF ending are accepted. The data record after the end-of-file
        // record is never read, and the end-of-file record itself is not kept, leaving the type-4
        // record and one data record.
        ArrayList<Record> records = load(":020000040000FA\n\n:03FFFD00AA55FF03\r\n:00000001FF\n:0100000000FF\n").records;

        assertEquals(2, records.size());
        assertEquals(4, records.get(0).type);
        Record data = records.get(1);
        assertEquals(Record.TYPE_DATA, data.type);
        assertEquals(0xFF, data.addressHighByte);
        assertEquals(0xFD, data.addressLowByte);
        // Each data byte is held as a short in 0..255, so 0xAA stays 170 and does not become
        // negative.
        assertArrayEquals(new short[]{0xAA, 0x55, 0xFF}, data.data);
        // The filter drops the type-4 record and keeps the very same data record object.
        assertEquals(1, Record.getOnlyDataRecords(records).size());
        assertEquals(data, Record.getOnlyDataRecords(records).get(0));
    }

    @Test
    public void malformedRecordsFailWithTheirErrorCode() {
        String parsing = ErrorCodes.HEXLOADER_RECORD_PARSING_ERROR.name();
        assertFails("0100000000FF", parsing);                  // no colon
        assertFails(":01000000G0FF", parsing);                 // not a hex digit
        assertFails(":020000000000", parsing);                 // fewer bytes than the count says
        assertFails(":0100000000FE", parsing);                 // checksum
        // An end-of-file record whose address is 0001 instead of 0000.
        assertFails(":00000101FE", ErrorCodes.HEXLOADER_RECORD_INVALID_END_OF_FILE_RECORD.name());
        // A type 03 record that carries two data bytes instead of four.
        assertFails(":020000030000FB", ErrorCodes.HEXLOADER_RECORD_INVALID_START_SEGMENT_ADDRESS_RECORD.name());
    }

    private static void assertFails(String line, String errorCode) {
        try {
            load(line + "\n:00000001FF\n");
            fail("accepted " + line);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + " in line 1"));
        }
    }
}
