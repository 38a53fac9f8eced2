/*
 * Tests MoteProvider's URIs: "motes", "motes/connected", "motes/known" and "mote/<serial>". Before
 * each test, one known mote gets a row but no connection, and the lab mote is connected with no
 * row; afterwards the service is stopped. The tests cover queries, inserts, updates and deletes,
 * including the refused forms. rows() flattens each cursor row into a string, so whole rows can be
 * compared as lists.
 */
package de.telribex.comsys.usblab;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.telribex.comsys.usblab.MoteContract.Mote;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** MoteProvider's rules, with one stand-in mote connected and one mote known only by its row. */
@RunWith(RobolectricTestRunner.class)
public class MoteProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void knownAndConnectedMotes() {
        MoteScreensTest.insert("KNOWN01", "Shelf");
        Lab.attach(TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL));
    }

    @After
    public void stop() {
        Lab.stop();
    }

    @Test
    public void queryFiltersAndVirtualColumns() {
        // The connected mote has no row yet, so its first column is 0, which rows() keeps, and it
        // shows "New Device" as its alias.
        String connected = "0 " + Lab.SERIAL + " New Device    1 0 0 0";
        String known = " KNOWN01 Shelf null null null 0 0 0 0";
        // The known mote comes first in the full list.
        assertEquals(List.of(known, connected), rows("motes"));
        assertEquals(List.of(connected), rows("motes/connected"));
        assertEquals(List.of(known), rows("motes/known"));
        assertEquals(List.of(connected), rows("mote/" + Lab.SERIAL));
        assertEquals(List.of(known), rows("mote/KNOWN01"));

        MoteScreensTest.insert(Lab.SERIAL, "Window");
        // Once a row exists for the connected mote, its first column is no longer 0, so rows()
        // drops it and its alias comes from the row.
        assertEquals(List.of(" " + Lab.SERIAL + " Window null null null 1 0 0 0"), rows("motes/connected"));
    }

    @Test
    public void insertNeedsSerialAndAlias() {
        ContentValues noAlias = new ContentValues();
        noAlias.put(Mote.COLUMN_NAME_SERIAL, "NEW0001");
        // An insert without the alias, or without the serial, returns null and adds no row.
        assertNull(resolver.insert(uri("motes"), noAlias));
        ContentValues noSerial = new ContentValues();
        noSerial.put(Mote.COLUMN_NAME_ALIAS, "Nameless");
        assertNull(resolver.insert(uri("motes"), noSerial));
        // Only KNOWN01 remains among the known motes.
        assertEquals(1, rows("motes/known").size());
    }

    @Test
    public void updateRefusesTheSerial() {
        ContentValues values = new ContentValues();
        values.put(Mote.COLUMN_NAME_SERIAL, "OTHER01");
        values.put(Mote.COLUMN_NAME_ALIAS, "Moved");
        // An update that includes the serial changes nothing and reports 0 rows.
        assertEquals(0, resolver.update(uri("mote/KNOWN01"), values, null, null));
        values.remove(Mote.COLUMN_NAME_SERIAL);
        assertEquals(1, resolver.update(uri("mote/KNOWN01"), values, null, null));
        assertEquals("Moved", MoteScreensTest.row("KNOWN01"));
    }

    @Test
    public void deleteBySerial() {
        // A serial with no row deletes 0 rows.
        assertEquals(0, resolver.delete(uri("mote/UNKNOWN"), null, null));
        assertEquals(1, resolver.delete(uri("mote/KNOWN01"), null, null));
        assertEquals(List.of(), rows("motes/known"));
    }

    @Test
    public void unknownUriIsRefused() {
        ContentValues values = new ContentValues();
        values.put(Mote.COLUMN_NAME_SERIAL, "NEW0001");
        values.put(Mote.COLUMN_NAME_ALIAS, "New");
        // Each operation on a URI form it does not serve gives null or 0: a query on an unknown
        // path, an insert on a single-mote URI, and an update or delete on the collection URI.
        assertNull(resolver.query(uri("sensors"), Mote.COMPLETE_PROJECTION, null, null, null));
        assertNull(resolver.insert(uri("mote/NEW0001"), values));
        assertEquals(0, resolver.update(uri("motes"), values, null, null));
        assertEquals(0, resolver.delete(uri("motes"), null, null));
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(MoteContract.CONTENT_URI, path);
    }

    /** Each row's columns of Mote.COMPLETE_PROJECTION joined by spaces, the _id left out. */
    private List<String> rows(String path) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri(path), Mote.COMPLETE_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                // Column 0 is kept only when it is "0"; any other value is dropped, so such a row
                // starts with a space.
                StringBuilder row = new StringBuilder(c.getString(0).equals("0") ? "0" : "");
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append(' ').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
