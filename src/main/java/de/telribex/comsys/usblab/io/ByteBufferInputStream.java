/*
 * A bounded byte queue exposed as an InputStream: put appends bytes, while read, available and
 * spaceAvailable flip the buffer, work on it and compact it back. Between calls the buffer stays
 * in write mode, so position equals the number of buffered bytes. Each method waits at most 250 ms
 * for the lock and otherwise throws IOException, except spaceAvailable, which returns -1. The lock
 * is static, so every instance shares it and one stream's access delays all others. close does
 * nothing, so the stream stays usable.
 */
package de.telribex.comsys.usblab.io;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ByteBufferInputStream extends InputStream {
    /**
     * Default capacity; a put that does not fit throws BufferOverflowException and stores none of
     * that input.
     */
    public static final int BUFFER_SIZE = 4096;
    private static final int LOCK_TIMEOUT = 250;
    private static final String LOG_LABEL = "ByteBufferInputStream";

    private ByteBuffer buffer;
    /**
     * Static, so it guards all instances together rather than each buffer alone.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public ByteBufferInputStream() {
        buffer = ByteBuffer.allocate(BUFFER_SIZE);
        buffer.clear();
    }

    public ByteBufferInputStream(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    @Override
    public int read() throws java.io.IOException {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer!");

            // No buffered data
            if (buffer.position() == 0)
                return -1;

            // flip makes the buffered bytes readable from index 0 and compact moves the unread
            // rest back to the front. Example: with A, B and C buffered, read returns A and leaves
            // B and C at indices 0 and 1 with position 2.
            buffer.flip();

            byte b = buffer.get();

            buffer.compact();

            // Unsigned, as InputStream.read() requires: 0xFF is 255, not -1 (end of stream).
            return b & 0xFF;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            // Unlocks only when this thread got the lock; tryLock may have timed out or been
            // interrupted, and unlocking anyway would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IndexOutOfBoundsException, java.io.IOException {
        int readBytes = 0;
        
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer.");

            buffer.flip();

            try {
                Log.d(LOG_LABEL, "ByteCount: " + len);
                // When fewer than len bytes are buffered, the bulk get throws without copying
                // anything, so the catch copies just what remains. Example: 3 buffered and len 10
                // copy 3 bytes.
                buffer.get(b, off, len);
            } catch (BufferUnderflowException e) {
                // Try with remaining bytes
                Log.d(LOG_LABEL, "Underflow. Bytes remaining: " + buffer.remaining());
                buffer.get(b, off, buffer.remaining());
            }

            // After the flip, position counts the bytes taken in this call, which is the value
            // returned.
            readBytes = buffer.position();
            Log.d(LOG_LABEL, " >> Bytes read: " + buffer.position());

            buffer.compact();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }

        // Nothing read is reported as -1, following the InputStream convention; a read of length 0
        // reads 0 bytes.
        return (readBytes < 1 && len > 0) ? -1 : readBytes;
    }

    @Override
    public void close() {
        // Do NOTHING
    }

    @Override
    public int available() throws java.io.IOException {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer.");

            buffer.flip();
            int bytesRemaining = buffer.remaining();
            // flip and compact only measure; the result equals the position on entry and the
            // contents stay unchanged.
            buffer.compact();

            return bytesRemaining;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public void put(byte input) throws BufferOverflowException, java.io.IOException {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer.");

            // Appends at position; a full buffer throws BufferOverflowException, and finally still
            // releases the lock.
            buffer.put(input);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public void put(byte[] input) throws BufferOverflowException, java.io.IOException {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer.");

            buffer.put(input);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public void put(byte[] input, int offset, int length) throws BufferOverflowException, java.io.IOException {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                throw new java.io.IOException("Could not access buffer.");

            buffer.put(input, offset, length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }


    public int spaceAvailable() {
        try {
            if (!lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                return -1;

            buffer.flip();
            // After flip, limit equals the buffered count, so capacity minus limit is the free
            // space: 100 bytes buffered in 4096 leave 3996.
            int bytesRemaining = buffer.capacity() - buffer.limit();
            buffer.compact();

            return bytesRemaining;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e("ByteBuffer", "Lock Interrupted!!");
            return -1;
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }
}
