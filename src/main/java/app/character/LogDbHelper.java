/*
 * Opens or creates "Log.db" at schema version 1, with one "logger" table of TEXT name, date, tab
 * and text columns keyed by an integer _id.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {

    public LogDbHelper(Context context) {
        super(context, "Log.db",null, 1);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logger (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "name" + " TEXT," +
                "date" + " TEXT," +
                "tab" + " TEXT," +
                "text" + " TEXT" + " )"
        );
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
