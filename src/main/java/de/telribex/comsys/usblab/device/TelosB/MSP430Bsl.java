/*
 * Static factories that build one BSL command frame each. Every builder sets HDR to 0x80, a
 * command byte, and L1 and L2 to 4 plus the data length. It also fills AL/AH, LL/LH, DATA and ACK,
 * then calls calculateChecksum, so the frame is ready for getBytes. An ACK of 0x90 makes getBytes
 * append a trailing byte, while 0x00 leaves it off. Nothing is kept between calls.
 */
package de.telribex.comsys.usblab.device.TelosB;

/**
 * Class for building MSP430 BSL Frames. This is only a helper class, not a state machine!
 */
public class MSP430Bsl {

    /**
     * Has no inputs, so every call yields identical bytes.
     */
    public static MSP430Frame buildMassErase() {
        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte) 0x80;
        frame.CMD = (byte) 0x18;
        frame.L1 = 0x04;
        frame.L2 = 0x04;
        frame.AL = 0x00;
        frame.AH = (byte) 0xFF;
        frame.LL = 0x06;
        frame.LH = (byte) 0xA5;
        frame.DATA = new byte [0];
        frame.ACK = (byte) 0x90;
        frame.calculateChecksum();
        return frame;
    }

    public static MSP430Frame buildLoadPC(byte addrH, byte addrL) {
        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte) 0x80;
        frame.CMD = (byte) 0x1A;
        frame.L1 = 0x04;
        frame.L2 = 0x04;
        frame.AL = addrL;
        frame.AH = addrH;
        frame.LL = 0x00;
        frame.LH = 0x00;
        frame.DATA = new byte [0];
        frame.ACK = (byte) 0x90;
        frame.calculateChecksum();
        return frame;
    }

    public static MSP430Frame buildTXBSLVersion() {
        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte) 0x80;
        frame.CMD = (byte) 0x1E;
        frame.L1 = 0x04;
        frame.L2 = 0x04;
        frame.AL = 0x00;
        frame.AH = 0x00;
        frame.LL = 0x00;
        frame.LH = 0x00;
        frame.DATA = new byte [0];
        // no ACK byte is sent with this frame
        frame.ACK = 0x00;
        frame.calculateChecksum();
        return frame;
    }

    /**
     * Builds a BSL frame instructing the remote to set the baudrate to the specified rate.
     * @param baudrate Baudrate, will throw IllegalArgumentException for unsupported baudrates
     * @return the set baudrate frame
     */
    public static MSP430Frame buildSetBaudrate(int baudrate) {
        // The frame is allocated before the check, but any rate other than 38400, such as 9600,
        // throws before a frame is returned.
        MSP430Frame frame = new MSP430Frame();
        if(baudrate != 38400) {
            throw new IllegalArgumentException("Baudrate not supported; use 38400.");
        } else {
            frame.HDR = (byte) 0x80;
            frame.CMD = (byte) 0x20;
            frame.L1  = 0x04;
            frame.L2  = 0x04;
            frame.AL  = (byte)0xE0;
            frame.AH  = (byte)0x87;
            frame.LL  = 0x02;
            frame.LH  = 0x00;
            frame.DATA = new byte[0];
            frame.ACK = (byte) 0x90;
        }
        frame.calculateChecksum();
        return frame;
    }


    /**
     * Exactly 32 bytes are required, giving L1 and L2 of 0x24, which is 32 plus 4; a null password
     * fails at the length check.
     */
    public static MSP430Frame buildRXPassword(byte [] password) {
        if(password.length != 32) {
            throw new IllegalArgumentException("Password must have length 32.");
        }

        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte)0x80;
        frame.CMD = (byte)0x10;
        frame.L1 = (byte)0x24;
        frame.L2 = (byte)0x24;
        frame.AL = 0x00;
        frame.AH = 0x00;
        frame.LL = 0x00;
        frame.LH = 0x00;
        frame.DATA = password;
        frame.ACK = (byte)0x90;
        frame.calculateChecksum();
        return frame;
    }

    public static MSP430Frame buildRXData(byte [] data, byte addrH, byte addrL) {
        // The 250 cap keeps L1, which is the data length plus 4, within one unsigned byte: 250
        // gives 254 (0xFE). Odd lengths are rejected because the checksum alternates over byte
        // pairs.
        if(data.length > 250) {
            throw new IllegalArgumentException("Maximum data length is 250");
        }
        if(data.length % 2 > 0) {
            throw new IllegalArgumentException("Data length must be even");
        }

        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte)0x80;
        frame.CMD = (byte)0x12;
        // For 20 bytes, L1 and L2 become 24 (0x18) and LL becomes 20 (0x14), with LH fixed at 0;
        // empty data gives an L1 of 4 and an LL of 0.
        frame.L1 = (byte)(data.length + 4);
        frame.L2 = frame.L1;
        frame.AL = addrL;
        frame.AH = addrH;
        frame.LL = (byte)(data.length);
        frame.LH = (byte)0x00;
        // The caller's array is stored, not copied, so changing it afterwards alters the output of
        // getBytes without updating the checksum.
        frame.DATA = data;
        frame.ACK = (byte)0x90;
        // The checksum covers the header fields and DATA, so it runs last; any field changed
        // afterwards leaves CKL and CKH stale.
        frame.calculateChecksum();
        return frame;
    }

    /**
     * The length is a single byte placed in LL, so LH stays 0; an ACK of 0 leaves the trailing
     * byte off, as with the version request.
     */
    public static MSP430Frame buildTXData(byte addrH, byte addrL, byte len) {
        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte)0x80;
        frame.CMD = (byte)0x14;
        frame.L1 = (byte)0x04;
        frame.L2 = frame.L1;
        frame.AL = addrL;
        frame.AH = addrH;
        frame.LL = len;
        frame.LH = (byte)0x00;
        frame.DATA = new byte[0];
        frame.ACK = (byte)0x00;
        frame.calculateChecksum();
        return frame;
    }

    public static MSP430Frame buildEraseCheck(byte addrH, byte addrL, byte lenH, byte lenL){
        MSP430Frame frame = new MSP430Frame();
        frame.HDR = (byte)0x80;
        frame.CMD = (byte)0x1C;
        frame.L1 = (byte)0x04;
        frame.L2 = frame.L1;
        frame.AL = addrL;
        frame.AH = addrH;
        frame.LL = lenL;
        frame.LH = lenH;
        frame.DATA = new byte[0];
        frame.ACK = (byte)0x90;
        frame.calculateChecksum();
        return frame;
    }

}
