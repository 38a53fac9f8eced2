/*
 * Drives a TelosB node over USB through an FTDI serial bridge on Android. connect() opens the
 * device, claims interface 0, creates an inbound and an outbound byte buffer stream, sets 115200
 * baud and then starts a background loop. That loop moves device reads into the inbound stream and
 * outbound stream contents into device writes, retrying failed sends. write() and read() only
 * touch those streams, and the volatile connected flag lets disconnect() stop the loop. Reset,
 * baud rate, line setup and modem line changes are control transfers sent on the caller's thread,
 * and bootloader entry bit-bangs command bytes over DTR and RTS.
 */
package de.telribex.comsys.usblab.device.TelosB;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.telribex.comsys.usblab.LabService;
import de.telribex.comsys.usblab.device.DeviceInterface;
import de.telribex.comsys.usblab.device.ProgrammerInterface;
import de.telribex.comsys.usblab.io.ByteBufferInputStream;
import de.telribex.comsys.usblab.io.ByteBufferOutputStream;
import de.telribex.comsys.usblab.util.ByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI232BM_BAUDRATE_115200;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI232BM_BAUDRATE_38400;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI232BM_BAUDRATE_9600;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI_DEVICE_IN_REQTYPE;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.FTDI_DEVICE_OUT_REQTYPE;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_RESET_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_RESET_SIO;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_BAUDRATE_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DATA_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DTR_HIGH;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_DTR_LOW;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_MODEM_CTRL_REQUEST;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_RTS_HIGH;
import static de.telribex.comsys.usblab.device.TelosB.FTDIConstants.SIO_SET_RTS_LOW;

/**
 * Device interface to TelosB devices.
 */
public class TelosBInterface implements DeviceInterface {
	public final static String LOG_LABEL = "TelosB Interface";
	/**
	 * Each receive transfer asks for this many bytes, and the loop only reads when the inbound
	 * stream has at least this much free space, so a full transfer always fits.
	 */
	public final static int RX_BUFFER_CHUNK_SIZE = 200;
	public final static int RECEIVE_TIMEOUT = 250;
	public final static int TRANSMIT_TIMEOUT = 500;
	/**
	 * Outbound data is sent in chunks of between 1 and 255 bytes, taken from whatever the outbound
	 * stream currently holds.
	 */
	public final static int TX_BUFFER_MINIMAL_CHUNK_SIZE = 1;
	public final static int TX_BUFFER_MAXIMAL_CHUNK_SIZE = 255;
	/**
	 * A failed chunk gets retries until the count passes this value, which makes 6 retries after
	 * the first failed send.
	 */
	public final static int TX_MAX_RETRY_ATTEMPTS = 5;
	/**
	 * The device loop pauses this many milliseconds after each pass.
	 */
	public final static int FILL_SLEEPTIME = 1; //ms

	/**
	 * Volatile because disconnect() clears it on a caller thread while the device loop polls it on
	 * its own thread.
	 */
	private volatile boolean connected;
	private boolean bootloaderMode;

	private UsbDevice usbDevice;
	private UsbDeviceConnection devConnection;
	/**
	 * Key used to look up this device in LabService when the bootloader mode changes.
	 */
	private String devSerial; 
	private UsbInterface usbInterface;
	private UsbEndpoint txEndpoint;
	private UsbEndpoint rxEndpoint;

	private ByteBufferInputStream inStream;
	private ByteBufferOutputStream outStream;
	/**
	 * Holds the running device loop; it is replaced on each call to startDeviceThread().
	 */
	private FutureTask<Object> deviceTask; 

	/**
	 * Only gates the hex dumps in write() and read(); the device loop logs received bytes
	 * regardless.
	 */
	public static boolean DEBUG_TRAFFIC = true;

