package de.telribex.comsys.usblab.protocols;

import java.nio.ByteBuffer;

/**
 * Base for packet types. raw holds the bytes a packet was parsed from.
 */
public class Protocol {

    //*** PROPERTIES & STATIC METHODS -----------------------------------------

    protected byte[] raw;

    //Read from input and copy the read bytes into storage.
    //The storage buffer is not length-checked, so it must have enough room left.
    protected static byte readAndStore(ByteBuffer input, ByteBuffer storage) {
        byte b = input.get();
        storage.put(b);
        return b;
    }

    protected static short readAndStoreShort(ByteBuffer input, ByteBuffer storage) {
        short s = input.getShort();
        // Writes the low byte first, so storage receives the short in the reverse of the order it
        // was read.
        storage.put((byte) s);
        storage.put((byte) (s >> 8));
        return s;
    }

    /**
     * Reads exactly destination.length bytes. It throws BufferUnderflowException if fewer bytes
     * remain.
     */
    protected static ByteBuffer readAndStore(ByteBuffer input, ByteBuffer storage, byte[] destination) {
        input.get(destination);
        storage.put(destination);
        return input;
    }
}
