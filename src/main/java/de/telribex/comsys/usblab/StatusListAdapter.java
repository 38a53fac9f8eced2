/*
 * Keeps an insertion-ordered map of status keys to values and shows it in an Android list as two
 * kinds of row: header rows, whose stored value is the marker string, and entry rows that show a
 * key next to its value. setStatusText and putHeaderLine write the map and tell every registered
 * observer to refresh. getView then picks a layout by row type and fills its text views by
 * position. An updated key keeps the row where it was first inserted.
 */
package de.telribex.comsys.usblab;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class StatusListAdapter implements ListAdapter {

    /**
     * Stored as the value of a header row; an entry whose value equals this marker is shown as a
     * header too.
     */
    final String HEADER_STRING = "**";
    /**
     * getViewTypeCount returns VIEWTYPE_ENTRY + 1, so the two types must stay 0 and 1.
     */
    final int VIEWTYPE_HEADER = 0;
    final int VIEWTYPE_ENTRY = 1;
    /**
     * A set, so registering the same observer twice still notifies it once per change.
     */
    HashSet<DataSetObserver> observers;

    /**
     * Headers and entries share one key space, so a header title equal to a status key replaces
     * that entry's row.
     */
    LinkedHashMap<String, String> entries;

    public StatusListAdapter() {
        super();
        observers = new HashSet<DataSetObserver>();
        entries = new LinkedHashMap<String, String>();
    }

    private void notifyObservers() {
        for (DataSetObserver o: this.observers) {
            o.onChanged();
        }
    }

    /**
     * A new key is appended as the last row; an existing key only changes its value and keeps its
     * position.
     */
    public void setStatusText(String key, String value) {
        entries.put(key, value);
        notifyObservers();
    }

    public void putHeaderLine(String title) {
        entries.put(title, HEADER_STRING);
        notifyObservers();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEWTYPE_ENTRY;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        this.observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        this.observers.remove(dataSetObserver);
    }

    @Override
    public int getCount() {
        // Each adapter entry (row) in the listview
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getLineValueByIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        int layout = getLayoutByViewType(viewType);
        View view;
        // The list hands back a recycled view only of the same view type, so the reused layout
        // matches the one chosen above.
        if(convertView == null) {
            view = View.inflate(parent.getContext(), layout, null);
        } else {
            view = convertView;
        }

        if (viewType == VIEWTYPE_HEADER) {
            final TextView headerText = (TextView) view.findViewById(R.id.textView);
            headerText.setText(getLineKeyByIndex(position));
        } else if (viewType == VIEWTYPE_ENTRY) {
            final TextView statusText = (TextView) view.findViewById(R.id.textView);
            final TextView statusValueText = (TextView) view.findViewById(R.id.textView2);

            statusText.setText(getLineKeyByIndex(position));
            statusValueText.setText(getLineValueByIndex(position));
        }
        return view;
    }

    private int getLayoutByViewType(int viewType) {
        int layout = -1;
        switch (viewType) {
            case VIEWTYPE_HEADER :
                layout = R.layout.entry_statheader;
                break;
            case VIEWTYPE_ENTRY :
                layout = R.layout.entry_statline;
                break;
        }
        return layout;
    }

    @Override
    public int getItemViewType(int i) {
        // For example, after putHeaderLine("USB") the value at that row is "**", so the row is
        // type 0 and its title is read from the key.
        if (getLineValueByIndex(i).equals(HEADER_STRING)) {
            return VIEWTYPE_HEADER;
        } else {
            return VIEWTYPE_ENTRY;
        }
    }

    private String getLineValueByIndex(int i) {
        // Copies all values into a new array on every call, so each lookup costs time in
        // proportion to the map size; an index past the end throws.
        return (String) entries.values().toArray()[i];
    }

    private String getLineKeyByIndex(int i) {
        return (String) entries.keySet().toArray()[i];
    }

    @Override
    public int getViewTypeCount() {
        return VIEWTYPE_ENTRY + 1;
    }

    @Override
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }
}
