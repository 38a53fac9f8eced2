/*
 * Shows one mote selected by the "Serial" argument: fetchData loads its row from the MoteContract
 * provider, the known and connected flags pick the toolbar menus, and the activity's main_frame
 * shows either a hex dump of the last packet or decoded sensor values. Between onResume and
 * onPause a single receiver listens for attach, detach and packet broadcasts. An attach or detach
 * for this serial replaces the fragment with a fresh copy built from the same arguments, while
 * packets for this serial are decoded and passed to updateUI. Menu actions open the edit fragment,
 * start flashing, or delete the row and leave via the back stack.
 */
package de.telribex.comsys.usblab.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.telribex.comsys.usblab.FlashInvoker;
import de.telribex.comsys.usblab.LabConstants;
import de.telribex.comsys.usblab.LabService;
import de.telribex.comsys.usblab.MainActivity;
import de.telribex.comsys.usblab.MoteContract;
import de.telribex.comsys.usblab.R;
import de.telribex.comsys.usblab.ResultCallback;
import de.telribex.comsys.usblab.util.ByteConverter;
import de.telribex.comsys.usblab.util.SensePacket;

import java.nio.ByteBuffer;

/**
 *  Fragment representing detail view for a node.
 *
 *  Requires Bundle argument with Serial.
 */
public class MoteDetailFragment extends Fragment {

    private static final String LOG_LABEL = "MoteDetail_Fragment";

    /**
     * Key for the serial both in the fragment arguments and in the broadcast intents' extras;
     * MoteEditFragment reads the same "Serial" key, so a bundle built here is valid there.
     */
    public static final String KEY_SERIAL = "Serial";

    private ContentValues currentValues = null;
    private String currentSerial;
    /**
     * Set by fetchData from the provider row and read by onCreateOptionsMenu; both stay false when
     * no row is returned.
     */
    private boolean currentDeviceConnected;
    private boolean currentDeviceKnown;
    /**
     * Kept so the broadcast receiver can build a replacement fragment with exactly these
     * arguments.
     */
    private Bundle args;

    /**
     * Recreated on every onResume, so this field always refers to the receiver registered last,
     * which is the one stopBroadcastReceivers unregisters.
     */
    private BroadcastReceiver usbReceiver;
    private int packetCounter = 0;

    /**
     * Records which layout updateLayout last inflated into main_frame; starting at false makes the
     * first updateLayout(true) call inflate the hex layout.
     */
    private boolean isHexView = false;


