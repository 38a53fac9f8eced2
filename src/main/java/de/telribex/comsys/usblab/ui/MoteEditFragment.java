/*
 * Edits or creates one mote record in the MoteContract provider. onViewCreated reads the "Serial"
 * argument: an empty serial opens a blank form with an editable serial field, while a non-empty
 * one loads the row, sets editMode when its _id is not "0", and fills the fields unless the
 * fragment is being restored. The accept action reads the five fields through getUIValues. It then
 * either updates the row addressed by the original serial or inserts a new one into "motes", and
 * pops the back stack only when validation passed.
 */
package de.telribex.comsys.usblab.ui;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.telribex.comsys.usblab.MoteContract;
import de.telribex.comsys.usblab.R;

/**
 *  Fragment representing edit view for a node.
 *
 *  Requires Bundle argument with Serial.
 *  Toolbar Buttons for transmitAction
 */

public class MoteEditFragment extends Fragment {

    private static final String LOG_LABEL = "MoteEdit_Fragment";

    /**
     * Same value as MoteDetailFragment.KEY_SERIAL, so bundles built there are read here unchanged.
     */
    public static final String KEY_SERIAL = "Serial";

    /**
     * Creates the fragment with an empty bundle, so the serial reads as "" and the form opens for
     * a new entry.
     */
    public static MoteEditFragment newInstance(){
        MoteEditFragment fragment = new MoteEditFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    // Store the given serial. If value is empty string, we're editing a new serial
    private String argSerial = null;
    // Store fetched data. Null if no entry exists for the serial
    private ContentValues argValues = null;
    // Indicate if an existing entry is edited (true) or if we're entering a new one (false)
    private boolean editMode = false;

    @Override
    public View onCreateView(LayoutInflater inflator,
                             ViewGroup container,
                             Bundle bundle){
        View view = inflator.inflate(R.layout.fragment_mote_edit,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle){
        super.onViewCreated(view, bundle);

        // Show Buttons in Toolbar
        setHasOptionsMenu(true);

        // Start in case of new mote
        this.editMode = false;

        // Retrieve arguments
        Bundle argBundle = this.getArguments();
        // A missing key yields "", which takes the new-entry path.
        this.argSerial = argBundle.getString(KEY_SERIAL, "");

        if(this.argSerial.equals("")){
            // Adding new entry, allow editing of serial
            EditText editSerial = (EditText)getActivity().findViewById(R.id.editText);
            editSerial.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editSerial.setEnabled(true);
        }  else {
            // Editing existing entry, change mode if data already exists
            this.argValues = fetchData();
            // editMode needs both a row and an _id other than "0"; a row with _id "0", which
            // MoteDetailFragment treats as an unknown device, still leads to an insert. Example:
            // the add action on an unknown connected mote passes its serial, fetchData returns a
            // row with _id "0", editMode stays false, and accepting inserts a new row that
            // includes the serial.
            if (this.argValues != null)
                if (!this.argValues.getAsString("_id").equals("0"))
                    this.editMode = true;

            if (bundle == null)
                // Set motes data, if we're recreating rotation not necessary
                setUIValues(this.argValues);
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);

        menuInflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()){
            case R.id.action_accept:
                // On failure the form stays open with the entered text, so the missing fields can
                // be completed.
                if (transmitToDatabase()){
                    this.getFragmentManager().popBackStack();
                } else {
                    Log.e(LOG_LABEL, "Failed to transmit to database.");
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private boolean transmitToDatabase(){
        // The result is false only when getUIValues rejects the input; the update and insert calls
        // do not affect it.
        boolean success = true;
        ContentValues cv = getUIValues();
        if(cv == null){
            //TODO: Handle unsaved changes remove backpress block, return failure
            success = false;
        } else {
            // Values are not null -> Remove serial (unchanged/unchecked data) and update/insert
            if (editMode) {
                // The row is addressed by argSerial in the URI, so text typed into the serial
                // field cannot move the update to another record.
                cv.remove("serial");
                Uri uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + this.argSerial);
                getActivity().getContentResolver().update(uri, cv, null, null);
            } else {
                // A new record goes to the "motes" collection URI with all five values, serial
                // included.
                Uri uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes");
                getActivity().getContentResolver().insert(uri, cv);
            }
        }
        return success;
    }

    @Nullable
    private ContentValues fetchData(){
        // Fetch data from database for current serial
        Uri uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + this.argSerial);
        Cursor cursor = getActivity().getContentResolver().query(uri,MoteContract.Mote.DETAIL_PROJECTION,null,null,null);

        // Stays null when the cursor is null or empty, which onViewCreated reads as no entry;
        // unlike MoteDetailFragment this copy includes _id, which decides editMode.
        ContentValues cv = null;
        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToNext();
            cv = new ContentValues();
            cv.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
            cv.put("serial", cursor.getString(cursor.getColumnIndex("serial")));
            cv.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
            cv.put("lastimage", cursor.getString(cursor.getColumnIndex("lastimage")));
            cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
            cv.put("nodeid", cursor.getString(cursor.getColumnIndex("nodeid")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return cv;
    }

    @Nullable
    private ContentValues getUIValues(){
        //Read UI Values
        EditText editSerial = (EditText)getActivity().findViewById(R.id.editText);
        EditText editAlias = (EditText)getActivity().findViewById(R.id.editText2);
        EditText editInfo = (EditText)getActivity().findViewById(R.id.editText3);
        EditText editLastImage = (EditText)getActivity().findViewById(R.id.editText4);
        EditText editNodeId = (EditText)getActivity().findViewById(R.id.editText5);

        ContentValues cv = new ContentValues();
        cv.put("serial", editSerial.getText().toString());
        cv.put("alias",  editAlias.getText().toString());
        cv.put("info",   editInfo.getText().toString());
        cv.put("lastimage", editLastImage.getText().toString());
        cv.put("nodeid", editNodeId.getText().toString());

        // Serial and alias must both be non-empty; e.g. serial "A1" with an empty alias returns
        // null and nothing is written. Info, last image and node id may be empty strings.
        if(cv.getAsString("serial").equals(""))
            cv = null;
        else if(cv.getAsString("alias").equals(""))
            cv = null;

        return cv;
    }

    private void setUIValues(ContentValues values){
        Log.d(LOG_LABEL,"Setting UI values...");
        // Edit UI Fields to display data
        EditText editSerial = (EditText)getActivity().findViewById(R.id.editText);
        EditText editAlias = (EditText)getActivity().findViewById(R.id.editText2);
        EditText editInfo = (EditText)getActivity().findViewById(R.id.editText3);
        EditText editLastImage = (EditText)getActivity().findViewById(R.id.editText4);
        EditText editNodeId = (EditText)getActivity().findViewById(R.id.editText5);

        // The serial field is always filled from the argument, even when values is null and the
        // other fields stay as inflated.
        editSerial.setText(this.argSerial);
        if (values != null) {
            editAlias.setText(values.getAsString("alias"));
            editInfo.setText(values.getAsString("info"));
            editLastImage.setText(values.getAsString("lastimage"));
            editNodeId.setText(values.getAsString("nodeid"));
        }
    }
}
