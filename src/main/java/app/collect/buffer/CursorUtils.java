/*
 * Reads a column as a string, returning the default when the cursor has no column by that name.
 */
package app.collect.buffer;

import android.database.Cursor;

public class CursorUtils {

    public static String getStringOrDefault(Cursor cursor, String item, String defaultValue) {
        int index = cursor.getColumnIndex(item);
        return index != -1 ? cursor.getString(index) : defaultValue;
    }
}
