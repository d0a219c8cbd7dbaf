package com.misatec.character.cards;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.MonthDay;

import app.character.BillingDatabaseHelper;
import app.character.WidgetDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1–3: the start from the launcher, the terms and the purchase gates. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
    }

    private static long billing(String key) {
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("billing", new String[]{"pref2"}, "pref1 = ?", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static RecoverActivity launch(Intent extras) {
        PlayStoreDevice.install(Device.app());
        return Device.start(RecoverActivity.class, extras.setClass(Device.app(), RecoverActivity.class));
    }

    /** A user without book slots lands on the card list, or on the 5th of a month gets the message. */
    private static void assertLandsOnCardList(RecoverActivity recover) {
        if (MonthDay.now().getDayOfMonth() == 5) {
            assertEquals(View.VISIBLE, recover.findViewById(R.id.message).getVisibility());
        } else {
            assertEquals(MainActivity.class.getName(),
                    shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstStartShowsTermsAndAcceptingLeadsToTheCardList() {
        launch(new Intent());
        for (String key : new String[]{"35442d", "e3r563", "ei5492", "g363da", "feg554"}) {
            assertTrue(key, billing(key) >= 0);
        }
        assertTrue(prefs().getBoolean("check_v181", false));
        Activity terms = Device.startNext();
        assertTrue(terms instanceof TermsActivity);

        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(prefs().getBoolean("terms", false));
        assertTrue(terms.isFinishing());
        RecoverActivity again = (RecoverActivity) Device.startNext();
        assertLandsOnCardList(again);
    }

    @Test
    public void termsFromTheMenuOnlyShowThem() {
        prefs().edit().putBoolean("terms", true).apply();
        TermsActivity terms = Device.start(TermsActivity.class);
        assertEquals(View.GONE, terms.findViewById(R.id.btn_accept).getVisibility());
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void withoutTheStoreTheLoadingTextStays() {
        RecoverActivity recover = Device.start(RecoverActivity.class);
        assertTrue(recover.findViewById(R.id.loading_text).isShown());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void unverifiedSlotsAreTakenBackAndWidgetsUnlinked() {
        prefs().edit().putBoolean("terms", true).apply();
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("pref1", "35442d");
            values.put("pref2", 2);
            db.insert("billing", null, values);
        }
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("wid", "7");
            values.put("cid", "1");
            values.put("book", "1");
            db.insert("widget", null, values);
        }
        // A purchase the store reports but that no key verifies unlocks nothing.
        PlayStoreDevice.install(Device.app()).addPurchase("inapp",
                "{\"productId\":\"my_book_001\",\"purchaseToken\":\"t\"}", "signature");

        RecoverActivity recover = Device.start(RecoverActivity.class);
        assertEquals(0, billing("35442d"));
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("widget", new String[]{"book"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.isNull(0));
        }
        assertLandsOnCardList(recover);
    }

    @Test
    public void aWidgetIdRoutesToTheListOrToItsCharacter() {
        prefs().edit().putBoolean("terms", true).apply();
        launch(new Intent().putExtra("wId", 3));
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(WidgetListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("wId", -1));

        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("wid", "4");
            values.put("cid", "1");
            values.put("name", "Alice");
            db.insert("widget", null, values);
        }
        launch(new Intent().putExtra("wId", 4));
        next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alice", next.getStringExtra("name"));
        assertFalse(next.hasExtra("cId"));
    }
}
