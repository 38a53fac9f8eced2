/*
 * Builds MainActivity after a mote row has been inserted through the content resolver. The test
 * checks that the toolbar shows the title set on the support action bar, that the drawer holds the
 * all, connected, known and settings entries, and that the list shows the row's alias and serial.
 */
package de.telribex.comsys.usblab;

import android.content.ContentValues;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithToolbarDrawerAndMoteList() {
        ContentValues values = new ContentValues();
        values.put("serial", "XBQ1234");
        values.put("alias", "Kitchen");
        // Inserted before the activity is built, so the first load of the list already holds the
        // row.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes"), values);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title is set through getSupportActionBar and read back from the toolbar, which holds
        // only if the toolbar is the action bar.
        activity.getSupportActionBar().setTitle("USBLab test");
        assertEquals("USBLab test", toolbar.getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        for (int id : new int[]{R.id.nav_all, R.id.nav_connected, R.id.nav_known, R.id.nav_settings}) {
            assertNotNull(drawer.findItem(id));
        }

        ListView list = activity.findViewById(R.id.listView);
        // The list is filled by a load off the main thread, so the test waits for it.
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        assertEquals("Kitchen", ((TextView) list.getChildAt(0).findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("XBQ1234", ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
    }
}
