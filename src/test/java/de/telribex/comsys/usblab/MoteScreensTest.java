/*
 * Drives the mote list, detail, edit and node-info screens under Robolectric and checks the mote
 * database through them. Each test starts with one stored row (serial KNOWN01, alias Shelf)
 * inserted through the content provider, plus one mote attached at Lab.SERIAL that has no row, so
 * the lists mix a stored-only entry with a connected-only one shown as "New Device". Screens are
 * read back as "alias serial" strings built from each list row's two text views. The database is
 * read directly through DatabaseHelper to check what a screen saved. Asynchronous UI work is
 * waited on with Lab.until, and Lab.stop runs after each test.
 */
package de.telribex.comsys.usblab;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;
import de.telribex.comsys.usblab.ui.MoteDetailFragment;
import de.telribex.comsys.usblab.ui.MoteEditFragment;
import de.telribex.comsys.usblab.ui.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mote database through the app's own screens, with the stand-in mote attached. */
@RunWith(RobolectricTestRunner.class)
public class MoteScreensTest {
    /**
     * The main activity, started in setUp only after the row is stored and the mote attached.
     */
    private MainActivity main;

    @Before
    public void attachMoteAndOpenApp() {
        // Inserted before MainActivity starts, so both the row and the connected mote exist when
        // the activity first loads its list.
        insert("KNOWN01", "Shelf");
        Lab.attach(TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL));
        main = AndroidHost.startRequestedActivity(MainActivity.class);
    }

    @After
    public void stop() {
        // Releases what Lab.attach set up, after every test.
        Lab.stop();
    }

    @Test
    public void drawerFiltersTheList() {
        // All motes shows both entries, the stored row first. Connected keeps only the attached
        // mote with no row, and known keeps only the database row.
        assertEquals(List.of("Shelf KNOWN01", "New Device " + Lab.SERIAL), rowsAfter(R.id.nav_all));
        assertEquals(List.of("New Device " + Lab.SERIAL), rowsAfter(R.id.nav_connected));
        assertEquals(List.of("Shelf KNOWN01"), rowsAfter(R.id.nav_known));
    }

    @Test
    public void addEntryFromTheList() {
        // Shows the full list first, so the add action is clicked from the list screen.
        rowsAfter(R.id.nav_all);
        shadowOf(main).clickMenuItem(R.id.action_add);
        Lab.until("the edit screen", () -> content() instanceof MoteEditFragment);
        // The serial field is editable for a new entry, unlike the locked field when a stored row
        // is edited below.
        assertTrue(main.findViewById(R.id.editText).isEnabled());

        type(R.id.editText, "NEW0042");
        shadowOf(main).clickMenuItem(R.id.action_accept); // no alias: nothing saved
        // After waiting, the edit fragment must still be the content and no row may exist for the
        // typed serial.
        Lab.until("the edit screen to stay", () -> content() instanceof MoteEditFragment);
        assertNull(row("NEW0042"));

        type(R.id.editText2, "Window");
        shadowOf(main).clickMenuItem(R.id.action_accept);
        // Once an alias is set, accept saves the row and returns to the list, which shows it as
        // "Window NEW0042".
        Lab.until("the list with the new entry", () -> rows().contains("Window NEW0042"));
    }

    @Test
    public void detailEditAndDelete() {
        open("Shelf KNOWN01");
        assertTrue(content() instanceof MoteDetailFragment);
        // A stored mote that is not connected offers exactly edit and delete.
        assertMenu(R.id.action_edit, R.id.action_delete);

        shadowOf(main).clickMenuItem(R.id.action_edit);
        Lab.until("the edit screen", () -> content() instanceof MoteEditFragment);
        // Editing a stored row prefills its serial and alias, and the serial field is disabled so
        // only the alias can change.
        assertEquals("KNOWN01", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertFalse(main.findViewById(R.id.editText).isEnabled());
        assertEquals("Shelf", ((EditText) main.findViewById(R.id.editText2)).getText().toString());
        type(R.id.editText2, "Top shelf");
        shadowOf(main).clickMenuItem(R.id.action_accept);
        // Accept returns to the detail screen, and the table then holds the new alias for the same
        // serial.
        Lab.until("the detail screen", () -> content() instanceof MoteDetailFragment);
        assertEquals("Top shelf", row("KNOWN01"));

        shadowOf(main).clickMenuItem(R.id.action_delete);
        // Delete returns to the list, where only the connected mote without a row is left.
        Lab.until("the list without the entry", () -> rows().equals(List.of("New Device " + Lab.SERIAL)));
        assertNull(row("KNOWN01"));
    }

    @Test
    public void detailMenusOfAConnectedUnknownMote() {
        open("New Device " + Lab.SERIAL);
        // A connected mote with no row offers flash and add instead of edit and delete.
        assertMenu(R.id.action_flash, R.id.action_add);
    }

    @Test
    public void nodeInfoSavesEditsAndDeletesThroughNodeEdit() {
        // Action "new" with MoteID -1 and MoteConnected true describes a connected mote that has
        // no database row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NodeInfoActivity.class)
                .setAction("new").putExtra("MoteID", -1L).putExtra("MoteSerial", Lab.SERIAL)
                .putExtra("MoteConnected", true);
        NodeInfoActivity info = Robolectric.buildActivity(NodeInfoActivity.class, intent).setup().get();
        assertEquals("New Device", text(info.findViewById(R.id.toolbar_title)));
        assertEquals(Lab.SERIAL, text(info.findViewById(R.id.textView2)));
        assertEquals("Connected via USB", text(info.findViewById(R.id.textView3)));
        ListView options = info.findViewById(R.id.listView1);
        // The option ids in adapter order. Per the inline comments, 5 is "Save to database" and 30
        // is "Start TCP Bridge".
        assertEquals(List.of(5L, 10L, 20L, 30L, 40L, 99L), ids(options));

        // Clicks position 3 with id 30, and the next started service must be TCPService.
        options.performItemClick(null, 3, 30); // Start TCP Bridge
        assertEquals(TCPService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        options.performItemClick(null, 0, 5); // Save to database
        // Saving opens NodeEditActivity with "My Device" as the default alias, and OK writes that
        // alias for the serial.
        NodeEditActivity edit = AndroidHost.startRequestedActivity(NodeEditActivity.class);
        assertEquals("My Device", text(edit.findViewById(R.id.alias)));
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        assertEquals("My Device", row(Lab.SERIAL));

        // The new row's _id. When the activity is reopened with action "edit" and that id, the
        // title shows the alias and option 5 is gone from the list.
        long id = id(Lab.SERIAL);
        intent.setAction("edit").putExtra("MoteID", id);
        info = Robolectric.buildActivity(NodeInfoActivity.class, intent).setup().get();
        assertEquals("My Device", text(info.findViewById(R.id.toolbar_title)));
        assertEquals(List.of(10L, 20L, 30L, 40L, 99L), ids(info.findViewById(R.id.listView1)));
        shadowOf(info).clickMenuItem(R.id.action_edit);
        edit = AndroidHost.startRequestedActivity(NodeEditActivity.class);
        ((EditText) edit.findViewById(R.id.alias)).setText("Desk");
        shadowOf(edit).clickMenuItem(R.id.action_ok);
        assertEquals("Desk", row(Lab.SERIAL));

        // The activity is rebuilt before the last edit, and delete in NodeEditActivity then
        // removes the row entirely.
        info.recreate();
        shadowOf(info).clickMenuItem(R.id.action_edit);
        edit = AndroidHost.startRequestedActivity(NodeEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        assertNull(row(Lab.SERIAL));
    }

    @Test
    public void drawerOpensSettings() {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The settings drawer item must leave a pending SettingsActivity to start.
        assertNotNull(AndroidHost.startRequestedActivity(SettingsActivity.class));
    }

    /**
     * Picks a drawer item, then waits for a non-empty list. Every filter used here matches at
     * least one row, so an empty result times out in Lab.until instead of returning.
     */
    private List<String> rowsAfter(int navigationItem) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(navigationItem, 0);
        Lab.until("the filtered list", () -> !rows().isEmpty());
        return rows();
    }

    /** What the list on screen shows, "alias serial" a row. */
    private List<String> rows() {
        // Idling the main looper runs pending posts, so the ListView's children reflect the latest
        // adapter data. A missing ListView, as when another fragment is shown, yields an empty
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i).findViewById(R.id.toolbar_title)) + " "
                    + text(list.getChildAt(i).findViewById(R.id.textView2)));
        }
        return rows;
    }

    private void open(String row) {
        // Waits until the row is shown, clicks it at its index with the adapter's id, and waits
        // for the detail fragment.
        Lab.until("the row " + row, () -> rows().contains(row));
        ListView list = main.findViewById(R.id.listView);
        int position = rows().indexOf(row);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Lab.until("the detail screen", () -> content() instanceof MoteDetailFragment);
    }

    private void assertMenu(int... items) {
        // Invalidating and then idling makes the toolbar rebuild its menu for the current
        // fragment. The size check makes the list exact, so an extra item fails too.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(items.length, menu.size());
        for (int item : items) {
            assertNotNull(menu.findItem(item));
        }
    }

    private Fragment content() {
        // The fragment in contentFrame, from the platform FragmentManager, which tells which
        // screen is shown.
        return main.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    private void type(int field, String text) {
        ((EditText) main.findViewById(field)).setText(text);
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(list.getAdapter().getItemId(i));
        }
        return ids;
    }

    /**
     * Goes through the content resolver at CONTENT_URI plus "/motes", the same path the app uses.
     * It is package-visible for other tests.
     */
    static void insert(String serial, String alias) {
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("alias", alias);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.withAppendedPath(MoteContract.CONTENT_URI, "motes"), values);
    }

    /** The alias stored for a serial, or null without a row. */
    static String row(String serial) {
        try (Cursor c = query(serial)) {
            // Column 2 is alias by the projection order in query, and the first matching row is
            // used.
            return c.moveToFirst() ? c.getString(2) : null;
        }
    }

    private static long id(String serial) {
        try (Cursor c = query(serial)) {
            // Expects a row for the serial, and column 0 is _id.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static Cursor query(String serial) {
        // Reads the MoteList table directly, bypassing the provider, with an exact match on
        // serial.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("MoteList", new String[]{"_id", "serial", "alias"}, "serial=?", new String[]{serial}, null, null, null);
    }
}
