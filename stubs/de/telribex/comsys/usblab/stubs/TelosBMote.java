/*
 * Stand-in for a TelosB mote on USB (a device: not rebuilt, only answered as the app expects).
 * It is the UsbDeviceConnection that UsbManager.openDevice hands out for the mote's UsbDevice:
 * the FTDI side accepts every control transfer and puts its two status bytes before each IN
 * transfer; the MSP430 bootloader side answers a sync byte and each valid BSL frame with 0x90,
 * keeps a flash memory (mass erase, RX data) and keeps everything else the app sends in order.
 */
package de.telribex.comsys.usblab.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class TelosBMote extends UsbDeviceConnection {
    private static final byte BSL_HEADER = (byte) 0x80;
    private static final byte BSL_ACK = (byte) 0x90;
    private static final byte CMD_RX_DATA = 0x12;
    private static final byte CMD_MASS_ERASE = 0x18;
    private static final int MAX_WAIT_MS = 5;

    private final String serial;
    private final UsbDevice device;
    private final byte[] flash = new byte[0x10000];
    private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private boolean closed = false;

    private TelosBMote(UsbDevice device, String serial) {
        super(device);
        this.device = device;
        this.serial = serial;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Plugs a mote in: it is listed by UsbManager, and openDevice opens this stand-in. */
    public static TelosBMote plug(Context context, String serial) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xff, 0xff, 0xff);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "Tmote Sky", "6.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        TelosBMote mote = new TelosBMote(device, serial);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        ShadowMoteUsbManager.register(device, mote);
        return mote;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** Queues the mote's own traffic for the host. */
    public synchronized void send(byte[] bytes) {
        for (byte b : bytes) {
            toHost.add(b);
        }
        notifyAll();
    }

    /** Everything the app sent that was neither a sync nor a BSL frame, in order. */
    public synchronized byte[] received() {
        return fromHost.toByteArray();
    }

    public synchronized byte readFlash(int address) {
        return flash[address & 0xFFFF];
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return closed ? -1 : 0;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        if (toHost.isEmpty()) {
            try {
                wait(timeout > 0 ? Math.min(timeout, MAX_WAIT_MS) : MAX_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // FTDI modem and line status come first in every IN transfer
        buffer[offset] = 0x01;
        buffer[offset + 1] = 0x60;
        int count = 2;
        while (count < length && !toHost.isEmpty()) {
            buffer[offset + count++] = toHost.poll();
        }
        return count;
    }

    private void fromHost(byte[] bytes) {
        if (bytes.length == 1 && bytes[0] == BSL_HEADER) {
            send(new byte[]{BSL_ACK});
        } else if (isBslFrame(bytes)) {
            runBslCommand(bytes);
            send(new byte[]{BSL_ACK});
        } else {
            fromHost.write(bytes, 0, bytes.length);
        }
    }

    /** 0x80 CMD L1 L2 AL AH LL LH data CKL CKH, maybe followed by the ACK byte the app appends. */
    private static boolean isBslFrame(byte[] bytes) {
        if (bytes.length < 10 || bytes[0] != BSL_HEADER || bytes[2] != bytes[3]) {
            return false;
        }
        int frameLength = 4 + (bytes[2] & 0xFF) + 2;
        if (bytes.length != frameLength && !(bytes.length == frameLength + 1 && bytes[frameLength] == BSL_ACK)) {
            return false;
        }
        int low = 0;
        int high = 0;
        for (int i = 0; i < frameLength - 2; i += 2) {
            low ^= bytes[i];
            high ^= bytes[i + 1];
        }
        return (byte) ~low == bytes[frameLength - 2] && (byte) ~high == bytes[frameLength - 1];
    }

    private void runBslCommand(byte[] frame) {
        if (frame[1] == CMD_MASS_ERASE) {
            Arrays.fill(flash, (byte) 0xFF);
        } else if (frame[1] == CMD_RX_DATA) {
            int address = ((frame[5] & 0xFF) << 8) | (frame[4] & 0xFF);
            int count = frame[6] & 0xFF;
            for (int i = 0; i < count; i++) {
                flash[(address + i) & 0xFFFF] = frame[8 + i];
            }
        }
    }
}
