/*
 * Backs the mote list with an in-memory list of MoteListEntry objects: setCursor rebuilds it from
 * a provider cursor, addEntry and setConnected change it in place, and each change calls onChanged
 * on every registered observer so the list redraws. Rows are split into two view types by
 * connection state, which getView relies on because it removes the connection icon from views of
 * disconnected motes and never adds it back.
 */
package de.telribex.comsys.usblab.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.telribex.comsys.usblab.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * ListAdapter class for managing mote list view.
 */

// TODO: Sorting and searching functions
public class MoteListAdapter implements ListAdapter {

    ArrayList<MoteListEntry> entries = new ArrayList<>();
    /**
     * A set, so registering the same observer twice still notifies it once.
     */
    HashSet<DataSetObserver> observer = new HashSet<>();


    /**
     * Fills ListAdapter Entries from given cursor
     */
    public void setCursor(Cursor cursor){
        // A null cursor is ignored: the old entries stay and observers are not notified.
        if(cursor != null) {
            entries = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The six columns read with getColumnIndexOrThrow are required and a missing one
                // throws IllegalArgumentException; "connected" and "bslmode" are optional and
                // default to false, otherwise any value above 0 counts as set.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String serial = cursor.getString(cursor.getColumnIndexOrThrow("serial"));
                String alias = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
                String lastImage = cursor.getString(cursor.getColumnIndexOrThrow("lastimage"));
                String nodeID = cursor.getString(cursor.getColumnIndexOrThrow("nodeid"));
                String info = cursor.getString(cursor.getColumnIndexOrThrow("info"));
                int flagIndex = cursor.getColumnIndex("connected");
                Boolean connected = false;
                if(flagIndex > -1)
                    connected = cursor.getInt(flagIndex) > 0;
                flagIndex = cursor.getColumnIndex("bslmode");
                Boolean bslMode = false;
                if(flagIndex > -1)
                    bslMode = cursor.getInt(flagIndex) > 0;

                MoteListEntry newNode = new MoteListEntry(id, serial, alias, lastImage, nodeID, info, connected, bslMode);
                this.entries.add(newNode);

                cursor.moveToNext();
            }
            // Inform observers: the data changed, it is not invalid
            notifyObservers();
        }
    }

    public void notifyObservers(){
        for(DataSetObserver ob: observer){
            ob.onChanged();
        }
    }

    public void invalidateObservers(){
        for(DataSetObserver ob: observer){
            ob.onInvalidated();
        }
    }
    public void addEntry(MoteListEntry entry){
        entries.add(entry);
        notifyObservers();
    }

    /**
     * Only the first entry with a matching serial is changed, and observers are notified only when
     * one is found.
     */
    public void setConnected(String serial, Boolean connected){
        for(MoteListEntry node: entries){
            if(node.serial.equals(serial)){
                node.setConnected(connected);
                notifyObservers();
                break;
            }
        }
    }

    @Override
    public int getCount(){
        return entries.size();
    }

    @Override
    public Object getItem(int position){
        return this.entries.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, consistent with hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position){
        MoteListEntry node = this.entries.get(position);
        // ListView reuses a convertView only for the same type, so a view whose icon was removed
        // for a disconnected mote is never handed to a connected one; getViewTypeCount must stay 2
        // to cover both values.
        return node.connected? 1: 0;
    }

    @Override
    public boolean areAllItemsEnabled(){
        return true;
    }

    @Override
    public boolean isEnabled(int position){
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Get element from dataset at position
        MoteListEntry node = entries.get(position);

        // An empty alias is replaced in the entry itself with the new-device string, so later
        // calls and other readers of the entry see the replacement.
        if (node.alias.equals(""))
            node.alias = parent.getContext().getResources().getString(R.string.new_device);

        if(convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.entry_node, null);
        }
        TextView tvAlias = (TextView)convertView.findViewById(R.id.toolbar_title);
        TextView tvSerial = (TextView)convertView.findViewById(R.id.textView2);
        ImageView ivConnected = (ImageView)convertView.findViewById(R.id.imageView1);

        tvAlias.setText(node.alias);
        tvSerial.setText(node.serial);

        if(!node.connected) {
            RelativeLayout l = (RelativeLayout)convertView;
            l.removeView(ivConnected);
        }

        // Motes in bsl mode get a fixed colored background and all others white; setting both
        // cases matters because a recycled view keeps its last color.
        if(node.bslMode)
            convertView.setBackgroundColor(Color.rgb(255, 61,0));
        else
            convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public boolean hasStableIds(){
        return false;
    }

    @Override
    public boolean isEmpty(){
        return this.entries.size() < 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer){
        this.observer.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer){
        this.observer.remove(observer);
    }


}
