/*
 * Opens or creates "Character.db". Its "member" table statement is built once, in a static
 * initializer, from the ColumnContract lists. The fixed _id, name and last_update columns come
 * first, then every member, relation and profile name as a TEXT column, in array order. onCreate
 * runs that prebuilt statement.
 */
package app.character;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemberDbHelper extends SQLiteOpenHelper {
    public MemberDbHelper(Context context) {
        super(context, "Character.db",null, 1);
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
        StringBuilder sb = new StringBuilder("CREATE TABLE member (_id INTEGER PRIMARY KEY,name TEXT,last_update TEXT,");
        for (String s : ColumnContract.memberColumns) {
            sb.append(s).append(" TEXT").append(",");
        }
        for (String s : ColumnContract.relationColumns) {
            sb.append(s).append(" TEXT").append(",");
        }
        String[] profileColumns = ColumnContract.profileColumns;
        // The loop stops one short of the end so that no comma comes before the closing
        // parenthesis. For example, "job","ability" yields "job TEXT,ability TEXT )".
        // profileColumns needs at least one name, or the index below becomes -1 and class
        // initialisation throws.
        for (int i = 0; i < profileColumns.length - 1; i++) {
            sb.append(profileColumns[i]).append(" TEXT").append(",");
        }
        // The last column closes the statement instead of adding a comma.
        sb.append(profileColumns[profileColumns.length - 1]).append(" TEXT").append(" )");
        createSql = sb.toString();
    }
}
