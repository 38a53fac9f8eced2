package de.telribex.comsys.usblab.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Same write-mode convention as ByteBufferInputStream: writes append, and the get methods drain
 * from the front. Here each instance has its own lock.
 */
public class ByteBufferOutputStream  extends OutputStream  {
    public static final int BUFFER_SIZE = 4096;
    public static final int LOCK_TIMEOUT = 250;
    private ByteBuffer buffer;
    private final ReentrantLock lock = new ReentrantLock();

    public ByteBufferOutputStream() {
        buffer = ByteBuffer.allocate(BUFFER_SIZE);
    }
    public ByteBufferOutputStream(int size) {
        buffer = ByteBuffer.allocate(size);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException, IndexOutOfBoundsException, BufferOverflowException {
        try {
            // Data is stored only while the lock is held; without it the write fails.
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                buffer.put(b, off, len);
            else
                throw new IOException("Could not access buffer");
        } catch ( InterruptedException e ){
            Thread.currentThread().interrupt();
            throw new IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    @Override
    public void write(int b) throws IOException, BufferOverflowException {
        try {
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                buffer.put((byte) b);
            else
                throw new IOException("Could not access buffer");
        } catch ( InterruptedException e ){
            Thread.currentThread().interrupt();
            throw new IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    @Override
    public void flush() {
        // Do NOTHING, because we need the data
    }

    /**
     * Returns the number of bytes available in the ByteBufferStream for reading
     * ( buffer.position() )
     *
     * @return the number of bytes that can be read from this stream
     */
    public int available() {
        try {
            // Returns -1 when the lock is not obtained within LOCK_TIMEOUT.
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                buffer.flip();
                int bytesRemaining = buffer.remaining();
                buffer.compact();
                return bytesRemaining;
            } else
                return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Reads one byte from the buffer
     *
     * @return the next byte from the buffer
     * @throws BufferUnderflowException
     * @throws IOException
     */
    public byte get() throws BufferUnderflowException, IOException {
        try {
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                buffer.flip();
                // Throws BufferUnderflowException when nothing is stored.
                byte b = buffer.get();
                buffer.compact();

                return b;
            } else
                throw new java.io.IOException("Could not access buffer");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Reads data into the given array
     *
     * @param b the array to read bytes into
     * @return the amount of bytes read, or -1 if none were read
     * @throws BufferUnderflowException
     * @throws IOException
     */
    public int get(byte[] b) throws BufferUnderflowException, IOException {
        try {
            // The lock is reentrant, so the nested get can lock again on the same thread. Each
            // level releases its own hold in finally.
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                return get(b, 0, b.length);
            else
                throw new java.io.IOException("Could not access buffer");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Reads data into the given byte array
     *
     * @param dest      the array to read bytes into
     * @param destStart it's start offset
     * @param destLeng  max length
     * @return amount of bytes read, or -1 if none were read
     * @throws BufferUnderflowException
     * @throws IndexOutOfBoundsException
     * @throws IOException
     */
    public int get(byte[] dest, int destStart, int destLeng) throws BufferUnderflowException, IndexOutOfBoundsException, IOException {
        int readBytes = 0;

        try {
            if (lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                buffer.flip();

                try {
                    // When fewer than destLeng bytes are stored, all of them are copied instead.
                    buffer.get(dest, destStart, destLeng);
                } catch (BufferUnderflowException e) {
                    // Try to read remaining bytes
                    buffer.get(dest, destStart, buffer.remaining());
                }
                // Get amount of bytes
                readBytes = buffer.position();

                // No bytes read?? Do not return 0 but -1
                // Java Doc for java.io.InputStream.read
                if (readBytes < 1)
                    readBytes = -1;

                buffer.compact();
            } else
                throw new java.io.IOException("Could not access buffer");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("Timeout during buffer access!");
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }

        return readBytes;
    }
}
