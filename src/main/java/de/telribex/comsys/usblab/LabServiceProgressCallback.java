/*
 * Relays programmer progress and results to the running LabService, using the static instance and
 * looking the device up by serial on each call. Reports are dropped when no service has been
 * created or when the device is no longer connected.
 */
package de.telribex.comsys.usblab;

import de.telribex.comsys.usblab.device.Device;
import de.telribex.comsys.usblab.device.ProgressCallbackInterface;

import java.io.Serializable;

public class LabServiceProgressCallback implements ProgressCallbackInterface, Serializable {
    private String targetSerial;

    public LabServiceProgressCallback(String targetSerial) {
        this.targetSerial = targetSerial;
    }

    @Override
    public void updateProgress(int progress, int max) {
        LabService labService = LabService.getInstance();
        if(labService != null) {
            Device targetDevice = labService.getConnectedDevice(targetSerial);
            if (targetDevice != null) {
                targetDevice.setFlashProgress(progress * 100 / max);
                labService.notifyContentObservers(targetDevice);
            }
        }
    }

    @Override
    public void finish(boolean success) {
        LabService labService = LabService.getInstance();
        if(labService != null) {
            Device targetDevice = labService.getConnectedDevice(targetSerial);
            if(targetDevice != null) {
                targetDevice.setFlashResult(success);
                targetDevice.setFlashProgress(100);
                labService.notifyContentObservers(targetDevice);
                labService.broadcastProgrammerFinished(targetDevice, success);
            }
        }
    }
}