    private ResultCallback invokerCallback = new ResultCallback() {
        @Override
        public void onResultOk(String result) {

        }

        @Override
        public void onResultFail(String error) {

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflates the hex layout into the activity's main_frame before any packet arrives, so
        // updateUI can later find the views it writes to.
        updateLayout(true);

        setHasOptionsMenu(true);

        // args must be assigned before fetchData, which reads the serial from it.
        args = this.getArguments();
        fetchData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);


        // The connected menu is added on top of exactly one of the known or unknown menus, so a
        // connected known mote gets both the connected and the known actions.
        if(currentDeviceConnected) {
            menuInflater.inflate(R.menu.menu_mote_connected, menu);
        }
        if(currentDeviceKnown) {
            menuInflater.inflate(R.menu.menu_mote_known, menu);
        }else {
            menuInflater.inflate(R.menu.menu_mote_unknown, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        super.onCreateView(inflater,container,savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_mote_detail, container, false);
        return view;
    }

    /**
     * Swaps the content of the activity's main_frame only when the requested mode differs from
     * isHexView; a repeated request for the current mode keeps the existing views and their text.
     * For example, a stream of sense packets inflates detail_sense once, while alternating sense
     * and other packets reinflates on every packet.
     */
    private void updateLayout(boolean hex){
        if(hex && !isHexView) {
            FrameLayout targetView = (FrameLayout) getActivity().findViewById(R.id.main_frame);
            targetView.removeAllViews();
            getActivity().getLayoutInflater().inflate(R.layout.detail_hex, targetView, true);
            isHexView=true;
        }else if (!hex && isHexView){
            FrameLayout targetView = (FrameLayout) getActivity().findViewById(R.id.main_frame);
            targetView.removeAllViews();
            getActivity().getLayoutInflater().inflate(R.layout.detail_sense, targetView, true);
            isHexView=false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        startBroadcastReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Log.d(LOG_LABEL, "MenuAction: " + item.getTitle());
        switch (item.getItemId()){
            case R.id.action_edit:
            // Both actions open the edit form with this serial; the edit fragment itself decides
            // between update and insert from the stored _id.
            case R.id.action_add:
                Fragment editFragment = new MoteEditFragment();
                Bundle arguments = new Bundle();
                arguments.putString(MoteDetailFragment.KEY_SERIAL, currentSerial);
                editFragment.setArguments(arguments);
                ((MainActivity)getActivity()).switchContentFragment(editFragment,true);
                break;
            case R.id.action_flash:
                Log.d(LOG_LABEL, "Start FlashInvoker");
                // Hands the serial and the progress callbacks LabService returns for this serial
                // to the FlashInvoker activity, then swaps the content to a FlashFragment for the
                // same serial.
                Intent intent = new Intent(getActivity(), FlashInvoker.class);
                intent.putExtra("serial", currentSerial);
                // Add progress callbacks
                intent.putExtra("progress", LabService.getInstance().getProgressCallbacks(currentSerial));
                startActivity(intent);
                Fragment flashFragment = FlashFragment.newInstance(currentSerial);
                ((MainActivity)getActivity()).switchContentFragment(flashFragment, false);
                break;
            case R.id.action_delete:
                // The back stack is popped only when the provider reports at least one deleted
                // row; otherwise this view stays and the failure is only logged.
                if (transmitDeleteToDatabase()){
                    this.getFragmentManager().popBackStack();
                } else {
                    Log.e(LOG_LABEL, "Failed to delete from database.");
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with startBroadcastReceivers in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        stopBroadcastReceivers();
    }

    private void startBroadcastReceivers(){
        // Broadcast receivers for connection/disconnection of motes and packet reception
        usbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent){
                String serial = intent.getStringExtra(MoteDetailFragment.KEY_SERIAL);
                // A missing serial becomes the empty string so the equals checks below cannot fail
                // on null; it then matches only when currentSerial is also empty.
                if(serial == null)
                    serial = "";
                // Given the filters registered below, any action other than RX_PACKET is an attach
                // or a detach.
                if(!intent.getAction().equals("de.telribex.comsys.usblab.RX_PACKET")) {
                    if (!serial.equals(currentSerial))
                        return;
                    // The new fragment loads its data again in onViewCreated, so the connection
                    // flags and menus reflect the changed state.
                    Fragment reloadFragment = new MoteDetailFragment();
                    reloadFragment.setArguments(args);
                    ((MainActivity)getActivity()).switchContentFragment(reloadFragment, false);
                } else { // RX_PACKET
                    if(!serial.equals(currentSerial))
                        return;
                    ++packetCounter;
                    final Bundle bundle = new Bundle();
                    byte[] data = intent.getByteArrayExtra("Payload");
                    bundle.putShort("Source", intent.getShortExtra("Source", (short)-1));
                    bundle.putByte("Group", intent.getByteExtra("Group", (byte)0));
                    bundle.putByte("Handler", intent.getByteExtra("Handler", (byte)0));
                    bundle.putByteArray("Data", data);
                    // A 22-byte payload is read as a sense packet: two shorts for address and
                    // counter, then three groups of three shorts, 2 + 2 + 18 = 22 bytes.
                    // ByteBuffer reads big-endian by default, and flip limits reading to the 22
                    // bytes put. Any other length is shown only as hex.
                    if(data.length == 22) {
                        Log.d(LOG_LABEL, "Possible Sense packet");
                        ByteBuffer bb = ByteBuffer.allocate(256);
                        bb.put(data);
                        bb.flip();
                        short addr = bb.getShort();
                        short ct = bb.getShort();
                        SensePacket packet = new SensePacket(addr, ct);
                        packet.Put(0, bb.getShort(), bb.getShort(), bb.getShort());
                        packet.Put(1, bb.getShort(), bb.getShort(), bb.getShort());
                        packet.Put(2, bb.getShort(), bb.getShort(), bb.getShort());
                        // Each average adds three shorts as int before dividing by 3.0, so the sum
                        // cannot overflow; column 0 of every row feeds T, column 1 feeds H, column
                        // 2 feeds L.
                        double T = (double)(packet.Readings[0][0] + packet.Readings[1][0] + packet.Readings[2][0]) / 3.0;
                        double H = (double)(packet.Readings[0][1] + packet.Readings[1][1] + packet.Readings[2][1]) / 3.0;
                        double L = (double)(packet.Readings[0][2] + packet.Readings[1][2] + packet.Readings[2][2]) / 3.0;

                        // Worked example: T = 6500 gives -39.6 + 65.0 = 25.4 °C; with H = 1000 the
                        // first humidity term is -4 + 40.5 - 2.8 = 33.7, and the correction adds
                        // (25.4 - 25) * (0.01 + 0.08) = 0.036, giving about 33.74.
                        double Temperature = -39.6 + 0.01 * T;
                        double rh = -4 + (0.0405 * H) + (-2.8E-6 * (H*H));
                        rh = ((Temperature - 25) * (0.01 + (0.00008 * H))) + rh;
                        double Humidity = rh;
                        double Light = L;
                        bundle.putString("TYPE", "Sense");
                        bundle.putDouble("Temperature", Temperature);
                        bundle.putDouble("Humidity", Humidity);
                        bundle.putDouble("Light", Light);
                    }
                    // updateUI writes to the activity's views, so the update is posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI(bundle);
                        }
                    });
                }
            }
        };

        IntentFilter usbDetachFilter = new IntentFilter("de.telribex.comsys.usblab.USB_DETACH");
        IntentFilter usbAttachFilter = new IntentFilter("de.telribex.comsys.usblab.USB_ATTACH");
        IntentFilter rxPacketFilter = new IntentFilter("de.telribex.comsys.usblab.RX_PACKET");

        // The same receiver object is registered three times with different filters; the single
        // unregisterReceiver call in stopBroadcastReceivers removes all of its registrations.
        getActivity().registerReceiver(usbReceiver, usbDetachFilter);
        getActivity().registerReceiver(usbReceiver, usbAttachFilter);
        // Only apps that hold the permission (signed like this one) send the packets shown here.
        getActivity().registerReceiver(usbReceiver, rxPacketFilter, LabConstants.PERMISSION_PACKETS, null);
    }

