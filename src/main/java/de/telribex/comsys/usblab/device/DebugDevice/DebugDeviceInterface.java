/*
 * Implements DeviceInterface without any USB traffic. connect makes a fresh pair of in-memory
 * byte-buffer streams and marks the link connected. write only logs the bytes as hex, tagged with
 * the serial. read logs and returns the same five bytes on every call. getInputStream and
 * getOutputStream throw IllegalStateException until connect has run, so a Device wrapping this
 * object must connect before initializeProtocols. It matches no UsbDevice, never reports
 * bootloader mode and offers no programmer.
 */
package de.telribex.comsys.usblab.device.DebugDevice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.telribex.comsys.usblab.device.DeviceInterface;
import de.telribex.comsys.usblab.device.ProgrammerInterface;
import de.telribex.comsys.usblab.io.ByteBufferInputStream;
import de.telribex.comsys.usblab.io.ByteBufferOutputStream;
import de.telribex.comsys.usblab.util.ByteConverter;

import java.io.InputStream;
import java.io.OutputStream;

public class DebugDeviceInterface implements DeviceInterface {

    private static final String LOG_LABEL = "DebugDevice";

    private ByteBufferInputStream inputStream;
    private ByteBufferOutputStream outputStream;
    private String serial = "DEBUG";

    private boolean connected = false;


    public DebugDeviceInterface(String serial) {
        this.serial =  serial;
    }

    private void startDeviceThread() {

    }

    /**
     * Both arguments are ignored. Each call replaces both streams, so data held in earlier streams
     * can no longer be reached through the getters.
     */
    public void connect(UsbDevice usbDevice, Context context) {
        Log.d(LOG_LABEL, "Setting up DebugDevice connection...");
        inputStream = new ByteBufferInputStream();
        outputStream = new ByteBufferOutputStream();

        connected = true;

        startDeviceThread();
    }

    @Override
    public void disconnect() {
        // Only clears the flag; the streams stay set, so the getters keep returning them after
        // disconnect.
        connected = false;
    }

    @Override
    public void setBootloaderMode() {

    }

    @Override
    public void reset() {
        Log.d(LOG_LABEL, "Reset");
    }

    /**
     * maxTime is ignored, and the result is true for any input.
     */
    @Override
    public boolean write(byte[] bytes, int maxTime){
        Log.d(LOG_LABEL, serial + " TX  " + ByteConverter.GetHexString(bytes));
        return true;
    }

    @Override
    public byte[] read(int maxTime) {
        // A new array is built on each call, so a caller may change it without affecting later
        // reads.
        byte [] bytes = {0x10,0x11,0x12, 0x13, 0x14};
        Log.d(LOG_LABEL, serial + " RX  " + ByteConverter.GetHexString(bytes));
        return bytes;
    }

    public @NonNull OutputStream getOutputStream() {
        if(outputStream != null) {
            return outputStream;
        }
        throw new IllegalStateException("Device has not been initialized properly!");
    }

    public @NonNull InputStream getInputStream() {
        if(inputStream != null) {
            return inputStream;
        }
        throw new IllegalStateException("Device has not been initialized properly!");
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false, so USB device matching never picks this interface.
     */
    @Override
    public boolean isThisUsbDevice(UsbDevice usbDevice) {
        return false;
    }

    public String getSerial() {
        return serial;
    }

    @Override
    public boolean isBootloaderMode() {
        return false;
    }

    @Override
    public @Nullable ProgrammerInterface getProgrammer() {
        return null;
    }
}
