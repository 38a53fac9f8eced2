/*
 * Lets the user create or edit the stored record of one mote, depending on the launching intent's
 * action ("new" or "edit") and on extras that carry the serial, row ID and current field values.
 * onCreate fills the form, and onPrepareOptionsMenu sets the title and menu state for the action.
 * The OK item writes the form to the mote table and the delete item removes the row; both then
 * close the screen. Writes go directly through a DatabaseHelper rather than through MoteProvider,
 * so the provider sends no change notification for them.
 */
package de.telribex.comsys.usblab;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class NodeEditActivity extends Activity
{

    String intentAction;
    String connectedDeviceSerial;
    /**
     * Row ID taken from the MoteID extra. It is -1 when the extra is missing, and deleteEntry
     * treats that as no row to delete.
     */
    Long connectedDeviceDBEntryID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_node_edit);

        // Get intent action:
        intentAction = getIntent().getAction();
        connectedDeviceSerial = getIntent().getStringExtra("MoteSerial");
        connectedDeviceDBEntryID = getIntent().getLongExtra("MoteID",-1);

        TextView serialTV = (TextView) findViewById(R.id.textView4);
        EditText aliasET = (EditText) findViewById(R.id.alias);
        EditText infoET = (EditText) findViewById(R.id.info);
        EditText lastImageET = (EditText) findViewById(R.id.lastimage);
        EditText nodeIdET = (EditText) findViewById(R.id.nodeid);

        serialTV.setText(connectedDeviceSerial);
        // A new entry starts with a default alias and cannot set last image or node ID. Any other
        // action loads every field from the extras.
        if (intentAction.equals("new"))
        {
            aliasET.setText("My Device");
            lastImageET.setEnabled(false);
            nodeIdET.setEnabled(false);
        } else
        {
            aliasET.setText(getIntent().getStringExtra("MoteAlias"));

            infoET.setText(getIntent().getStringExtra("MoteInfo"));
            lastImageET.setText(getIntent().getStringExtra("MoteLastImage"));
            nodeIdET.setText(getIntent().getStringExtra("MoteNodeId"));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (intentAction.equals("new"))
        {
            this.setTitle(R.string.title_new_node_entry);
            // A new entry has no row yet, so the delete item is disabled.
            menu.findItem(R.id.action_delete).setEnabled(false);
        } else if (intentAction.equals("edit"))
        {
            this.setTitle(R.string.title_edit_node_entry);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.node_edit, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean returnV = true;
        switch (item.getItemId())
        {
            case R.id.action_ok:
                // Both actions write to the database before finish closes the screen.
                updateDatabase();
                finish();
                break;

            case R.id.action_delete:
                deleteEntry();
                finish();
                break;

            default:
                returnV = super.onMenuItemSelected(featureId, item);
        }

        return returnV;
    }

    private void updateDatabase()
    {
        // Retrieve current values:
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        EditText aliasET = (EditText) findViewById(R.id.alias);
        EditText infoET = (EditText) findViewById(R.id.info);
        EditText lastImageET = (EditText) findViewById(R.id.lastimage);
        EditText nodeIdET = (EditText) findViewById(R.id.nodeid);

        ContentValues values = new ContentValues();
        values.put(MoteContract.Mote.COLUMN_NAME_ALIAS,aliasET.getText().toString());
        values.put(MoteContract.Mote.COLUMN_NAME_INFO,infoET.getText().toString());
        values.put(MoteContract.Mote.COLUMN_NAME_LAST_IMAGE,lastImageET.getText().toString());
        values.put(MoteContract.Mote.COLUMN_NAME_NODE_ID,nodeIdET.getText().toString());
        // The serial comes from the intent, not from the form. On edit it is written back
        // unchanged, and on new it becomes the new row's serial.
        values.put(MoteContract.Mote.COLUMN_NAME_SERIAL,connectedDeviceSerial);

        if( intentAction.equals("edit") )
        {
            // Which row to update, based on the ID
            String selection = MoteContract.Mote._ID + " LIKE ?";
            // Matches the row by its ID; MoteID 5, for example, gives the argument "5". LIKE with
            // no wildcard acts as an equality test on these digits.
            String[] selectionArgs = {String.valueOf(connectedDeviceDBEntryID)};
            db.update(MoteContract.Mote.TABLE_NAME, values, selection, selectionArgs);
        }
        else
        {
            // An action other than new or edit writes nothing.
            if( intentAction.equals("new") )
            {
                db.insert(MoteContract.Mote.TABLE_NAME,
                        null,
                        values );
            }
        }
        // The helper is created per save, so it is closed here after the single write.
        dbHelper.close();
    }

    private void deleteEntry()
    {
        // Deletion is skipped when no row ID was passed.
        if (connectedDeviceDBEntryID != -1)
        {
            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Which row to delete, based on the ID
            String selection = MoteContract.Mote._ID + " LIKE ?";
            String[] selectionArgs = {String.valueOf(connectedDeviceDBEntryID)};
            db.delete(MoteContract.Mote.TABLE_NAME, selection, selectionArgs);
            dbHelper.close();
        }
    }

}
