package de.telribex.comsys.usblab.protocols;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that yields AM packet payloads. Each read call consumes one whole packet from the
 * wrapped stream.
 */
public class AMPacketInputFilter extends FilterInputStream {

    //*********** MEMBERS *******************************************************************
    static final String LOG_LABEL = "AMPacketInputFilter";

    /**
     * Identifier byte for AM-Packets
     */
    static final byte AM_IDENTIFIER = (byte) 0;
    /**
     * Maximum packet size indicated in the AM-Packet header
     */
    static final int AM_MAX_PACKET_SIZE = 250;

    //*********** CONSTRUCTORS **************************************************************
    public AMPacketInputFilter(@NonNull InputStream in) {
        // The BufferedInputStream supplies the mark/reset support that available() depends on.
        super(new BufferedInputStream(in));
    }

    //*********** PUBLIC INTERFACE **********************************************************
    @Override
    public int read() {
        AMPacket packet = unpack();
        // Only the first payload byte is returned, unsigned. The rest of that packet's payload is
        // consumed and lost; a packet without payload gives -1.
        return (packet == null || packet.payload.length == 0) ? -1 : packet.payload[0] & 0xFF;
    }

    @Override
    public int read(byte[] dstBuffer, int dstOffset, int byteCount) {
        AMPacket packet = unpack();
        int count;
        if (packet == null) {
            count = -1;
        } else {
            // A payload longer than byteCount is truncated. The excess cannot be read later
            // because the packet is already consumed.
            count = Math.min(byteCount, packet.payload.length);
            System.arraycopy(packet.payload, 0, dstBuffer, dstOffset, count);
        }
        return count;
    }

    /**
     * Full AM-specific method call to read packet wrapped in a AMPacket object.
     * @return Packet object containing origin, destination and payload data, as well as handler / group IDs.
     */
    @Nullable
    public AMPacket readAMPacket() {
        return unpack();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public long skip(long byteCount) {
        int fetchedBytes;
        AMPacket packet = unpack();
        // Counts whole payloads, so the result can exceed byteCount by up to one packet's payload
        // length.
        for (fetchedBytes = 0;
             (fetchedBytes < byteCount) && (packet != null);
             fetchedBytes += packet.getPayload().length, packet = unpack()
                ) {
        }
        return fetchedBytes;
    }

    @Override
    public int available() {
        int blockSize;
        // Peeks at the next packet by marking, parsing and resetting. The result is that packet's
        // payload length, not the number of bytes in the stream.
        in.mark(AM_MAX_PACKET_SIZE);
        AMPacket packet = unpack();
        try {
            in.reset();
        } catch (IOException e) {
            Log.e(LOG_LABEL, "Internal error: reset() failed!");
            return -1;
        }
        if (packet != null) {
            blockSize = packet.getPayload().length;
        } else {
            blockSize = -1;
        }
        return blockSize;
    }

    @Override
    public void close() {
        // The wrapped stream is deliberately left open. Its owner must close it.
        return;
    }

    private AMPacket unpack() {
        AMPacket packet = new AMPacket();
        int length;
        // DataInputStream reads shorts big-endian, matching the order buildPacket writes them in.
        DataInputStream dataIn = new DataInputStream(in);

        //Read header
        try {
            // Bytes before an identifier are not a packet: they are skipped up to the next one.
            while (dataIn.readByte() != AM_IDENTIFIER) { } //Not an AM_IDENTIFIER
            packet.dest = dataIn.readShort();
            packet.source = dataIn.readShort();
            length = dataIn.readUnsignedByte();
            packet.group = dataIn.readByte();
            packet.handler = dataIn.readByte();
            int availableBytes = in.available();
            Log.d(LOG_LABEL, "Available bytes in buffer: " + availableBytes);
            if (availableBytes < length) { //The packet was supposed to be longer but ended early, invalid
                Log.d(LOG_LABEL, "Unexpected packet ending, packet dropped! Got " + in.available() + ", need " + length);
                return null;
            }
        } catch(IOException e) {
            // The stream ended inside the header. The header bytes already read are consumed.
            return null; //Packet to short to even contain a message header
        }
        packet.payload = new byte[length];
        try {
            dataIn.readFully(packet.payload);
            packet.raw = AMPacket.pack(packet.payload, packet.dest, packet.source, packet.group, packet.handler);
        } catch (IOException e) {
            return null;
        }
        return packet;
    }

}
