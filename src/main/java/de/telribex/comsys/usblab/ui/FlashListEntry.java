/*
 * Holds one mote's serial and alias, with a status text that starts empty and a progress that
 * starts at 0; the setters replace them.
 */
package de.telribex.comsys.usblab.ui;

/**
 * Container class for one mote in the flash list.
 */
public class FlashListEntry {
    public String serial;
    public String alias;
    public String status = "";
    public int progress = 0;

    public FlashListEntry(String serial, String alias) {
        this.serial = serial;
        this.alias = alias;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
