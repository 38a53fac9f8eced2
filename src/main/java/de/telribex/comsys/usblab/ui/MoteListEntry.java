/*
 * Mutable record for one row of the mote list, filled by MoteListAdapter; the two-argument
 * constructor builds a connected entry from serial and alias alone, with id -1, empty text fields
 * and bslMode false.
 */
package de.telribex.comsys.usblab.ui;

/**
 * Container class for storing data for ListAdapter in mote list view
 */

// TODO: Assign appropriate fields
public class MoteListEntry {
    public long id;
    public String serial;
    public String alias;
    public String lastImage;
    public String nodeId;
    public String info;
    public boolean connected;
    public boolean bslMode;

    /**
     * The Boolean connected argument is unboxed into the field, so passing null throws
     * NullPointerException.
     */
    public MoteListEntry(long id, String serial, String alias, String lastImage, String nodeId, String info, Boolean connected, boolean bslMode){
        this.id = id;
        this.serial = serial;
        this.alias = alias;
        this.lastImage = lastImage;
        this.nodeId = nodeId;
        this.info = info;
        this.connected = connected;
        this.bslMode = bslMode;
    }

    public MoteListEntry(String serial, String alias){
        this.id = -1;
        this.serial = serial;
        this.alias = alias;
        this.lastImage = "";
        this.nodeId = "";
        this.info = "";
        this.connected = true;
        this.bslMode = false;
    }

    public void setConnected(Boolean value){
        this.connected = value;
    }
}