	/**
	 * Only connect() calls this, after the streams exist and connected is true, because the loop
	 * uses both streams and exits at once if connected is false.
	 */
	public void startDeviceThread() {
		Runnable deviceRunnable = new Runnable() {
			public void run() {
				boolean running = true;
				boolean needRetransmission = false;
				int retransmissionCount = 0;

				// Holds a copy of the chunk that failed, so retries resend the same bytes while
				// new outbound data waits.
				byte[] retransmissionBuffer = new byte[0];

				byte[] chunkBuffer; 
				int currentChunkSize;

				Log.d(LOG_LABEL, "TelosB device thread running.");
				// Runs until disconnect() closes the connection.
				while (running && connected) {

					//Read data from device and directly push into inbound stream if possible
					if (inStream.spaceAvailable() >= RX_BUFFER_CHUNK_SIZE) {
						// A fresh array is allocated per read, so the bytes handed to put() are
						// never overwritten by a later transfer.
						chunkBuffer = new byte[RX_BUFFER_CHUNK_SIZE];
						// Read reply from device (first two bytes are skipped)
						currentChunkSize = devConnection.bulkTransfer(rxEndpoint, chunkBuffer, chunkBuffer.length, RECEIVE_TIMEOUT);
						// A negative error result, a timeout or a 2-byte reply pushes nothing; for
						// example, a result of 50 pushes 48 bytes starting at offset 2.
						if (currentChunkSize-2>0) {
							try {
								Log.e(LOG_LABEL, "   Received " + (currentChunkSize - 2) + " bytes (" + (inStream.spaceAvailable()-(currentChunkSize - 2)) + " RX buffer bytes free)");
								Log.e(LOG_LABEL, "    " + ByteConverter.GetHexString(chunkBuffer, 2, currentChunkSize - 2));
								inStream.put(chunkBuffer, 2, currentChunkSize - 2);
							} catch (IOException e) {
								Log.e(LOG_LABEL, "Could not access input stream. Packet dropped!");
							}
						}
					}

					//Send data to device
					if (needRetransmission) {
						// Counting starts at 0 when a send first fails: retries 1 to 5 that fail
						// log a warning and try again, and a failing sixth retry (6 > 5) drops the
						// chunk.
						retransmissionCount++;
						Log.d(LOG_LABEL, "  Retransmission " + retransmissionCount + ". Chunk size: " + retransmissionBuffer.length + " bytes:");
						Log.d(LOG_LABEL, "  " + ByteConverter.GetHexString(retransmissionBuffer));

						// Write data to serial device
						int sentByteCount = devConnection.bulkTransfer(txEndpoint, retransmissionBuffer, retransmissionBuffer.length, TRANSMIT_TIMEOUT);
						boolean sendSuccess = (sentByteCount == retransmissionBuffer.length);

						if (!sendSuccess) {
							if (retransmissionCount > TX_MAX_RETRY_ATTEMPTS) {
								Log.e(LOG_LABEL, "  Retransmission failed: " + sentByteCount + "/" + retransmissionBuffer.length + " bytes sent.");
								Log.e(LOG_LABEL, "  Maximum number of attempts reached. Packet dropped!");

								needRetransmission = false;
								retransmissionBuffer = new byte[0];
							} else {
								Log.w(LOG_LABEL, "  Retransmission failed: " + sentByteCount + "/" + retransmissionBuffer.length + " bytes sent. Retry");
							}
						} else {
							needRetransmission = false;
							retransmissionBuffer = new byte[0];
						}
					} else if (outStream.available() >= TX_BUFFER_MINIMAL_CHUNK_SIZE) {
						// Consider maximal chunk size
						currentChunkSize = Math.min(TX_BUFFER_MAXIMAL_CHUNK_SIZE, outStream.available());

						// Extract data from outbound stream into chunk buffer
						chunkBuffer = new byte[currentChunkSize];
						// get() fills the whole chunk, whose size was capped at the available
						// count just above.
						try {
							outStream.get(chunkBuffer);
						} catch (IOException e) {
							Log.e(LOG_LABEL, "IOError on outStream!");
							// This ends the loop early. After it, nothing moves data between the
							// streams and the device.
							return;
						}

						// Write chunk buffer to serial device
						int sentByteCount = devConnection.bulkTransfer(txEndpoint, chunkBuffer, chunkBuffer.length, TRANSMIT_TIMEOUT);
						boolean sendSuccess = (sentByteCount == chunkBuffer.length);

						// A partial send is treated as a full failure: the whole chunk is resent
						// later, including any bytes that did get through.
						if (!sendSuccess) {
							Log.w(LOG_LABEL, "  Transmission failed: " + sentByteCount + "/" + chunkBuffer.length + " bytes sent. Retry");

							needRetransmission = true;
							retransmissionCount = 0;

							// The chunk is copied into its own buffer, and the retry branch sends
							// that copy on the following passes.
							retransmissionBuffer = new byte[chunkBuffer.length];
							System.arraycopy(chunkBuffer, 0, retransmissionBuffer, 0, chunkBuffer.length);
						}	
					}

					try {
						Thread.sleep(FILL_SLEEPTIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		// The null result means the FutureTask only signals completion when the loop ends.
		deviceTask = new FutureTask<Object>(deviceRunnable, null);

		ExecutorService executorService = Executors.newFixedThreadPool(1);
		executorService.execute(deviceTask);
		// Its thread ends with the task.
		executorService.shutdown();
	}

	/**
	 * Setup order matters: the streams and connected = true must exist before setBaudrate(), which
	 * throws when not connected, and before the loop starts. Endpoint 0 of interface 0 is used for
	 * receiving and endpoint 1 for sending.
	 */
	@Override
	public void connect(UsbDevice usbDevice, Context context) {
		Log.d(LOG_LABEL, "Setting up TelosB device connection...");

		this.usbDevice = usbDevice;
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		devConnection = usbManager.openDevice(usbDevice);

		usbInterface = usbDevice.getInterface(0);
		rxEndpoint = usbInterface.getEndpoint(0);
		txEndpoint = usbInterface.getEndpoint(1);

		devConnection.claimInterface(usbInterface, true);

		devSerial = devConnection.getSerial();

		inStream = new ByteBufferInputStream();
		outStream = new ByteBufferOutputStream();

		// bootloaderMode is set directly here, so no LabService notification is sent on connect.
		connected = true;
		bootloaderMode = false;

		Log.d(LOG_LABEL, "Starting TelosB device thread...");
		// The return value is ignored, so connect() goes on to start the loop even if the baud
		// rate request fails.
		setBaudrate(115200);
		startDeviceThread();
	}

	@Override
	public void disconnect() {
		// Clearing the flag first makes the device loop exit on its next check; the streams stay
		// in place, so getInputStream() and getOutputStream() keep returning them.
		if (connected) {
			connected = false;

			devConnection.releaseInterface(usbInterface);
			devConnection.close();
		}
	}

	@Override
	public void setBootloaderMode() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected before switching to bootloader mode.");
		}

		Log.d(LOG_LABEL, "Entering bootloader mode...");

		// Mode is set, and observers told, only when the FTDI reset inside the entry sequence
		// succeeds; the remaining steps of that sequence report no result.
		if (sendBSLEntrySequence()) {
			setBootloaderMode(true);
		} else {
			Log.e(LOG_LABEL, "Failed to enter bootloader mode!");
		}
	}

	@Override
	public void reset() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to perform reset operation.");
		}

		// resetMSP() already clears the bootloader flag; the second clear after resetFTDI() sends
		// one more LabService notification, and the baud rate is restored to the value connect()
		// uses.
		resetMSP();
		resetFTDI();
		setBootloaderMode(false);
		setBaudrate(115200);
	}

	@Override
	public boolean write(byte[] data, int timeout) {
		// true only means the bytes were queued in the outbound stream; the device loop sends them
		// later, and the timeout argument is not used here.
		boolean success = false;

		if (!connected) {
			Log.e(LOG_LABEL,"Interface must be connected to perform TX operation!");
		} else {
			try {
				if (DEBUG_TRAFFIC) {
					Log.d(LOG_LABEL, " TX: " + ByteConverter.GetHexString(data));
				}
				outStream.write(data);
				success = true;
			} catch (IOException e) {
				Log.e(LOG_LABEL, "An IO error occured during TX operation");
			}
		}

		return success;
	}

	@Override
	public byte[] read(int to) {
		byte[] buffer;

		if (!connected) {
			Log.e(LOG_LABEL,"Interface must be connected to perform RX operation.");
			buffer = new byte[0];
		} else {
			// Converts milliseconds to nanoseconds to match System.nanoTime(); for example, to =
			// 500 gives 500,000,000.
			long timeout = 1000L*1000*to;
			buffer = new byte[0];

			long startTimeStamp = System.nanoTime();

			try {
				// Polls until at least one byte arrives or time runs out, returning everything
				// buffered at that moment. The check comes after each attempt, so read(0) still
				// makes one pass and just drains what is already there.
				while (buffer.length<1) {
					buffer = new byte[inStream.available()];
					if (buffer.length > 0) {
						inStream.read(buffer);
					}

					long delta = System.nanoTime() - startTimeStamp;
					if (delta>timeout) {
						Log.d(LOG_LABEL, "TO reached (" + to + ")");
						break;
					}
					// Sleeps for 250,000 ns, a quarter millisecond, between polls.
					Thread.sleep(0, 250000);
				}
			} catch (IOException e) {
				Log.e(LOG_LABEL, "An IO error occured during RX operation.");
				buffer = new byte[0];
				return buffer;
			} catch (InterruptedException e) {
				Log.e(LOG_LABEL, "Interrupted");
				buffer = new byte[0];
				return buffer;
			}

			if (DEBUG_TRAFFIC) {
				Log.d(LOG_LABEL, " RX: " + ByteConverter.GetHexString(buffer));
			}
		}

		return buffer;
	}

	@Override
	@NonNull
	public OutputStream getOutputStream() {
		if (outStream == null) {
			throw new IllegalStateException("This interface has not been initialized properly!");
		}

		return outStream;
	}

	@Override
	@NonNull
	public InputStream getInputStream() {
		if (inStream == null) {
			throw new IllegalStateException("This interface has not been initialized properly!");
		}

		return inStream;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public String getSerial() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to request serial.");
		}

		return devSerial;
	}

