package de.telribex.comsys.usblab.bsl;

/**
 * MSP430 chips known by the device id that the BSL reports.
 */
public enum MSP430Variant {
    MSP430F1611((byte) 0xF1, (byte) 0x6C);

    private final byte primary;
    private final byte secondary;

    MSP430Variant(byte primary, byte secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * @return the chip with this device id, or null for an unknown one
     */
    public static MSP430Variant getDeviceVersion(byte primary, byte secondary) {
        for (MSP430Variant variant : values()) {
            if (variant.primary == primary && variant.secondary == secondary) {
                return variant;
            }
        }
        return null;
    }
}
