/*
 * Lists motes from a content provider, filtered to all, known or connected devices, and opens a
 * flash or detail screen for a tapped entry. The filter string selects one of three content URIs.
 * A CursorLoader with id 0 queries that URI, and onLoadFinished passes the cursor to the list
 * adapter. While the fragment is resumed, a content observer on that URI forces reloads. The
 * loaderBusy flag is set when a load is forced and cleared when a load finishes or resets, so
 * overlapping notifications do not pile up loads. The filter must be set in onViewCreated before
 * the loader is created, because getMoteFilterUri rejects any other value, including the initial
 * empty string.
 */
package de.telribex.comsys.usblab.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.telribex.comsys.usblab.MainActivity;
import de.telribex.comsys.usblab.MoteContract;
import de.telribex.comsys.usblab.R;

public class DeviceManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String LOG_LABEL = "DeviceManager_Fragment";
    /**
     * Key for the filter in the fragment arguments and in saved state; onSaveInstanceState writes
     * it and updateArgFilter reads it.
     */
    public static final String KEY_FILTER = "Filter";

    public static final String FILTER_CONNECTED_DEVICES = "ConnectedDevices";
    public static final String FILTER_KNOWN_DEVICES = "KnownDevices";
    public static final String FILTER_ALL_DEVICES = "AllDevices";

    private BroadcastReceiver receiver;
    private AdapterView.OnItemClickListener clickHandler;
    /**
     * Stays empty until updateArgFilter runs; getMoteFilterUri throws for this value.
     */
    private String filter = "";

    private MoteListAdapter adapter;
    private boolean loaderBusy = false;

    /**
     * The loaderBusy flag coalesces notifications: a change that arrives while a forced load is
     * still running starts no second load. Changes are handled on the main thread, where the
     * loader and the flag live.
     */
    private ContentObserver myObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if(!loaderBusy) {
                getLoaderManager().getLoader(0).forceLoad();
                loaderBusy = true;

            }
        }
    };

    /**
     * The bundle holds no filter, so updateArgFilter later falls back to FILTER_ALL_DEVICES.
     */
    public static DeviceManagerFragment newInstance() {
        DeviceManagerFragment fragment = new DeviceManagerFragment();

        // Initialise Arguments
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putString(KEY_FILTER, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated also calls initLoader with id 0; the LoaderManager reuses a loader it
        // already holds for an id, so only the first of the two calls creates one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Observe changes of the filtered motes while resumed; notifyForDescendants is true, so
        // changes to URIs below the filter path also trigger a reload.
        getActivity().getContentResolver().registerContentObserver(getMoteFilterUri(), true, myObserver);

        // Forces a fresh query on each resume, because the observer was unregistered while the
        // fragment was paused and missed any changes.
        if (!loaderBusy) {
            getLoaderManager().getLoader(0).forceLoad();
            loaderBusy = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The observer is registered in onResume; an IllegalStateException here is ignored.
            getActivity().getContentResolver().unregisterContentObserver(myObserver);
        } catch (IllegalStateException ignored) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Initialise Filter value
        if(savedInstanceState != null) {
            updateArgFilter(savedInstanceState);
        }

        // Saved state is read first and the arguments after it, so whenever arguments exist their
        // filter wins. With newInstance's empty bundle the result is FILTER_ALL_DEVICES, even if
        // another filter was saved.
        Bundle args = getArguments();
        if(args != null) {
            updateArgFilter(args);
        }

        parentView = getView();

        ListView list = ((ListView)getView().findViewById(R.id.listView));

        adapter = new MoteListAdapter();

        list.setAdapter(adapter);

        clickHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MoteListEntry entry = (MoteListEntry) adapter.getItem(position);

                Bundle args = new Bundle();
                Fragment fragment;

                // Entries in bsl mode open the flashing screen and all others the detail screen.
                // Each target reads the serial under its own key: "serial" through
                // FlashFragment.EXTRA_SERIAL, or the literal "Serial".
                if(entry.bslMode) {
                    // Open Flash Fragment
                    fragment = new FlashFragment();
                    args.putString(FlashFragment.EXTRA_SERIAL, entry.serial);
                } else {
                    // Open Device Detail Fragment
                    fragment = new MoteDetailFragment();
                    args.putString("Serial", entry.serial);
                }

                fragment.setArguments(args);

                ((MainActivity)getActivity()).switchContentFragment(fragment, true);
            }
        };

        list.setOnItemClickListener(clickHandler);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.toolbar_container);

        // The add action appears for the all and known filters but not for connected devices.
        if(!FILTER_CONNECTED_DEVICES.equals(filter)) {
            // Add "+" action button
            menuInflater.inflate(R.menu.menu_device_list, menu);
        }

        // The container is emptied before the title view goes in, so rebuilding the menu
        // repeatedly still leaves one title.
        container.removeAllViews();
        View tv = getActivity().getLayoutInflater().inflate(R.layout.toolbar_title, toolbar, false);
        container.addView(tv);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.action_add:
                Fragment fragment = new MoteEditFragment();

                // Initialise Arguments
                Bundle args = new Bundle();

                fragment.setArguments(args);

                ((MainActivity)getActivity()).switchContentFragment(fragment, true);

                handled = true;
                break;

            default:
                // Other items fall through to Fragment's default handling, which reports them as
                // not handled.
                handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    View parentView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_device_manager, container, false);

        return view;
    }

    private Uri getMoteFilterUri() {
        Uri uri;
        Log.d(LOG_LABEL, "Active Filter: " + filter);

        // For example, FILTER_KNOWN_DEVICES gives CONTENT_URI with "motes/known" appended.
        // onResume registers the observer on this URI with descendants included.
        switch(filter) {
            case FILTER_ALL_DEVICES:
                uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes");
                break;
            case FILTER_KNOWN_DEVICES:
                uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes/known");
                break;
            case FILTER_CONNECTED_DEVICES:
                uri = Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes/connected");
                break;
            default:
                throw new IllegalArgumentException("This filter is unknown: " + filter);
        }

        return uri;
    }

    private void updateArgFilter(Bundle args) {
        // A bundle without the key gives FILTER_ALL_DEVICES and replaces any earlier filter.
        filter = args.getString(KEY_FILTER, FILTER_ALL_DEVICES);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LOG_LABEL, "Creating loader...");
        // Both initLoader calls pass null args, so the loader uses the filter already set in
        // onViewCreated.
        if(args != null) {
            updateArgFilter(args);
        }

        CursorLoader loader = new CursorLoader(
                getActivity(),
                getMoteFilterUri(),
                MoteContract.Mote.COMPLETE_PROJECTION,
                null,
                null,
                null
        );

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the adapter's current rows in place. The flag is cleared either
        // way, so the next change can force a load.
        if(data != null) {
            adapter.setCursor(data);
        }
        loaderBusy = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // After a reset the loader's cursor is about to be released, so the adapter drops it.
        adapter.setCursor(null);
        loaderBusy = false;
    }
}
