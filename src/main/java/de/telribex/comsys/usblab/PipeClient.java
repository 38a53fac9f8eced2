/*
 * Holds one pipe end for a device serial and wraps its descriptor in a single stream whose
 * direction is chosen at construction.
 */
package de.telribex.comsys.usblab;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PipeClient {


    public String targetDevice;
    public boolean input;
    public FileDescriptor pipe;
    public FileInputStream inputStream;
    public FileOutputStream outputStream;
    public boolean isActive;

    public boolean useDefaultProtocolStack;

    public PipeClient(String serialNumber, FileDescriptor fd, boolean direction){
        targetDevice = serialNumber;
        pipe = fd;
        input = direction;
        // True creates only outputStream and false creates only inputStream; the other stays null,
        // and isActive starts false.
        if(direction){
            outputStream = new FileOutputStream(fd);
        } else {
            inputStream = new FileInputStream(fd);
        }
        isActive = false;
    }
}
