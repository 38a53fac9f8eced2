/*
 * Maps a USB class code to a short readable name, returning "Unknown" for any code without a case.
 */
package de.telribex.comsys.usblab.util;

public class USBClasses {
	
	/** Used to get descriptions for different USB class codes.
	 */
	public static String GetClassString(int id){
		
		String ret;
		
		// The full int is compared, so codes with no case, such as 0x04 or 0x0C, and values
		// outside one byte, such as -1 or 0x100, all end in "Unknown".
		switch(id){
			case 0x00:
				ret = "Composite Device";
				break;
			case 0x01: 
				ret = "Audio";
				break;
			case 0x02:
				ret = "Communication";
				break;
			case 0x03: 
				ret = "HID";
				break;
			case 0x05: 
				ret = "Physical Interface";
				break;
			case 0x06: 
				ret = "Images";
				break;
			case 0x07: 
				ret = "Printer";
				break;
			case 0x08: 
				ret = "Storage";
				break;
			case 0x09: 
				ret = "HUB";
				break;
			case 0x0A: 
				ret = "Communication Data";
				break;
			case 0x0B: 
				ret = "SmartCard";
				break;
			case 0x0D: 
				ret = "Security";
				break;
			case 0x0E: 
				ret = "Video";
				break;
			case 0x0F: 
				ret = "Health";
				break;
			case 0x10: 
				ret = "Audio/Video";
				break;
			case 0xDC: 
				ret = "USB DIAG";
				break;
			case 0xE0: 
				ret = "Wireless";
				break;
			case 0xEF: 
				ret = "Misc.";
				break;
			case 0xFE: 
				ret = "Software defined";
				break;
			case 0xFF: 
				ret = "Driver defined";
				break;
			default: 
				ret = "Unknown";
		}
		
		return ret;
		
	}

}
