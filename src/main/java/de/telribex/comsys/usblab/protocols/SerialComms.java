/*
 * Encodes and decodes frames of a serial protocol with HDLC-style byte stuffing. A frame body is a
 * format byte, a sequence number for the acknowledged formats, the payload and a two-byte CRC; the
 * body is escaped and enclosed in 0x7e flag bytes. pack fills a fresh instance and buildPacket
 * appends the CRC, escapes and frames it. unpackSM runs a three-state machine over a ByteBuffer
 * and fills format, sequence number, payload and the CRC flag of a new instance.
 */
package de.telribex.comsys.usblab.protocols;

import android.util.Log;

import de.telribex.comsys.usblab.util.ByteConverter;
import de.telribex.comsys.usblab.util.Checksum;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialComms extends Protocol {

    /**
     * NoSync hunts for an opening flag, Sync collects body bytes until the closing flag, and
     * Escaped means the previous byte was the escape byte 0x7d.
     */
    enum SMState { NoSync, Sync, Escaped }

    //*********** PROPERTIES & STATIC METHODS ************************************
    static int SCOMM_FRAMING_SIZE = 6;
    /**
     * The MIN values are compared with the body length plus one for the closing flag: 4 allows
     * format and two CRC bytes for NOACK, and 5 adds the sequence number for the other formats.
     */
    static int SCOMM_MAX_MTU = 256;
    static int SCOMM_MIN_MTU_SHORT = 4;
    static int SCOMM_MIN_MTU_LONG = 5;

    static byte HDLC_FLAG_BYTE = 0x7e;
    static byte HDLC_CTLESC_BYTE = 0x7d;
    static byte HDLC_ESCAPE_MASK = 0x20;

    public static byte SERIAL_PROTO_ACK           = 67;
    public static byte SERIAL_PROTO_PACKET_ACK    = 68;
    public static byte SERIAL_PROTO_PACKET_NOACK  = 69;

    protected byte[] payload;
    protected byte sequenceNumber;
    protected byte format;
    protected boolean CRCError;

    //*********** STATIC FACTORY METHODS ********************************************
    public static byte[] pack(byte[] payload) {
        SerialComms packet = new SerialComms();
        packet.payload = payload;
        return packet.buildPacket();
    }

    public static SerialComms unpackSM(ByteBuffer inBuffer)
    {
        SerialComms packet;
        SMState state = SMState.NoSync;

        packet = new SerialComms();
        ByteBuffer payload = ByteBuffer.allocate(SCOMM_MAX_MTU);

        packet.raw = "RAW TEST".getBytes();

        int packetByteCount = 0;
        byte nextByte;

        ((Buffer) inBuffer).mark();
        // The mark is moved past each byte skipped before an opening flag, so a rewind after an
        // incomplete frame lands on that flag.
        while (inBuffer.hasRemaining()) {
            nextByte = inBuffer.get();
            // The count is reset to 0 on the opening flag, so inside a frame it counts the body
            // bytes read so far, including the current one.
            packetByteCount += 1;

            switch (state) {
                case NoSync:
                    if(nextByte == HDLC_FLAG_BYTE) {
                        packetByteCount = 0;
                        state = SMState.Sync;
                    } else {
                        ((Buffer) inBuffer).mark();
                    }
                    continue;
                case Escaped:
                    if(nextByte == HDLC_FLAG_BYTE) {
                        Log.d("SCOMM","Unexpected SYNC during escape. Packet dropped.");
                        return null;
                    }
                    // An escape pair counts as one body byte, and is held to the same length.
                    if (packetByteCount - 1 > SCOMM_MAX_MTU) {
                        Log.d("SCOMM", "Packet too long");
                        return null;
                    }
                    // The escaped byte is restored by XOR with 0x20, so 0x5e gives back 0x7e.
                    payload.put((byte)(nextByte ^ HDLC_ESCAPE_MASK));
                    packetByteCount -= 1;
                    state = SMState.Sync;
                    continue;
                case Sync:
                    if(nextByte == HDLC_FLAG_BYTE) {
                        // Example: the body 68, 5, 10, 20 and two CRC bytes gives a count of 7 at
                        // the closing flag, which passes both length checks.
                        if (packetByteCount < SCOMM_MIN_MTU_SHORT) {
                            Log.d("SCOMM","Frame header incomplete, packet too short.");
                            packet = null;
                            break;
                        }
                        if (payload.get(0) < SERIAL_PROTO_ACK || payload.get(0) > SERIAL_PROTO_PACKET_NOACK) {
                            Log.d("SCOMM", "Unknown frame format: "+payload.get(0));
                            packet = null;
                            break;
                        }
                        if (payload.get(0) != SERIAL_PROTO_PACKET_NOACK && packetByteCount < SCOMM_MIN_MTU_LONG) {
                            Log.d("SCOMM", "Frame header incomplete, packet too short");
                            packet = null;
                            break;
                        }

                        ((Buffer) payload).flip();

                        packet.format = payload.get(0);

                        ((Buffer) payload).position(0);
                        // After the flip the buffer holds exactly the unescaped body. The CRC is
                        // taken over all but its last two bytes, and those two are compared after
                        // swapping a big-endian read, so the CRC is stored low byte first. A
                        // mismatch only sets CRCError, and the frame is still returned.
                        byte[] packetBytes = new byte[payload.remaining()-2];
                        payload.get(packetBytes);
                        short crcPacket = Short.reverseBytes(payload.getShort());
                        short crcLocal = Checksum.crc16(packetBytes);
                        if (crcPacket != crcLocal) {
                            Log.d("SCOMM", "Warning: CRC-Mismatch in payload");
                            packet.CRCError = true;
                        }

                        if (packet.format != SERIAL_PROTO_PACKET_NOACK) {
                            packet.sequenceNumber = payload.get(1);
                        } else {
                            packet.sequenceNumber = 0x00;
                        }

                        // The payload starts after the format byte for NOACK, and after format and
                        // sequence number for PACKET_ACK. In both cases it ends before the CRC,
                        // and an ACK frame yields an empty payload.
                        if (packet.format != SERIAL_PROTO_ACK) {
                            if (packet.format == SERIAL_PROTO_PACKET_NOACK) {
                                ((Buffer) payload).position(1);
                                packet.payload = new byte[payload.remaining()-2];
                                payload.get(packet.payload);
                            }
                        }
                        if (packet.format == SERIAL_PROTO_PACKET_ACK) {
                            ((Buffer) payload).position(2);
                            packet.payload = new byte[payload.remaining()-2];
                            payload.get(packet.payload);
                        }

                        if (packet.format == SERIAL_PROTO_ACK) {
                            packet.payload = new byte[0];
                        }

                        // This break leaves only the switch, so control reaches the return below,
                        // with the filled packet or with null from the rejected cases above.
                        break;
                    } else if (nextByte == HDLC_CTLESC_BYTE) {
                        state = SMState.Escaped;
                        continue;
                    } else if (packetByteCount > SCOMM_MAX_MTU){
                        Log.d("SCOMM", "Packet too long");
                        packet = null;
                        break;
                    } else {
                        payload.put(nextByte);
                        continue;
                    }
            }
            return packet;
        }

        // The data ended before a closing flag. Rewinding to the mark keeps the partial frame for
        // a later call with more data, while bytes skipped before its flag stay consumed.
        Log.d("SCOMM", "Unexpected end of packet. Retry");
        ((Buffer) inBuffer).reset();

        return null;
    }

    public static SerialComms unpack(ByteBuffer buffer) {
        return unpackSM(buffer);
    }

    //*********** CONSTRUCTOR ***********************************************
    protected SerialComms() {
    }

    //*********** PUBLIC METHODS & PROPERTIES *****************************************
    public byte[] getPayload() { return payload; }

    //*********** PRIVATE METHODS *****************************************************
    private byte[] buildPacket() {
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + SCOMM_FRAMING_SIZE);
        // pack always emits format SERIAL_PROTO_PACKET_ACK with sequence number 38.
        buffer.put(SERIAL_PROTO_PACKET_ACK); //Set format byte
        buffer.put((byte)38); //Set packet number
        buffer.put(payload); //Copy payload

        // The CRC covers format byte, sequence number and payload, which are read back from the
        // start of the buffer up to this position.
        int bufferCRCPosition = buffer.position();

        ((Buffer) buffer).position(0);
        byte[] packetBytesForCRC = new byte[bufferCRCPosition];
        buffer.get(packetBytesForCRC);

        Log.d("SCOMM PROTOCOL", ByteConverter.GetHexString(packetBytesForCRC));

        byte[] crc = Checksum.crc16Bytes(packetBytesForCRC);

        ((Buffer) buffer).position(bufferCRCPosition);
        buffer.put(crc);

        ((Buffer) buffer).flip();
        // The CRC is included in the escaped body. The flags are added afterwards, so they are the
        // only unescaped 0x7e bytes in the frame.
        byte[] packetBytes = escape(buffer);

        //Add FrameSyncs
        ByteBuffer packet = ByteBuffer.allocate(packetBytes.length + 2);
        packet.put(HDLC_FLAG_BYTE);
        packet.put(packetBytes);
        packet.put(HDLC_FLAG_BYTE);

        return packet.array();
    }

    private byte[] escape(ByteBuffer in) {
        // Escaping at most doubles the size.
        ByteBuffer buffer = ByteBuffer.allocate(2 * in.remaining());

        byte current;
        while (in.hasRemaining()) {
            current = in.get();
            // Only flag and escape bytes are stuffed; 0x7d becomes 0x7d 0x5d, and the decoder
            // undoes this with the same XOR.
            if(
                current == HDLC_FLAG_BYTE
                        |
                current == HDLC_CTLESC_BYTE
                ) {
                buffer.put(HDLC_CTLESC_BYTE);
                // 0x7e is sent as 0x7d 0x5e.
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

    public byte[] getRawBytes() { return this.raw; }

    public byte getProtocolFormat() { return format; }
    public byte getSequenceNumber() { return sequenceNumber; }
    public boolean isCRCError() { return CRCError; }
    /**
     * Maps a format code to its constant name. -1 has a name of its own, and any other unknown
     * code gets a generic string.
     */
    public static String getProtocolString (byte proto) {
        switch (proto) {
            case -1: return "SERIAL_PROTO_PACKET_UNKNOWN";
            case 67: return "SERIAL_PROTO_ACK";
            case 68: return "SERIAL_PROTO_PACKET_ACK";
            case 69: return "SERIAL_PROTO_PACKET_NOACK";
            default: return "? Unknown String ?";
        }
    }
}
