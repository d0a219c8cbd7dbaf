/*
 * Holds the column-name lists that MemberDbHelper and PremiumDbHelper loop over to build their
 * CREATE TABLE statements, so adding, removing or reordering a name here changes the generated
 * schema. Implementing BaseColumns brings in the standard _ID and _COUNT constants.
 */
package app.character;

import android.provider.BaseColumns;

public abstract class ColumnContract implements BaseColumns {
    /**
     * MemberDbHelper emits these as TEXT columns first, in this order, then relationColumns, then
     * profileColumns.
     */
    public static final String[] memberColumns = {
            "tribe", "age", "sex", "blood_type", "dominant_hand",
            "height", "weight", "breast", "waist", "hip",
            "barth_day", "barth_place", "body_color", "eye_color", "hair_color",
            "hair_style"
    };
    public static final String[] relationColumns = {
            "father", "mother", "brother", "sister", "friend",
            "teacher", "lover", "partner", "son", "daughter",
            "rival", "owner", "pet"
    };
    public static final String[] profileColumns = {
            "job","ability", "skill", "like", "dislike",
            "personality", "phrase", "hobby", "fashion",
            "my_group", "address", "other1", "other2", "other3"
    };
    /**
     * PremiumDbHelper turns each name into a TEXT column of the premium table, after its id
     * column.
     */
    public static final String[] premiumColumns = {
            "premium1", "premium2", "premium3", "premium4", "premium5",
            "premium6", "premium7", "premium8", "premium9", "premium10",
            "premium11", "premium12", "premium13", "premium14", "premium15"
    };
}
