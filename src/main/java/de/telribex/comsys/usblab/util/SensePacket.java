/*
 * Holds one node's packet: node and packet ids plus a 3×3 grid of readings, with one row per
 * sequence slot.
 */
package de.telribex.comsys.usblab.util;

public class SensePacket {

    public short NodeID;
    public short PacketID;

    /* Array/Data order: [PacketNo][TEMP,Humidity,Light] */
    public short[][] Readings;


    public SensePacket(short NodeID, short PacketID){
        this.NodeID = NodeID;
        this.PacketID = PacketID;
        this.Readings = new short[3][3];
    }

    /**
     * Fills row seq with temperature, humidity and light; seq must be 0 to 2 or the array access
     * throws.
     */
    public void Put(int seq, short temp, short hum, short light){
        Readings[seq][0] = temp;
        Readings[seq][1] = hum;
        Readings[seq][2] = light;
    }
}
