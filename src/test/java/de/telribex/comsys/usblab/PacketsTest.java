/*
 * Checks how a packet from the attached TelosB mote reaches the app, and how app data reaches the
 * mote, over four paths: the RX_PACKET broadcast, the detail and spy screens, the TCP bridge
 * service and the content provider's per-mote pipes. frame builds what the mote sends: an AM
 * packet to 0xFFFF from a given source, with group 0x22 and handler 9, wrapped by
 * SerialComms.pack. payloadAtMote undoes both layers for what the mote received. The TCP tests
 * read TCPService's private fields with ReflectionHelpers to wait for its handshake and client
 * bookkeeping. Each test runs between Lab.attach and Lab.stop, and every wait goes through
 * Lab.until.
 */
package de.telribex.comsys.usblab;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.telribex.comsys.usblab.protocols.AMPacket;
import de.telribex.comsys.usblab.protocols.SerialComms;
import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Packets between the stand-in mote and the app: broadcasts, screens, TCP bridge, provider pipes. */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {
    /**
     * Kept so tests can send frames from the mote and read what arrived at it.
     */
    private TelosBMote mote;

    @Before
    public void attachMote() {
        mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        Lab.attach(mote);
    }

    @After
    public void stop() {
        Lab.stop();
    }

    static byte[] frame(byte[] payload, int source) {
        // Destination 0xFFFF, group 0x22 and handler 9 are fixed, so assertions can expect them.
        // For example, the spy screen shows them as 65535, 34 and 9.
        return SerialComms.pack(AMPacket.pack(payload, (short) 0xFFFF, (short) source, (byte) 0x22, (byte) 9));
    }

    @Test
    public void moteRxPacketIsBroadcastWithItsFields() {
        mote.send(frame(new byte[]{1, 2, 3}, 7));
        // Waits for the broadcast. lastRx returns the latest one, so an earlier broadcast cannot
        // be mistaken for this one.
        Lab.until("RX_PACKET", () -> lastRx() != null);
        Intent rx = lastRx();
        assertEquals(Lab.SERIAL, rx.getStringExtra("Serial"));
        assertArrayEquals(new byte[]{1, 2, 3}, rx.getByteArrayExtra("Payload"));
        // RawAM is the whole AM packet as built by AMPacket.pack, without the SerialComms framing.
        assertArrayEquals(AMPacket.pack(new byte[]{1, 2, 3}, (short) 0xFFFF, (short) 7, (byte) 0x22, (byte) 9),
                rx.getByteArrayExtra("RawAM"));
        assertEquals((short) 0xFFFF, rx.getShortExtra("Destination", (short) 0));
        assertEquals(7, rx.getShortExtra("Source", (short) 0));
        assertEquals(0x22, rx.getByteExtra("Group", (byte) 0));
        assertEquals(9, rx.getByteExtra("Handler", (byte) 0));
    }

    @Test
    public void detailScreenShowsHexAndSensePackets() {
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listView);
        // A single row, because only the attached mote exists and this test stores no rows. It is
        // clicked at position 0 with id 0.
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Lab.until("the detail screen", () -> main.findViewById(R.id.main_frame) != null);

        mote.send(frame(new byte[]{0x0A, (byte) 0xFB}, 7));
        // The hex view prints each payload byte as two uppercase hex digits and a space, so 0x0A,
        // 0xFB becomes "0A FB " with a trailing space.
        Lab.until("the hex view", () -> "0A FB ".equals(text(main, R.id.textView2)));
        assertEquals("Packet received from 7:", text(main, R.id.textView1));

        // 22 bytes: two leading shorts (7 and 1), then three groups of three shorts, 4 + 18. Every
        // group carries the same three readings, and the third reading, 300, is shown as " 300".
        ByteBuffer sense = ByteBuffer.allocate(22).putShort((short) 7).putShort((short) 1);
        for (int i = 0; i < 3; i++) {
            sense.putShort((short) 6460).putShort((short) 1000).putShort((short) 300); // 25 °C, 33.7 %
        }
        mote.send(frame(sense.array(), 7));
        Lab.until("the sense view", () -> "25.00 °C".equals(text(main, R.id.textView4)));
        assertEquals("33.70 %", text(main, R.id.textView5));
        assertEquals(" 300", text(main, R.id.textView6));
    }

    @Test
    public void spyShowsTheLastPacketAndTransmitsText() {
        ActivityController<MainActivity> app = AndroidHost.startRequestedActivityController(MainActivity.class);
        MainActivity main = app.get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_spy, 0);
        Lab.until("the spy screen", () -> main.findViewById(R.id.transmitEditText) != null);
        // The later packet checks then show that the spy screen still updates after the pause and
        // resume.
        app.pause().resume(); // a dialog over the app, say: paused, never stopped

        mote.send(frame("hi".getBytes(), 7));
        // Waits for the Payload line, because the statistics list is filled asynchronously.
        Lab.until("the statistics", () -> spyLines(main).containsKey("Payload"));
        Map<String, String> lines = spyLines(main);
        assertEquals("1", lines.get("Packet counter"));
        assertEquals("7", lines.get("Source"));
        // Destination is printed unsigned, so 0xFFFF appears as 65535. Group 0x22 appears as 34.
        assertEquals("65535", lines.get("Destination"));
        assertEquals("34", lines.get("Group"));
        assertEquals("9", lines.get("Handler ID"));
        assertEquals("hi", lines.get("Payload"));

        // With an empty field, the click puts a prompt into the field and sends nothing, so no
        // TX_PACKET broadcast exists yet.
        main.findViewById(R.id.button).performClick();
        assertEquals("Enter a message in this field", text(main, R.id.transmitEditText));
        assertNull(lastBroadcast(LabConstants.BROADCAST_TX_PACKET));
        ((EditText) main.findViewById(R.id.transmitEditText)).setText("ping");
        main.findViewById(R.id.button).performClick();
        // "ping" reaches the mote inside SerialComms and AM framing, and payloadAtMote strips both
        // layers.
        Lab.until("the packet at the mote", () -> mote.received().length > 0);
        assertArrayEquals("ping".getBytes(), payloadAtMote(mote.received()));
    }

    @Test
    public void tcpBridgeForwardsBothWays() throws IOException {
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        int port = freePort();
        TCPService bridge = startBridge(main, port);

        try (Socket client = connect(port)) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] handshake = new byte[2];
            // The bridge starts each connection by sending the two bytes 0x55 0x20. The client
            // echoes them back.
            in.readFully(handshake);
            assertArrayEquals(new byte[]{0x55, 0x20}, handshake);
            out.write(handshake);

            // The mote packet is sent only after this wait, so it cannot reach the bridge before
            // the handshake is taken.
            Lab.until("the bridge to take the handshake", () -> handshakeTaken(bridge));
            mote.send(frame(new byte[]{4, 5, 6}, 7));
            // Over TCP a packet is one length byte followed by the payload. {4,5,6} arrives as
            // {3,4,5,6}, so the test waits for 4 bytes.
            Lab.until("a packet over TCP", () -> available(in) >= 4);
            byte[] packet = new byte[4];
            in.readFully(packet);
            assertArrayEquals(new byte[]{3, 4, 5, 6}, packet);

            // The client-to-mote direction uses the same length prefix: 3 and then "abc".
            out.write(new byte[]{3, 'a', 'b', 'c'});
            Lab.until("the packet at the mote", () -> mote.received().length > 0);
            assertArrayEquals("abc".getBytes(), payloadAtMote(mote.received()));
        }

        ((Switch) main.findViewById(R.id.switch1)).performClick();
        // Switching off must clear TCPService.serviceRunning, and the screen must then unbind from
        // the service.
        Lab.until("the bridge to stop", () -> !TCPService.serviceRunning);
        Lab.until("the screen to let the bridge go", () -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // Robolectric lists the bind too
        ((EditText) main.findViewById(R.id.editText1)).setText(""); // no port
        // With the port field empty, switching on leaves the switch off and starts no service.
        main.findViewById(R.id.switch1).performClick();
        assertFalse(((Switch) main.findViewById(R.id.switch1)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tcpBridgeTakesPacketsAsTheyComeAndForgetsClientsThatLeave() throws IOException {
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        int port = freePort();
        TCPService bridge = startBridge(main, port);

        // Two clients. Only the first reads the handshake, and the second exists to be closed with
        // a reset.
        try (Socket client = connect(port); Socket resetting = connect(port)) {
            new DataInputStream(client.getInputStream()).readFully(new byte[2]);
            // The handshake echo and two length-prefixed packets, 2,'a','b' and 1,'c', arrive
            // together. The bridge must split them into two TX_PACKET broadcasts in order.
            client.getOutputStream().write(new byte[]{0x55, 0x20, 2, 'a', 'b', 1, 'c'}); // in one write
            Lab.until("both packets towards the mote", () -> txData().size() == 2);
            assertArrayEquals("ab".getBytes(), txData().get(0));
            assertArrayEquals("c".getBytes(), txData().get(1));

            // The resetting socket is counted as a client too before it closes.
            Lab.until("two clients", () -> clients(bridge).size() == 2);
            resetting.setSoLinger(true, 0); // closes with a reset
        }
        // Leaving the try closes both sockets, one normally and one with a reset, and the bridge's
        // client map must then become empty.
        Lab.until("the bridge to forget both clients", () -> clients(bridge).isEmpty());

        ((Switch) main.findViewById(R.id.switch1)).performClick();
        Lab.until("the bridge to stop", () -> !TCPService.serviceRunning);
    }

    @Test
    public void providerPipesReadAndWriteTheMote() throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two readers on the same mote: the "payload" pipe yields only AM payload bytes, and the
        // "io" pipe yields the whole AM packet.
        InputStream payloads = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(pipe("payload"), "r"));
        InputStream raw = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(pipe("io"), "r"));
        mote.send(frame(new byte[]{5, 6, 7}, 7));
        // A 3-byte payload gives 3 bytes in the payload pipe and 11 in the raw pipe, so the AM
        // packet adds 8 bytes around the payload.
        Lab.until("the packet in both pipes", () -> available(payloads) == 3 && available(raw) == 11);
        assertArrayEquals(new byte[]{5, 6, 7}, payloads.readNBytes(3));
        assertArrayEquals(AMPacket.pack(new byte[]{5, 6, 7}, (short) 0xFFFF, (short) 7, (byte) 0x22, (byte) 9),
                raw.readNBytes(11));

        // The wait stays inside the try, so the pipe is still open while the bytes travel to the
        // mote. The mote receives them framed as SerialComms and AM.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(pipe("payload"), "w"))) {
            out.write(new byte[]{9, 8});
            Lab.until("the payload at the mote", () -> mote.received().length > 0);
        }
        assertArrayEquals(new byte[]{9, 8}, payloadAtMote(mote.received()));
        // The length of that first frame, used to find the bytes that come after it.
        int framed = mote.received().length;

        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(pipe("io"), "w"))) {
            out.write(new byte[]{0x11, 0x22});
            // Bytes written to "io" go to the mote unframed, so exactly two bytes are appended
            // after the frame.
            Lab.until("the raw bytes at the mote", () -> mote.received().length == framed + 2);
        }
        byte[] received = mote.received();
        assertArrayEquals(new byte[]{0x11, 0x22}, Arrays.copyOfRange(received, framed, framed + 2));
    }

    private static Uri pipe(String resource) {
        // The URI is CONTENT_URI/mote/<serial>/<resource>, with resource "payload" or "io".
        return Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + Lab.SERIAL + "/" + resource);
    }

    /** The AM payload of the first SerialComms frame the mote got. */
    private static byte[] payloadAtMote(byte[] received) {
        // Parses from the start of the buffer, so only the first frame counts even if more
        // followed.
        SerialComms frame = SerialComms.unpack(ByteBuffer.wrap(received));
        return AMPacket.unpack(frame.getPayload()).getPayload();
    }

    /** Opens the bridge screen and switches the bridge on at a port, until it listens. */
    private static TCPService startBridge(MainActivity main, int port) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_tcp, 0);
        // Sets the port in the field before clicking the switch, takes the first service requested
        // by the click, and waits until its running flag is set.
        Lab.until("the bridge screen", () -> main.findViewById(R.id.switch1) != null);
        ((EditText) main.findViewById(R.id.editText1)).setText(String.valueOf(port));
        main.findViewById(R.id.switch1).performClick();
        TCPService bridge = (TCPService) AndroidHost.startRequestedServices().get(0);
        Lab.until("the bridge to listen", () -> TCPService.serviceRunning);
        return bridge;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. Closing the socket releases the port for the bridge
        // to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The bridge's own client flag: it forwards mote packets only once it has the handshake. */
    private static boolean handshakeTaken(TCPService bridge) {
        // True as soon as any one client has taken the handshake.
        return clients(bridge).values().stream().anyMatch(client -> ReflectionHelpers.<Boolean>getField(client, "handshake"));
    }

    /** The bridge's clients, as it keeps them. */
    private static Map<?, ?> clients(TCPService bridge) {
        // The bridge's private "sockets" map. Only its size and values are used here.
        return ReflectionHelpers.getField(bridge, "sockets");
    }

    /** The data of each TX_PACKET broadcast so far. */
    private static List<byte[]> txData() {
        List<byte[]> data = new ArrayList<>();
        for (Intent intent : Lab.broadcasts()) {
            // TX_PACKET broadcasts carry the outgoing bytes in the "Data" extra, collected in
            // broadcast order.
            if (LabConstants.BROADCAST_TX_PACKET.equals(intent.getAction())) data.add(intent.getByteArrayExtra("Data"));
        }
        return data;
    }

    private static Socket connect(int port) {
        Socket[] socket = new Socket[1];
        // Retries until a connection succeeds, because the bridge may not accept yet. A failed
        // attempt returns false and Lab.until tries again.
        Lab.until("a TCP connection", () -> {
            try {
                socket[0] = new Socket(InetAddress.getLoopbackAddress(), port);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return socket[0];
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // Rethrown unchecked so the helper can be used inside Lab.until conditions.
            throw new AssertionError(e);
        }
    }

    private static Intent lastRx() {
        return lastBroadcast(LabConstants.BROADCAST_RX_PACKET);
    }

    private static Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast, or null if there is none.
        Intent last = null;
        for (Intent intent : Lab.broadcasts()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    static String text(MainActivity main, int id) {
        TextView view = main.findViewById(id);
        // Null when the view is absent, as before a screen switch. Conditions that compare a
        // literal with equals then stay false instead of throwing.
        return view == null ? null : view.getText().toString();
    }

    private static Map<String, String> spyLines(MainActivity main) {
        Map<String, String> lines = new HashMap<>();
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A row without textView2 is skipped, so only key and value lines are collected.
            android.view.View row = list.getAdapter().getView(i, null, list); // the rows the list scrolls to
            TextView key = row.findViewById(R.id.textView);
            TextView value = row.findViewById(R.id.textView2);
            if (value != null) lines.put(key.getText().toString(), value.getText().toString());
        }
        return lines;
    }
}
