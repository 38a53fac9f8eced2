/*
 * Supplies list rows for flashing, one per serial, each with an alias, a status text and a
 * progress value. setCursor rebuilds the entries from a cursor's serial and alias columns and
 * reports onInvalidated to the registered observers. addEntry, setProgress and setStatus change
 * the entries in place and report onChanged. Observers are kept in a set, so registering the same
 * instance twice adds no second notification.
 */
package de.telribex.comsys.usblab.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.telribex.comsys.usblab.R;

import java.util.ArrayList;
import java.util.HashSet;

public class FlashListAdapter implements ListAdapter {
    ArrayList<FlashListEntry> entries = new ArrayList<>();
    HashSet<DataSetObserver> observer = new HashSet<>();

    public void addEntry(FlashListEntry entry) {
        entries.add(entry);
        notifyObserver();
    }

    public void invalidateObservers() {
        for(DataSetObserver o : observer) {
            o.onInvalidated();
        }
    }

    public void setCursor(Cursor cursor) {
        entries = new ArrayList<>();

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop adds nothing
        // and the list ends empty.
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            String serial = cursor.getString(cursor.getColumnIndexOrThrow("serial"));
            String alias = cursor.getString(cursor.getColumnIndexOrThrow("alias"));

            FlashListEntry newEntry = new FlashListEntry(serial, alias);

            entries.add(newEntry);

            cursor.moveToNext();
        }

        invalidateObservers();
    }

    public void setProgress(String serial, int progress) {
        // Finds the first entry with this serial; observers are notified even when no entry
        // matches.
        FlashListEntry entry = findEntry(serial);

        if(entry != null) {
            entry.setProgress(progress);
        }

        notifyObserver();
    }

    public void setStatus(String serial, String status) {
        FlashListEntry entry = findEntry(serial);

        if(entry != null) {
            entry.setStatus(status);
        }

        notifyObserver();
    }

    private FlashListEntry findEntry(String serial) {
        FlashListEntry entry = null;

        for(FlashListEntry searchEntry : entries) {
            // A linear scan, so its cost grows with the number of entries; the first match stops
            // it.
            if(searchEntry.serial.equals(serial)) {
                entry = searchEntry;
                break;
            }
        }

        return entry;
    }

    private void notifyObserver() {
        for(DataSetObserver o : observer) {
            o.onChanged();
        }
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer.remove(observer);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing; getView makes no such check.
        return position < entries.size() ? entries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when entries are replaced; hasStableIds reports this.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View reusedView, ViewGroup parent) {
        FlashListEntry entry = entries.get(position);
        View view;

        // Every field of a reused row is set below, so nothing from its previous entry remains.
        if(reusedView == null) {
            view = View.inflate(parent.getContext(), R.layout.entry_flash, null);
        } else {
            view = reusedView;
        }

        TextView label1 = (TextView)view.findViewById(R.id.toolbar_title);
        TextView label2 = (TextView)view.findViewById(R.id.textView2);

        ProgressBar bar = (ProgressBar)view.findViewById(R.id.progressBar1);

        label1.setText(entry.alias);
        label2.setText(entry.status);

        bar.setProgress(entry.progress);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
