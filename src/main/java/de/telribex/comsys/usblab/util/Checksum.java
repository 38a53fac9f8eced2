package de.telribex.comsys.usblab.util;

/**
 * Implements the CRC16 checksum algorithm.
 */
public class Checksum {

    /**
     * Low byte first: a CRC of 0x1234 yields {0x34, 0x12}.
     */
    public static byte[] crc16Bytes(byte[] bytes) {
        //compute crc16 value
        short crc = Checksum.crc16(bytes);
        //convert into two bytes
        byte[] crcBytes = {(byte) (crc), (byte) (crc >> 8)};
        return crcBytes;
    }

    /**
     * MSB-first CRC-16, initial value 0, no final XOR (CRC-16/XMODEM parameters); empty input
     * returns 0.
     */
    public static short crc16(byte[] bytes) {
        //result of crc computation
        int crc = 0;
        //crc polynomial: x16 + x12 + x5 + 1
        int polynomial = 0x1021;
        boolean b;
        int topBit;

        //go through each byte
        for (byte toProcess : bytes) {
            //go through bits
            for (int i = 0; i < 8; i++) {
                //get bit
                b = (((toProcess >> (7 - i)) & 1) == 1);
                // crc is not masked after shifting; only bit 15 is read here, and higher bits are
                // dropped by the final mask.
                topBit = ((crc >> 15) & 1);
                crc <<= 1;
                if ((topBit ^ (b ? 1 : 0)) == 1)
                    crc ^= polynomial;
            }
        }
        return (short) (crc & 0xffff);
    }

}
