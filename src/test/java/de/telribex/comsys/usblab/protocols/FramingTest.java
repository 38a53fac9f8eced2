package de.telribex.comsys.usblab.protocols;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import de.telribex.comsys.usblab.io.ByteBufferInputStream;
import de.telribex.comsys.usblab.util.Checksum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SerialComms (HDLC-style) and AM framing, as the mote's traffic is read and written. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    private static final byte[] PAYLOAD = {0x7E, 0x01, 0x7D, 0x02};

    @Test
    public void serialCommsEscapesFlagsAndChecksItsCrc() {
        assertEquals((short) 0x31C3, Checksum.crc16("123456789".getBytes())); // CRC-16/XMODEM

        byte[] frame = SerialComms.pack(PAYLOAD);
        assertEquals(0x7E, frame[0]);
        assertEquals(0x7E, frame[frame.length - 1]);
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue("unescaped flag inside the frame", frame[i] != 0x7E);
        }
        SerialComms packet = SerialComms.unpack(ByteBuffer.wrap(frame));
        assertArrayEquals(PAYLOAD, packet.getPayload());
        assertEquals(SerialComms.SERIAL_PROTO_PACKET_ACK, packet.getProtocolFormat());
        assertFalse(packet.isCRCError());

        frame[4] ^= 0x01; // a payload bit flipped on the line
        assertTrue(SerialComms.unpack(ByteBuffer.wrap(frame)).isCRCError());
    }

    @Test
    public void shortUnknownAndUnfinishedFramesAreNotPackets() {
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x44, 0x00, 0x7E})));
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x10, 0x00, 0x00, 0x00, 0x7E})));
        assertNull(SerialComms.unpack(ByteBuffer.wrap(new byte[]{0x7E, 0x44, 0x7D, 0x7E, 0x7E})));

        byte[] frame = SerialComms.pack(PAYLOAD);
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
        assertNull(filter.readSerialCommsPacket());
        line.put(Arrays.copyOfRange(frame, 5, frame.length));
        assertArrayEquals(PAYLOAD, filter.readSerialCommsPacket().getPayload());
    }

    @Test
    public void amPacketHeaderAndLength() {
        byte[] payload = new byte[200];
        payload[199] = 0x55;
        byte[] bytes = AMPacket.pack(payload, (short) 0x1234, (short) 0xFFFE, (byte) 0x22, (byte) 0x09);
        assertArrayEquals(new byte[]{0, 0x12, 0x34, (byte) 0xFF, (byte) 0xFE, (byte) 200, 0x22, 0x09},
                Arrays.copyOf(bytes, 8));

        AMPacket packet = AMPacket.unpack(bytes);
        assertEquals(0x1234, packet.getDest());
        assertEquals((short) 0xFFFE, packet.getSource());
        assertEquals(0x22, packet.getGroup());
        assertEquals(0x09, packet.getHandler());
        assertArrayEquals(payload, packet.getPayload());

        bytes[0] = 1;
        assertNull(AMPacket.unpack(bytes)); // not an AM packet
        assertNull(AMPacket.unpack(new byte[]{0, 0, 1, 0, 2}));  // header cut short
        assertNull(AMPacket.unpack(Arrays.copyOf(AMPacket.pack(new byte[4], (short) 1, (short) 2, (byte) 3, (byte) 4), 10)));
    }
}
