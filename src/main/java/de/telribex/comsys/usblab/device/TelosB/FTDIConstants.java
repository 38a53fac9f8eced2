/*
 * Holds FTDI USB control-transfer constants: vendor request codes; reset, flow-control and
 * modem-line values; request-type bytes; parity, stop-bit, data-bit and break settings; modem
 * status bit masks; channel indexes; and per-rate baud codes. The class only declares static final
 * ints and has no methods, so composite values are fixed when the class loads.
 */
package de.telribex.comsys.usblab.device.TelosB;

import android.hardware.usb.UsbConstants;

public final class FTDIConstants {
    /**
     * Zero, so OR-ing it into the request types below leaves them unchanged; being protected, it
     * is visible only within this package.
     */
    protected static final int USB_RECIP_DEVICE = 0x00;

    /*----------------------------------------------------------------
     * FTDI D2xx and SIO chip specific
     *----------------------------------------------------------------*/

    /* Requests */
    public static final int  SIO_RESET_REQUEST   =   0x00;
    public static final int  SIO_SET_MODEM_CTRL_REQUEST  = 0x01;
    public static final int  SIO_SET_FLOW_CTRL_REQUEST   = 0x02;
    public static final int  SIO_SET_BAUDRATE_REQUEST    =  0x03;
    public static final int  SIO_SET_DATA_REQUEST       =   0x04;
    public static final int  SIO_POLL_MODEM_STATUS_REQUEST   =   0x05;
    public static final int  SIO_SET_EVENT_CHAR_REQUEST   =  0x06;
    public static final int  SIO_SET_ERROR_CHAR_REQUEST   =  0x07;
    public static final int  SIO_SET_LATENCY_TIMER_REQUEST=  0x09;
    public static final int  SIO_GET_LATENCY_TIMER_REQUEST =  0x0A;
    public static final int  SIO_SET_BITMODE_REQUEST       =  0x0B;
    public static final int  SIO_READ_PINS_REQUEST =0x0C;
    public static final int  SIO_READ_EEPROM_REQUEST  = 0x90;
    public static final int  SIO_WRITE_EEPROM_REQUEST  = 0x91;
    public static final int  SIO_ERASE_EEPROM_REQUEST =0x92;

    public static final int  SIO_RESET_SIO =0;
    public static final int  SIO_RESET_PURGE_RX =1;
    public static final int  SIO_RESET_PURGE_TX =2;

    public static final int  SIO_DISABLE_FLOW_CTRL =0x0;
    /**
     * 1 << 9 gives 0x0200, so this flag sits in the high byte of a 16-bit value.
     */
    public static final int  SIO_DTR_DSR_HS= (0x1 << 9);

    /**
     * 1 | (1 << 8) gives 0x0101: the low byte carries the DTR level and the high byte equals
     * SIO_SET_DTR_MASK.
     */
    public static final int  SIO_SET_DTR_HIGH = ( 1 | ( SIO_SET_MODEM_CTRL_REQUEST << 8) );
    /**
     * 0 | 0x0100 gives 0x0100, the same high byte with the level bit cleared.
     */
    public static final int  SIO_SET_DTR_LOW  = ( 0 | ( SIO_SET_MODEM_CTRL_REQUEST << 8) );
    public static final int  SIO_SET_DTR_MASK = 0x1;
    /**
     * 2 | (2 << 8) gives 0x0202; the high byte here is the literal 0x2, equal to SIO_SET_RTS_MASK,
     * not a request code.
     */
    public static final int  SIO_SET_RTS_HIGH = ( 2 | ( 0x2 << 8) );
    /**
     * Gives 0x0200, with the RTS level bit cleared.
     */
    public static final int  SIO_SET_RTS_LOW  = ( 0 | ( 0x2 << 8) );
    public static final int  SIO_SET_RTS_MASK = 0x2;

    /**
     * USB_TYPE_VENDOR (0x40) | 0 | USB_DIR_OUT (0x00) gives 0x40.
     */
    public static final int  FTDI_DEVICE_OUT_REQTYPE = (UsbConstants.USB_TYPE_VENDOR
            | USB_RECIP_DEVICE | UsbConstants.USB_DIR_OUT);

