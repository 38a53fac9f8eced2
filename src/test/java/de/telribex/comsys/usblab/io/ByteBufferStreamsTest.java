/*
 * Pins two behaviours of the buffer streams. Bytes read back as 0 to 255, so a stored 0xFF is not
 * taken for -1. A read or write on an interrupted thread throws IOException and leaves the
 * thread's interrupt flag set.
 */
package de.telribex.comsys.usblab.io;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The buffer streams between a mote and LabService's loop, which stopService() interrupts. */
public class ByteBufferStreamsTest {

    @Test
    public void aHighByteReadsUnsigned() throws IOException {
        ByteBufferInputStream stream = new ByteBufferInputStream();
        stream.put(new byte[]{(byte) 0xFF, (byte) 0x80});
        assertEquals(0xFF, stream.read()); // not -1, the end of the stream
        assertEquals(0x80, stream.read());
    }

    @Test
    public void anInterruptedCallFailsWithIOExceptionAndKeepsTheInterrupt() {
        try {
            // The flag is raised before the call, so no second thread is needed to interrupt it.
            Thread.currentThread().interrupt();
            try {
                new ByteBufferInputStream().read();
                fail("read() went on while interrupted");
            } catch (IOException expected) {
                assertTrue(Thread.currentThread().isInterrupted());
            }
            try {
                new ByteBufferOutputStream().write(1);
                fail("write(int) went on while interrupted");
            } catch (IOException expected) {
                assertTrue(Thread.currentThread().isInterrupted());
            }
        } finally {
            // Clears the flag so later tests on the same thread do not start interrupted.
            Thread.interrupted();
        }
    }
}