    private void stopBroadcastReceivers(){
        getActivity().unregisterReceiver(usbReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Nothing is added to outState; after recreation the fragment rebuilds its state from its
        // arguments in onViewCreated.
        super.onSaveInstanceState(outState);
    }

    /**
     * A bundle tagged "Sense" switches main_frame to the sense layout and prints the three decoded
     * values, e.g. 25.4 as "25.40 °C" and 33.736 as "33.74 %"; any other bundle switches to the
     * hex layout and shows the source address and the payload as hex.
     */
    private void updateUI(Bundle b){
        if(b != null && b.getString("TYPE", "").equals("Sense")) {
            updateLayout(false);
            TextView temp_text = (TextView) getActivity().findViewById(R.id.textView4);
            TextView hum_text = (TextView) getActivity().findViewById(R.id.textView5);
            TextView lux_text = (TextView) getActivity().findViewById(R.id.textView6);
            temp_text.setText(String.format("%4.2f °C", b.getDouble("Temperature",0)));
            hum_text.setText(String.format("%3.2f %%", b.getDouble("Humidity",0)));
            lux_text.setText(String.format("%4.0f", b.getDouble("Light", 0)));
        } else {
            updateLayout(true);
            TextView fromYY_text = (TextView)getActivity().findViewById(R.id.textView1);
            TextView packetinfo_text = (TextView)getActivity().findViewById(R.id.textView2);

            fromYY_text.setText(String.format("Packet received from %d:",
                b.getShort("Source", (short)-1)));
            packetinfo_text.setText(ByteConverter.GetHexString(b.getByteArray("Data")));
        }
    }

    /**
     * Rebuilds the serial, flags and values from scratch; with no matching row or a null cursor
     * the flags stay false and currentValues is an empty ContentValues.
     */
    private void fetchData(){
        // Fetch data from database for current serial
        currentSerial = args.getString(KEY_SERIAL,"");
        currentDeviceConnected = false;
        currentDeviceKnown = false;
        Uri uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + currentSerial);
        Cursor cursor = getActivity().getContentResolver().query(uri,MoteContract.Mote.DETAIL_CONNECTION_PROJECTION,null,null, null);

        ContentValues cv = new ContentValues();
        if (cursor != null && cursor.getCount() > 0){
            // Only the first row is read. A row whose _id is "0" counts as not known, and
            // connected is true only for the string "1".
            cursor.moveToNext();
            if(!cursor.getString(cursor.getColumnIndex("_id")).equals("0"))
                currentDeviceKnown = true;

            if(cursor.getString((cursor.getColumnIndex("connected"))).equals("1"))
                currentDeviceConnected = true;

            cv.put("serial", cursor.getString(cursor.getColumnIndex("serial")));
            cv.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
            cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
            cv.put("lastimage", cursor.getString(cursor.getColumnIndex("lastimage")));
            cv.put("nodeid", cursor.getString(cursor.getColumnIndex("nodeid")));
        }
        if (cursor != null) {
            cursor.close();
        }
        currentValues = cv;
    }


    /**
     * Walks every connected mote and compares the second projected column with the serial; true on
     * the first match, false when the rows run out without one.
     */
    private boolean checkDeviceConnected(String serial){
        //Check if given serial is currently connected
        Cursor motes = getActivity().getContentResolver().query(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes/connected"),MoteContract.Mote.MOTE_PROJECTION,null,null, null);
        while (motes.moveToNext()) {
            if(motes.getString(1).equals(serial))
                return true;
        }
        return false;
    }

    /**
     * Same scan as checkDeviceConnected, over the known motes instead.
     */
    private boolean checkDeviceKnown(String serial){
        //Check if given serial is already known to database
        Cursor motes = getActivity().getContentResolver().query(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes/known"),MoteContract.Mote.MOTE_PROJECTION,null,null, null);
        while (motes.moveToNext()) {
            if(motes.getString(1).equals(serial))
                return true;
        }
        return false;
    }

    /**
     * Deletes through the same "mote/<serial>" URI that fetchData queries; true when at least one
     * row was removed.
     */
    private boolean transmitDeleteToDatabase(){
        Uri uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + currentSerial);
        int updated = getActivity().getContentResolver().delete(uri, null, null);
        if(updated > 0)
            return true;
        return false;
    }

}
