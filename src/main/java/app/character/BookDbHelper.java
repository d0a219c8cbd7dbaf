/*
 * Opens or creates the "book.db" SQLite file at schema version 1 and defines its one "book" table,
 * where every column except the integer _id key is TEXT.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDbHelper extends SQLiteOpenHelper {
    public BookDbHelper(Context context) {
        super(context, "book.db",null, 1);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "book_num" + " TEXT," +
                "cid" + " TEXT," +
                "image" + " TEXT," +
                "set1" + " TEXT," +
                "set2" + " TEXT," +
                "set3" + " TEXT," +
                "flag" + " TEXT" + " )"
        );
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
     * file stored with a higher version opens unchanged.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
