package com.misatec.character.cards;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.character.BillingDatabaseHelper;
import app.character.BookDbHelper;
import app.character.MemberDbHelper;
import app.character.WidgetDbHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Works (jobs 21-24; 25-27 in WorkSettingsTest), begun behind the book-slot gate: the setup stores
 * a paying user's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {

    /** A user who owns the given number of book slots (rows as RecoverActivity keeps them). */
    static void ownBooks(int books) {
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getWritableDatabase()) {
            for (String key : new String[]{"35442d", "e3r563", "ei5492", "g363da", "feg554"}) {
                ContentValues values = new ContentValues();
                values.put("pref1", key);
                values.put("pref2", key.equals("35442d") ? books : 0);
                db.insert("billing", null, values);
            }
        }
    }

    /** Stores a member with the given column/value pairs and returns its id. */
    static String member(String name, String... fields) {
        try (SQLiteDatabase db = new MemberDbHelper(Device.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            for (int i = 0; i < fields.length; i += 2) values.put(fields[i], fields[i + 1]);
            values.put("last_update", "2020/01/01");
            return String.valueOf(db.insert("member", null, values));
        }
    }

    /** Puts the member into work workNum's cast. */
    static void cast(int workNum, String cId) {
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("book_num", workNum);
            values.put("cid", cId);
            db.insert("book", null, values);
        }
    }

    @Test
    public void worksPagerOpensTheChosenWork() {
        ownBooks(2);
        WorkPagerActivity pager = Device.start(WorkPagerActivity.class,
                new Intent(Device.app(), WorkPagerActivity.class).putExtra("current", 1));
        ViewPager2 view = pager.findViewById(R.id.view_pager);
        assertEquals(3, view.getAdapter().getItemCount());
        assertEquals(2, view.getCurrentItem());
        assertEquals("◇○●", ((TextView) pager.findViewById(R.id.misatec_textView_004_2)).getText().toString());
        RecyclerView pages = (RecyclerView) view.getChildAt(0);
        pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_image).performClick();
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CardListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("workNum", -1));
    }

    /** The cards the list shows, in order (the list built last). */
    private static List<View> cards(CardListActivity list) {
        List<View> cards = new java.util.ArrayList<>();
        ViewGroup shown = list.findViewById(list.listSwapped ? R.id.layout_list1 : R.id.layout_list2);
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (shown.getChildAt(i).findViewById(R.id.cId) != null) cards.add(shown.getChildAt(i));
        }
        return cards;
    }

    private static String cId(View card) {
        return ((TextView) card.findViewById(R.id.cId)).getText().toString();
    }

    private static String bookFlag(int workNum, String cId) {
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT flag FROM book WHERE book_num = ? AND cid = ?",
                     new String[]{String.valueOf(workNum), cId})) {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "none";
        }
    }

    @Test
    public void aWorksCastOpensAddsAndRemovesMembers() {
        ownBooks(1);
        String ann = member("Ann"), bob = member("Bob"), cid = member("Cid");
        cast(0, ann);
        cast(0, bob);
        CardListActivity list = Device.start(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0));
        assertEquals(2, cards(list).size());
        cards(list).get(1).performClick();
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(bob, read.getStringExtra("cId"));
        assertEquals(0, read.getIntExtra("workNum", -1));

        list.findViewById(R.id.btn_add).performClick();
        CardListActivity add = (CardListActivity) Device.startNext();
        assertEquals(11, add.mode);
        assertEquals(3, cards(add).size());
        cards(add).get(2).performClick();
        assertEquals("null", bookFlag(0, cid));
        CardListActivity back = (CardListActivity) Device.startNext();
        assertEquals(0, back.mode);
        assertEquals(cid, cId(cards(back).get(cards(back).size() - 1))); // shown on the last page
        back.findViewById(R.id.btn_first).performClick();
        Device.settle();
        assertEquals("1", ((TextView) back.findViewById(R.id.tv_counter_current)).getText().toString());
        assertEquals(ann, cId(cards(back).get(0)));

        back.findViewById(R.id.btn_menu).performClick();
        Device.settle();
        back.layMenu.getChildAt(1).performClick();
        Device.settle();
        CardListActivity remove = (CardListActivity) Device.startNext();
        assertEquals(1, remove.mode);
        String gone = cId(cards(remove).get(0));
        int wId = shadowOf(AppWidgetManager.getInstance(remove))
                .createWidget(CharacterWidgetProvider.class, R.layout.widget_1);
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("INSERT INTO widget (wid, cid, name, book) VALUES (?, ?, ?, '0')",
                    new Object[]{wId, gone, remove.getMemberName(gone)});
        }
        cards(remove).get(0).performClick();
        assertEquals("del", bookFlag(0, gone));
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT book FROM widget WHERE cid = ?", new String[]{gone})) {
            assertTrue(c.moveToFirst() && c.isNull(0));
        }
        List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
        assertArrayEquals(new int[]{wId}, sent.get(sent.size() - 1)
                .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        CardListActivity after = (CardListActivity) Device.startNext();
        assertEquals(2, after.total);
    }

    /** The work's cast as "cid:set1" in list order. */
    private static String castOrder(int workNum) {
        StringBuilder order = new StringBuilder();
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT cid, set1 FROM book WHERE flag IS NULL AND book_num = ?"
                     + " ORDER BY _id", new String[]{String.valueOf(workNum)})) {
            while (c.moveToNext()) order.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void castOrderIsWrittenOnBack() {
        ownBooks(1);
        String ann = member("Ann"), bob = member("Bob");
        cast(0, ann);
        cast(0, bob);
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("UPDATE book SET set1 = '3' WHERE cid = ?", new Object[]{ann});
        }
        BookOrderActivity order = Device.start(BookOrderActivity.class, new Intent(Device.app(), BookOrderActivity.class)
                .putExtra("workNum", 0).putExtra("offset", 0).putExtra("listCount", 2));
        ViewGroup rows = order.findViewById(R.id.layout_list);
        rows.getChildAt(0).findViewById(R.id.btn7).performClick();
        assertEquals("Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        order.onBackPressed();
        assertEquals(bob + ":null " + ann + ":3", castOrder(0));
        assertTrue(order.isFinishing());
    }

    @Test
    public void talkPairsTwoCastMembersAndOpensTheOneTapped() {
        ownBooks(1);
        String ann = member("Ann", "friend", "Bob#Bobby");
        String bob = member("Bob", "like", "cake", "dislike", "rain", "phrase", "Hi");
        cast(0, ann);
        cast(0, bob);
        TalkActivity talk = Device.start(TalkActivity.class,
                new Intent(Device.app(), TalkActivity.class).putExtra("workNum", 0));
        ViewGroup lines = talk.findViewById(R.id.layout_talk);
        assertEquals("Ann", ((TextView) lines.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) lines.getChildAt(0).findViewById(R.id.tv_talk)).getText().toString().startsWith("Bobby, "));
        String answer = ((TextView) lines.getChildAt(1).findViewById(R.id.tv_talk)).getText().toString();
        assertTrue(answer, answer.equals("I like cake.") || answer.equals("I dislike rain.") || answer.equals("Hi"));
        lines.getChildAt(1).findViewById(R.id.layout_balloon).performClick();
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(bob, read.getStringExtra("cId"));
        assertEquals(2, read.getIntExtra("tab", 0));
    }

    @Test
    public void worksPagerShowsOnlyTheOwnedWorks() {
        ownBooks(0);
        assertTrue(Device.start(WorkPagerActivity.class).isFinishing());
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("UPDATE billing SET pref2 = 5 WHERE pref1 = '35442d'");
            db.execSQL("UPDATE billing SET pref2 = 2 WHERE pref1 = 'ei5492'");
        }
        ViewPager2 pages = Device.start(WorkPagerActivity.class).findViewById(R.id.view_pager);
        assertEquals(8, pages.getAdapter().getItemCount()); // the title page and 5 + 2 works
    }

    @Test
    public void aMemberIsNotCastTwiceNorAreDeletedMembersOffered() {
        ownBooks(1);
        String ann = member("Ann");
        member("del：Bob");
        cast(0, ann);
        CardListActivity add = Device.start(CardListActivity.class, new Intent(Device.app(), CardListActivity.class)
                .putExtra("mode", 11).putExtra("workNum", 0));
        assertEquals(1, cards(add).size());
        cards(add).get(0).performClick();
        assertEquals(1, add.countBooks(0));
        assertFalse(add.isFinishing());
    }

    @Test
    public void orderLeftWithoutBackIsDiscarded() {
        ownBooks(1);
        String ann = member("Ann"), bob = member("Bob");
        cast(0, ann);
        cast(0, bob);
        ActivityController<BookOrderActivity> screen = Robolectric.buildActivity(BookOrderActivity.class,
                new Intent(Device.app(), BookOrderActivity.class)
                        .putExtra("workNum", 0).putExtra("offset", 0).putExtra("listCount", 2)).setup();
        ((ViewGroup) screen.get().findViewById(R.id.layout_list)).getChildAt(0).findViewById(R.id.btn7).performClick();
        screen.pause(); // e.g. the home key
        assertTrue(screen.get().isFinishing());
        assertEquals(ann + ":null " + bob + ":null", castOrder(0));
    }

    @Test
    public void talkNeedsAPartnerInTheSameWork() {
        ownBooks(2);
        String ann = member("Ann", "friend", "Bob#Bobby");
        String bob = member("Bob");
        cast(0, ann);
        cast(0, member("Cid"));
        cast(1, bob);
        TalkActivity talk = Device.start(TalkActivity.class,
                new Intent(Device.app(), TalkActivity.class).putExtra("workNum", 0));
        ViewGroup lines = talk.findViewById(R.id.layout_talk);
        assertEquals(talk.getString(R.string.talk_text2),
                ((TextView) lines.getChildAt(0).findViewById(R.id.message)).getText().toString());
        assertEquals(View.INVISIBLE, talk.findViewById(R.id.btn_float).getVisibility());
    }

    @Test
    public void aMalformedWorkThemeIsDroppedAndTheListCloses() {
        ownBooks(1);
        String key = Device.app().getResources().getStringArray(R.array.book_themes)[0];
        SharedPreferences prefs = Device.app().getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        prefs.edit().putString(key, "1,0").apply();
        CardListActivity list = Device.start(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0));
        assertTrue(list.isFinishing());
        assertFalse(prefs.contains(key));
    }
}
