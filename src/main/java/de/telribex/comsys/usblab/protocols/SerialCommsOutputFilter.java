/*
 * Wraps an output stream so that each write call sends one complete frame. Both write methods hand
 * their bytes to buildPacket and pass the result on in one write. buildPacket puts 'D' and 0xff
 * before the payload, adds a checksum over those bytes, escapes the whole and puts a flag byte at
 * each end; escape does the byte stuffing. flush and close do nothing, so this filter never
 * flushes or closes the wrapped stream and the caller must manage it.
 */
package de.telribex.comsys.usblab.protocols;

import de.telribex.comsys.usblab.util.Checksum;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SerialCommsOutputFilter extends FilterOutputStream {

    static int SCOMM_FRAMING_SIZE = 6;
    static int SCOMM_MAX_MTU = 256;
    static int SCOMM_MIN_MTU_SHORT = 4;
    static int SCOMM_MIN_MTU_LONG = 5;

    static byte HDLC_FLAG_BYTE = (byte) 0x7e;
    static byte HDLC_CTLESC_BYTE = (byte) 0x7d;
    static byte HDLC_ESCAPE_MASK = (byte) 0x20;

    public static byte SERIAL_PROTO_ACK = 'C';
    public static byte SERIAL_PROTO_PACKET_ACK = 'D';
    public static byte SERIAL_PROTO_PACKET_NOACK = 'E';

    public SerialCommsOutputFilter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int oneByte) throws IOException {
        byte[] packet = this.buildPacket(new byte[]{(byte)oneByte});

        this.out.write(packet);
    }

    @Override
    public void write(byte[] srcBuffer, int srcOffset, int byteCount) throws IOException, IndexOutOfBoundsException {
        byte[] payload;

        // Copies indexes srcOffset up to srcOffset+byteCount-1; e.g. offset 2 and count 3 send
        // indexes 2 to 4 as one frame's payload.
        payload = Arrays.copyOfRange(srcBuffer, srcOffset, srcOffset + byteCount);

        byte[] packet = this.buildPacket(payload);

        this.out.write(packet);
    }

    @Override
    public void flush() {
        // Don't do anything
    }

    @Override
    public void close() {
        // Don't do anything
    }

    private byte[] buildPacket(byte[] payload) {
        // Sized for the payload plus framing; the flip below cuts the buffer to what was written,
        // so spare capacity never reaches the frame.
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + this.SCOMM_FRAMING_SIZE);

        // Set protocol bytes
        buffer.put(SERIAL_PROTO_PACKET_ACK);
        buffer.put((byte)0xff);

        // Add payload
        buffer.put(payload);

        // Calculate and add CRC
        int bufferCRCPosition = buffer.position();
        ((Buffer) buffer).position(0);
        // The checksum covers the two protocol bytes and the payload before escaping, so a
        // receiver must unescape first and then check it.
        byte[] packetBytesForCRC = new byte[bufferCRCPosition];
        buffer.get(packetBytesForCRC);
        byte[] crc = Checksum.crc16Bytes(packetBytesForCRC);
        ((Buffer) buffer).position(bufferCRCPosition);
        buffer.put(crc);

        ((Buffer) buffer).flip();

        // HDLC escape frame
        byte[] packetBytes = this.escape(buffer);

        // Room for one flag byte at each end.
        buffer = ByteBuffer.allocate(packetBytes.length + 2);

        // Add HDLC boundaries and return
        buffer.put(HDLC_FLAG_BYTE);
        buffer.put(packetBytes);
        buffer.put(HDLC_FLAG_BYTE);

        return buffer.array();
    }

    private byte[] escape(ByteBuffer in) {
        // Escaping at most doubles the size
        ByteBuffer buffer = ByteBuffer.allocate(2 * in.remaining());

        while(in.hasRemaining()) {
            byte current = in.get();

            // A flag or escape byte becomes the escape byte followed by the value XOR 0x20: 0x7e
            // goes out as 0x7d 0x5e and 0x7d as 0x7d 0x5d, so 0x7e never occurs between the two
            // boundary flags.
            if(current == HDLC_FLAG_BYTE | current == HDLC_CTLESC_BYTE) {
                buffer.put(HDLC_CTLESC_BYTE);
                buffer.put((byte)(current ^ HDLC_ESCAPE_MASK));
            } else {
                buffer.put(current);
            }
        }

        ((Buffer) buffer).flip();

        byte[] out = new byte[buffer.remaining()];

        buffer.get(out);

        return out;
    }
}
