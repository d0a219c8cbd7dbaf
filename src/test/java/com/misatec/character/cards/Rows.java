/*
 * Writes test fixtures straight into the app's SQLite tables and its CHARACTER_PREF preferences,
 * through the app's own open helpers, so a screen opened afterwards loads them as stored data.
 * Most helpers build a ContentValues and pass string column/value pairs to insert, which opens a
 * writable database for that one row and closes it again. bookValue reads a cast row back for
 * assertions, and png builds image bytes for image rows. Rows have to be written before the screen
 * under test is created, because that is when it reads them.
 */
package com.misatec.character.cards;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.character.BillingDatabaseHelper;
import app.character.BookDbHelper;
import app.character.ImageDbHelper;
import app.character.MemberDbHelper;
import app.character.PremiumDbHelper;
import app.character.WidgetDbHelper;

/** The app's stored state as a test's own setup writes it: table rows and preferences. */
public final class Rows {

    /**
     * Every preference helper goes through this one file, so ownSettingSlot's values and a test's
     * direct edits land in the same place.
     */
    static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
    }

    /** A member row as EditActivity's add stores it (name, last_update) plus column/value pairs; its id. */
    static String addMember(String name, String... columnValues) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("last_update", "2020/01/01");
        // The row id is returned as text because cast rows and intents take cId as a string; the
        // first member in an empty table gives "1", and a failed insert gives "-1".
        return String.valueOf(insert(new MemberDbHelper(Device.app()), "member", values, columnValues));
    }

    /** A paying user's row, as the purchase flow stores it. */
    static void addBilling(String key, int value) {
        // pref1 holds the key and pref2 the value as text; StartTest reads pref2 back as a long.
        insert(new BillingDatabaseHelper(Device.app()), "billing", new ContentValues(),
                "pref1", key, "pref2", String.valueOf(value));
    }

    /** A paying user's rows: one setting slot (e3r563), its group shown on tab, one item labelled. */
    static void ownSettingSlot(int item, String label, int tab) {
        addBilling("e3r563", 1);
        // commit writes synchronously, so both keys are stored before the test opens its next
        // screen.
        prefs().edit().putString("premium_name_" + item, label).putInt("premium_tab_1", tab).commit();
    }

    /** A user who owns the given number of book slots (rows as RecoverActivity keeps them). */
    static void ownBooks(int books) {
        for (String key : new String[]{"35442d", "e3r563", "ei5492", "g363da", "feg554"}) {
            // Only 35442d carries the count; ownBooks(1) writes five rows, with 35442d at 1 and
            // the other four at 0.
            addBilling(key, key.equals("35442d") ? books : 0);
        }
    }

    static void addPremium(String id, String premium1) {
        insert(new PremiumDbHelper(Device.app()), "premium", new ContentValues(), "id", id, "premium1", premium1);
    }

    static long addImage(int tag, String set1, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // The blob goes in through values and the tag through the pair list, so it is stored as
        // text; set1 may be null.
        return insert(new ImageDbHelper(Device.app()), "image", values, "tag", String.valueOf(tag), "set1", set1);
    }

    /** A widget row as WidgetListActivity stores it. */
    static void addWidget(int wid, String cid, String name, String book) {
        insert(new WidgetDbHelper(Device.app()), "widget", new ContentValues(),
                "wid", String.valueOf(wid), "cid", cid, "name", name, "book", book);
    }

    /** Puts the member into work workNum's cast. */
    static void addToCast(int workNum, String cId) {
        insert(new BookDbHelper(Device.app()), "book", new ContentValues(), "book_num", String.valueOf(workNum), "cid", cId);
    }

    /** A column of the member's row in work workNum's cast ("none" without a row). */
    static String bookValue(String column, int workNum, String cId) {
        // column is pasted into the SQL text, so only a known column name may be passed; workNum
        // and cId are bound arguments.
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT " + column + " FROM book WHERE book_num = ? AND cid = ?",
                     new String[]{String.valueOf(workNum), cId})) {
            // String.valueOf turns a null cell into "null", which stays distinct from "none" for a
            // missing row.
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "none";
        }
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so png(8, 4, Color.TRANSPARENT) gives a fully transparent
        // 8 by 4 image.
        bitmap.eraseColor(color);
        return png(bitmap);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Inserts values plus the column/value pairs as a row of table; its id. */
    private static long insert(SQLiteOpenHelper helper, String table, ContentValues values, String... columnValues) {
        // Arguments are read two at a time as column then value, so an odd count throws on the
        // last column; a pair overrides a column already in values.
        for (int i = 0; i < columnValues.length; i += 2) values.put(columnValues[i], columnValues[i + 1]);
        // The database is closed after each insert, so each helper call is a separate open and
        // close.
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            return db.insert(table, null, values);
        }
    }
}
