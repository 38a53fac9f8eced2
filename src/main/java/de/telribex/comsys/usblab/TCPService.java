/*
 * Runs a non-blocking TCP server on the IntentService worker thread and bridges its clients to
 * broadcasts. start binds the requested port, goes foreground and registers an RX_PACKET receiver.
 * It then loops on a selector: it accepts clients, sends each one a two-byte handshake, waits for
 * the same two bytes back, and splits later input into length-prefixed packets, each rebroadcast
 * as TX_PACKET. The receiver runs on the main thread, frames each RX_PACKET payload and writes it
 * to every client that has completed the handshake. The sockets map is the state both threads
 * share. stopService ends the loop, after which the channels, the selector and the receiver are
 * released.
 */
package de.telribex.comsys.usblab;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPService extends IntentService {

    /**
     * Volatile so that a clear made by stopService on another thread is seen by the loop, which
     * rechecks it at least every 100 ms.
     */
    public static volatile boolean serviceRunning = false;

    private final IBinder serviceBinder = new TCPBinder();

    private BroadcastReceiver rxReceiver;
    private NotificationCompat.Builder notificationBuilder;

    private ServerSocketChannel channel;
    private Selector selector;
    // Read by the RX receiver on the main thread while this service's thread adds and removes
    private ConcurrentHashMap<SocketChannel, ClientInfo> sockets;

    private class ClientInfo {
        public boolean handshake = false;
        // What the client sent that is not yet a whole handshake or packet
        public ByteBuffer buffer;

        public ClientInfo(int bufferSize) {
            buffer = ByteBuffer.allocate(bufferSize);
        }
    }

    public class TCPBinder extends Binder {
        public TCPService getService() {
            return TCPService.this;
        }
    }

    public TCPService() {
        super("TCP Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        start(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    private void start(Intent intent) {
        // Uses port 5900 when the intent carries no "Port" extra.
        int port = intent.getIntExtra("Port", 5900);
        serviceRunning = true;

        try {

            // Created before anything that can fail, so the teardown loop over the clients never
            // meets a null map.
            sockets = new ConcurrentHashMap<SocketChannel, ClientInfo>();

            selector = SelectorProvider.provider().openSelector();
            channel = ServerSocketChannel.open();
            channel.configureBlocking(false);
            channel.socket().bind(new InetSocketAddress(port));
            channel.register(selector, SelectionKey.OP_ACCEPT);

            Log.d("TCPService", "Server listening on port " + port);

        } catch (Exception e) {
            // Clearing the flag skips the select loop, but the notification and receiver below are
            // still set up and then torn down at the end.
            Log.d("TCPService", "ERROR: " + e.getMessage());
            serviceRunning = false;
        }


        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPending = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("TCP Bridge")
                .setContentText("Port " + port)
                .setSmallIcon(R.drawable.ic_launcher_bridge)
                .setContentIntent(resultPending);
        Notification serviceNotification = notificationBuilder.build();
        startForeground(LabConstants.NOTIFICATION_TCP_SERVICE, serviceNotification);
        StartBroadcastReceiver();

        while (serviceRunning) {
            // Wait for an event on one of the registered channels
            try {
                // The timeout lets the loop recheck serviceRunning even when no client sends
                // anything.
                selector.select(100);

                // Iterate over the set of keys for which events are available
                Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();

                while (selectedKeys.hasNext()) {
                    SelectionKey key = selectedKeys.next();
                    // A handled key must leave the selected set, or the next select would report
                    // the same event again.
                    selectedKeys.remove();

                    if (key.isAcceptable()) {
                        // Accept the new connection
                        SocketChannel channel = ((ServerSocketChannel)key.channel()).accept();
                        channel.configureBlocking(false);
                        channel.register(selector, SelectionKey.OP_READ);
                        // Each client's buffer collects partial handshakes and packets between
                        // reads; its size comes from the socket's send buffer size.
                        sockets.put(channel, new ClientInfo(channel.socket().getSendBufferSize()));

                        // Send handshake
                        ByteBuffer hsbuffer = ByteBuffer.allocate(2);
                        hsbuffer.put((byte)0x55);
                        hsbuffer.put((byte)0x20);
                        hsbuffer.flip();
                        channel.write(hsbuffer);
                        Log.d("TCPService", "New Client connected. Handshake sent.");
                    }
                    if (key.isReadable()) {
                        // Extract data
                        SocketChannel channel = (SocketChannel)key.channel();
                        ClientInfo client = sockets.get(channel);
                        ByteBuffer buffer = client.buffer;
                        int rx;
                        try {
                            // Appends after any leftover bytes that compact moved to the front on
                            // the previous pass.
                            rx = channel.read(buffer);
                        } catch (IOException e) {
                            rx = -1; // a reset connection ends as a closed one does
                        }
                        if (rx < 0) {
                            // The client has gone: closing its channel also cancels its key
                            Log.d("TCPService", "Client disconnected.");
                            sockets.remove(channel);
                            channel.close();
                            continue;
                        }
                        // Switches the buffer from filling to reading, starting at the oldest
                        // unread byte.
                        buffer.flip();
                        if (!client.handshake) {
                            // Receive handshake
                            if (buffer.remaining() >= 2) {
                                byte[] hsbuffer = new byte[2];
                                buffer.get(hsbuffer);
                                if (hsbuffer[0] == 0x55 && hsbuffer[1] == 0x20) {
                                    Log.d("TCPService", "Got handshake. Connection established.");
                                    client.handshake = true;
                                }

                            }
                        }
                        // One read can hold the handshake and several packets, or a part of one
                        if (client.handshake) {
                            while (buffer.hasRemaining()) {
                                // Extract Data from Packet: [Length][Data1][Data2]...
                                int length = buffer.get() & 0xFF;
                                if (length > buffer.remaining()) {
                                    Log.d("TCPService", "Incomplete packet: expected " + length + " bytes, got " + buffer.remaining());
                                    // Kept, with its length byte, until the rest arrives
                                    buffer.position(buffer.position() - 1);
                                    break;
                                }
                                Log.d("TCPService", "TCP -> USB   " + length + " bytes");
                                byte[] data = new byte[length];
                                buffer.get(data);
                                // Send to USB direction
                                Intent localIntent = new Intent("de.telribex.comsys.usblab.TX_PACKET");
                                localIntent.putExtra("Data", data);
                                sendBroadcast(localIntent);
                            }
                        }
                        // Moves the unread bytes to the front and readies the buffer for the next
                        // read.
                        buffer.compact();
                    }
                }
            } catch (Exception ex) {
                // An exception ends only the current pass; the loop keeps serving while
                // serviceRunning is set.
                ex.printStackTrace();
            }

        }

        // Stop
        try {
            if (channel != null) {
                channel.close();
            }
            // The clients and the selector end with the server channel
            for (SocketChannel socket : sockets.keySet()) {
                // Clients still in the map are closed one by one here.
                socket.close();
            }
            if (selector != null) {
                selector.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Done after the loop so that no more RX packets reach clients once they are closed.
        StopBroadcastReceiver();
        stopForeground(true);
        serviceRunning = false;
        Log.d("TCPService", "TCP bridge down");
    }


    private void StartBroadcastReceiver() {
        rxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Lets the socket writes below run on the main thread, where StrictMode would
                // otherwise reject network calls.
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // USB data arrives under "Payload", unlike the "Data" extra that outgoing TX
                // broadcasts carry.
                byte[] data = intent.getByteArrayExtra("Payload");

                // Create packet: [Length][Data1][Data2]...
                ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
                // The packet is one length byte followed by the payload, the same format the
                // reading loop expects from clients.
                buffer.put((byte)data.length);
                buffer.put(data);
                buffer.flip();

                Log.d("TCPService", "USB -> TCP   " + data.length + " bytes");

                // Each client is taken with its info: the service thread may drop it meanwhile
                Iterator<Map.Entry<SocketChannel, ClientInfo>> itr = sockets.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<SocketChannel, ClientInfo> client = itr.next();
                    SocketChannel socket = client.getKey();
                    // Clients that have not yet returned the handshake receive nothing.
                    if (client.getValue().handshake) {
                        try {
                            // Each client gets its own view of the packet
                            socket.write(buffer.duplicate());
                        } catch (IOException e) {
                            // A failed write drops the client; the concurrent map allows removal
                            // through its iterator while the service thread uses it.
                            itr.remove();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("de.telribex.comsys.usblab.RX_PACKET");
        // Only apps that hold the permission (signed like this one) reach the TCP clients.
        registerReceiver(rxReceiver, intentFilter, LabConstants.PERMISSION_PACKETS, null);
    }

    private void StopBroadcastReceiver() {
        unregisterReceiver(rxReceiver);
    }

    private boolean transmitTCP(SocketChannel channel, byte[] data) {
        // One length byte can describe at most 255 payload bytes, so longer data is refused with
        // an exception.
        if (data.length > 255) {
            throw new IllegalArgumentException("Payload length must not exceed 255 bytes.");
        }

        // Create packet: [Length][Data1][Data2]...
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
        buffer.put((byte)data.length);
        buffer.put(data);
        buffer.flip();

        try {
            // Returns false instead of throwing when the write fails.
            channel.write(buffer);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private boolean transmitTCP(SocketChannel channel, ByteBuffer data) {


        // The payload is every byte between the buffer's position and its limit; putting it below
        // consumes them from the caller's buffer.
        int length = data.remaining();

        if (length > 255) {
            throw new IllegalArgumentException("Payload length must not exceed 255 bytes.");
        }

        // Create packet: [Length][Data1][Data2]...
        ByteBuffer buffer = ByteBuffer.allocate(length + 1);
        buffer.put((byte)length);
        buffer.put(data);
        buffer.flip();

        Log.d("TCPService", "USB -> TCP   " + length + " bytes");

        try {
            channel.write(buffer);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void stopService() {
        // The select loop sees the cleared flag within about one select timeout, then runs the
        // teardown.
        serviceRunning = false;
    }


}
