package de.telribex.comsys.usblab.io;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The buffer streams between a mote and LabService's loop, which stopService() interrupts. */
public class ByteBufferStreamsTest {

    @Test
    public void anInterruptedCallFailsWithIOExceptionAndKeepsTheInterrupt() {
        try {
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
            Thread.interrupted();
        }
    }
}
