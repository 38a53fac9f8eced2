/*
 * Wraps one DeviceInterface and layers protocol filters over its streams. Written packets pass
 * through AMPacketOutputFilter into SerialCommsOutputFilter and then to the interface's output
 * stream. Reads take the interface's input stream through SerialCommsInputFilter and then
 * AMPacketInputFilter. initializeProtocols must run once the interface is connected, and before
 * readPacket, readFrame or either writePacket, which otherwise dereference null filters. The raw
 * write skips both layers. The class also keeps flash progress and result values that are set from
 * outside.
 */
package de.telribex.comsys.usblab.device;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import de.telribex.comsys.usblab.protocols.AMPacket;
import de.telribex.comsys.usblab.protocols.AMPacketInputFilter;
import de.telribex.comsys.usblab.protocols.AMPacketOutputFilter;
import de.telribex.comsys.usblab.protocols.SerialComms;
import de.telribex.comsys.usblab.protocols.SerialCommsInputFilter;
import de.telribex.comsys.usblab.protocols.SerialCommsOutputFilter;

import java.io.IOException;

public class Device {

    private static final String LOG_LABEL = "Device";

    /**
     * Set true only at the end of initializeProtocols; it is package-private, so other classes in
     * this package can read or change it directly.
     */
    boolean isInitialized = false;

    private DeviceInterface deviceInterface;

    private SerialCommsOutputFilter scommOutFilter;
    private SerialCommsInputFilter scommInFilter;
    private AMPacketOutputFilter amOutFilter;
    private AMPacketInputFilter amInFilter;

    private int flashProgress = 0;
    private boolean flashResult = false;

    /**
     * Null is rejected here, so every delegating method can call deviceInterface without a check.
     */
    public Device(DeviceInterface deviceInterface) {
        if (deviceInterface == null) {
            throw new IllegalArgumentException("DeviceInterface is null!");
        }
        this.deviceInterface = deviceInterface;
    }


    public DeviceInterface getDeviceInterface() {
        return deviceInterface;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * If either stream getter throws IllegalStateException, the method stops before isInitialized
     * is set, though the output filters may already be assigned.
     */
    public void initializeProtocols() {

        scommOutFilter = new SerialCommsOutputFilter(deviceInterface.getOutputStream());
        amOutFilter = new AMPacketOutputFilter(scommOutFilter);

        scommInFilter =  new SerialCommsInputFilter(deviceInterface.getInputStream());
        amInFilter = new AMPacketInputFilter(scommInFilter);

        isInitialized = true;
    }

    public AMPacket readPacket() {
        return amInFilter.readAMPacket();
    }

    /**
     * Reads directly from the serial layer, beneath the AM layer that readPacket goes through.
     */
    public SerialComms readFrame() {
        return scommInFilter.readSerialCommsPacket();
    }

    public boolean write(byte[] bytes, int maxTime) {
        return deviceInterface.write(bytes, maxTime);
    }

    /**
     * An IOException from the filter is logged and turned into false rather than thrown.
     */
    public boolean writePacket(byte [] payload) {
        boolean wasOK = true;
        try {
            amOutFilter.write(payload);
        } catch (IOException e) {
            Log.e(LOG_LABEL, "Could not write to out filter!");
            wasOK = false;
        }
        return wasOK;

    }

    public boolean writePacket(byte [] buffer, int offset, int count, short destination, short source, byte group, byte handler) {
        boolean wasOK = true;
        try {
            amOutFilter.write(buffer, offset, count, destination, source, group, handler);
        } catch (IOException e) {
            Log.e(LOG_LABEL, "Could not write to out filter");
            wasOK = false;
        }
        return wasOK;
    }

    public String getSerial() {
        return deviceInterface.getSerial();
    }

    public boolean isThisUsbDevice(UsbDevice usbDevice) {
        return deviceInterface.isThisUsbDevice(usbDevice);
    }

    public boolean isInBootloaderMode() {
        return deviceInterface.isBootloaderMode();
    }

    public ProgrammerInterface getProgrammer() {
        return deviceInterface.getProgrammer();
    }

    /**
     * For example, 130 becomes 100 and -5 becomes 0.
     */
    public void setFlashProgress(int progress) {
        // bound to between 0 and 100
        flashProgress = Math.max(Math.min(progress, 100), 0);
    }

    public int getFlashProgress() {
        return flashProgress;
    }

    public void setFlashResult(boolean result) {
        flashResult = result;
    }

    public boolean getFlashResult() {
        return  flashResult;
    }
}
