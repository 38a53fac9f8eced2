package de.telribex.comsys.usblab.protocols;

import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * An AM packet is an 8-byte header followed by the payload. The header holds the identifier byte,
 * the destination short, the source short, a one-byte payload length, then the group and handler
 * bytes. The shorts are big-endian, which is the ByteBuffer default.
 */
public class AMPacket extends Protocol {

    //*** PROPERTIES & STATIC METHODS -----------------------------------------
    final int AM_HEADER_SIZE = 8;
    public static byte AM_IDENTIFIER = 0;

    protected short dest;
    protected byte group;
    protected short source;
    protected byte handler;
    protected byte[] payload;

    //*********** STATIC CONSTRUCTORS ********************************************
    /** Constructs a byte[] with the message already encoded
     * @param payload The byte[] that will be included in the message
     * @param dest Receiving node
     * @param source Sending node
     * @param group Which group it is
     * @param handler Which handler this message should go to
     * @return The encoded packet
     */
    public static byte[] pack(byte[] payload, short dest, short source, byte group, byte handler) {
        AMPacket ampacket = new AMPacket();

        ampacket.payload = payload;
        ampacket.dest = dest;
        ampacket.source = source;
        ampacket.group = group;
        ampacket.handler = handler;

        return ampacket.buildPacket();
    }

    public static AMPacket unpack(byte[] data) {
        AMPacket packet = new AMPacket();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // rawBytes collects every byte consumed. 1024 bytes covers the largest packet, an 8-byte
        // header plus a 255-byte payload.
        ByteBuffer rawBytes = ByteBuffer.allocate(1024);
        int length;

        //Read header
        try {
            // Only an identifier byte of 0 is accepted. Any other value rejects the data after
            // reading one byte.
            if(readAndStore(buffer, rawBytes) != AM_IDENTIFIER)
                return null; //Not an AM_IDENTIFIER
            packet.dest = readAndStoreShort(buffer, rawBytes);
            packet.source = readAndStoreShort(buffer, rawBytes);
            // The length byte is unsigned, so 0xC8 gives 200 rather than -56.
            length = readAndStore(buffer, rawBytes) & 0xFF;
            packet.group = readAndStore(buffer, rawBytes);
            packet.handler = readAndStore(buffer, rawBytes);
        } catch(BufferUnderflowException e) {
            return null; //Packet to short to even contain a message header
        }
            //Payload as indicated in the header
        if(buffer.remaining() < length) {
            Log.d("AMPacket", "Unexpected packet ending, packet dropped! Got " + buffer.remaining() + ", need " + (length + 3));
            return null; //The packet was supposed to be longer but ended early, invalid
        }
        packet.payload = new byte[length];
        readAndStore(buffer, rawBytes, packet.payload); //Get payload
        ((Buffer) rawBytes).flip();
        packet.raw = new byte[rawBytes.remaining()];
        rawBytes.get(packet.raw);
        return packet;
    }

    //*********** CONSTRUCTOR ***********************************************
    protected AMPacket() {
    }

    //*********** BUILD METHOD *****************************************************
    private byte[] buildPacket(){
        // The buffer is sized exactly, so array() returns the packet with no trailing padding.
        ByteBuffer packetBuffer = ByteBuffer.allocate(payload.length + AM_HEADER_SIZE);

        packetBuffer.put(AM_IDENTIFIER);
        packetBuffer.putShort(dest);
        packetBuffer.putShort(source);
        // The length field is one byte, so the payload must not exceed 255 bytes for the header to
        // match it.
        packetBuffer.put((byte)payload.length);
        packetBuffer.put(group);
        packetBuffer.put(handler);
        packetBuffer.put(payload);

        return packetBuffer.array();
    }

    //*** PUBLIC METHODS & PROPERTIES -----------------------------------------
    public byte[] getRawBytes() {
        return raw;
    }

    public byte[] getPayload() {
        return payload;
    }

    public short getSource() {
        return source;
    }

    public short getDest() {
        return dest;
    }

    public byte getGroup() {
        return group;
    }

    public byte getHandler() {
        return handler;
    }
}
