/*
 * Opens or creates "Widget.db" at schema version 1, with one "widget" table keyed by an integer
 * _id. The rest of the columns are TEXT.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WidgetDbHelper extends SQLiteOpenHelper {
    public WidgetDbHelper(Context context) {
        super(context, "Widget.db",null, 1);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE widget (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "name" + " TEXT," +
                "cid" + " TEXT," +
                "wid" + " TEXT," +
                "bg" + " TEXT," +
                "book" + " TEXT," +
                "set1" + " TEXT," +
                "set2" + " TEXT," +
                "set3" + " TEXT" + " )"
        );
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
