package de.telribex.comsys.usblab.util;

public class ByteConverter {

    /**
     * Two upper-case hex digits and a space per byte, e.g. {0x01, 0xAB} gives "01 AB ".
     */
    public static String GetHexString(byte[] bytes) {
        return GetHexString(bytes, 0, bytes.length);
    }

    public static String GetHexString(byte[] bytes, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Keeps the low byte of each value: the shorts hold unsigned byte values.
     */
    public static byte[] convertShortArrayToByteArray(short[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return bytes;
    }
}
