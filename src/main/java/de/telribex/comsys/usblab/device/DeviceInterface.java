/*
 * Contract for a device link. It is connected with a UsbDevice and Context, then exchanges bytes
 * either through its streams or through write and read with a time limit. It also answers
 * identity, bootloader-state and programmer queries.
 */
package de.telribex.comsys.usblab.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

public interface DeviceInterface {

    void connect(UsbDevice usbDevice, Context context);
    
    void setBootloaderMode();

    void reset();

    void disconnect();

    @NonNull OutputStream getOutputStream();

    @NonNull InputStream getInputStream();

    boolean isConnected();

    boolean isThisUsbDevice(UsbDevice usbDevice);

    String getSerial();

    boolean isBootloaderMode();

    @Nullable ProgrammerInterface getProgrammer();

    boolean write(byte[] bytes, int maxTime);

    byte [] read(int maxTime);
}
