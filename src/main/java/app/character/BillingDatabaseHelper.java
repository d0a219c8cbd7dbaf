/*
 * Opens the database file named by DB_NAME at version 1 and builds its one billing table in
 * onCreate the first time it is created; both version-change hooks are empty, so the schema stays
 * as created.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "Billing.db";
    private static final int DB_VERSION = 1;

    public BillingDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE billing (_id INTEGER PRIMARY KEY," +
                "pref1 TEXT," +
                "pref2 INTEGER," +
                "pref3 INTEGER," +
                "pref4 TEXT," +
                "pref5 TEXT" +
                " )";

        db.execSQL( CREATE_TABLE );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The empty body replaces the default onDowngrade, which throws, so opening with a lower
     * version succeeds and leaves the table unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
