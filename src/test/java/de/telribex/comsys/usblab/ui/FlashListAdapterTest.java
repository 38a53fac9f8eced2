/*
 * Checks that FlashListAdapter shows one row per cursor row with its alias, and that status text
 * and progress set for a serial appear only on that serial's row. A serial absent from the cursor
 * changes no row.
 */
package de.telribex.comsys.usblab.ui;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.telribex.comsys.usblab.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlashListAdapterTest {

    @Test
    public void showsAliasStatusAndProgressSetBySerial() {
        // Serial is the column the status and progress calls are matched against; alias is the
        // text shown.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "serial", "alias"});
        cursor.addRow(new Object[]{1, "XBQ0001", "Door"});
        cursor.addRow(new Object[]{2, "XBQ0002", "Window"});
        FlashListAdapter adapter = new FlashListAdapter();
        adapter.setCursor(cursor);

        adapter.setProgress("XBQ0002", 40);
        adapter.setStatus("XBQ0002", "Flashing");
        // No row has this serial, so the 90 must show on neither row.
        adapter.setProgress("UNKNOWN", 90);

        assertEquals(2, adapter.getCount());
        // A row with nothing set shows an empty status and progress 0.
        assertEntry(adapter, 0, "Door", "", 0);
        assertEntry(adapter, 1, "Window", "Flashing", 40);
    }

    private static void assertEntry(FlashListAdapter adapter, int position, String alias, String status, int progress) {
        // With a null convertView the adapter inflates a fresh row, here under a FrameLayout built
        // from the Robolectric application.
        View view = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals(alias, ((TextView) view.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(status, ((TextView) view.findViewById(R.id.textView2)).getText().toString());
        assertEquals(progress, ((ProgressBar) view.findViewById(R.id.progressBar1)).getProgress());
    }
}
