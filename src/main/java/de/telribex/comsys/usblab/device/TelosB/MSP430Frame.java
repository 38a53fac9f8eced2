package de.telribex.comsys.usblab.device.TelosB;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Bootloader Serial Interface (BSL) frame (UART version).
 *
 * Frame format (byte oriented):
 *
 * | HDR (1B) | CMD (1B) | L1 (1B) | L2 (1B) | AL (1B) | AH (1B) | LL (1B) | LH (1B) |
 * | DATA (Nx2B) | CKL (1B) | CKH (1B) | ACK (0 or 1B) |
 *
 */
public class MSP430Frame {
    public byte HDR; // header
    public byte CMD; // command
    public byte L1; // length 1
    public byte L2; // length 2
    public byte AL; // address low
    public byte AH; // address high
    public byte LL; // length low
    public byte LH; // length high
    public byte [] DATA; // data
    public byte CKL; // check sum low
    public byte CKH; // check sum high

    /**
     * optional ACK byte, left out of the frame when 0
     */
    public byte ACK;


    public MSP430Frame() {
    }

    /**
     * Call only after every field, DATA included, is set; later changes leave a stale checksum,
     * and a null DATA throws. Even-position bytes XOR into CKL, odd ones into CKH, then both are
     * inverted. For mass erase: CKL = ~(80^04^00^06) = 0x7D and CKH = ~(18^04^FF^A5) = 0xB9.
     */
    public void calculateChecksum() {
        this.CKL = (byte) (HDR ^ L1 ^ AL ^ LL);
        this.CKH = (byte) (CMD ^ L2 ^ AH ^ LH);
        for(int i = 0; i < this.DATA.length; i++) {
            if (i % 2 > 0) {
                this.CKH ^= DATA[i];
            } else {
                this.CKL ^= DATA[i];
            }
        }
        // invert
        this.CKL ^= 0xFF;
        this.CKH ^= 0xFF;
    }

    /**
     * The result is 10 + DATA.length bytes, plus one if ACK is nonzero; mass erase gives 11. The
     * 256-byte floor only sizes the buffer, and flip trims the output to what was written.
     */
    public byte [] getBytes() {
        // 8 header bytes, data, 2 checksum bytes and an optional ACK byte
        ByteBuffer bb = ByteBuffer.allocate(Math.max(256, DATA.length + 11));
        bb.put(HDR);
        bb.put(CMD);
        bb.put(L1);
        bb.put(L2);
        bb.put(AL);
        bb.put(AH);
        bb.put(LL);
        bb.put(LH);
        bb.put(DATA);
        bb.put(CKL);
        bb.put(CKH);
        if(ACK != (byte) 0x00) {
            bb.put(ACK);
        }
        ((Buffer) bb).flip();
        byte [] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }
}
