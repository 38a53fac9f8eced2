/*
 * Defines the names that the mote provider and its clients share: the provider authority and base
 * content URI, the path segments that address one mote or a mote list, and the table and column
 * names of stored mote records. The nested Mote class keeps real table columns apart from virtual
 * ones, which are computed for each query from live device state. Its projections group common
 * column sets, from the three-column list view up to all ten columns.
 */
package de.telribex.comsys.usblab;

import android.net.Uri;
import android.provider.BaseColumns;

public class MoteContract
{

    /**
     * Built from AUTHORITY, which is declared further down. It is a compile-time constant string,
     * so it is inlined and its place in the file does not matter.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" +
            MoteContract.AUTHORITY);

    public static abstract class Mote implements BaseColumns
    {
        public static final String TABLE_NAME = "MoteList";
        public static final String COLUMN_NAME_SERIAL = "serial";
        public static final String COLUMN_NAME_ALIAS = "alias";
        public static final String COLUMN_NAME_INFO = "info";
        public static final String COLUMN_NAME_LAST_IMAGE = "lastimage";
        public static final String COLUMN_NAME_NODE_ID = "nodeid";

        /**
         * These four names have no table column. They appear only in query results, where the
         * provider fills them for each row from the connected device.
         */
        public static final String VIRTUAL_COLUMN_NAME_CONNECTED = "connected";
        public static final String VIRTUAL_COLUMN_NAME_BSLMODE = "bslmode";
        public static final String VIRTUAL_COLUMN_NAME_FLASH_PROGRESS = "flash_progress";
        public static final String VIRTUAL_COLUMN_NAME_FLASH_RESULT = "flash_result";

        /**
         * Holds only stored columns. The provider reads the table with it and adds the virtual
         * values itself.
         */
        public static final String[] DETAIL_PROJECTION = new String[]
                {
                        _ID,
                        COLUMN_NAME_SERIAL,
                        COLUMN_NAME_ALIAS,
                        COLUMN_NAME_INFO,
                        COLUMN_NAME_LAST_IMAGE,
                        COLUMN_NAME_NODE_ID
                };

        public static final String[] DETAIL_CONNECTION_PROJECTION = new String[]
                {
                        _ID,
                        COLUMN_NAME_SERIAL,
                        COLUMN_NAME_ALIAS,
                        COLUMN_NAME_INFO,
                        COLUMN_NAME_LAST_IMAGE,
                        COLUMN_NAME_NODE_ID,
                        VIRTUAL_COLUMN_NAME_CONNECTED
                };

        public static final String[] MOTE_PROJECTION = new String[]
                {
                        _ID,
                        COLUMN_NAME_SERIAL,
                        COLUMN_NAME_ALIAS
                };

        /**
         * Lists every column name that the provider's query accepts. Any other name in a
         * projection makes that query return null.
         */
        public static final String[] COMPLETE_PROJECTION = new String[]
                {
                        _ID,
                        COLUMN_NAME_SERIAL,
                        COLUMN_NAME_ALIAS,
                        COLUMN_NAME_INFO,
                        COLUMN_NAME_LAST_IMAGE,
                        COLUMN_NAME_NODE_ID,
                        VIRTUAL_COLUMN_NAME_CONNECTED,
                        VIRTUAL_COLUMN_NAME_BSLMODE,
                        VIRTUAL_COLUMN_NAME_FLASH_PROGRESS,
                        VIRTUAL_COLUMN_NAME_FLASH_RESULT
                };
    }

    public static final String AUTHORITY = "de.telribex.comsys.usblab.provider";
    public static final String URI_MOTE = "mote";
    public static final String URI_MOTES = "motes";
    /**
     * List paths the provider resolves. motes gives stored plus connected devices, motes/connected
     * gives only connected ones, and motes/known gives only stored ones. A single mote is
     * addressed as mote/<serial>.
     */
    public static final String URI_MOTES_CONNECTED = "motes/connected";
    public static final String URI_MOTES_KNOWN = "motes/known";
    public static final String URI_OPT_CONNECTED = "connected";
    public static final String URI_OPT_KNOWN = "known";

}
