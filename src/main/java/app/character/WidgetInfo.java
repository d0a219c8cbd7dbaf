/*
 * Loads the widget row whose wid equals the given id into name, cid and bookNum when the object is
 * constructed. clearWidget nulls those columns in every row that shares the loaded cid, then
 * resets the fields. Each of the two methods opens its own database through a new WidgetDbHelper
 * and closes it before returning.
 */
package app.character;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.misatec.character.cards.R;

public class WidgetInfo {
    public final Context context;

    public WidgetInfo(Context context, int id) {
        this.context = context;
        SQLiteOpenHelper helper = new WidgetDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // The id is bound as a string to "wid = ?". If no row matches, name and cid stay null and
        // bookNum stays -1.
        try (Cursor cursor = db.query(
                "widget",
                new String[]{ " * "},
                "wid = ?",
                new String[]{ String.valueOf(id) },
                null, null, null, null )) {
            int indexCid = cursor.getColumnIndex("cid");
            int indexName = cursor.getColumnIndex("name");
            int indexBook = cursor.getColumnIndex("book");

            if (cursor.getCount() > 0) {
                // Only the first matching row is read, even when several rows share the same wid.
                cursor.moveToFirst();
                name = cursor.getString(indexName);
                cid = cursor.getString(indexCid);
                String book = cursor.getString(indexBook);
                // For example, "3" becomes 3. A null book leaves -1, and non-numeric text throws
                // NumberFormatException from the constructor.
                if (book != null) { bookNum = Integer.parseInt(book); }
            }
        }
        db.close();
    }

    @SuppressWarnings("resource")
    public final void clearWidget() {
        // 既存のウィジットを無効にする。
        SQLiteOpenHelper helper = new WidgetDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("wid");
        values.putNull("cid");
        values.putNull("name");
        values.putNull("book");
        // The match is on cid rather than wid, so every row tied to the same cid is cleared, not
        // only this widget's row.
        db.update("widget",
                values,
                "cid = ?",
                new String[]{ cid });
        db.close();

        // The fields go back to the same values an unmatched lookup leaves.
        cid = null;
        name = null;
        bookNum = -1;
    }

    public String name;
    public String cid;
    /**
     * Field initializers run before the constructor body, so this -1 and layoutIds are set before
     * the query, even though they are declared below it.
     */
    public int bookNum = - 1;
    public final int[] layoutIds = { R.layout.widget_1, R.layout.widget_3 };
}
