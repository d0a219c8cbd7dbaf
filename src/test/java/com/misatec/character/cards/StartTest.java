/*
 * Tests RecoverActivity as the launcher start. They cover the first run, which creates the five
 * billing rows and shows TermsActivity, and accepting the terms, which returns through
 * RecoverActivity. They also cover stored slots with no verified purchase, which are reset and
 * their widgets unlinked, and a widget id, which routes to WidgetListActivity or
 * CharacterReadActivity. billing reads stored values back, and launch installs PlayStoreDevice
 * before opening so the billing service can bind. assertLandsOnCardList accepts either of two
 * outcomes, depending on the day of the month the test runs.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.MonthDay;

import app.character.BillingDatabaseHelper;
import app.character.WidgetDbHelper;

import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Rows.addBilling;
import static com.misatec.character.cards.Rows.addWidget;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher, the terms and the purchase gates. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static long billing(String key) {
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("billing", new String[]{"pref2"}, "pref1 = ?", new String[]{key}, null, null, null)) {
            // A missing row gives -1, so a value of zero or more counts as present.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private static ActivityController<RecoverActivity> launch(Intent extras) {
        // Installed before opening, because the activity binds while it starts.
        PlayStoreDevice.install(Device.app());
        // setClass points the caller's intent at RecoverActivity and keeps whatever extras it
        // carries.
        return open(RecoverActivity.class, extras.setClass(Device.app(), RecoverActivity.class));
    }

    /** A user without book slots lands on the card list, or on the 5th of a month gets the message. */
    private static void assertLandsOnCardList(RecoverActivity recover) {
        // On the 5th the message view shows instead of MainActivity starting, so only that is
        // checked.
        if (MonthDay.now().getDayOfMonth() == 5) {
            assertEquals(View.VISIBLE, recover.findViewById(R.id.message).getVisibility());
        } else {
            assertEquals(MainActivity.class.getName(),
                    shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstStartShowsTermsAndAcceptingLeadsToTheCardList() {
        ActivityController<RecoverActivity> recover = launch(new Intent());
        for (String key : new String[]{"35442d", "e3r563", "ei5492", "g363da", "feg554"}) {
            // The key is the assertion message, so a failure names the missing row.
            assertTrue(key, billing(key) >= 0);
        }
        assertTrue(prefs().getBoolean("check_v181", false));
        ActivityController<Activity> termsScreen = next(recover);
        Activity terms = termsScreen.get();
        assertTrue(terms instanceof TermsActivity);

        // Accepting stores terms, finishes TermsActivity and starts RecoverActivity again, which
        // is then expected to move on.
        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(prefs().getBoolean("terms", false));
        assertTrue(terms.isFinishing());
        RecoverActivity again = (RecoverActivity) next(termsScreen).get();
        assertLandsOnCardList(again);
    }

    @Test
    public void termsFromTheMenuOnlyShowThem() {
        // With terms already accepted, the screen hides its accept button and back only closes it.
        prefs().edit().putBoolean("terms", true).apply();
        TermsActivity terms = open(TermsActivity.class).get();
        assertEquals(View.GONE, terms.findViewById(R.id.btn_accept).getVisibility());
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void withoutTheStoreTheLoadingTextStays() {
        // Without install nothing can bind, so the loading text stays and no screen starts.
        RecoverActivity recover = open(RecoverActivity.class).get();
        assertTrue(recover.findViewById(R.id.loading_text).isShown());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void unverifiedSlotsAreTakenBackAndWidgetsUnlinked() {
        // A lapsed user: the slots were paid for once and a work's theme was set then.
        prefs().edit().putBoolean("terms", true).putString("work_theme_2", "3,0,false,false").apply();
        addBilling("35442d", 2);
        addWidget(7, "1", null, "1");
        // A purchase the store reports but that no key verifies unlocks nothing.
        PlayStoreDevice.install(Device.app()).addPurchase("inapp",
                "{\"productId\":\"my_book_001\",\"purchaseToken\":\"t\"}", "signature");

        RecoverActivity recover = open(RecoverActivity.class).get();
        // 35442d was 2 before the start, and the store's unverified purchase does not keep it, so
        // it is reset to 0.
        assertEquals(0, billing("35442d"));
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("widget", new String[]{"book"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The widget that pointed at book "1" keeps its row, but its book is now null.
            assertTrue(c.isNull(0));
        }
        assertLandsOnCardList(recover);
    }

    @Test
    public void aWidgetIdRoutesToTheListOrToItsCharacter() {
        prefs().edit().putBoolean("terms", true).apply();
        // No widget row has id 3, so the start goes to the widget list and passes wId on.
        launch(new Intent().putExtra("wId", 3));
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(WidgetListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("wId", -1));

        // Widget 4 has a name and no book, so the start opens that character by name without a cId
        // extra.
        addWidget(4, "1", "Alice", null);
        launch(new Intent().putExtra("wId", 4));
        next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Alice", next.getStringExtra("name"));
        assertFalse(next.hasExtra("cId"));
    }
}
