/*
 * Serves mote records by merging the stored mote table with the list of connected devices kept by
 * the LabService singleton. query reads the matching table rows, fills or overrides virtual
 * columns from each connected Device, then appends connected devices that have no table row, all
 * into an in-memory MatrixCursor. insert, update and delete change only the table, address a
 * single mote by the serial in its URI, and notify observers when rows change. openFile creates a
 * pipe, hands one end to LabService for a connected mote and returns the other end, giving the
 * caller a byte stream to or from the device. Queries and openFile depend on LabService: without
 * it every stored row reads as disconnected and openFile fails.
 */
package de.telribex.comsys.usblab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.telribex.comsys.usblab.MoteContract.Mote;
import de.telribex.comsys.usblab.device.Device;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import static de.telribex.comsys.usblab.MoteContract.AUTHORITY;
import static de.telribex.comsys.usblab.MoteContract.URI_MOTE;
import static de.telribex.comsys.usblab.MoteContract.URI_MOTES;
import static de.telribex.comsys.usblab.MoteContract.URI_MOTES_CONNECTED;
import static de.telribex.comsys.usblab.MoteContract.URI_MOTES_KNOWN;

public class MoteProvider extends ContentProvider
{

    public static final String LOG_LABEL = "MoteProvider";
    /**
     * Codes returned by sUriMatcher. query, insert, update and delete each switch on them, and a
     * URI that matches none yields NO_MATCH and reaches their default branches.
     */
    private static final int MOTE_LIST = 1;
    private static final int MOTES_CONNECTED = 2;
    private static final int MOTES_KNOWN = 3;
    private static final int MOTE_DETAIL = 10;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        sUriMatcher.addURI(AUTHORITY, URI_MOTES, MOTE_LIST);
        sUriMatcher.addURI(AUTHORITY, URI_MOTES_CONNECTED, MOTES_CONNECTED);
        sUriMatcher.addURI(AUTHORITY, URI_MOTES_KNOWN, MOTES_KNOWN);
        // The * wildcard matches exactly one segment, so mote/<serial> matches but a deeper path
        // such as mote/<serial>/payload does not. openFile therefore splits its paths by hand.
        sUriMatcher.addURI(AUTHORITY, URI_MOTE + "/*", MOTE_DETAIL);
    }

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        // Only the helper is created here. Each operation opens the database when it needs it,
        // through getReadableDatabase or getWritableDatabase.
        dbHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Returns null for an unmatched URI, an empty serial or a projection name outside
     * COMPLETE_PROJECTION. Otherwise its columns follow the caller's projection in order. Example:
     * with devices A and B connected and table rows A and C, motes/connected yields A then B,
     * motes yields A, C then B, and motes/known yields A and C.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Log.d(LOG_LABEL, "Query: " + uri);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LabService labService = LabService.getInstance();

        // Do operation depending on query uri:
        boolean showConnectedDevices = false;
        // The two flags decide which rows survive. Stored rows are kept when showKnownDevices is
        // set, or when showConnectedDevices is set and the serial is connected. Connected devices
        // without a row are appended only when showConnectedDevices is set.
        boolean showKnownDevices = false;
        switch (sUriMatcher.match(uri))
        {
            case MOTE_LIST:
                showConnectedDevices = true;
                showKnownDevices = true;
                break;

            case MOTES_CONNECTED:
                showConnectedDevices = true;
                break;

            case MOTES_KNOWN:
                showKnownDevices = true;
                break;

            case MOTE_DETAIL:
                showConnectedDevices = true;
                showKnownDevices = true;

                List<String> pathSegments = uri.getPathSegments();

                // Index 1 is the serial segment of mote/<serial>. An empty serial returns null
                // instead of a cursor.
                if(pathSegments.get(1).equals(""))
                {
                    // No device serial given:
                    Log.e(LOG_LABEL, "No device serial given for selection, selection aborted.");
                    return null;
                }

                // The caller's selection and arguments are replaced, so a detail query always
                // filters by the serial in the path. The new selectionArgs also limit which
                // unregistered connected devices are appended further down.
                selection = MoteContract.Mote.COLUMN_NAME_SERIAL + "=?";
                selectionArgs = new String[1] ;
                selectionArgs[0] = pathSegments.get(1);


                break;

            default:
                Log.e(LOG_LABEL, "Query sequence is invalid: " + uri.toString());
                return null;
        }

        // The result is built in memory, so it is a snapshot of table and device state at the time
        // of the query.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Starts empty, so a missing LabService behaves like having no connected devices.
        List<String> connectedDevices = new LinkedList<>();

        if (LabService.getInstance() != null)
            connectedDevices = LabService.getInstance().getConnectedDevices();

        Log.d(LOG_LABEL, "Connected devices: " + connectedDevices.size());

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Mote.TABLE_NAME);
        queryBuilder.setStrict(true);
        // Only stored columns are read from the table; virtual columns are computed per row below.
        // The caller's sortOrder applies only here, so appended placeholder rows always come after
        // the stored ones.
        Cursor lookupCursor = queryBuilder.query(db, Mote.DETAIL_PROJECTION, selection, selectionArgs, null, null, sortOrder);
        while (lookupCursor.moveToNext())
        {
            String currentSerial = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_SERIAL));

            // A stored row counts as connected only when its serial string is in the service's
            // connected list.
            boolean isConnected = connectedDevices.contains(currentSerial);
            boolean isService = (labService != null);
            Device currentDevice = null;

            if (isService)
                currentDevice = labService.getConnectedDevice(currentSerial);

            // When known rows are requested, every stored row stays. Otherwise a row stays only if
            // connected devices are requested and this serial is connected.
            if (((!showKnownDevices) && ((!showConnectedDevices) || (!isConnected))))
                continue;

            // Removing the serial leaves connectedDevices holding only devices without a table
            // row, and the second loop turns those into placeholder rows. Rows skipped above are
            // never in the list in connected-only mode, so they need no removal.
            connectedDevices.remove(currentSerial);

            Object[] values = new Object[projection.length];

            int iCol = 0;
            // Values are stored in the caller's projection order, so iCol advances once per
            // column, including virtual ones.
            for (String column : projection)
            {
                switch (column)
                {
                    case Mote._ID:
                        values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote._ID));
                        break;

                    case Mote.COLUMN_NAME_SERIAL:
                        values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_SERIAL));
                        break;

                    case Mote.COLUMN_NAME_ALIAS:
                        // While a connected device is in bootloader mode, its alias is replaced by
                        // a progress text. For example, a flash progress of 42 gives "Flash
                        // progress: 42 %".
                        if ((isConnected) && (currentDevice != null) && (currentDevice.isInBootloaderMode()))
                            values[iCol] = "Flash progress: " + currentDevice.getFlashProgress() + " %";
                        else
                            values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_ALIAS));
                        break;

                    case Mote.COLUMN_NAME_INFO:
                        values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_INFO));
                        break;

                    case Mote.COLUMN_NAME_NODE_ID:
                        values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_NODE_ID));
                        break;

                    case Mote.COLUMN_NAME_LAST_IMAGE:
                        values[iCol] = lookupCursor.getString(lookupCursor.getColumnIndex(Mote.COLUMN_NAME_LAST_IMAGE));
                        break;

                    case Mote.VIRTUAL_COLUMN_NAME_CONNECTED:
                        // Virtual columns hold the strings "1" and "0", not integers. When the row
                        // is not connected or no Device object is available, the three
                        // device-derived columns read "0".
                        if (isConnected)
                            values[iCol] = "1";
                        else
                            values[iCol] = "0";
                        break;

                    case Mote.VIRTUAL_COLUMN_NAME_BSLMODE:
                        if ((isConnected) && (currentDevice != null))
                            values[iCol] = "" + toInt(currentDevice.isInBootloaderMode());
                        else
                            values[iCol] = "0";
                        break;

                    case Mote.VIRTUAL_COLUMN_NAME_FLASH_PROGRESS:
                        if ((isConnected) && (currentDevice != null))
                            values[iCol] = "" + currentDevice.getFlashProgress();
                        else
                            values[iCol] = "0";
                        break;

                    case Mote.VIRTUAL_COLUMN_NAME_FLASH_RESULT:
                        if ((isConnected) && (currentDevice != null))
                            values[iCol] = "" + toInt(currentDevice.getFlashResult());
                        else
                            values[iCol] = "0";
                        break;

                    default:
                        Log.e(LOG_LABEL, "Unknown column name in projection (" + column + "), query aborted.");
                        // The lookup cursor is closed before this early return, because the normal
                        // path closes it only after the loop.
                        lookupCursor.close();
                        return null;
                }
                iCol++;
            }

            cursor.addRow(values);
        }
        // Its rows are copied: the database cursor is done.
        lookupCursor.close();

        // Appends one placeholder row for each connected device that has no table row.
        if (showConnectedDevices)
        {
            // add all devices without DB entry:
            for (String deviceSerial : connectedDevices)
            {
                boolean skipThis = true;

                // With no selection arguments, every unregistered connected device is appended.
                // With arguments, a device is appended only if its serial equals one of them,
                // which for a detail query means the single serial in the path. The selection text
                // itself is not evaluated for these rows.
                if(selectionArgs == null) skipThis = false;
                else
                {
                    for( String arg : selectionArgs )
                    {
                        if (arg.equals(deviceSerial)) skipThis = false;
                    }
                }

                if (skipThis) continue;

                Object[] values = new Object[projection.length];

                int iCol = 0;
                for (String column : projection)
                {
                    switch (column)
                    {
                        // A placeholder row carries _ID "0" and the alias "New Device". It always
                        // reads as connected, not in bootloader mode, with zero progress and
                        // result.
                        case Mote._ID:
                            values[iCol] = "0";
                            break;

                        case Mote.COLUMN_NAME_SERIAL:
                            values[iCol] = deviceSerial;
                            break;

                        case Mote.COLUMN_NAME_ALIAS:
                            values[iCol] = "New Device";
                            break;

                        case Mote.COLUMN_NAME_INFO:
                            values[iCol] = "";
                            break;

                        case Mote.COLUMN_NAME_NODE_ID:
                            values[iCol] = "";
                            break;

                        case Mote.COLUMN_NAME_LAST_IMAGE:
                            values[iCol] = "";
                            break;

                        case Mote.VIRTUAL_COLUMN_NAME_CONNECTED:
                            values[iCol] = "1";
                            break;

                        case Mote.VIRTUAL_COLUMN_NAME_BSLMODE:
                            values[iCol] = "0";
                            break;

                        case Mote.VIRTUAL_COLUMN_NAME_FLASH_PROGRESS:
                            values[iCol] = "0";
                            break;

                        case Mote.VIRTUAL_COLUMN_NAME_FLASH_RESULT:
                            values[iCol] = "0";
                            break;

                        default:
                            // No cursor needs closing here, because the lookup cursor was already
                            // closed after the first loop.
                            Log.e(LOG_LABEL, "Unknown column name in projection (" + column + "), query aborted.");
                            return null;
                    }
                    iCol++;
                }

                cursor.addRow(values);
            }
        }

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Expects paths of the form mote/<serial>/<resource>[/<port>], where resource is program,
     * payload or io and mode is exactly "r" or "w". For example, mote/ABC123/payload opened with
     * "r" returns a readable descriptor whose other end LabService attaches to mote ABC123. Every
     * rejection, including a failed pipe creation, is raised as FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Log.d(LOG_LABEL, "OpenFile: " + uri.toString());

        LabService labService = LabService.getInstance();
        if (labService == null)
            throw new FileNotFoundException("LabService is not running. It seems that no device is connected!");

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 3)
            throw new FileNotFoundException("Invalid URI format; path has less than 3 segments: " + uri);

        String moteToken = pathSegments.get(0);
        String moteId = pathSegments.get(1);
        String resourceIdentifier = pathSegments.get(2);
        String portIdentifier = "";
        if (pathSegments.size() > 3)
        {
            portIdentifier = pathSegments.get(3);
        }

        if (!moteToken.equals(URI_MOTE))
            throw new FileNotFoundException("Invalid URI for openFile: " + uri);
        // The serial must be in LabService's connected list. A mote that is stored but not
        // connected is rejected.
        if (!isConnectedMoteId(moteId))
            throw new FileNotFoundException("No mote connected with this id: " + moteId);

        ParcelFileDescriptor moteSide = null;
        ParcelFileDescriptor appSide = null;
        switch (resourceIdentifier)
        {
            case "program":
                Log.d(LOG_LABEL, " ROM ACCESS");
                break;

            case "payload":
                if (mode.equals("r"))
                {
                    Log.d(LOG_LABEL, " DEFAULT PROTOCOL STACK READ ACCESS");

                    try
                    {
                        // createPipe returns the read end at index 0 and the write end at index 1.
                        // For read access the caller keeps the read end, and the write end goes to
                        // LabService for this mote.
                        ParcelFileDescriptor[] readablePipes = ParcelFileDescriptor.createPipe();
                        appSide = readablePipes[0];
                        moteSide = readablePipes[1];

                        // open pipe at this device:
                        labService.attachInputPipe(moteId, moteSide, true);

                    } catch (IOException e)
                    {
                        throw new FileNotFoundException("Could not create pipe!");
                    }
                } else if (mode.equals("w"))
                {
                    Log.d(LOG_LABEL, " DEFAULT PROTOCOL STACK WRITE ACCESS");

                    try
                    {
                        // For write access the ends swap: the caller gets the write end and
                        // LabService gets the read end.
                        ParcelFileDescriptor[] writeablePipes = ParcelFileDescriptor.createPipe();
                        appSide = writeablePipes[1];
                        moteSide = writeablePipes[0];

                        // open pipe at this device:
                        labService.attachOutputPipe(moteId, moteSide, true);
                    } catch (IOException e)
                    {
                        throw new FileNotFoundException("Could not create pipe!");
                    }
                } else
                {
                    throw new FileNotFoundException("Invalid mode for openFile: " + mode);
                }
                break;

            case "io":
                // Wires the pipe the same way as payload. The two resources differ only in the
                // final flag passed to attachInputPipe or attachOutputPipe.
                if (mode.equals("r"))
                {
                    Log.d(LOG_LABEL, " DIRECT IO READ ACCESS");

                    try
                    {
                        ParcelFileDescriptor[] readablePipes = ParcelFileDescriptor.createPipe();
                        appSide = readablePipes[0];
                        moteSide = readablePipes[1];

                        // TODO: implement according to portIdentifier

                        // open pipe at this device:
                        labService.attachInputPipe(moteId, moteSide, false);

                    } catch (IOException e)
                    {
                        throw new FileNotFoundException("Could not create pipe!");
                    }
                } else if (mode.equals("w"))
                {
                    Log.d(LOG_LABEL, " DIRECT IO WRITE ACCESS");

                    try
                    {
                        ParcelFileDescriptor[] writeablePipes = ParcelFileDescriptor.createPipe();
                        appSide = writeablePipes[1];
                        moteSide = writeablePipes[0];

                        // TODO: implement according to portIdentifier

                        // open pipe at this device:
                        labService.attachOutputPipe(moteId, moteSide, false);
                    } catch (IOException e)
                    {
                        throw new FileNotFoundException("Could not create pipe!");
                    }
                } else
                {
                    throw new FileNotFoundException("Invalid mode for openFile: " + mode);
                }
                break;

            default:
                throw new FileNotFoundException("Invalid resource identifier: " + resourceIdentifier);
        }

        // Only the caller's end is returned; the mote end was handed to LabService during attach.
        return appSide;
    }

    /**
     * Accepts only the motes list URI and requires serial and alias in values. Any other columns
     * in values go straight into the table insert. Returns mote/<serial> on success and null on
     * every failure, without throwing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Log.d(LOG_LABEL, "Insert: " + uri.toString());
        Uri returnUri = null;

        switch (sUriMatcher.match(uri))
        {
            case MOTE_LIST:
                if ((values.containsKey(Mote.COLUMN_NAME_SERIAL)) && (values.containsKey(Mote.COLUMN_NAME_ALIAS)))
                {
                    // Insert into database:
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    long id = db.insert(Mote.TABLE_NAME, null, values);

                    if (id != -1)
                    {
                        // Motes are addressed by serial, as query, update and delete expect.
                        returnUri = Uri.withAppendedPath(MoteContract.CONTENT_URI, URI_MOTE + "/" + values.getAsString(Mote.COLUMN_NAME_SERIAL));
                        // Notifies observers of the list URI that was inserted into.
                        getContext().getContentResolver().notifyChange(uri, null);
                    } else
                    {
                        Log.e(LOG_LABEL, "Could not insert into database, insert aborted.");
                        return null;
                    }
                } else
                {
                    Log.e(LOG_LABEL, "Serial and alias are required fields, insert aborted.");
                    return null;
                }
                break;

            default:
                Log.e(LOG_LABEL, "Invalid URI for insertion: " + uri.toString());
                return null;
        }

        return returnUri;
    }

    /**
     * Deletes the row whose serial is in a mote/<serial> URI and ignores the caller's selection
     * and selectionArgs. Returns the number of rows removed, or 0 when the URI is rejected.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        Log.d(LOG_LABEL, "Delete: " + uri.toString());

        int deletionCount = 0;

        switch (sUriMatcher.match(uri))
        {
            case MOTE_DETAIL:
                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments.size() < 2)
                {
                    Log.e(LOG_LABEL, "Deletion path does not contain at least 2 segments, deletion aborted.");
                    return 0;
                }

                if (!pathSegments.get(0).equals(URI_MOTE))
                {
                    Log.e(LOG_LABEL, "Deletion path is invalid, first segment must be " + URI_MOTE + "; deletion aborted.");
                    return 0;
                }

                if (pathSegments.get(1).equals(""))
                {
                    // No device serial given:
                    Log.e(LOG_LABEL, "No device serial given for deletion, deletion aborted.");
                    return 0;
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sel = Mote.COLUMN_NAME_SERIAL + " = ?";
                String[] args = new String[]{pathSegments.get(1)};
                deletionCount = db.delete(Mote.TABLE_NAME, sel, args);
                // Observers are notified only when at least one row was removed.
                notifyChange(uri, deletionCount);
                break;

            default:
                Log.e(LOG_LABEL, "Invalid URI for deletion: " + uri.toString());
        }

        return deletionCount;
    }

    /**
     * Applies values to the row whose serial is in the mote/<serial> URI and ignores the caller's
     * selection. Returns the number of rows changed, or 0 when the request is rejected.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Log.d(LOG_LABEL, "Update: " + uri.toString());

        int updateCount = 0;

        switch (sUriMatcher.match(uri))
        {
            case MOTE_DETAIL:
                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments.size() < 2)
                {
                    Log.e(LOG_LABEL, "Update path does not contain at least 2 segments, update aborted.");
                    return 0;
                }

                if (!pathSegments.get(0).equals(URI_MOTE))
                {
                    Log.e(LOG_LABEL, "Update path is invalid, first segment must be " + URI_MOTE + "; update aborted.");
                    return 0;
                }

                if (pathSegments.get(1).equals(""))
                {
                    // No device serial given:
                    Log.e(LOG_LABEL, "No device serial given for update, update aborted.");
                    return 0;
                }

                // SQLiteDatabase.update throws on empty values, so they are rejected here first.
                if (values.size() < 1)
                {
                    Log.e(LOG_LABEL, "No values to update, update aborted.");
                    return 0;
                }

                // The serial is the key every mote URI uses, so update refuses to change it. A
                // value set that contains serial aborts the whole update, even when other columns
                // are present.
                if (values.containsKey(Mote.COLUMN_NAME_SERIAL))
                {
                    Log.e(LOG_LABEL, "Device serial can not be altered, update aborted.");
                    return 0;
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sel = Mote.COLUMN_NAME_SERIAL + "=?";
                String args[] = new String[]{pathSegments.get(1)};
                updateCount = db.update(Mote.TABLE_NAME, values, sel, args);
                notifyChange(uri, updateCount);
                break;

            default:
                Log.e(LOG_LABEL, "Invalid URI for update: " + uri.toString());
                break;
        }

        return updateCount;
    }

    /**
     * True only when LabService exists and its connected list holds moteId by exact string
     * equality; false when the service is absent.
     */
    private boolean isConnectedMoteId(String moteId)
    {
        boolean isConnectedId = false;

        if (LabService.getInstance() != null)
        {
            List<String> connectedDeviceList = LabService.getInstance().getConnectedDevices();

            for (String connectedDevice : connectedDeviceList)
            {
                if (connectedDevice.equals(moteId))
                {
                    isConnectedId = true;
                    break;
                }
            }
        }

        return isConnectedId;
    }

    private boolean isKnownMoteId(String moteId)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = Mote._ID + " = ?";
        String[] args = new String[]{moteId};
        Cursor lookupCursor = db.query(Mote.TABLE_NAME, Mote.DETAIL_PROJECTION, selection, args, null, null, "");

        if (lookupCursor.getCount() > 0)
            return true;
        else
            return false;
    }

    private boolean isAvailableMoteId(String moteId)
    {
        return (isKnownMoteId(moteId) || isConnectedMoteId(moteId));
    }

    /**
     * Tells the observers of the mote's row and of the lists when rows changed.
     */
    private void notifyChange(Uri moteUri, int changedRows)
    {
        // Nothing is sent when zero rows changed, so an update or delete that changes nothing
        // wakes no observer.
        if (changedRows > 0)
        {
            getContext().getContentResolver().notifyChange(moteUri, null);
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(MoteContract.CONTENT_URI, URI_MOTES), null);
        }
    }

    /**
     * Maps true to 1 and false to 0 for the string-valued virtual columns.
     */
    private int toInt(boolean value)
    {
        if (value) return 1;
        return 0;
    }
}
