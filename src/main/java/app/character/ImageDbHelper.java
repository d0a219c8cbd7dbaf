/*
 * Opens or creates "image.db" at schema version 1, with one "image" table keyed by an integer _id.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDbHelper extends SQLiteOpenHelper {
    public ImageDbHelper(Context context) {
        super(context, "image.db",null, 1);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE image (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "data" + " BLOB," +
                "tag" + " TEXT," +
                "set1" + " TEXT," +
                "set2" + " TEXT," +
                "set3" + " TEXT," +
                "set4" + " TEXT," +
                "set5" + " TEXT," +
                "flag" + " TEXT" + " )"
        );
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    /**
     * An empty body replaces the default behaviour, which throws when the stored version is
     * higher.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
