/*
 * Runs a long-lived foreground service that keeps a list of connected USB motes and moves packets
 * between them, other apps and file-descriptor pipes. Start connects the USB device from the first
 * intent, registers receivers for attach, detach, transmit and inquiry broadcasts, and then runs a
 * 100 ms polling loop on the intent worker thread. The receivers add and remove devices in the
 * shared list while the loop walks it. Each loop pass reads one packet per non-bootloader device,
 * broadcasts it, and exchanges data with that device's pipes under the pipeClients lock. Removing
 * the last device interrupts the loop thread, which then unregisters the receivers and leaves the
 * foreground state.
 */
package de.telribex.comsys.usblab;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.telribex.comsys.usblab.binloader.HexLoader;
import de.telribex.comsys.usblab.binloader.Record;
import de.telribex.comsys.usblab.device.DebugDevice.DebugDeviceInterface;
import de.telribex.comsys.usblab.device.Device;
import de.telribex.comsys.usblab.device.DeviceInterface;
import de.telribex.comsys.usblab.device.ProgrammerInterface;
import de.telribex.comsys.usblab.device.ProgressCallbackInterface;
import de.telribex.comsys.usblab.device.TelosB.TelosBInterface;
import de.telribex.comsys.usblab.protocols.AMPacket;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class LabService extends IntentService {
	public static final String LOG_LABEL = "LabService";
	/**
	 * Static, so every instance and caller sees one flag. It is set when Start begins and cleared
	 * after the loop ends, and onHandleIntent rejects a start while it is set.
	 */
	public static boolean serviceRunning = false;
	private final IBinder labBinder = new LabBinder();
	private BroadcastReceiver detachReceiver;
	private BroadcastReceiver attachReceiver;
	private BroadcastReceiver txReceiver;
	private BroadcastReceiver inqReceiver;
	/**
	 * Thread running Start's loop. stopService interrupts it, so it must be recorded before
	 * stopService is called.
	 */
	private Thread serviceThread;
	private List<Device> connectedDevices;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Pipes attached by bound clients. Every access, including the loop's whole pass, holds this
	 * list's monitor, which also keeps a device disconnection out of a running pass.
	 */
	private List<PipeClient> pipeClients;
	/**
	 * Set by the constructor and never cleared here. LabServiceProgressCallback reaches the
	 * service through it.
	 */
	public static LabService instance = null;

	public static LabService getInstance() {return instance;}

	public LabService() {
		super("LabService");
		Log.d(LOG_LABEL, "Service invocation");
		connectedDevices = new CopyOnWriteArrayList<>(); // the loop walks it while receivers and callers add and remove
		pipeClients = new LinkedList<>();
		instance = this;
	}

	/**
	 * Registers a pipe that receives data from the device with the given serial. Each packet the
	 * loop reads is written to the descriptor: as its payload when useDefaultProtocolStack is set,
	 * otherwise as the raw packet bytes.
	 */
	public void attachInputPipe(String targetDevice, ParcelFileDescriptor pfd, boolean useDefaultProtocolStack) {
		Log.d(LOG_LABEL, "Attaching input pipe to " + targetDevice);
		PipeClient pc = new PipeClient(targetDevice, pfd.getFileDescriptor(), true);
		pc.useDefaultProtocolStack = useDefaultProtocolStack;
		synchronized (pipeClients) {
			pipeClients.add(pc);
		}
	}

	/**
	 * Registers a pipe whose available bytes the loop forwards to the device each pass. They are
	 * wrapped by writePacket when useDefaultProtocolStack is set, and otherwise written raw.
	 */
	public void attachOutputPipe(String targetDevice, ParcelFileDescriptor pfd, boolean useDefaultProtocolStack) {
		Log.d(LOG_LABEL, "Attaching output pipe to " + targetDevice);
		PipeClient pc = new PipeClient(targetDevice, pfd.getFileDescriptor(), false);
		pc.useDefaultProtocolStack = useDefaultProtocolStack;
		synchronized (pipeClients) {
			pipeClients.add(pc);
		}
	}

	/**
	 * Returns a fresh list of serials in list order, built from the device list as it is at the
	 * time of the call.
	 */
	public List<String> getConnectedDevices() {
		List<String> list = new LinkedList<>();
		for(Device d : connectedDevices) {
			list.add(d.getSerial());
		}
		return list;
	}

	/**
	 * Creates a device without USB hardware. Unlike the USB path, its protocols are set up before
	 * it joins the list that the loop polls.
	 */
	public void connectDebugDevice(String serial) {
		DebugDeviceInterface di = new DebugDeviceInterface(serial);
		di.connect(null, null);
		Device device = new Device(di);
		device.initializeProtocols();
		connectDevice(device);
	}

	/**
	 * Matches by interface identity, not by serial. Only the first device with that interface is
	 * removed, and removing the last one stops the service.
	 */
	public void disconnectDebugDevice(DeviceInterface di) {
		di.disconnect();
		for (Device device : connectedDevices) {
			if (device.getDeviceInterface() == di) {
				disconnectDevice(device);
				break;
			}
		}
	}

	/**
	 * Each call returns a new callback that holds only the serial, so the device is looked up
	 * again on every report.
	 */
	public ProgressCallbackInterface getProgressCallbacks(String targetSerial) {
		return new LabServiceProgressCallback(targetSerial);
	}

	@Nullable
	public Device getConnectedDevice(String serial) {
		for(Device device : connectedDevices) {
			if(device.getSerial().equals(serial)) {
				return device;
			}
		}
		return null;
	}

	@Nullable
	private Device getConnectedDevice(UsbDevice usbDevice) {
		for(Device device : connectedDevices) {
			if(device.isThisUsbDevice(usbDevice)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Wraps any attached USB device in a TelosBInterface, whatever its vendor and product ids. The
	 * device is listed and announced before initializeProtocols runs, so observers and the loop
	 * can see it before its protocols are set up.
	 */
	private Device connectDevice(UsbDevice usbDevice) {
		Log.d(LOG_LABEL, "Connecting USB device...");
		Log.d(LOG_LABEL, "  " + usbDevice.getVendorId() + ": " + usbDevice.getProductId());
		Log.d(LOG_LABEL, "  " + usbDevice.getDeviceId());
		DeviceInterface di = new TelosBInterface();
		di.connect(usbDevice, this);
		Device device = new Device(di);
		connectDevice(device);
		Log.d(LOG_LABEL, "Setting up default protocols...");
		device.initializeProtocols();
		return device;
	}

	/**
	 * Shared by the USB and debug paths: adds the device to the list, refreshes the device count
	 * in the foreground notification, broadcasts USB_ATTACH and notifies content observers.
	 */
	private void connectDevice(Device d) {
		connectedDevices.add(d);
		updateServiceNotification();
		broadcastUSBAttach(d.getSerial());
		notifyContentObservers(d);
	}

	private void disconnectDevice(UsbDevice usbDevice) {
		Device device;
		Log.d(LOG_LABEL, " Investigating detached device...");
		device = getConnectedDevice(usbDevice);
		if(device != null) {
			disconnectDevice(device);
		} else {
			Log.d(LOG_LABEL, " Could not identify detached device!");
		}
	}

	/**
	 * Removal comes first so the notification and observers see the new count. When the list
	 * empties, the loop thread is interrupted, and the loop finishes its current pass or sleep
	 * before it exits.
	 */
	private void disconnectDevice(Device d) {
		Log.d(LOG_LABEL, " Disconnecting USB device " + d.getSerial() + "...");
		// This should actually just mark the mote as "not connected". But still, it could help for book-keeping...
		connectedDevices.remove(d);
		if(connectedDevices.size() < 1) {
			Log.d(LOG_LABEL, " Last device has been removed!");
			stopService();
		}
		updateServiceNotification();
		broadcastUSBDetach(d.getSerial());
		notifyContentObservers(d);
		// Ends the device's thread; not while the service loop, which holds this lock, reads the device
		synchronized (pipeClients) {
			d.getDeviceInterface().disconnect();
		}
	}

	/**
	 * Rebuilds the notification with the current device count and reposts it through
	 * startForeground. Reusing NOTIFICATION_LAB_SERVICE replaces the previous notification instead
	 * of adding another. Tapping it opens MainActivity.
	 */
	private void updateServiceNotification() {
		Intent resultIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPending = PendingIntent.getActivity(this,0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this)
			.setContentTitle("USBLab")
			.setContentText(connectedDevices.size() + " connected devices")
			.setSmallIcon(R.drawable.ic_stat_usb)
	    .setContentIntent(resultPending);
		Notification serviceNotification = notificationBuilder.build();
		startForeground(LabConstants.NOTIFICATION_LAB_SERVICE, serviceNotification);
	}

	/**
	 * Notifies the all-motes and connected-motes URIs on every call, and the per-mote URI only for
	 * a non-null device. No observer is excluded and nothing is synced to the network.
	 */
	public void notifyContentObservers(Device targetDevice) {
		ContentResolver cr = getContentResolver();
		cr.notifyChange(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes"), null, false);
		cr.notifyChange(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes/connected"), null, false);
		if(targetDevice != null) {
			cr.notifyChange(Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + targetDevice.getSerial()), null, false);
		}
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.d(LOG_LABEL, "Service started");
		if(serviceRunning) {
			throw new IllegalStateException("A service instance is already running.");
		}
		Start(workIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return labBinder;
	}

	/**
	 * Expects a UsbDevice in the "device" extra. It connects that device, posts a ticker notice,
	 * starts the receivers, then reposts the count notification. showNotification and
	 * updateServiceNotification share one notification id, so the final count notice replaces the
	 * ticker.
	 */
	private void Start(Intent intent) {
		serviceRunning = true;
		serviceThread = Thread.currentThread();

		UsbDevice usbDevice = intent.getParcelableExtra("device");
		Device device = connectDevice(usbDevice);
		showNotification("USB device " + device.getSerial() + " connected.");
		broadcastUSBAttach(device.getSerial());
		startReceivers();
		updateServiceNotification();

		Log.d(LOG_LABEL, "Service running.");

		// The loop ends only through interruption, normally from stopService when the last device
		// leaves.
		while(!Thread.currentThread().isInterrupted()) {
			// Pipe System:
			synchronized (pipeClients) {
				// Pipes are marked active again only if their target device is still connected
				for (PipeClient pc2 : pipeClients) {
					pc2.isActive = false;
				}
				// A device in bootloader mode is skipped entirely. Its pipes therefore stay
				// inactive and are removed at the end of this pass, so they must be attached again
				// after flashing.
				for (Device connectedDevice : connectedDevices) {
					if (!connectedDevice.isInBootloaderMode()) {
						// Reads at most one packet per device per pass.
						AMPacket incomingAMPacket = connectedDevice.readPacket();
						if (incomingAMPacket != null) {
							broadcastRXPacket(incomingAMPacket, connectedDevice.getSerial());
						}
						// Uses an explicit iterator so that failing pipes can be removed while the
						// list is walked.
						for (Iterator<PipeClient> pipeIterator = pipeClients.iterator(); pipeIterator.hasNext(); ) {
							PipeClient pc = pipeIterator.next();
							if (pc.targetDevice.equals(connectedDevice.getSerial())) {
								pc.isActive = true;
								if (pc.input) {
									// The targetDevice is the input so it will receive packets.
									// If the packet is incoming from the device to the pipe,
									// get its payload and push it into the pipe.
									if (incomingAMPacket != null) {
										try {
											if (pc.useDefaultProtocolStack) {
												pc.outputStream.write(incomingAMPacket.getPayload());
											} else {
												pc.outputStream.write(incomingAMPacket.getRawBytes());
											}
										} catch (IOException e) {
											Log.e(LOG_LABEL, "Could not write into pipe. Removing from list...");
											// A failed write drops the pipe; it is not retried.
											pipeIterator.remove();
										}
									}
								} else {
									// The targetDevice is the input to the system.
									// If there is something in the pipe, send it.
									try {
										// Reads only what available() reports. For example, 12
										// waiting bytes are sent to the device as one 12-byte
										// buffer.
										int inByteCount = pc.inputStream.available();
										if (inByteCount > 0) {
											byte[] buffer = new byte[inByteCount];
											pc.inputStream.read(buffer);
											if (pc.useDefaultProtocolStack) {
												connectedDevice.writePacket(buffer);
											} else {
												connectedDevice.write(buffer, 250);
											}
										}
									} catch (IOException e) {
										Log.d(LOG_LABEL, "Stream to " + pc.targetDevice + " caused an error. Removing from list...");
										pipeIterator.remove();
									}
								}
							}
						}
					}
				}

				// Removes pipes whose serial matched no polled device in this pass, because that
				// device is either gone or in bootloader mode.
				for (Iterator<PipeClient> pipeIterator = pipeClients.iterator(); pipeIterator.hasNext(); ) {
					PipeClient pc = pipeIterator.next();
					if (!pc.isActive) {
						Log.d(LOG_LABEL, "Pipe to " + pc.targetDevice + " is inactive. Removing from list.");
						pipeIterator.remove();
					}
				}
			}

			// All devices processed. Sleep.
			try {Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// sleep clears the interrupt flag when it throws. Setting the flag again lets the
				// while condition see the stop request and end the loop.
				Thread.currentThread().interrupt();
			}
		}

		// Receivers are unregistered only here, so they stay registered for the whole loop. The
		// foreground notification is removed next.
		stopReceivers();
		// Remove from status bar:
		stopForeground(true);
		// Kill service
		Log.d(LOG_LABEL, "Service finished");
		// Cleared last, so a new start is accepted only after teardown.
		serviceRunning = false;
	}

	/**
	 * Loads an Intel HEX image from an asset path or a content URI string and hands its data
	 * records to the device's programmer, which reports through the given callback. An empty
	 * serial only logs and returns without calling the callback. Open failures and an unconnected
	 * device call finish(false) when a callback is given. The file is read before the device is
	 * looked up.
	 */
	public void flashHEX(String deviceSerial, String iHexPath, boolean isAsset, ProgressCallbackInterface applicationCallback) {
		InputStream is;
		HexLoader h;

		if(deviceSerial.equals("")) {
			Log.d(LOG_LABEL, "Cannot start flash process; no target device given.");
		} else {
			Log.d(LOG_LABEL, "Loading iHEX " + iHexPath + "...");
			try {
				if(isAsset) {
					is = getAssets().open(iHexPath);
					h = HexLoader.createHexLoader(is);
				} else {
					// try-with-resources closes the descriptor once the loader has been created
					// from it.
					try (ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(Uri.parse(iHexPath), "r")) {
						FileDescriptor fd = pfd.getFileDescriptor();
						h = HexLoader.createHexLoader(fd);
					}
				}
			} catch ( FileNotFoundException e) {
				Log.e(LOG_LABEL, "Could not open " + iHexPath);
				if (applicationCallback != null) applicationCallback.finish(false);
				return;
			} catch (IOException e) {
				Log.e(LOG_LABEL, "Could not open " + iHexPath);
				if (applicationCallback != null) applicationCallback.finish(false);
				return;
			}

			Device device = getConnectedDevice(deviceSerial);
			if (device == null) {
				Log.d(LOG_LABEL, "Cannot start flash process; " + deviceSerial + " is not connected.");
				if (applicationCallback != null) applicationCallback.finish(false);
				return;
			}

			ProgrammerInterface prog = device.getProgrammer();
			// Only data records are programmed. The callback is set before startProgramming so
			// that the programmer has it from the start.
			prog.setProgramRecords(Record.getOnlyDataRecords(h.records));
			prog.setProgressCallbacks(applicationCallback);
			prog.startProgramming();
		}
	}

	/**
	 * Requires Start to have run, because it interrupts the recorded loop thread.
	 */
	public void stopService() {
		Log.d(LOG_LABEL, "STOP_SERVICE called");
		serviceThread.interrupt();
	}

	/**
	 * Receivers are registered without a handler, so their onReceive calls run on the main thread
	 * and share connectedDevices with the loop thread.
	 */
	private void startReceivers() {
		Log.d(LOG_LABEL, "Starting receivers...");
		// register an important BroadcastReceiver
		detachReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice dev;

				if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					Log.d(LOG_LABEL, "USB device detached.");
					dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(dev == null) {
						throw new IllegalStateException("Could not retrieve device extra from intent!");
					}
					disconnectDevice(dev);
				}
			}
		};
		IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(this.detachReceiver, detachFilter);

		attachReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice dev;

				if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					Log.d(LOG_LABEL, "USB device attached.");
					dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(dev == null) {
						throw new IllegalStateException("Could not retrieve device extra from intent!");
					}
					// Every attached USB device is connected as a TelosB interface, with no
					// filtering by vendor or product.
					connectDevice(dev);
				}
			}
		};
		IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(this.attachReceiver, attachFilter);

		txReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Package's extras:
				// String "Serial"
				// byte[] "Data"
				// short "Destination"
				// short "Source"
				// byte "Group"
				// byte "Handler"
				Log.d(LOG_LABEL, "TX BROADCAST - Transmission from Service to Mote");
				// A missing serial falls back to the first connected device.
				String targetDevice = intent.getStringExtra("Serial");
				if(targetDevice == null) {
					// The first connected device, or none when the last one has just gone
					targetDevice = connectedDevices.isEmpty() ? "" : connectedDevices.get(0).getSerial();
				}
				if(targetDevice.equals("")) {
					Log.w(LOG_LABEL, "No target device defined for TX broadcast");
				} else {
					Device device = getConnectedDevice(targetDevice);
					if(device == null) {
						Log.w(LOG_LABEL, "Device " + targetDevice + " is target of TX broadcast but is not connected!");
					} else {
						byte[] payload = intent.getByteArrayExtra("Data");
						// Defaults used when an extra is missing: destination -1, source 0, group
						// 0x22, handler 0x01. The whole Data array is sent.
						short dest = intent.getShortExtra("Destination", (short) -1);
						short source = intent.getShortExtra("Source", (short) 0);
						byte group = intent.getByteExtra("Group", (byte) 0x22);
						byte handler = intent.getByteExtra("Handler", (byte) 0x01);
						device.writePacket(payload, 0, payload.length, dest, source, group, handler);
					}
				}
			}
		};
		IntentFilter txFilter = new IntentFilter("de.telribex.comsys.usblab.TX_PACKET");
		// Only apps that hold the permission (signed like this one) make the mote send.
		registerReceiver(this.txReceiver, txFilter, LabConstants.PERMISSION_PACKETS, null);

		// Answers a SERVICE_INQUIRY with a SERVICE_BEACON that carries the first connected serial.
		inqReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// No beacon while the last device has gone and the service is ending
				if (!connectedDevices.isEmpty()) {
					broadcastBeacon(connectedDevices.get(0).getSerial());
				}
			}
		};
		IntentFilter inqFilter = new IntentFilter("de.telribex.comsys.usblab.SERVICE_INQUIRY");
		registerReceiver(this.inqReceiver, inqFilter);
	}

	/**
	 * Must follow startReceivers, because unregistering a receiver that was never registered
	 * throws IllegalArgumentException.
	 */
	private void stopReceivers() {
		unregisterReceiver(this.attachReceiver);
		unregisterReceiver(this.detachReceiver);
		unregisterReceiver(this.txReceiver);
		unregisterReceiver(this.inqReceiver);
	}

	/**
	 * Posts under the same id as the foreground notification, so it replaces that notice until the
	 * next updateServiceNotification.
	 */
	private void showNotification(String t) {
		Notification notif = (new NotificationCompat.Builder(this))
			.setTicker(t)
			.setContentTitle("USBLab Service")
			.setContentText(t)
			.setSmallIcon(R.drawable.ic_stat_usb)
			.build();
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(LabConstants.NOTIFICATION_LAB_SERVICE, notif);
	}

	/**
	 * RX_PACKET carries both the payload and the raw packet bytes, plus the header fields and the
	 * device serial.
	 */
	private void broadcastRXPacket(AMPacket am, String devSerial) {
		Intent localIntent = new Intent("de.telribex.comsys.usblab.RX_PACKET");
		localIntent.putExtra("Serial", devSerial);
		localIntent.putExtra("Payload", am.getPayload());
		localIntent.putExtra("RawAM", am.getRawBytes());
		localIntent.putExtra("Destination", am.getDest());
		localIntent.putExtra("Source", am.getSource());
		localIntent.putExtra("Group", am.getGroup());
		localIntent.putExtra("Handler", am.getHandler());
		sendBroadcast(localIntent);
	}

	/**
	 * Called by LabServiceProgressCallback when programming ends.
	 */
	public void broadcastProgrammerFinished(Device device, boolean result) {
		Intent localIntent = new Intent("de.telribex.comsys.usblab.PROGRAMMER_FINISHED");
		localIntent.putExtra("Serial", device.getSerial());
		localIntent.putExtra("Result", result);
		sendBroadcast(localIntent);
	}

	private void broadcastUSBAttach(String serial) {
		Intent localIntent = new Intent("de.telribex.comsys.usblab.USB_ATTACH");
		localIntent.putExtra("Serial", serial);
		sendBroadcast(localIntent);
	}

	private void broadcastUSBDetach(String serial) {
		Intent localIntent = new Intent("de.telribex.comsys.usblab.USB_DETACH");
		localIntent.putExtra("Serial", serial);
		sendBroadcast(localIntent);
	}

	private void broadcastBeacon(String serial) {
		Intent localIntent = new Intent("de.telribex.comsys.usblab.SERVICE_BEACON");
		localIntent.putExtra("Serial", serial);
		sendBroadcast(localIntent);
	}

	/**
	 * Returned from onBind, so bound clients in this process get the service object directly.
	 */
	public class LabBinder extends Binder {
		public LabService getService() {
			return LabService.this;
		}
	}
}
