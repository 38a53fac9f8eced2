/*
 * Holds shared constants: broadcast action names, a permission name, intent extra keys, values for
 * new and edit actions, and notification ids.
 */
package de.telribex.comsys.usblab;

public final class LabConstants {
	
	private static final String NAMESPACE = "de.telribex.comsys.usblab.";
	
	/**
	 * Each action is NAMESPACE plus a suffix, so this one becomes
	 * de.telribex.comsys.usblab.USB_ATTACH.
	 */
	public static final String BROADCAST_USB_ATTACH = NAMESPACE + "USB_ATTACH";
	public static final String BROADCAST_USB_DETACH = NAMESPACE + "USB_DETACH";
	public static final String BROADCAST_PROGRAMMER_FINISHED = NAMESPACE + "PROGRAMMER_FINISHED";
	public static final String BROADCAST_TX_PACKET = NAMESPACE + "TX_PACKET";
	public static final String BROADCAST_RX_PACKET = NAMESPACE + "RX_PACKET";
	public static final String BROADCAST_SERVICE_INQUIRY = NAMESPACE + "SERVICE_INQUIRY";
	public static final String BROADCAST_SERVICE_BEACON = NAMESPACE + "SERVICE_BEACON";
	/**
	 * Held by this app, signature level: needed to send TX_PACKET and RX_PACKET to its receivers.
	 */
	public static final String PERMISSION_PACKETS = NAMESPACE + "permission.PACKETS";
	public static final String EXTRA_DEVICE = "Device";
	public static final String EXTRA_SERIAL = "Serial";
	public static final String EXTRA_RESULT = "Result";

	public static final String ACTION_NEW = "new";
	public static final String ACTION_EDIT = "edit";

	/**
	 * The two ids differ, so posting one notification does not replace the other.
	 */
	public static final int NOTIFICATION_LAB_SERVICE = 10;
	public static final int NOTIFICATION_TCP_SERVICE = 20;

}