    /**
     * 0x40 | 0 | USB_DIR_IN (0x80) gives 0xC0, the same request type with the direction bit set
     * for device-to-host transfers.
     */
    public static final int  FTDI_DEVICE_IN_REQTYPE = (UsbConstants.USB_TYPE_VENDOR | USB_RECIP_DEVICE
            | UsbConstants.USB_DIR_IN);

    /* Parity */
    public static final int  PARITY_NONE =0;
    public static final int  PARITY_ODD = 1;
    public static final int  PARITY_EVEN = 2;

    /* Stop bits */
    public static final int  STOP_BITS_1 = 0;
    public static final int  STOP_BITS_15 =1;
    public static final int  STOP_BITS_2 =2;

    /* Bits per word */
    public static final int DATA_BITS_8 = 8;

    public static final int BREAK_OFF = 0x0;

    /* Modem status bit masks */
/**
 * CTS = Clear to Send
 */
    public static final int MODEM_STATUS_CTS_MSK = (0x1 << 4);

/**
 * DSR = Data Set Ready
 */
    public static final int MODEM_STATUS_DSR_MSK = (0x1 << 5);

/**
 * RI =  Ring Indicator
 */
    public static final int MODEM_STATUS_RI_MSK = (0x1 << 6);

/**
 * RLSD = Receive Line Signal Detect (DCD = Data Carrier Detect)
 */
    public static final int MODEM_STATUS_RLSD_MSK = (0x1 << 7);

/**
 * DR  = Data Ready
 */
    public static final int MODEM_STATUS_DR_MSK = (0x1 << 8);

/**
 * OE  = Overrun Error
 */
    public static final int MODEM_STATUS_OE_MSK = (0x1 << 9);

/**
 * PE  = Parity Error
 */
    public static final int MODEM_STATUS_PE_MSK = (0x1 << 10);

/**
 * FE  = Framing Error
 */
    public static final int MODEM_STATUS_FE_MSK = (0x1 << 11);

/**
 * BI  = Break Interrupt
 */
    public static final int MODEM_STATUS_BI_MSK = (0x1 << 12);

/**
 * THRE = transmitter holding register empty
 */
    public static final int MODEM_STATUS_THRE_MSK = (0x1 << 13);

/**
 * TEMT = transmitter empty
 */
    public static final int MODEM_STATUS_TEMT_MSK = (0x1 << 14);

/**
 * ERFF = Error in RX FIFO
 */
    public static final int MODEM_STATUS_ERFF_MSK = (0x1 << 15);


    /* Channel Index */
    public static final int INTERFACE_ANY               = 0x00;
    /**
     * Channels A to D are numbered 1 to 4, and 0 is kept for any channel.
     */
    public static final int INTERFACE_A                 = 0x01;
    public static final int INTERFACE_B                 = 0x02;
    public static final int INTERFACE_C                 = 0x03;
    public static final int INTERFACE_D                 = 0x04;

    /**
     * These are codes paired with each named rate, not the rates themselves, and they do not rise
     * with the rate (9600 gives 0x4138, 57600 gives 0x34). Choose one by name rather than
     * computing it.
     */
    public static final int FTDI232BM_BAUDRATE_300 =	 0x2710;
    public static final int FTDI232BM_BAUDRATE_600 =    0x1388;
    public static final int FTDI232BM_BAUDRATE_1200 =   0x09C4;
    public static final int FTDI232BM_BAUDRATE_2400 =   0x04E2;
    public static final int FTDI232BM_BAUDRATE_4800 =   0x0271;
    public static final int FTDI232BM_BAUDRATE_9600 =   0x4138;
    public static final int FTDI232BM_BAUDRATE_19200 =  0x809C;
    public static final int FTDI232BM_BAUDRATE_38400 =  0xC04E;
    public static final int FTDI232BM_BAUDRATE_57600 =  0x34;
    public static final int FTDI232BM_BAUDRATE_115200 =  0x1A;
    public static final int FTDI232BM_BAUDRATE_230400 =  0x000D;
    public static final int FTDI232BM_BAUDRATE_460800 =  0x4006;
    public static final int FTDI232BM_BAUDRATE_921600 =  0x8003;
}
