/*
 * Holds the fields of one program header, each starting at -1 to mean unset. hasNoNullAttribute is
 * true only when all eight fields hold a value other than -1.
 */
package de.telribex.comsys.usblab.binloader;

public class ProgramHeader {
    long type = -1;
    long offset = -1;
    long virtualAddress = -1;
    long physicalAddress = -1;
    long fileSize = -1;
    long memorySize = -1;
    long flags = -1;
    long alignment = -1;

    public boolean hasNoNullAttribute() {
        return (type != -1
                && offset != -1
                && virtualAddress != -1
                && physicalAddress != -1
                && fileSize != -1
                && memorySize != -1
                && flags != -1
                && alignment != -1);
    }
}
