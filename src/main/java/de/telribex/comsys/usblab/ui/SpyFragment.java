package de.telribex.comsys.usblab.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.telribex.comsys.usblab.LabConstants;
import de.telribex.comsys.usblab.R;
import de.telribex.comsys.usblab.StatusListAdapter;

/**
 * Implements logic for displaying received and transmitting data.
 * Contains a button to send data via broadcast intents.
 *
 */
public class SpyFragment extends Fragment implements View.OnClickListener {
    BroadcastReceiver rxReceiver;
    int packetCounter;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SpyFragment.
     */
    public static SpyFragment newInstance() {
        SpyFragment fragment = new SpyFragment();
        // Empty arguments Bundle, so getArguments() is non-null for this fragment.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SpyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_spy, container, false);
        Button button = (Button) rootView.findViewById(R.id.button);
        button.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers a fresh receiver; stopReceiver in onStop removes the one currently stored in
        // rxReceiver.
        startReceiver();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopReceiver();
    }

    /**
     * Trigger function for the transmit button.
     * @param view the clicked view
     */
    public void onTransmitClick(View view)
    {
        EditText messageEdit = (EditText) getView().findViewById(R.id.transmitEditText);
        // An empty field gets a prompt text instead of being sent, and nothing is broadcast on
        // that click.
        if (messageEdit.getText().toString().equals("")) {
            messageEdit.setText("Enter a message in this field");
        } else {
            // Bytes use the platform default charset.
            byte data[] = messageEdit.getText().toString().getBytes();
            //send packet data via broadcast intent
            Intent localIntent = new Intent("de.telribex.comsys.usblab.TX_PACKET");
            // Restricts delivery to receivers inside this app's own package.
            localIntent.setPackage(getActivity().getPackageName());
            localIntent.putExtra("Data", data);
            getActivity().sendBroadcast(localIntent);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.button: onTransmitClick(v); break;
            // Only R.id.button registers this listener, so any other id means the wiring is wrong.
            default: throw new IllegalArgumentException("Unknown view identifier");
        }
    }

    private void startReceiver()
    {
        //setup broadcast receiver for RX packets
        rxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //data fields
                byte payload[];
                int dest, src, handler, group;
                ListView list = (ListView) getView().findViewById(R.id.listView);
                // A new adapter per packet, so the list shows only the counter and the latest
                // packet.
                StatusListAdapter adapter = new StatusListAdapter();
                CheckBox checkbox = (CheckBox) getView().findViewById(R.id.checkBox);

                // Counts every RX broadcast since this fragment instance was created; the field is
                // never reset.
                packetCounter++;

                //get data
                payload = intent.getByteArrayExtra("Payload");
                // These defaults apply when the sender omits the extra. LabService puts the
                // addresses as short and group and handler as byte; they are shown unsigned.
                dest = intent.getShortExtra("Destination", (short) 65535) & 0xFFFF;
                src = intent.getShortExtra("Source", (short) 0) & 0xFFFF;
                group = intent.getByteExtra("Group", (byte) 34) & 0xFF;
                handler = intent.getByteExtra("Handler", (byte) 1) & 0xFF;

                String payString;
                // Expects a Payload extra, since both branches read the array. A checked box shows
                // hex, e.g. {0x01, 0xAB} as "01 AB ".
                if (checkbox.isChecked()) {
                    payString = getHexString(payload);
                } else {
                    payString = new String(payload);
                }
                adapter.putHeaderLine("Session statistics");
                adapter.setStatusText("Packet counter", packetCounter +"");

                adapter.putHeaderLine("Last received packet");
                adapter.setStatusText("Source",src+"");
                adapter.setStatusText("Destination",dest+"");
                adapter.setStatusText("Group",group+"");
                adapter.setStatusText("Handler ID",handler+"");
                adapter.setStatusText("Payload",payString+"");

                list.setAdapter(adapter);
            }
        };

        //register for RX packet broadcasts
        IntentFilter intentFilter = new IntentFilter("de.telribex.comsys.usblab.RX_PACKET");
        // Only apps that hold the permission (signed like this one) send what this shows.
        getActivity().registerReceiver(rxReceiver, intentFilter, LabConstants.PERMISSION_PACKETS, null);
    }

    private void stopReceiver()
    {
        // Must be paired with the registerReceiver call in startReceiver on the same Activity.
        getActivity().unregisterReceiver(rxReceiver);
    }

    /**
     * Returns a String representation of the given byte array, converted
     * into hexadecimal byte values
     * @param bytes Byte array to be represented as String
     * @return Hexadecimal String representation
     */
    private static String getHexString(byte bytes[]) {
        // %02X prints a byte unsigned in two digits, so -1 becomes "FF". Every byte is followed by
        // a space, including the last.
        StringBuilder sb = new StringBuilder();
        for (byte b: bytes)
            sb.append(String.format("%02X ", b));

        return sb.toString();
    }
}
