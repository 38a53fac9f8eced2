/*
 * Contract for flashing: supply progress callbacks and program records, then start programming.
 */
package de.telribex.comsys.usblab.device;

import de.telribex.comsys.usblab.binloader.Record;

import java.util.ArrayList;

public interface ProgrammerInterface {

    void setProgressCallbacks(ProgressCallbackInterface progressCallbacks);

    void setProgramRecords(ArrayList<Record> records);

    void startProgramming();
}
