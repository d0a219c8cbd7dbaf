/*
 * Opens or creates "Premium.db" at schema version 1. Its "premium" table statement is built once,
 * statically: _id and id come first, then each ColumnContract.premiumColumns name as a TEXT
 * column, in order. onCreate runs that prebuilt statement.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PremiumDbHelper extends SQLiteOpenHelper {
    public PremiumDbHelper(Context context) {
        super(context, "Premium.db",null, 1);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static final String createSql;
    static {
        StringBuilder sb = new StringBuilder("CREATE TABLE premium (_id INTEGER PRIMARY KEY,id TEXT,");
        String[] premiumColumns = ColumnContract.premiumColumns;
        // The last name is appended after the loop, with " )" instead of a comma. For example,
        // three names give "a TEXT,b TEXT,c TEXT )". An empty array would make the index -1 and
        // fail class initialisation.
        for (int i = 0; i < premiumColumns.length - 1; i++) {
            sb.append(premiumColumns[i]).append(" TEXT").append(",");
        }
        // The last column closes the statement instead of adding a comma.
        sb.append(premiumColumns[premiumColumns.length - 1]).append(" TEXT").append(" )");
        createSql = sb.toString();
    }
}
