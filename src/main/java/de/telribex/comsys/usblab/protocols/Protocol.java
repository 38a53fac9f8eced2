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
        // Stored in the order it was read, so storage holds the bytes as they came.
        storage.putShort(s);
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
