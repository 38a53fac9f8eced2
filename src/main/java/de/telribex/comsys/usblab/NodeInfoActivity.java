/*
 * Shows one mote's stored details and a list of actions for it. onCreate reads the mote id,
 * serial, connection flag and intent action from the starting intent. Every onResume rereads the
 * alias, info, last image and node id from the MoteList table and rebuilds the action list, so
 * values changed on another screen appear on return. Each list row carries a numeric id, and the
 * click listener maps that id to editing, flashing, starting the TCP service, opening the mote's
 * pipe or closing the screen; the four device rows appear only while the mote is connected.
 */
package de.telribex.comsys.usblab;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class NodeInfoActivity extends Activity {
    /**
     * Action of the starting intent. The value "new" adds the save row, and the same value is
     * forwarded to the edit screen.
     */
    String action;

    /**
     * Database row id taken from the "MoteID" extra, or -1 when the extra is absent; readMoteInfo
     * looks up the row with this id.
     */
    long moteId;
    /**
     * This field and the next three are set by readMoteInfo on each resume. When no row matches,
     * the alias comes from the new_device string resource and the other three become empty
     * strings.
     */
    String moteAlias;
    String moteNodeId;
    String moteInfo;
    String moteLastImage;
    String moteSerial;
    boolean moteConnected;

    AdapterView.OnItemClickListener listClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_info);

        // Implement clicklistener
        listClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id here is the "_id" value of the clicked MatrixCursor row, so each case
                // label must match an id added in onResume; an id with no case does nothing.
                switch((int)id){
                    case 5:     // Save to database
                        startEdit(action);
                        break;
                    case 10:    // Flash
                        startFlash();
                        break;
                    case 20:    // change nodeID
                        startChangeId();
                        break;
                    case 30:    // TCP bridge
                        startTCPBridge();
                        break;
                    case 40:    // Open pipe
                        openPipe();
                        break;
                    case 99:    // Close
                        finish();
                        break;
                }
            }
        };

        // The three extras and the action are read only here; onResume uses them again each time
        // it rebuilds the screen.
        Intent sender = getIntent();
        moteId = sender.getLongExtra("MoteID",-1);
        moteSerial = sender.getStringExtra("MoteSerial");
        moteConnected = sender.getBooleanExtra("MoteConnected",false);
        action = sender.getAction();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Fill in view
        readMoteInfo();

        // Fill in header fields
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        TextView textView2 = (TextView) findViewById(R.id.textView2);
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        ListView listView = (ListView) findViewById(R.id.listView1);

        //Fill in list
        String[] cursorColNames = new String[] {
                "_id",
                "Text",
                "Subtext",
        };
        // SimpleCursorAdapter needs an "_id" column, and its values also become the id passed to
        // onItemClick. For example, a new, connected mote gets rows 5, 10, 20, 30, 40 and 99 in
        // that order, while a known, unplugged one gets only 99.
        MatrixCursor matrixCursor= new MatrixCursor(cursorColNames);
        if(action.equals("new")) {
            matrixCursor.addRow(new String[]{"5", "Save to database", "Remember this device and give it a name."});
        }
        // Options that are only available while the mote is connected
        if(moteConnected) {
            matrixCursor.addRow(new String[]{"10", "Flash", "Flash image to device."});
            matrixCursor.addRow(new String[]{"20", "Change Node ID", "Change tinyOS node identifier in program memory."});
            matrixCursor.addRow(new String[]{"30", "Start TCP Bridge", "Bridge device to a TCP port."});
            matrixCursor.addRow(new String[]{"40", "Open Pipe", "Open a pipe to the device."});
        }
        matrixCursor.addRow(new String[]{"99", "Close", "Return to device list."});

        // Binds Text to toolbar_title and Subtext to textView2 inside each entry_option row; flag
        // 0 registers no content observer on the cursor.
        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(getApplicationContext(),
                R.layout.entry_option, matrixCursor, new String[]{"Text", "Subtext"},
                new int[]{R.id.toolbar_title,R.id.textView2}, 0);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listClickListener);

        textView.setText(moteAlias);
        textView2.setText(moteSerial);
        if(moteConnected) {
            textView3.setText("Connected via USB");
        } else {
            textView3.setText("Device not connected");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.node_info, menu);
        return true;
    }
    /**
     * The edit menu item opens the edit screen the same way as the save row; any other item is
     * passed to the framework's handling.
     */
    @Override
    public boolean onMenuItemSelected(int id, MenuItem item){
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_edit:
                startEdit(action);
                handled = true;
                break;
            default:
                handled = super.onMenuItemSelected(id, item);
                break;
        }
        return handled;
    }

    /**
     * Hands every current field to NodeEditActivity under the given action, with request code 1.
     * The values are those loaded by the last readMoteInfo.
     */
    private void startEdit(String action) {
        Intent intent = new Intent(getApplicationContext(), NodeEditActivity.class);
        intent.setAction(action);
        intent.putExtra("MoteID",moteId);
        intent.putExtra("MoteSerial",moteSerial);
        intent.putExtra("MoteAlias",moteAlias);
        intent.putExtra("MoteInfo",moteInfo);
        intent.putExtra("MoteLastImage",moteLastImage);
        intent.putExtra("MoteNodeId",moteNodeId);
        intent.putExtra("MoteConnected",moteConnected);
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the serial plus the progress callbacks that LabService's single instance holds for
     * this serial, so FlashInvoker can report to them.
     */
    private void startFlash() {
        Intent intent = new Intent(this, FlashInvoker.class);
        intent.putExtra("serial", moteSerial);
        intent.putExtra("progress", LabService.getInstance().getProgressCallbacks(moteSerial));
        startActivity(intent);
    }

    private void startChangeId(){
        Toast.makeText(getApplicationContext(), "Not yet implemented", Toast.LENGTH_SHORT).show();
    }

    private void startTCPBridge(){
        // The intent carries no extras, so TCPService gets no mote serial from here.
        startService(new Intent(this, TCPService.class));
    }
    private void readMoteInfo(){
        DatabaseHelper mHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String[] projection = {
                "_id",
                "alias",
                "info",
                "lastimage",
                "nodeid",
        };
        String selection = "_id LIKE ?";
        // The id is bound as text: moteId 7 gives the argument "7", which is matched against _id
        // with LIKE.
        String[] selectionArgs = { String.valueOf(moteId) };
        Cursor databaseCursor = db.query(
                "MoteList",                         // The table to query
                projection,                         // Fields to return
                selection,                          // Columns for WHERE clause
                selectionArgs,                      // Values for WHERE clause
                null,                               // Group rows
                null,                               // Group filters
                null                                // Sort order
        );

        // On a fresh cursor moveToNext goes to the first row; with no rows it lands after the
        // last, which isAfterLast detects. Only the first match is read.
        databaseCursor.moveToNext();
        if(!databaseCursor.isAfterLast()){
            moteAlias = databaseCursor.getString(
                    databaseCursor.getColumnIndexOrThrow("alias"));
            moteInfo = databaseCursor.getString(
                    databaseCursor.getColumnIndexOrThrow("info"));
            moteLastImage = databaseCursor.getString(
                    databaseCursor.getColumnIndexOrThrow("lastimage"));
            moteNodeId = databaseCursor.getString(
                    databaseCursor.getColumnIndexOrThrow("nodeid"));
        } else {
            moteAlias = getResources().getString(R.string.new_device);
            moteInfo = "";
            moteLastImage = "";
            moteNodeId = "";
        }
        // Both the cursor and the helper are closed before returning, since the fields already
        // hold the read strings.
        databaseCursor.close();
        mHelper.close();
    }

    /**
     * Opens the mote's stream read-only through the content provider, addressed by serial. A
     * missing target is only logged. Nothing here reads the pipe, so its end is closed again
     * rather than left to fill up or leak.
     */
    private void openPipe(){
        try {
            getContentResolver().openFileDescriptor(Uri.withAppendedPath(MoteContract.CONTENT_URI,
                    "mote/" + moteSerial + "/payload"), "r").close();
        } catch(IOException e) {
            Log.e("TEST", "Could not open pipe: " + e.getMessage());
        }
    }
}
