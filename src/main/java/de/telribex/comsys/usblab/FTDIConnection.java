/*
 * Drives a USB serial adapter through an Android UsbDeviceConnection, one bulk in endpoint and one
 * bulk out endpoint, all fixed by the constructor and shared by every method. Control transfers
 * set the data format and baud rate, reset the adapter and switch the DTR and RTS lines. Write and
 * Read move payload over the bulk endpoints, and Read strips two status bytes from each packet.
 * The private telos methods use setDTR and setRTS to clock bytes out bit by bit, and
 * BSLEntrySequence chains a reset, a command sequence, a discarded read and telosStart.
 */
package de.telribex.comsys.usblab;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import de.telribex.comsys.usblab.util.ByteConverter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.DATA_BITS_8;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI232BM_BAUDRATE_9600;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI_DEVICE_IN_REQTYPE;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI_DEVICE_OUT_REQTYPE;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.PARITY_EVEN;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_RESET_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_RESET_SIO;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_BAUDRATE_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DATA_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DTR_HIGH;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DTR_LOW;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_MODEM_CTRL_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_RTS_HIGH;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_RTS_LOW;

public class FTDIConnection {
	/**
	 * Size of each bulk read request in Read; every chunk begins with two status bytes, so a full
	 * chunk carries at most 62 payload bytes.
	 */
	public static final int RecChunkSize = 64;
	private UsbDeviceConnection deviceConnection;
	private UsbEndpoint rxEndpoint;
	private UsbEndpoint txEndpoint;
	
	/**
	 * Rejects endpoints with the wrong direction or transfer type before storing anything, then
	 * configures the line at once, so usbDevCon must already accept control transfers.
	 */
	public FTDIConnection(UsbDeviceConnection usbDevCon, UsbEndpoint rx, UsbEndpoint tx)
	{
		if (rx.getDirection() != UsbConstants.USB_DIR_IN) throw new IllegalArgumentException("RX-Endpoint has wrong direction");
		if (tx.getDirection() != UsbConstants.USB_DIR_OUT) throw new IllegalArgumentException("TX-Endpoint has wrong direction");
		
		if (rx.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) throw new IllegalArgumentException("RX-Endpoint does not support bulk transfer");
		if (tx.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) throw new IllegalArgumentException("TX-Endpoint does not support bulk transfer");
		
		deviceConnection = usbDevCon;
		rxEndpoint = rx;
		txEndpoint = tx;
		
		initConnection();
	}
	
	/**
	 * Sets the data format first and the baud rate second; both results are only logged, so a
	 * failed setup does not throw.
	 */
	public void initConnection()
	{
		Log.d("USB_FTDI", "Initializing connection");
		Log.d("USB_FTDI", " LineProperties: " + setLine());
		Log.d("USB_FTDI", " Baudrate: " + setBaudrate());
	}
	
