/*
 * Exercises the two framings used on the mote line. SerialComms.pack wraps a payload between 0x7E
 * flags with escaping and a CRC-16, and unpack turns a ByteBuffer back into a packet or null.
 * SerialCommsInputFilter and AMPacketInputFilter pull the same frames from a ByteBufferInputStream
 * as bytes arrive, and AMPacket puts an eight-byte header before its payload. The tests cover CRC
 * errors, split and oversized frames, stray bytes and length limits.
 */
package de.telribex.comsys.usblab.protocols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import de.telribex.comsys.usblab.io.ByteBufferInputStream;
import de.telribex.comsys.usblab.util.Checksum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** SerialComms (HDLC-style) and AM framing, as the mote's traffic is read and written. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    /**
     * Holds the flag byte 0x7E and the escape byte 0x7D, so pack must escape both for the frame to
     * survive.
     */
    private static final byte[] PAYLOAD = {0x7E, 0x01, 0x7D, 0x02};

    @Test
    public void serialCommsEscapesFlagsAndChecksItsCrc() {
        assertEquals((short) 0x31C3, Checksum.crc16("123456789".getBytes())); // CRC-16/XMODEM

        byte[] frame = SerialComms.pack(PAYLOAD);
        assertEquals(0x7E, frame[0]);
        assertEquals(0x7E, frame[frame.length - 1]);
        // Only the first and last bytes may be flags; an unescaped 0x7E inside would end the frame
        // early.
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue("unescaped flag inside the frame", frame[i] != 0x7E);
        }
        SerialComms packet = SerialComms.unpack(ByteBuffer.wrap(frame));
        assertArrayEquals(PAYLOAD, packet.getPayload());
        assertEquals(SerialComms.SERIAL_PROTO_PACKET_ACK, packet.getProtocolFormat());
        assertFalse(packet.isCRCError());

        frame[4] ^= 0x01; // a payload bit flipped on the line
        // A bad CRC still yields a packet, marked by isCRCError, not null.
        assertTrue(SerialComms.unpack(ByteBuffer.wrap(frame)).isCRCError());
    }

    @Test
    public void shortUnknownAndUnfinishedFramesAreNotPackets() {
        // A body too short, an unknown format byte 0x10, and an escape byte directly before a flag
        // each give null.
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x44, 0x00, 0x7E})));
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x10, 0x00, 0x00, 0x00, 0x7E})));
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x44, 0x7D, 0x7E, 0x7E})));

        byte[] frame = SerialComms.pack(PAYLOAD);
        // Drops the closing flag, so the frame never ends.
        ByteBuffer unfinished = ByteBuffer.wrap(Arrays.copyOf(frame, frame.length - 1));
        assertNull(SerialComms.unpack(unfinished));
        assertEquals(0, unfinished.position()); // rewound for when the rest arrives
    }

    @Test
    public void inputFilterWaitsForTheRestOfAFrame() throws Exception {
        ByteBufferInputStream line = new ByteBufferInputStream();
        SerialCommsInputFilter filter = new SerialCommsInputFilter(line);
        byte[] frame = SerialComms.pack(PAYLOAD);

        line.put(Arrays.copyOf(frame, 5));
        // Five bytes alone make no packet; the filter must keep them until the rest comes, as the
        // next call shows.
        assertNull(filter.readSerialCommsPacket());
        line.put(Arrays.copyOfRange(frame, 5, frame.length));
        assertArrayEquals(PAYLOAD, filter.readSerialCommsPacket().getPayload());

        line.put(SerialComms.pack(new byte[]{(byte) 0xFF, 1}));
        assertEquals(0xFF, filter.read()); // a byte, not the end of the stream
        byte[] ack = {67, 5, 0, 0}; // an ACK frame: format, sequence number, CRC
        // Computes the CRC over only the format and sequence bytes and writes its two bytes at
        // indices 2 and 3.
        System.arraycopy(Checksum.crc16Bytes(Arrays.copyOf(ack, 2)), 0, ack, 2, 2);
        line.put((byte) 0x7E);
        line.put(ack);
        line.put((byte) 0x7E);
        assertEquals(-1, filter.read()); // no payload byte to give
    }

    @Test
    public void aFrameBodyPastTheMtuIsRefusedAlsoWhenItEndsEscaped() throws Exception {
        // After unescaping, the pair 0x7D 0x5E is one byte, so the body is 257 bytes, one past the
        // 256 the test allows.
        byte[] frame = new byte[1 + 256 + 2 + 1]; // flag, the longest body, an escape pair, flag
        frame[0] = 0x7E;
        Arrays.fill(frame, 1, 257, (byte) 0x45);
        frame[257] = 0x7D;
        frame[258] = 0x5E;
        frame[259] = 0x7E;
        assertNull(SerialComms.unpack(ByteBuffer.wrap(frame)));

        ByteBufferInputStream line = new ByteBufferInputStream();
        line.put(frame);
        // The stream filter must refuse the same frame, not only unpack.
        assertNull(new SerialCommsInputFilter(line).readSerialCommsPacket());
    }

    @Test
    public void amInputFilterSkipsStrayBytesAndDropsShortPackets() throws Exception {
        ByteBufferInputStream line = new ByteBufferInputStream();
        AMPacketInputFilter filter = new AMPacketInputFilter(line);
        line.put((byte) 0x55); // not an AM identifier
        line.put(AMPacket.pack(new byte[]{1, 2}, (short) 1, (short) 2, (byte) 3, (byte) 4));
        // The leading 0x55 is skipped and the following packet is still read whole.
        assertArrayEquals(new byte[]{1, 2}, filter.readAMPacket().getPayload());

        line.put(AMPacket.pack(new byte[]{(byte) 0xFF}, (short) 1, (short) 2, (byte) 3, (byte) 4));
        assertEquals(0xFF, filter.read());
        line.put(AMPacket.pack(new byte[0], (short) 1, (short) 2, (byte) 3, (byte) 4));
        // An empty payload has no byte to give, so read returns -1 although the stream is not
        // closed.
        assertEquals(-1, filter.read());

        byte[] packet = AMPacket.pack(new byte[4], (short) 1, (short) 2, (byte) 3, (byte) 4);
        line.put(Arrays.copyOf(packet, packet.length - 1)); // one payload byte short
        // The length byte says four payload bytes but only three arrived, so no packet yet.
        assertNull(filter.readAMPacket());
    }

    @Test
    public void amPacketHeaderAndLength() {
        byte[] payload = new byte[200];
        // The last payload byte is set so a payload cut short or shifted fails the comparison.
        payload[199] = 0x55;
        byte[] bytes = AMPacket.pack(payload, (short) 0x1234, (short) 0xFFFE, (byte) 0x22, (byte) 0x09);
        // pack takes payload, destination, source, group and handler; the header is 0, destination
        // and source high byte first, the length 200, group, handler.
        assertArrayEquals(new byte[]{0, 0x12, 0x34, (byte) 0xFF, (byte) 0xFE, (byte) 200, 0x22, 0x09},
                Arrays.copyOf(bytes, 8));

        AMPacket packet = AMPacket.unpack(bytes);
        assertEquals(0x1234, packet.getDest());
        assertEquals((short) 0xFFFE, packet.getSource());
        assertEquals(0x22, packet.getGroup());
        assertEquals(0x09, packet.getHandler());
        assertArrayEquals(payload, packet.getPayload());
        assertArrayEquals(bytes, packet.getRawBytes());

        bytes[0] = 1;
        assertNull(AMPacket.unpack(bytes)); // not an AM packet
        assertNull(AMPacket.unpack(new byte[]{0, 0, 1, 0, 2}));  // header cut short
        // Ten bytes of a twelve-byte packet, eight header and four payload: the payload is cut
        // short.
        assertNull(AMPacket.unpack(Arrays.copyOf(AMPacket.pack(new byte[4], (short) 1, (short) 2, (byte) 3, (byte) 4), 10)));

        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            new AMPacketOutputFilter(line).write(new byte[300]); // more than the length byte holds
            fail("a 300-byte AM packet was written");
        } catch (IOException expected) {
            // Nothing reaches the line, so the length is checked before any byte is written.
            assertEquals(0, line.size());
        }
    }
}
