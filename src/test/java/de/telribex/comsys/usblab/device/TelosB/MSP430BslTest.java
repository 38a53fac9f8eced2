/*
 * Checks MSP430Bsl's frame builders byte for byte. Each frame is 0x80, the command, the length
 * twice, two address bytes, two more header bytes, the data, then CKL and CKH, and some builders
 * append 0x90. The builders must also throw IllegalArgumentException on arguments they refuse.
 */
package de.telribex.comsys.usblab.device.TelosB;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

public class MSP430BslTest {

    /**
     * Keeps only each int's low eight bits, so expected frames can be written as 0x80 instead of
     * (byte) 0x80.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void framesCarryTheirChecksumAndAck() {
        // Mass erase checksum: 0x80^0x04^0x00^0x06 = 0x82, inverted 0x7D; 0x18^0x04^0xFF^0xA5 =
        // 0x46, inverted 0xB9.
        assertArrayEquals(bytes(0x80, 0x18, 0x04, 0x04, 0x00, 0xFF, 0x06, 0xA5, 0x7D, 0xB9, 0x90),
                MSP430Bsl.buildMassErase().getBytes());
        // data bytes at even positions go into CKL, at odd ones into CKH
        assertArrayEquals(bytes(0x80, 0x12, 0x06, 0x06, 0x00, 0x40, 0x02, 0x00, 0x12, 0x34, 0x69, 0x9F, 0x90),
                MSP430Bsl.buildRXData(bytes(0x12, 0x34), (byte) 0x40, (byte) 0x00).getBytes());
        // no ACK byte
        assertArrayEquals(bytes(0x80, 0x1E, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00, 0x7B, 0xE5),
                MSP430Bsl.buildTXBSLVersion().getBytes());
    }

    @Test
    public void invalidFramesAreRefused() {
        // Three data bytes and 252 data bytes are both expected to be refused, as are a 16-byte
        // password and a 9600 rate.
        assertThrows(IllegalArgumentException.class, () -> MSP430Bsl.buildRXData(new byte[3], (byte) 0, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> MSP430Bsl.buildRXData(new byte[252], (byte) 0, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> MSP430Bsl.buildRXPassword(new byte[16]));
        assertThrows(IllegalArgumentException.class, () -> MSP430Bsl.buildSetBaudrate(9600));
    }
}