	@Override
	public boolean isThisUsbDevice(UsbDevice usbDevice) {
		// Matches by hashCode of the UsbDevice given to connect(); that field is only set by
		// connect().
		return this.usbDevice.hashCode() == usbDevice.hashCode();
	}

	//Public telosb interface
	@Override
	public boolean isBootloaderMode() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to determine bootloader status.");
		}

		return bootloaderMode;
	}

	@Nullable
	@Override
	public ProgrammerInterface getProgrammer() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to request a programmer.");
		}

		// A new programmer is built on each call, bound to this interface.
		return new TelosBProgrammer(this);
	}

	public boolean resetFTDI() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to perform reset operation.");
		}
		
		int result = devConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_RESET_REQUEST, SIO_RESET_SIO, 0, null, 0, 1000);
		// The second reset request is sent only if the first returned 0, and both must return 0
		// for true.
		return result == 0 && devConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_RESET_REQUEST, SIO_RESET_SIO, 0, null, 0, 1000) == 0;
	}
	
	public void resetMSP() {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to perform reset operation.");
		}

		sendResetSequence(false);
		setBootloaderMode(false);
	}
	
	public boolean setBaudrate(int baudrate) {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to configure line properties.");
		}
		boolean success = false;
		
		int bvalue;
		// Only these three rates have FTDI divisor constants; any other rate logs a warning and
		// returns false without sending anything.
		switch (baudrate) {
			case 115200:
				bvalue = FTDI232BM_BAUDRATE_115200;
				break;
			case 38400:
				bvalue = FTDI232BM_BAUDRATE_38400;
				break;
			case 9600:
				bvalue = FTDI232BM_BAUDRATE_9600;
				break;
			default:
				Log.w(LOG_LABEL, "Unsupported baudrate: " + baudrate);
				return success;
		}
		
		Log.d(LOG_LABEL, "Setting baudrate to " + baudrate + "...");
		
		// The divisor goes in the value field, and this transfer uses a 150 ms timeout instead of
		// the 1000 ms used elsewhere.
		int result_baudrate_out = devConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUDRATE_REQUEST, bvalue, 0, null, 0, 150 );
		if (result_baudrate_out != 0)
			Log.e(LOG_LABEL, "Could not set baudrate to " + baudrate + "!");
		else {
			Log.d(LOG_LABEL, "Baudrate " + baudrate + " OK!");
			success = true;
		}

		return success;
	}
	
	private byte[] getBaudrateEncoding(int baudRate) {
		byte[] lineEncodingRequest = new byte[] {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};
		
		// The rate is written little-endian into the first three bytes; for example, 115200 =
		// 0x01C200 gives 0x00, 0xC2, 0x01, and bytes 3 to 6 keep their initial values.
		lineEncodingRequest[0] = (byte) (baudRate & 0xff);
		lineEncodingRequest[1] = (byte) ((baudRate >> 8) & 0xff);
		lineEncodingRequest[2] = (byte) ((baudRate >> 16) & 0xff);
		
		return lineEncodingRequest;
	}
	
	public boolean setLineProperties(int databits, int parity, int stopbits, int lineBreak) {
		if (!connected) {
			throw new IllegalStateException("Interface must be connected to configure line properties.");
		}
		boolean success = false;
		
		// Packs the settings into one request value: data bits in the low bits, parity from bit 8,
		// stop bits from bit 11, break from bit 14. For example, databits 8, parity 2, stopbits 1,
		// break 0 gives 8 | 0x200 | 0x800 = 0xA08.
		int properties = (databits | 
							(parity << 8) |
							(stopbits << 11) |
							(lineBreak << 14));
		
		int result = devConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST, properties, 0, null, 0, 1000 );
		if (result == 0) {
			// The same value is then sent with the IN request type, and only when the OUT request
			// returned 0; both must succeed for true.
			int result2 = devConnection.controlTransfer(FTDI_DEVICE_IN_REQTYPE, SIO_SET_DATA_REQUEST, properties, 0, null, 0, 1000 );
			if (result2 == 0) {
				Log.d(LOG_LABEL, "Line OK!");
				success = true;
			} else
				Log.e(LOG_LABEL, "Could not set line properties!");
		} else
			Log.e(LOG_LABEL, "Could not set line properties!");
		
		return success;
	}
	
	private boolean setRTS(boolean rts) {
		// Returns true only when the control transfer returns 0; the bit-banging helpers below
		// ignore the result.
		int rtsValue = rts ? SIO_SET_RTS_HIGH : SIO_SET_RTS_LOW;
		int result = devConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_MODEM_CTRL_REQUEST, rtsValue, 0, null, 0, 1000);
		return !(result != 0);
    }
    
    private boolean setDTR(boolean dtr) {
		int dtrValue = dtr ? SIO_SET_DTR_HIGH : SIO_SET_DTR_LOW;
		int result = devConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_MODEM_CTRL_REQUEST, dtrValue, 0, null, 0, 1000);
		return !(result != 0);
    }
	
	/**
	 * Framing for a command: DTR is taken low and RTS low, then DTR is raised while RTS stays low.
	 */
	private void sendControlStart() {
		setDTR(false);
		setRTS(false);
		setDTR(true);
	}
	
	/**
	 * Mirror of the start framing: DTR is dropped from high to low while RTS is low.
	 */
	private void sendControlStop() {
		setDTR(true);
		setRTS(false);
		setDTR(false);
	}
	
	private void sendControlBit(boolean bit) {
		try {
			// Each bit is placed on DTR inverted (a 1 drives DTR low) while RTS is high, and then
			// RTS is pulsed low and back high.
			setRTS(true);
			setDTR(!bit);
			Thread.sleep(0, 2);
			setRTS(false);
			Thread.sleep(0, 1);
			setRTS(true);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void sendControlByte(byte data) {
		// Bits go out most significant first; for example, 0x90 sends 1,0,0,1,0,0,0,0.
		sendControlBit((data & 0x80) > 0);
        sendControlBit((data & 0x40) > 0);
        sendControlBit((data & 0x20) > 0);
        sendControlBit((data & 0x10) > 0);
        sendControlBit((data & 0x08) > 0);
        sendControlBit((data & 0x04) > 0);
        sendControlBit((data & 0x02) > 0);
        sendControlBit((data & 0x01) > 0);
        // A ninth bit, always 0, follows the eight data bits.
        sendControlBit(false);
	}
	
	private void sendControlCommand(byte address, byte command) {
		sendControlStart();
        // The first byte combines the address shifted left one place with 0x90; for address 0 it
        // is 0x90.
        sendControlByte((byte)((address << 1) | 0x90));
        sendControlByte(command);
        sendControlStop();
	}
	
	private void sendResetSequence(boolean invokeBsl) {
		// The two sequences differ only in the command bytes sent, all to address 0: six commands
		// (1, 3, 1, 3, 2, 0) for the bootloader path, three (3, 2, 0) otherwise.
		if (invokeBsl) {
			sendControlCommand((byte)0x00, (byte)0x01);
            sendControlCommand((byte)0x00, (byte)0x03);
            sendControlCommand((byte)0x00, (byte)0x01);
            sendControlCommand((byte)0x00, (byte)0x03);
            sendControlCommand((byte)0x00, (byte)0x02);
            sendControlCommand((byte)0x00, (byte)0x00);
		} else {
			// After the plain reset the caller's thread waits 250 ms before returning.
			sendControlCommand((byte)0x00, (byte)0x03);
            sendControlCommand((byte)0x00, (byte)0x02);
            sendControlCommand((byte)0x00, (byte)0x00);
            try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean sendBSLEntrySequence() {
		boolean success = true;
		// Success reflects only the FTDI reset; the read(500) then waits up to half a second and
		// discards whatever arrives before the final start framing.
		if (!resetFTDI())
			success = false;
		else {
			sendResetSequence(true);
			read(500);
			sendControlStart();
		}
		return success;
	}
	
	protected boolean sendBslSync(int timeout) {
		// read(0) drains whatever is already buffered, so the reply checked below comes from this
		// request.
		read(0x0); /* clear receive buffer to avoid confusion */
		boolean success = true;

		byte[] data = new byte[] {(byte) 0x80 };
		write(data, 0);

		byte[] response = read(timeout);

		// The byte is masked with 0xFF because Java bytes are signed, so 0x90 would otherwise
		// compare as a negative value.
		if ((response.length <= 0) || ((response[0] & 0xFF) != 0x90)) {
			Log.w("TelosB Interface", "BSL_SYNC failed!");
			success = false;
		}
		return success;
	}

    /**
     * Unlike the field assignment in connect(), every change through here notifies LabService
     * observers, but only when a LabService instance exists.
     */
    private void setBootloaderMode(boolean value) {
        bootloaderMode = value;

        //Notify observers of the changed device state
        LabService labService = LabService.getInstance();

        if (labService != null) {
            labService.notifyContentObservers(labService.getConnectedDevice(devSerial));
        }
    }
}
