package de.telribex.comsys.usblab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import de.telribex.comsys.usblab.device.ProgressCallbackInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * FlashInvoker provides a callable Activity to flash a device. The image is chosen
 * by the user, the actual device is specified through extras:
 * Intent extras:
 * - serial [String]: The serial number of the device to be flashed
 * - progress [ProgressCallbackInterface]: Receives the progress of the flashing
 * - callback [ResultCallback]: A ResultCallback object providing the relevant callbacks
 */
public class FlashInvoker extends Activity{

	private static final String LOG_LABEL = "FlashInvoker";
	public static final String EXTRA_PROGRESS_CALLBACK = "progress";
	public static final String EXTRA_TARGET_DEVICE_SERIAL = "serial";
	
	private ResultCallback resultCallback;
	ProgressCallbackInterface progressCallbackInterface;
	String targetDeviceSerial;
	String selectedFlashImage; 
	boolean selectedFlashImageAsset = false;
	

	/**
	 * Set when LabService binds; Flash needs it to be non-null.
	 */
	LabService boundService;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		targetDeviceSerial = intent.getStringExtra(EXTRA_TARGET_DEVICE_SERIAL);
		progressCallbackInterface = (ProgressCallbackInterface) intent.getSerializableExtra(EXTRA_PROGRESS_CALLBACK);
		resultCallback = (ResultCallback) intent.getSerializableExtra("callback");
		
		// A missing or empty serial cancels the activity before any dialog appears.
		if (targetDeviceSerial == null || targetDeviceSerial.equals("")) {
			Log.e(LOG_LABEL, "No target device serial given");
			// We have a problem: The caller gave us no serial number.
			// Return that to the caller.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		invoke();
	}
	
	private void invoke() {
		
		// First, select the image file
		showAssetDialog();
	}
	
	
	
	private void showAssetDialog() {
		
		AssetManager am = getAssets();
		
		List<String> assetBinaries = null;
		
		try {
			// If the asset folder cannot be listed, the dialog offers only the file chooser entry.
			assetBinaries = new LinkedList<String>(Arrays.asList(am.list("bin/telosb")));
		} catch (IOException e) {
			Log.e(LOG_LABEL, "Could not access assets");
			assetBinaries = new LinkedList<String>();
		}
		
		// Insert the file chooser item
		assetBinaries.add(0, "Select a file...");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Flash device");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);	
				finish();
			}
		});
		
		
		// Index 0 is the file chooser entry, so dialog positions map directly onto this array, and
		// asset names start at 1.
		final String[] assetBinaryArray = assetBinaries.toArray(new String[assetBinaries.size()]);
		
		builder.setItems(assetBinaryArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
				if (which == 0) {
					// The first item, chosen file
					showFileDialog();
				} else {
					selectedFlashImageAsset = true;
					// Asset names are relative to the listed folder, so this prefix must match the
					// path passed to list().
					selectedFlashImage = "bin/telosb/" + assetBinaryArray[which].toString();
					Log.d(LOG_LABEL, "Selected path: " + selectedFlashImage);

					// finish() follows at once; flashing starts later, in onServiceConnected, as the
					// binding is the application's.
					ConnectService();
					
					finish();
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	private void showFileDialog() {
		
		// Marks the choice as a URI string rather than an asset path before the chooser opens.
		selectedFlashImageAsset = false;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("*/*"); 
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select image file"), 0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No file manager found on your device!", Toast.LENGTH_SHORT).show();
        }
    }
	
	private void ConnectService() {
		Intent intent = new Intent(FlashInvoker.this, LabService.class);
		// With flags 0 the service is not created here; the connection completes only while
		// LabService is already running. Bound for the application, the connection outlives
		// this activity, which finishes before it completes.
		getApplicationContext().bindService(intent, serviceConnection, 0);	
	}
	
	/**
	 * unbindService throws IllegalArgumentException when nothing is bound; that case is only
	 * logged.
	 */
	private void DisconnectService() {
		
		try 
		{
			getApplicationContext().unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.d(LOG_LABEL, "Attempted to disconnect from service, but service was not registered!");
		}
		
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			LabService.LabBinder binder = (LabService.LabBinder) serviceBinder;
			boundService = binder.getService();
			
			Flash(progressCallbackInterface);
			
			getApplicationContext().unbindService(serviceConnection);
			
			// Initialization done.
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(LOG_LABEL, "Invoker OK");
					setResult(RESULT_OK);

					FlashInvoker.this.finish();	
				}
			});	
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			boundService = null;	
		}
	};
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			
		if (data != null) {
			// onResultOk is reported as soon as a file is picked, before the flash has run.
			if (resultCallback != null)
				resultCallback.onResultOk(targetDeviceSerial);
            Uri uri = data.getData();
            // The full URI string is stored, not the path that is logged.
            selectedFlashImage = uri.toString();
            Log.d(LOG_LABEL, "Selected path: " + uri.getPath());

            // Connect the service!
            ConnectService();
            
            // And invoke the programmer!
            
            finish();
		}
		} else {
			// Failed somehow
			if (resultCallback != null)
				resultCallback.onResultFail("");
			finish();
		}
	}
	
	
	/**
	 * Called only from onServiceConnected, after boundService has been set.
	 */
	public void Flash(ProgressCallbackInterface progressCallbackInterface){

        Log.d(LOG_LABEL, "Invoking programmer thread...");
        
 		
		boundService.flashHEX(
				targetDeviceSerial,
				selectedFlashImage,
				selectedFlashImageAsset,
				progressCallbackInterface
		);
	}
}
