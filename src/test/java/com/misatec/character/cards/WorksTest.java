/*
 * Drives the works screens under Robolectric. Each test first stores a paying user's rows with the
 * Rows helpers, then opens an activity with the extras it reads (workNum, current, mode, offset,
 * listCount) and taps its views. It then checks the views, the intents and broadcasts the app
 * sent, and the database rows left behind. The pager, the cast list in its read, add and remove
 * modes, the order screen and the talk screen are covered. The cards and castOrder helpers read
 * back what a list shows and what the book table holds, and every test sets its rows before the
 * first open, since the screens read them when they start.
 */
package com.misatec.character.cards;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.character.BillingDatabaseHelper;
import app.character.BookDbHelper;
import app.character.ImageDbHelper;
import app.character.WidgetDbHelper;

import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.page;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Rows.addImage;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.addToCast;
import static com.misatec.character.cards.Rows.bookValue;
import static com.misatec.character.cards.Rows.ownBooks;
import static com.misatec.character.cards.Rows.png;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Works (résumés and settings in WorkSettingsTest), begun behind the book-slot gate: the setup stores
 * a paying user's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WorksTest {

    @Test
    public void worksPagerOpensTheChosenWork() {
        // Two owned works plus the title page make the three pager items checked below.
        ownBooks(2);
        WorkPagerActivity pager = open(WorkPagerActivity.class,
                new Intent(Device.app(), WorkPagerActivity.class).putExtra("current", 1)).get();
        ViewPager2 view = pager.findViewById(R.id.view_pager);
        assertEquals(3, view.getAdapter().getItemCount());
        // Item equals current plus one: work 1 shows on item 2, after the title page at item 0.
        assertEquals(2, view.getCurrentItem());
        assertEquals("◇○●", text(pager, R.id.misatec_textView_004_2));
        // Tapping the image on item 2 opens the cast list for that same work, so the pager passes
        // workNum 1 back out.
        page(view, 2).findViewById(R.id.iv_image).performClick();
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CardListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("workNum", -1));
    }

    /** A page view reused for another page shows only that page's title. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("unchecked")
    public void aReusedWorksPageShowsOnlyItsOwnTitle() {
        ownBooks(1);
        long cover = addImage(1, null, png(8, 4, Color.BLUE));
        try (SQLiteDatabase db = new ImageDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("UPDATE image SET set3 = '0' WHERE _id = ?", new Object[]{cover});
        }
        ViewPager2 view = open(WorkPagerActivity.class).get().findViewById(R.id.view_pager);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) view.getAdapter();
        // Building the holder by hand lets the same views be bound to several positions in turn,
        // as when the pager recycles a page.
        RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view.getChildAt(0), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1); // the work with a cover: its title in the balloon
        // After position 1 the title view is blank, because that work's title went to the balloon.
        assertEquals("", text(holder.itemView, R.id.tv_title));
        // Binding position 0 again must undo what position 1 left; a balloon still visible here
        // would mean state leaks from one page to the next.
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_balloon).getVisibility());
    }

    /** The cards the list shows, in order (the list built last). */
    private static List<View> cards(CardListActivity list) {
        List<View> cards = new java.util.ArrayList<>();
        // listSwapped tells which of the two containers holds the list built last: layout_list1
        // when true, else layout_list2.
        ViewGroup shown = list.findViewById(list.listSwapped ? R.id.layout_list1 : R.id.layout_list2);
        for (int i = 0; i < shown.getChildCount(); i++) {
            // Only children that contain a cId view count as cards; any other child of the
            // container is skipped.
            if (shown.getChildAt(i).findViewById(R.id.cId) != null) cards.add(shown.getChildAt(i));
        }
        return cards;
    }

    private static String cId(View card) {
        return text(card, R.id.cId);
    }

    @Test
    public void aWorksCastOpensAddsAndRemovesMembers() {
        ownBooks(1);
        // Three members exist but only Ann and Bob are cast, so the list shows two cards and the
        // add screen later offers all three.
        String ann = addMember("Ann"), bob = addMember("Bob"), cid = addMember("Cid");
        addToCast(0, ann);
        addToCast(0, bob);
        ActivityController<CardListActivity> listScreen = open(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0));
        CardListActivity list = listScreen.get();
        assertEquals(2, cards(list).size());
        cards(list).get(1).performClick();
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), read.getComponent().getClassName());
        // The second card is Bob, in cast order.
        assertEquals(bob, read.getStringExtra("cId"));
        assertEquals(0, read.getIntExtra("workNum", -1));

        list.findViewById(R.id.btn_add).performClick();
        ActivityController<CardListActivity> addScreen = next(listScreen);
        CardListActivity add = addScreen.get();
        // Mode 11 is the add mode; it lists every live member, including the two already cast.
        assertEquals(11, add.mode);
        assertEquals(3, cards(add).size());
        cards(add).get(2).performClick();
        // The new row for Cid has a null flag, which bookValue gives as "null", the same null flag
        // that castOrder treats as a live cast row.
        assertEquals("null", bookValue("flag", 0, cid));
        ActivityController<CardListActivity> backScreen = next(addScreen);
        CardListActivity back = backScreen.get();
        // Picking a member closes the add screen and reopens the list in mode 0, with the new
        // member on the last page.
        assertEquals(0, back.mode);
        assertEquals(cid, cId(cards(back).get(cards(back).size() - 1))); // shown on the last page
        // Going to the first page resets the counter to 1 and shows Ann, the first cast member,
        // first.
        back.findViewById(R.id.btn_first).performClick();
        Device.settle();
        assertEquals("1", text(back, R.id.tv_counter_current));
        assertEquals(ann, cId(cards(back).get(0)));

        back.findViewById(R.id.btn_menu).performClick();
        Device.settle();
        // Item 1 of the menu opens the list in mode 1, where a tap removes the member.
        back.layMenu.getChildAt(1).performClick();
        Device.settle();
        ActivityController<CardListActivity> removeScreen = next(backScreen);
        CardListActivity remove = removeScreen.get();
        assertEquals(1, remove.mode);
        String gone = cId(cards(remove).get(0));
        // A widget showing the member about to be removed, tied to book 0, lets the test see what
        // removal does to widgets.
        int wId = shadowOf(AppWidgetManager.getInstance(remove))
                .createWidget(CharacterWidgetProvider.class, R.layout.widget_1);
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("INSERT INTO widget (wid, cid, name, book) VALUES (?, ?, ?, '0')",
                    new Object[]{wId, gone, remove.getMemberName(gone)});
        }
        cards(remove).get(0).performClick();
        // Removal marks the book row with flag del rather than deleting it.
        assertEquals("del", bookValue("flag", 0, gone));
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT book FROM widget WHERE cid = ?", new String[]{gone})) {
            // The widget keeps its row but its book column is cleared to NULL.
            assertTrue(c.moveToFirst() && c.isNull(0));
        }
        List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
        // The last broadcast sent carries exactly that widget's id.
        assertArrayEquals(new int[]{wId}, sent.get(sent.size() - 1)
                .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        CardListActivity after = (CardListActivity) next(removeScreen).get();
        // Three cast members less the one removed leave a total of 2.
        assertEquals(2, after.total);
    }

    /** The work's cast as "cid:set1" in list order. */
    private static String castOrder(int workNum) {
        StringBuilder order = new StringBuilder();
        // Only live rows (flag NULL) of the work, in _id order, so a removed member drops out and
        // the order is the table's row order.
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT cid, set1 FROM book WHERE flag IS NULL AND book_num = ?"
                     + " ORDER BY _id", new String[]{String.valueOf(workNum)})) {
            while (c.moveToNext()) order.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        }
        // A NULL set1 comes back from the cursor as null, and StringBuilder appends it as "null";
        // trim drops the last space, and an empty cast gives an empty string.
        return order.toString().trim();
    }

    @Test
    public void castOrderIsWrittenOnBack() {
        ownBooks(1);
        String ann = addMember("Ann"), bob = addMember("Bob");
        addToCast(0, ann);
        addToCast(0, bob);
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getWritableDatabase()) {
            // Only Ann gets set1 3, so the check below can see that set1 moves with its member
            // when the rows are written.
            db.execSQL("UPDATE book SET set1 = '3' WHERE cid = ?", new Object[]{ann});
        }
        // offset 0 and listCount 2 put both cast members on the order screen.
        BookOrderActivity order = open(BookOrderActivity.class, new Intent(Device.app(), BookOrderActivity.class)
                .putExtra("workNum", 0).putExtra("offset", 0).putExtra("listCount", 2)).get();
        ViewGroup rows = order.findViewById(R.id.layout_list);
        // btn7 on the first row swaps it with the next, so Bob now shows first.
        rows.getChildAt(0).findViewById(R.id.btn7).performClick();
        assertEquals("Bob", text(rows.getChildAt(0), R.id.name));
        order.onBackPressed();
        // Because castOrder sorts by _id, Bob before Ann shows the back press wrote the rows in
        // the new order, each keeping its own set1.
        assertEquals(bob + ":null " + ann + ":3", castOrder(0));
        assertTrue(order.isFinishing());
    }

    @Test
    public void talkPairsTwoCastMembersAndOpensTheOneTapped() {
        ownBooks(1);
        // Ann's friend entry names Bob with Bobby after the #, and that second name is how her
        // line addresses him.
        String ann = addMember("Ann", "friend", "Bob#Bobby");
        String bob = addMember("Bob", "like", "cake", "dislike", "rain", "phrase", "Hi");
        addToCast(0, ann);
        addToCast(0, bob);
        TalkActivity talk = open(TalkActivity.class,
                new Intent(Device.app(), TalkActivity.class).putExtra("workNum", 0)).get();
        ViewGroup lines = talk.findViewById(R.id.layout_talk);
        assertEquals("Ann", text(lines.getChildAt(0), R.id.tv_name));
        assertTrue(text(lines.getChildAt(0), R.id.tv_talk).startsWith("Bobby, "));
        String answer = text(lines.getChildAt(1), R.id.tv_talk);
        // The test accepts any of the three answers Bob's like, dislike and phrase entries allow.
        assertTrue(answer, answer.equals("I like cake.") || answer.equals("I dislike rain.") || answer.equals("Hi"));
        lines.getChildAt(1).findViewById(R.id.layout_balloon).performClick();
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(bob, read.getStringExtra("cId"));
        // Tapping Bob's balloon opens his read screen on tab 2.
        assertEquals(2, read.getIntExtra("tab", 0));
    }

    @Test
    public void worksPagerShowsOnlyTheOwnedWorks() {
        // With no owned works the pager finishes as soon as it opens.
        ownBooks(0);
        assertTrue(open(WorkPagerActivity.class).get().isFinishing());
        try (SQLiteDatabase db = new BillingDatabaseHelper(Device.app()).getWritableDatabase()) {
            // Setting pref2 straight in the billing table shows the pager reads the owned count
            // from these two rows each time it opens.
            db.execSQL("UPDATE billing SET pref2 = 5 WHERE pref1 = '35442d'");
            db.execSQL("UPDATE billing SET pref2 = 2 WHERE pref1 = 'ei5492'");
        }
        ViewPager2 pages = open(WorkPagerActivity.class).get().findViewById(R.id.view_pager);
        assertEquals(8, pages.getAdapter().getItemCount()); // the title page and 5 + 2 works
    }

    @Test
    public void aMemberIsNotCastTwiceNorAreDeletedMembersOffered() {
        ownBooks(1);
        String ann = addMember("Ann");
        // The del： prefix marks Bob as deleted, so the add screen offers Ann only.
        addMember("del：Bob");
        addToCast(0, ann);
        CardListActivity add = open(CardListActivity.class, new Intent(Device.app(), CardListActivity.class)
                .putExtra("mode", 11).putExtra("workNum", 0)).get();
        assertEquals(1, cards(add).size());
        // Tapping Ann, already cast, adds no second row and leaves the add screen open.
        cards(add).get(0).performClick();
        assertEquals(1, add.countBooks(0));
        assertFalse(add.isFinishing());
    }

    @Test
    public void orderLeftWithoutBackIsDiscarded() {
        ownBooks(1);
        String ann = addMember("Ann"), bob = addMember("Bob");
        addToCast(0, ann);
        addToCast(0, bob);
        ActivityController<BookOrderActivity> screen = open(BookOrderActivity.class,
                new Intent(Device.app(), BookOrderActivity.class)
                        .putExtra("workNum", 0).putExtra("offset", 0).putExtra("listCount", 2));
        ((ViewGroup) screen.get().findViewById(R.id.layout_list)).getChildAt(0).findViewById(R.id.btn7).performClick();
        // Pausing without a back press finishes the screen and writes nothing, so the swap is lost
        // and the rows keep their _id order.
        screen.pause(); // e.g. the home key
        assertTrue(screen.get().isFinishing());
        assertEquals(ann + ":null " + bob + ":null", castOrder(0));
    }

    @Test
    public void talkNeedsAPartnerInTheSameWork() {
        ownBooks(2);
        String ann = addMember("Ann", "friend", "Bob#Bobby");
        String bob = addMember("Bob");
        addToCast(0, ann);
        addToCast(0, addMember("Cid"));
        // Ann's friend Bob is cast in work 1 only, and Cid in work 0 is not her friend, so work 0
        // has no pair to talk.
        addToCast(1, bob);
        TalkActivity talk = open(TalkActivity.class,
                new Intent(Device.app(), TalkActivity.class).putExtra("workNum", 0)).get();
        ViewGroup lines = talk.findViewById(R.id.layout_talk);
        // With no pair the screen shows the talk_text2 message in place of talk lines and hides
        // the floating button.
        assertEquals(talk.getString(R.string.talk_text2), text(lines.getChildAt(0), R.id.message));
        assertEquals(View.INVISIBLE, talk.findViewById(R.id.btn_float).getVisibility());
    }

    @Test
    public void aMalformedWorkThemeIsDroppedAndTheListCloses() {
        ownBooks(1);
        String key = Device.app().getResources().getStringArray(R.array.book_themes)[0];
        SharedPreferences prefs = prefs();
        // A theme value of "1,0" is not in the form the list expects, so opening the list drops
        // the key and finishes at once.
        prefs.edit().putString(key, "1,0").apply();
        CardListActivity list = open(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0)).get();
        assertTrue(list.isFinishing());
        assertFalse(prefs.contains(key));
    }
}