	/**
	 * Sends the request with the out request type, then with the in type only if the first
	 * returned 0, which is what controlTransfer gives for a successful transfer with no data
	 * stage; true only if both returned 0.
	 */
	public boolean setBaudrate()
	{
		boolean retVal = false;
		 Log.d("FTDI", "Setting high baudrate...");
		int result_baudrate_out = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUDRATE_REQUEST, FTDI232BM_BAUDRATE_9600, 0, null, 0, 1000);
		if (result_baudrate_out == 0) {

			// set baudrate for reception
			int result_baudrate_in = deviceConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_SET_BAUDRATE_REQUEST, FTDI232BM_BAUDRATE_9600, 0, null, 0, 1000);
			retVal = (result_baudrate_in==0);
		}
		return retVal;
	}
	
	/**
	 * Chains four control transfers, each sent only when the previous one returned 0: baud rate
	 * out and in, then data format twice; false as soon as one fails.
	 */
	public boolean setSlowLine()
	{
		boolean retVal = false;
		Log.d("FTDI", "Setting up slow line...");
		// set device baudrate for transmission
		int result_baudrate_out = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUDRATE_REQUEST, FTDI232BM_BAUDRATE_9600, 0, null, 0, 1000);
		
		if (result_baudrate_out == 0) {

			// set baudrate for reception
			int result_baudrate_in = deviceConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_SET_BAUDRATE_REQUEST, FTDI232BM_BAUDRATE_9600, 0, null, 0, 1000);
			
			if (result_baudrate_in == 0) {
				// now set the line properties and reset flow control / chars
				int result_line_out = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST, DATA_BITS_8 | PARITY_EVEN << 8, 0, null, 0, 1000);

				if (result_line_out == 0) {
		
					int result_line_in = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST, DATA_BITS_8 | PARITY_EVEN << 8, 0, null, 0, 1000);
					
					retVal = (result_line_in==0);
				}
			}
		}
		return retVal;
	}
	
	public boolean setFastLine()
	{
		Log.d("FTDI", "Setting up fast line...");
		boolean retVal = false;
		
		int result_baudrate_out = deviceConnection.controlTransfer(0x21, 0x22, 0, 0, null, 0, 0);
		if (result_baudrate_out == 0) {
		
				// This request carries the seven bytes from getLineEncoding(38400) as its data
				// stage.
				int result_baudrate_in = deviceConnection.controlTransfer(0x21, 0x20, 0, 0, getLineEncoding(38400), 7, 0);
		
				if (result_baudrate_in == 0) {
					retVal = true;
				}
		}

		return retVal;
		
	}
	/**
	 * Writes the rate little-endian into the first three bytes and keeps the other initial bytes.
	 * For 38400 (0x9600): msg[0]=0x00, msg[1]=0x96, msg[2]=0x00; a rate above 0xFFFFFF loses its
	 * top byte.
	 */
	private byte[] getLineEncoding(int DwDTERate) {
		//bRequest: 0x20
		byte msg[] = {
				(byte) 0x80,
				0x25,
				0x00,
				0x00,
				0x00,
				0x00,
				0x08 };
		
		msg[0] = (byte) (DwDTERate & 0xFF);
		msg[1] = (byte) ((DwDTERate >> 8) & 0xFF);
		msg[2] = (byte) ((DwDTERate >> 16) & 0xFF);
		return msg;

	}
	
	/**
	 * Same out-then-in pattern as setBaudrate, but with DATA_BITS_8 alone, so the upper byte that
	 * setSlowLine fills with parity stays zero.
	 */
	public boolean setLine()
	{
		boolean retVal = false;
		final int RESET_TIMEOUT = 1000;
		
		// set the line properties and reset flow control / chars
		int result_line_out = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST, DATA_BITS_8, 0, null, 0, RESET_TIMEOUT);
		
		if (result_line_out == 0) {

			int result_line_in = deviceConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_SET_DATA_REQUEST, DATA_BITS_8, 0, null, 0, RESET_TIMEOUT);
			
			retVal = (result_line_in==0);
		}

		return retVal;
	}
	
	/**
	 * Sends the reset request out and then in, the second only if the first returned 0.
	 */
	public boolean Reset()
	{
		boolean retVal = false;
		
			// reset device
			int result_reset_out = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_RESET_REQUEST, SIO_RESET_SIO, 0, null, 0, 1000);
			if (result_reset_out == 0) {
				int result_reset_in = deviceConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_RESET_REQUEST, SIO_RESET_SIO, 0, null, 0, 1000);
				retVal = (result_reset_in == 0);
			}

		return retVal;
	}
	/**
	 * A single modem-control request; returns false and logs when the transfer result is not 0.
	 */
	public boolean setDTR(boolean pinState) {
		boolean retVal = true;
		int result_code = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_MODEM_CTRL_REQUEST, pinState ? SIO_SET_DTR_HIGH : SIO_SET_DTR_LOW, 0, null, 0, 1000);//"set DTR"
		if (result_code != 0) {
			Log.d("USB_FTDI", "Set DTR failed!");
			retVal = false;
		}
		
		return retVal;
	}
	public boolean setRTS(boolean pinState) {
		boolean retVal = true;
		int result_code = deviceConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_MODEM_CTRL_REQUEST, pinState ? SIO_SET_RTS_HIGH : SIO_SET_RTS_LOW, 0, null, 0, 1000);//"set RTS"
		if (result_code != 0) {
			Log.d("USB_FTDI", "Set DTR failed!");
			retVal = false;
		}
		return retVal;
	}
	
	public void BSLSync()
	{
		
	}
	
	/**
	 * In order: reset the adapter, send the BSL command sequence, read for up to 1000 ms and
	 * discard the bytes, then leave the lines in the telosStart state.
	 */
	public void BSLEntrySequence()
	{
		Reset();
		sendResetSequence(true);
		Read(1000);
		telosStart();
	}
	
	/**
	 * bulkTransfer returns the number of bytes sent or a negative value, so true means the whole
	 * array went out; a short or failed write is logged and not retried.
	 */
	public boolean Write(byte[] data, int timeout)
	{
		Log.d("USB_FTDI", "  Sending " + data.length + " bytes:");
		Log.d("USB_FTDI", "  " + ByteConverter.GetHexString(data));
		int sentByteCount = deviceConnection.bulkTransfer(txEndpoint, data,
				data.length, timeout);

		// check if all bytes were transmitted
		boolean result = (sentByteCount == data.length);

		// print error message if transmission failed
		if (!result)
			Log.d("USB_FTDI", "  Transmission failed: " + sentByteCount + "/" + data.length + " bytes sent");

		return result;
	}
	
	/**
	 * Reads 64-byte chunks until a transfer returns a negative value or more than timeout ms have
	 * passed; each transfer may wait up to timeout itself, so the total time can exceed it.
	 */
	public byte[] Read(int timeout)
	{
		int recByteCount = 0;
		boolean readingChunks = true;
		
		// create buffer according to endpoint parameters
		ByteBuffer recBuffer = ByteBuffer.allocate(rxEndpoint.getMaxPacketSize());
		
		long startTime = new Date().getTime();
		
		// collect data while the specified timeout value is not reached
		while (readingChunks)
		{
			// create buffer for next packet
			byte[] chunkBuffer = new byte[RecChunkSize]; // 1 packet = 64 bytes
			
			// read data from endpoint
			int resChunk = deviceConnection.bulkTransfer(rxEndpoint, chunkBuffer, chunkBuffer.length, timeout);
			
			// only put bytes in receive buffer if there was 
			// no transmission error, otherwise stop reading
			if (resChunk >= 0)  {
				
				// Status consists of the first two bytes.
				// This data is always part of the chunk buffer, but is not part
				// of the actual data.

				// remove status bytes from data length
				int chunkByteCount = resChunk - 2;
					
				// if there is data left (i.e., chunk was no pure status packet)
				if (chunkByteCount > 0) {

					// If there is more data received than space available in cache buffer,
					// the buffer grows, so no payload is lost.
					if (chunkByteCount <= recBuffer.remaining()) {
						// Skips the status bytes at offsets 0 and 1: for resChunk 64, bytes 2..63
						// (62 bytes) are appended, and a 2-byte status packet adds nothing.
						recBuffer.put(chunkBuffer, 2, chunkByteCount);
					}  else {
						// Grows to exactly the old count plus the new chunk and copies what was
						// received so far. With a max packet size of 64, one 62-byte chunk leaves
						// 2 bytes free, so the next 62-byte chunk brings a 124-byte buffer.
						recBuffer = ByteBuffer.allocate(recByteCount + chunkByteCount).put(recBuffer.array(), 0, recByteCount);
						recBuffer.put(chunkBuffer, 2, chunkByteCount);								
					}
					
					recByteCount += chunkByteCount;

				}			
			} else {
				readingChunks = false;
			}
			
			try {
				// An interrupt during this pause is only logged, and reading goes on.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Log.d("USB_FTDI", e.getMessage());
			}
			// Checked after every chunk, a failed one included.
			long timeDelta = new Date().getTime() - startTime;
			if (timeDelta > timeout) {
				readingChunks = false;
			}	
		}
		
		// create receive buffer with actual size of received data
		if (recByteCount < 1) {
			// An empty array, never null, when no payload arrived.
			return new byte[0];
		} else {
			// Copies only the filled part, because the backing array may be larger than
			// recByteCount.
			return Arrays.copyOfRange(recBuffer.array(), 0, recByteCount);
		}
		
	}
	
	/**
	 * With bUseBSL true, writes commands 1, 3, 1, 3, 2, 0 to address 0; otherwise 3, 2, 0 followed
	 * by a 250 ms pause.
	 */
	private void sendResetSequence(boolean bUseBSL) {
		if (bUseBSL) {
			telosWriteCmd((byte) 0, (byte) 1);
			telosWriteCmd((byte) 0, (byte) 3);

			telosWriteCmd((byte) 0, (byte) 1);
			telosWriteCmd((byte) 0, (byte) 3);

			telosWriteCmd((byte) 0, (byte) 2);

			telosWriteCmd((byte) 0, (byte) 0);
		} else {
			telosWriteCmd((byte) 0, (byte) 3);
			telosWriteCmd((byte) 0, (byte) 2);
			telosWriteCmd((byte) 0, (byte) 0);
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Raises DTR, drops RTS, then lowers DTR, the reverse of telosStart, which raises DTR last.
	 */
	private void telosStop()
	{
		setDTR(true);
		setRTS(false);
		setDTR(false);
	}
	
	/**
	 * Most significant bit first, then one extra false bit, nine clocked bits per byte; 0x90 gives
	 * 1,0,0,1,0,0,0,0 and then 0.
	 */
	private void telosWriteByte(byte b) {
		telosWriteBit((b & 0x80) > 0);
		telosWriteBit((b & 0x40) > 0);
		telosWriteBit((b & 0x20) > 0);
		telosWriteBit((b & 0x10) > 0);
		telosWriteBit((b & 0x08) > 0);
		telosWriteBit((b & 0x04) > 0);
		telosWriteBit((b & 0x02) > 0);
		telosWriteBit((b & 0x01) > 0);
		telosWriteBit(false);
	}
	
	private void telosStart() {
		setDTR(false);
		setRTS(false);
		setDTR(true);
	}
	
	/**
	 * One RTS pulse per bit: RTS high, DTR set to the inverted bit, RTS low, RTS high again, so a
	 * true bit drives DTR low.
	 */
	private void telosWriteBit(boolean b) {
		try {
			setRTS(true);
			setDTR(!b);
			Thread.sleep(0,2);
			setRTS(false);
			Thread.sleep(0,1);
			setRTS(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The address byte is addr shifted left once and ORed with 0x90, so address 0 gives 0x90 and
	 * address 1 gives 0x92.
	 */
	private void telosWriteCmd(byte addr, byte cmd) {
		telosStart();
		telosWriteByte((byte) (addr << 1 | 0x90));
		telosWriteByte(cmd);
		telosStop();
	}

	
}
