package de.telribex.comsys.usblab.protocols;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Output stream that wraps each write call in exactly one AM packet. Header fields come from the
 * defaults unless they are passed explicitly.
 */
public class AMPacketOutputFilter extends FilterOutputStream {

    //*********** MEMBERS *******************************************************************
    final int AM_HEADER_SIZE = 8;

    final byte AM_IDENTIFIER = (byte) 0;
    /**
     * Destination node address
     */
    short defDestination = (short) 0xFFFF;
    /**
     * Source node address
     */
    short defSource = (short) 0xFFFF;
    /**
     * Message group
     */
    byte defGroup = (byte) 0xFF;
    /**
     * Kind of message contained in this packet
     */
    byte defHandler = (byte) 0xFF;


    //*********** CONSTRUCTORS **************************************************************
    public AMPacketOutputFilter(OutputStream out) {
        super(out);
    }


    //*********** PUBLIC METHODS ************************************************************

    /**
     * Sets default Destination of the packet.
     * Retained until changed.
     * @param destination New destination address
     */
    public void setDefDestination(short destination) {
        this.defDestination = destination;
    }

    public void setDefaultSource(short source) {
        this.defSource = source;
    }

    public void setDefaultGroup(byte group) {
        this.defGroup = group;
    }

    public void setDefaultHandler(byte handler) {
        this.defHandler = handler;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Sends only the low 8 bits of oneByte, as a packet with a one-byte payload.
        write((byte) oneByte, defDestination, defSource, defGroup, defHandler);
    }


    @Override
    public void write(byte[] srcBuffer, int srcOffset, int byteCount) throws IOException {
        write(srcBuffer, srcOffset, byteCount, defDestination, defSource, defGroup, defHandler);
    }

    public void write(byte oneByte, short dest, short source, byte group, byte handler) throws IOException {
        byte payload[] = { oneByte };

        byte[] packet = buildPacket(payload, dest, source, group, handler);
        out.write(packet);
    }

    public void write(byte[] srcBuffer, int srcOffset, int byteCount,
                      short dest, short source, byte group, byte handler) throws IOException {
        // The slice becomes the payload. byteCount must be at most 255, because the header stores
        // the length in one byte; a longer write is refused rather than sent with a wrong length.
        if (byteCount > 255)
            throw new IOException("An AM packet carries at most 255 bytes, not " + byteCount);
        byte[] payload = Arrays.copyOfRange(srcBuffer, srcOffset, srcOffset + byteCount);
        byte[] packet = buildPacket(payload, dest, source, group, handler);
        out.write(packet);
    }

    @Override
    public void flush() { return; }

    /**
     * The wrapped stream stays open. Its owner must close it.
     */
    @Override
    public void close() { return; }

    //*********** PRIVATE METHODS ***********************************************************
    private byte[] buildPacket(byte[] payload, short dest, short source, byte group, byte handler) {
        // Same big-endian layout as AMPacket, so AMPacket.unpack and AMPacketInputFilter can read
        // these packets.
        ByteBuffer packetBuffer = ByteBuffer.allocate(payload.length + AM_HEADER_SIZE);

        packetBuffer.put(AM_IDENTIFIER);
        packetBuffer.putShort(dest);
        packetBuffer.putShort(source);
        packetBuffer.put((byte)payload.length);
        packetBuffer.put(group);
        packetBuffer.put(handler);
        packetBuffer.put(payload);

        return packetBuffer.array();
    }
}
