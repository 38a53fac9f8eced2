/*
 * Shows flashing progress for the one mote whose serial comes in the arguments, and leaves the
 * screen after a finished broadcast for that serial. Row data comes from the mote/<serial> content
 * URI. onViewCreated reads it first with a direct query, and after that a CursorLoader delivers
 * it; fetchData copies it into fields and updateUI shows them. While the fragment is resumed, a
 * content observer forces reloads and a broadcast receiver waits for the programmer's result. A
 * result sets the text and sets fragmentFrozen, so later progress updates leave the screen
 * unchanged. It also starts a timer task that pops the back stack on the main thread 2500 ms
 * later.
 */
package de.telribex.comsys.usblab.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.telribex.comsys.usblab.MoteContract;
import de.telribex.comsys.usblab.R;

import java.util.Timer;
import java.util.TimerTask;

public class FlashFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_SERIAL = "serial";
    private static final String LOG_LABEL = "Flash_Fragment";

    private static final int LOADER_ID = 1;
    /**
     * Milliseconds between a result and the pop of this screen.
     */
    private static final int FRAGMENT_CLOSE_DELAY_AFTER_FLASH = 2500;

    private BroadcastReceiver programmerReceiver;
    private String currentSerial;
    private String contentUri;


    private boolean loaderBusy = false;
    /**
     * Set once a result for this serial has arrived; updateUI then does nothing, so the result
     * text stays. A newly created view clears it.
     */
    private boolean fragmentFrozen = false;

    public static FlashFragment newInstance(String serial) {
        FlashFragment fragment = new FlashFragment();

        // Initialise Arguments
        Bundle args = new Bundle();
        // Stored under EXTRA_SERIAL, the key that fetchData reads.
        args.putString(EXTRA_SERIAL, serial);
        fragment.setArguments(args);

        return fragment;
    }

    boolean currentDeviceConnected = false;
    boolean currentDeviceBslMode = false;
    int currentFlashProgress = 0;
    boolean currentFlashResult = false;

    private ContentValues currentValues = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated initialises the same id too; the LoaderManager keeps a single loader per
        // id.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    // UI stuff
    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textView5;

    ProgressBar progressBar1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Initialise UI
        fetchData(null);

        // These views are looked up through the activity, not through this fragment's own view.
        textView1 = (TextView) getActivity().findViewById(R.id.textView1);
        textView2 = (TextView) getActivity().findViewById(R.id.textView2);
        textView3 = (TextView) getActivity().findViewById(R.id.textView3);
        textView4 = (TextView) getActivity().findViewById(R.id.textView4);
        textView5 = (TextView) getActivity().findViewById(R.id.textView5);

        progressBar1 = (ProgressBar) getActivity().findViewById(R.id.progressBar1);

        // Shows the values from fetchData's direct query before the loader delivers its first
        // result.
        updateUI();

        // fetchData has already set currentSerial, which getContentUri needs to build the loader's
        // URI.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flash, container, false);
        // A new view starts unfrozen, so progress shows again.
        fragmentFrozen = false;

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver and the observer are both added here and removed in onPause, so neither
        // runs while the fragment is paused.
        startBroadcastReceiver();
        // Register database listeners in order to update progress bar; onPause removes them
        getActivity().getContentResolver().registerContentObserver(getContentUri(), true, contentObserver);
        // A result that came while paused closes the screen now
        if (fragmentFrozen) {
            startCloseTask();
        }

        // Forces a reload on each resume to pick up row changes made while the fragment was
        // paused.
        if (!loaderBusy) {
            getLoaderManager().getLoader(LOADER_ID).forceLoad();
            loaderBusy = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopBroadcastReceiever();

        try {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        } catch (IllegalStateException ignored) {

        }
    }

    private void startBroadcastReceiver() {
        programmerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the serial under "Serial" and the outcome under "Result";
                // a missing result counts as a failure.
                String serial = intent.getStringExtra("Serial");
                boolean result = intent.getBooleanExtra("Result", false);

                // Results for other serials are ignored.
                if(serial.equals(currentSerial)) {
                    if(result) {
                        textView1.setText(getString(R.string.flashing_successfull));
                    } else {
                        textView1.setText(getString(R.string.flashing_failed));
                    }

                    // If the fragment is paused when the task fires, the pop is skipped. onResume
                    // then sees fragmentFrozen and starts the task again.
                    startCloseTask();

                    fragmentFrozen = true;
                }
            }
        };

        IntentFilter programmerFinishedFilter = new IntentFilter("de.telribex.comsys.usblab.PROGRAMMER_FINISHED");
        getActivity().registerReceiver(programmerReceiver, programmerFinishedFilter);
    }

    private void stopBroadcastReceiever() {
        // Removes the receiver created by the last startBroadcastReceiver, so each resume and
        // pause pair adds and removes exactly one receiver.
        getActivity().unregisterReceiver(programmerReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.toolbar_container);

        container.removeAllViews();
        View tv = getActivity().getLayoutInflater().inflate(R.layout.toolbar_title, toolbar, false);
        container.addView(tv);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    private void fetchData(Cursor cursor) {
        // An empty or missing serial leaves every field as it was.
        currentSerial = getArguments().getString(EXTRA_SERIAL, "");

        if(!currentSerial.equals("")) {
            currentDeviceConnected = false;
            currentDeviceBslMode = false;
            // Only a cursor queried here is closed here; a loader's cursor stays the loader's.
            boolean queried = (cursor == null);

            if (cursor == null) {
                cursor = getActivity().getContentResolver().query(
                        getContentUri(),
                        MoteContract.Mote.COMPLETE_PROJECTION,
                        null,
                        null,
                        null
                );
            }

            ContentValues values = new ContentValues();

            // A null or empty cursor leaves both flags false, the progress unchanged and
            // currentValues empty.
            if(cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, also when the loader delivers its cursor again; a
                // flag counts as set only when its column holds exactly "1".
                cursor.moveToFirst();
                if (cursor.getString(cursor.getColumnIndex("connected")).equals("1")) {
                    currentDeviceConnected = true;
                }
                if (cursor.getString(cursor.getColumnIndex("bslmode")).equals("1")) {
                    currentDeviceBslMode = true;
                }
                if(cursor.getString(cursor.getColumnIndex("flash_result")).equals("1")) {
                    currentFlashResult = true;
                }

                currentFlashProgress = cursor.getInt(cursor.getColumnIndex("flash_progress"));

                values.put("serial", cursor.getString(cursor.getColumnIndex("serial")));
                values.put("alias", cursor.getString(cursor.getColumnIndex("alias")));
                values.put("lastimage", cursor.getString(cursor.getColumnIndex("lastimage")));
                values.put("info", cursor.getString(cursor.getColumnIndex("info")));
                values.put("nodeid", cursor.getString(cursor.getColumnIndex("nodeid")));
            }
            if (queried && cursor != null) {
                cursor.close();
            }

            this.currentValues = values;
        }
    }

    /**
     * One timer thread runs every close task of this instance; onDestroy ends it.
     */
    Timer timer = new Timer();
    TimerTask closeTask = null;

    private void updateUI() {
        if(!fragmentFrozen) {
            textView1.setText(getString(R.string.flahsing));
            textView2.setText(String.format(getString(R.string.flashing_serial), currentSerial));
            textView3.setText("");
            textView4.setText("");
            // For example, a progress of 42 shows "42%"; the "%%" writes a literal percent sign.
            textView5.setText(String.format("%d%%", currentFlashProgress));

            progressBar1.setProgress(currentFlashProgress);
        }
    }

    private void startCloseTask() {
        // If no task exists yet, a new one is scheduled.
        boolean cancelled = true;

        if(closeTask != null) {
            // cancel returns true only when the task has not run yet. A pending close therefore
            // restarts with the full delay, and a task that already ran and popped the screen is
            // not repeated. A task whose pop was skipped has set closeTask to null, so the next
            // call schedules again.
            cancelled = closeTask.cancel();
        }

        if(cancelled) {
            closeTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread and hands the pop to the main thread.
                    // getFragmentManager() is null once the fragment is detached, so the pop is
                    // skipped and only logged; while paused (state maybe saved) it waits for
                    // onResume, which schedules it again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager manager = FlashFragment.this.getFragmentManager();
                            if(manager != null && isResumed()) {
                                manager.popBackStack();
                            } else {
                                Log.d(LOG_LABEL, "Could not get FragmentManager, or not resumed");
                                closeTask = null;
                            }
                        }
                    });
                }
            };

            timer.schedule(closeTask, FRAGMENT_CLOSE_DELAY_AFTER_FLASH);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with this screen.
        timer.cancel();
    }

    private Uri getContentUri() {
        // For example, serial "A1" gives CONTENT_URI with "mote/A1" appended.
        return Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + currentSerial);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(
                getActivity(),
                getContentUri(),
                MoteContract.Mote.COMPLETE_PROJECTION,
                null,
                null,
                null
        );

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // fetchData reads only the first row of the loader's cursor and leaves it open, because
        // the loader owns it.
        fetchData(data);

        updateUI();

        loaderBusy = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // After a reset the row is read with a direct query instead of from the loader.
        fetchData(null);

        updateUI();

        loaderBusy = false;
    }

    // Changes are handled on the main thread, where the loader and loaderBusy live.
    private ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if(!loaderBusy) {
                getLoaderManager().getLoader(LOADER_ID).forceLoad();
                loaderBusy = true;
            }
        }
    };
}
