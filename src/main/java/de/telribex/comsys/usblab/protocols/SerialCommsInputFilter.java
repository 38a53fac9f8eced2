/*
 * Turns a byte stream of HDLC-style framed serial messages into payload bytes. Every read call
 * parses one whole frame through unpack, which repeats the SerialComms state machine on a buffered
 * stream instead of a ByteBuffer and fills the SerialComms fields directly. unpack takes only
 * bytes the stream reports as ready, and uses mark and reset to leave an incomplete frame unread
 * for the next call. readSerialCommsPacket returns the parsed frame itself, and close leaves the
 * wrapped stream open.
 */
package de.telribex.comsys.usblab.protocols;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.telribex.comsys.usblab.util.Checksum;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialCommsInputFilter extends FilterInputStream {

    //*********** MEMBERS *******************************************************************
    static String LOG_LABEL = "SerialCommsInputFilter";

    //*********** PROPERTIES & STATIC METHODS ************************************
    static int SCOMM_FRAMING_SIZE = 6;
    /**
     * These are the same framing values as in SerialComms, and unpack applies the same length
     * rules with them.
     */
    static int SCOMM_MAX_MTU = 256;
    static int SCOMM_MIN_MTU_SHORT = 4;
    static int SCOMM_MIN_MTU_LONG = 5;

    static byte HDLC_FLAG_BYTE = 0x7e;
    static byte HDLC_CTLESC_BYTE = 0x7d;
    static byte HDLC_ESCAPE_MASK = 0x20;

    static byte SERIAL_PROTO_ACK           = 67;
    static byte SERIAL_PROTO_PACKET_ACK    = 68;
    static byte SERIAL_PROTO_PACKET_NOACK  = 69;

    /**
     * When false, a frame cut short by the end of ready data is rewound to its opening flag and
     * parsed again on the next call. When true, its bytes stay consumed and are lost.
     */
    static boolean FORCE_DROP_ON_END_OF_PACKET = false;

    enum SMState { NoSync, Sync, Escaped }


    //*********** CONSTRUCTORS **************************************************************
    public SerialCommsInputFilter(@NonNull InputStream in) {
        // The buffering provides the mark and reset that unpack and available rely on, even when
        // the wrapped stream has no mark support.
        super(new BufferedInputStream(in));
    }

    //*********** PUBLIC INTERFACE **********************************************************
    @Override
    public int read() {
        SerialComms packet = unpack();
        // Only the first payload byte is returned, unsigned. The rest of the frame is consumed and
        // lost; a frame without payload or with a CRC error gives -1.
        return (packet == null || packet.isCRCError() || packet.getPayload().length == 0) ? -1 : packet.getPayload()[0] & 0xFF;
    }

    @Override
    public int read(byte[] dstBuffer, int dstOffset, int byteCount) {
        SerialComms packet = unpack();
        int count;
        if (packet == null || packet.isCRCError()) {
            // When no frame is available, this returns 0, not the end-of-stream value -1. A frame
            // with a CRC error is dropped.
            count = 0;
        } else {
            count = Math.min(byteCount, packet.getPayload().length);
            System.arraycopy(packet.getPayload(), 0, dstBuffer, dstOffset, count);
        }
        return count;
    }

    /**
     * Full SerialComms-specific method call to read packet wrapped in a SerialComms object.
     * @return Packet object matching this packet.
     */
    @Nullable
    public SerialComms readSerialCommsPacket() {
        return unpack();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public long skip(long byteCount) {
        // Nothing is skipped, and 0 is reported for any count.
        return 0;
    }

    @Override
    public int available() {
        int blockSize;
        // Parses the next frame and then resets. The result is that frame's payload length, or 0
        // if no frame was found: the BufferedInputStream above adds it to its own count.
        in.mark(SCOMM_MAX_MTU);
        SerialComms packet = unpack();
        try {
            in.reset();
        } catch (IOException e) {
            Log.e(LOG_LABEL, "Internal error: reset() failed!");
            return -1;
        }
        if (packet != null) {
            // A frame with a CRC error is still counted here, although read drops it.
            blockSize = packet.getPayload().length;
        } else {
            blockSize = 0;
        }
        return blockSize;
    }

    @Override
    public void close() {
        // Does nothing, so the wrapped stream stays open.
        return;
    }

    //*********** PRIVATE METHODS ***********************************************************
    private SerialComms unpack()
    {
        SerialComms packet;
        SMState state = SMState.NoSync;
        // A DataInputStream holds no bytes of its own, so dropping this view after each call loses
        // nothing from the shared buffered stream.
        DataInputStream dataIn = new DataInputStream(in);

        packet = new SerialComms();
        ByteBuffer payload = ByteBuffer.allocate(SCOMM_MAX_MTU);

        int packetByteCount = 0;
        byte nextByte;

        // The mark is set before any byte is read and is moved past each byte skipped before the
        // opening flag, so a reset lands on that flag.
        dataIn.mark(SCOMM_MAX_MTU);
        try {
            // The loop stops once the buffered stream reports no bytes ready instead of waiting
            // for more, so a frame still arriving is handled as an incomplete one.
            while (dataIn.available() > 0) {
                nextByte = dataIn.readByte();
                // After the reset on the opening flag, this counts the body bytes read so far plus
                // the current one. An escape pair is counted once, and the closing flag adds one.
                packetByteCount += 1;

                switch (state) {
                    case NoSync:
                        if(nextByte == HDLC_FLAG_BYTE) {
                            packetByteCount = 0;
                            state = SMState.Sync;
                        } else {
                            dataIn.mark(SCOMM_MAX_MTU);
                        }
                        break;
                    case Escaped:
                        if(nextByte == HDLC_FLAG_BYTE) {
                            Log.d(LOG_LABEL,"Unexpected SYNC during escape. Packet dropped.");
                            return null;
                        }
                        // An escape pair counts as one body byte, and is held to the same length.
                        if (packetByteCount - 1 > SCOMM_MAX_MTU) {
                            Log.d(LOG_LABEL, "Packet too long");
                            return null;
                        }
                        // The XOR with 0x20 restores the escaped byte, so 0x5d becomes 0x7d.
                        payload.put((byte)(nextByte ^ HDLC_ESCAPE_MASK));
                        packetByteCount -= 1;
                        state = SMState.Sync;
                        break;
                    case Sync:
                        if(nextByte == HDLC_FLAG_BYTE) {
                            // Example: format 69, one payload byte and two CRC bytes give a count
                            // of 5 at the closing flag; an ACK-type frame of the same body length
                            // would fail the second check only below 5.
                            if (packetByteCount < SCOMM_MIN_MTU_SHORT) {
                                Log.d(LOG_LABEL, "Frame header incomplete, packet too short.");
                                return null;
                            }
                            if (payload.get(0) < SERIAL_PROTO_ACK || payload.get(0) > SERIAL_PROTO_PACKET_NOACK) {
                                Log.d(LOG_LABEL, "Unknown frame format: "+payload.get(0));
                                return null;
                            }
                            if (payload.get(0) != SERIAL_PROTO_PACKET_NOACK && packetByteCount < SCOMM_MIN_MTU_LONG) {
                                Log.d("SCOMM", "Frame header incomplete, packet too short");
                                return null;
                            }

                            ((Buffer) payload).flip();

                            packet.format = payload.get(0);

                            ((Buffer) payload).position(0);
                            // The last two body bytes are the CRC, stored low byte first, which is
                            // why the big-endian read is byte-swapped. A mismatch is only flagged,
                            // and read and read(byte[], ...) drop such frames.
                            byte[] packetBytes = new byte[payload.remaining()-2];
                            payload.get(packetBytes);
                            short crcPacket = Short.reverseBytes(payload.getShort());
                            short crcLocal = Checksum.crc16(packetBytes);
                            if (crcPacket != crcLocal) {
                                Log.d(LOG_LABEL, "Warning: CRC-Mismatch in payload");
                                packet.CRCError = true;
                            }

                            if (packet.format != SERIAL_PROTO_PACKET_NOACK) {
                                packet.sequenceNumber = payload.get(1);
                            } else {
                                packet.sequenceNumber = 0x00;
                            }

                            // NOACK payload starts after the format byte and PACKET_ACK payload
                            // after format and sequence number; both stop before the CRC, and ACK
                            // frames carry none.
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

                            // The closing flag is consumed, so the next call starts in NoSync and
                            // finds its frame only after another flag byte.
                            return packet;
                        } else if (nextByte == HDLC_CTLESC_BYTE) {
                            state = SMState.Escaped;
                        } else if (packetByteCount > SCOMM_MAX_MTU){
                            Log.d(LOG_LABEL, "Packet too long");
                            return null;
                        } else {
                            payload.put(nextByte);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // No more data; handled below.
        }
        // If we encounter this point, the data ended before a complete packet was read.
        if (state != SMState.NoSync) {
            // No rewind happens in NoSync, so bytes read while hunting for a flag are gone.
            Log.d(LOG_LABEL, "Unexpected end of packet!");
            if (FORCE_DROP_ON_END_OF_PACKET == false) {
                Log.d(LOG_LABEL, "Resetting buffer position");
                try {
                    dataIn.reset();
                } catch (IOException e) {
                    Log.e(LOG_LABEL, "Could not reset input stream!");
                }
            }
        }
        // null stands for a dropped frame as well as for no complete frame yet, and callers cannot
        // tell the two apart from the result.
        return null;
    }
}
