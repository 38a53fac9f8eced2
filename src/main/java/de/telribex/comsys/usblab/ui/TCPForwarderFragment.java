/*
 * Gives the TCP forwarder screen a single switch that starts or stops TCPService. A click on the
 * switch goes through onClick to toggleBridge, which checks the static TCPService.serviceRunning
 * flag. If the flag is false, startService reads the port from the text field and starts the
 * service with it. If the flag is true, stopService binds with serviceConnectionStop, which stops
 * the service and unbinds at once. connectService and disconnectService keep a separate,
 * longer-lived binding in boundService.
 */
package de.telribex.comsys.usblab.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import de.telribex.comsys.usblab.R;
import de.telribex.comsys.usblab.TCPService;

/**
 * Implements all business logic for the tcp forwarder service (TCPService).
 */
public class TCPForwarderFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only by the callbacks of serviceConnection and cleared again in disconnectService; null
     * means this fragment holds no such binding, and both connect and disconnect check it before
     * acting.
     */
    private TCPService boundService;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TCPForwarderFragment.
     */
    public static TCPForwarderFragment newInstance() {
        TCPForwarderFragment fragment = new TCPForwarderFragment();
        // The arguments bundle stays empty; the fragment takes no parameters.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Switch aSwitch = (Switch)view.findViewById(R.id.switch1);
        // Runs each time the view is built, so the switch matches the service's state even if the
        // service was started or stopped while this view did not exist.
        aSwitch.setChecked(checkServiceRunning());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tcpforwarder, container, false);
        Switch aSwitch = (Switch) v.findViewById(R.id.switch1);
        // Switch clicks come back to onClick, which sends them to toggleBridge.
        aSwitch.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Used to check whether the TCPService instance is currently running.
     * @return true if running, false otherwise.
     */
    public boolean checkServiceRunning()
    {
        // Reads TCPService's static flag directly, so the check works without any binding.
        return TCPService.serviceRunning;
    }

    /**
     * Used to start TCPService.
     */
    public void startService()
    {
        Intent intent = new Intent(this.getActivity(), TCPService.class);
        EditText editText = ((EditText) getView().findViewById(R.id.editText1));
        int port;
        try {
            // Integer.parseInt takes the text as it is, for example "5000" gives 5000, while "" or
            // " 5000" with a space throws and is handled below.
            port = Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text: no bridge, and the switch goes back off.
            ((Switch) getView().findViewById(R.id.switch1)).setChecked(false);
            return;
        }
        // The port goes to the service as the int extra "Port".
        intent.putExtra("Port", port);
        // The click has already turned the switch on, so it stays on here without being set.
        getActivity().startService(intent);
    }

    /**
     * Checks if service is running and stops it if it is.
     */
    public void stopService()
    {
        // When the flag is false there is nothing to stop, and no binding is made.
        if(checkServiceRunning()) {
            Intent intent = new Intent(this.getActivity(), TCPService.class);
            // Flags 0 means this bind never creates the service; it only reaches an instance that
            // is already running.
            getActivity().bindService(intent, serviceConnectionStop, 0);
        }
    }

    public void connectService()
    {
        // Skips the bind if a service reference is already held, so the same connection is not
        // bound twice.
        if(boundService == null) {
            Intent intent = new Intent(this.getActivity(), TCPService.class);
            getActivity().bindService(intent, serviceConnection, 0);
        }
    }

    public void disconnectService()
    {
        if(boundService != null) {
            // A normal unbind does not call onServiceDisconnected, so the reference is cleared by
            // hand right after.
            getActivity().unbindService(serviceConnection);
            boundService = null;
        }
    }

    public void toggleBridge(View view)
    {
        // The choice follows the service flag, not the switch's checked state.
        if(!(checkServiceRunning()))
        {
            startService();
        } else {
            stopService();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch1: toggleBridge(v); break;
            // Clicks from any other view are ignored.
            default: break;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, android.os.IBinder serviceBinder)
        {
            // Requires TCPService to return a TCPService.TCPBinder from its bind; any other binder
            // type makes this cast throw.
            TCPService.TCPBinder binder = (TCPService.TCPBinder) serviceBinder;
            boundService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service's process is lost; the reference is dropped so
            // connectService will bind again.
            boundService = null;
        }
    };

    private ServiceConnection serviceConnectionStop = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, android.os.IBinder serviceBinder)
        {
            TCPService.TCPBinder binder = (TCPService.TCPBinder) serviceBinder;
            // Bound only to stop the service: boundService stays serviceConnection's, and the
            // binding ends here.
            binder.getService().stopService();
            getActivity().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };
}
