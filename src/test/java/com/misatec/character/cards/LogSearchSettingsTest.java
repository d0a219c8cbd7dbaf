/*
 * Robolectric tests for the change log screen (ScrollingScreen), the field search with its exact
 * and substring modes, and the relation link screen, plus how each refuses missing or empty input.
 * addLog and logDate write and read rows of the logger table directly, so the tests can seed
 * history and check the hidden mark. logIntent builds the extras that opening the log from a
 * character needs. Screens are chained with Device.open, next and back, where back hands a child's
 * result to its parent; started intents are read from the shadow application when the next screen
 * is not driven.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.character.LogDbHelper;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.tap;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.addPremium;
import static com.misatec.character.cards.Rows.ownSettingSlot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change log, search, link a relation (field choice and settings are in FieldChoiceSettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class LogSearchSettingsTest {

    @Test
    public void changeLogPagesHidesRestoresAndCopies() {
        String cId = addMember("Alice");
        // Twelve age changes, each from i to i + 1, on tab 0, and one relation change on tab 1.
        for (int i = 1; i <= 12; i++) addLog(cId, "Age：[ " + i + " ] → [ " + (i + 1) + " ]", 0, "2024/01/" + (10 + i));
        addLog(cId, "Relation row：[ a ] → [ b ]", 1, "2024/02/01");

        // logAll false: hidden rows stay out of the list.
        ScrollingScreen log = open(ScrollingScreen.class, logIntent(cId, false)).get();
        ViewGroup list = log.listLayout;
        // Pages hold ten rows.
        assertEquals(10, list.getChildCount());
        // With ten rows per page, two pages: page two later holds 2 rows, so one of the 13 rows is
        // not listed in this mode.
        assertEquals("2", log.counterMax.getText().toString());
        // Newest first: the first row is log 12, "12 → 13".
        View first = list.getChildAt(0);
        // The row's text is split into its old and new values.
        assertEquals("12", text(first, R.id.log_old));
        assertEquals("13", text(first, R.id.log_new));

        // The copy button puts the old value on the clipboard.
        first.findViewById(R.id.btn_copy_old).performClick();
        ClipboardManager cm = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // navButtons[2] moves on to the next page.
        log.navButtons[2].performClick();
        Device.settle();
        assertEquals(2, list.getChildCount());
        assertEquals("2", log.counterCurrent.getText().toString());

        // Hide the newest row: its date gets an "x" and it leaves the list.
        log.navButtons[0].performClick();
        // navButtons[0] goes back to the first page, where the newest row sits.
        Device.settle();
        // The row's id is read from its log_id view, to find it in the database later.
        String id = text(list.getChildAt(0), R.id.log_id);
        // The switch button opens the menu that asks whether to hide the row.
        list.getChildAt(0).findViewById(R.id.btn_switch_display).performClick();
        Device.settle();
        // The menu dragged to the top and let go closes without hiding; asked again, it hides.
        long now = SystemClock.uptimeMillis();
        int y = log.menuScroll.getHeight() - 1; // on the menu panel, below the space above it
        // A touch goes down near the bottom of the menu; the menu is scrolled to the top and the
        // touch is lifted 50 ms later, as a drag and release.
        log.menuScroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        log.menuScroll.scrollTo(0, 0);
        log.menuScroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, y, 0));
        Device.settle();
        // The menu closes and the row's date is unchanged.
        assertFalse(log.menuScroll.isShown());
        assertEquals("2024/01/22", logDate(id));
        // Asking again and confirming with btn_save hides the row.
        list.getChildAt(0).findViewById(R.id.btn_switch_display).performClick();
        Device.settle();
        log.findViewById(R.id.btn_save).performClick();
        Device.settle();
        // Hiding puts an "x" in front of the stored date.
        assertEquals("x2024/01/22", logDate(id));
        // The hidden row leaves the list, so the next row, 11 to 12, comes first.
        assertEquals("11", text(list.getChildAt(0), R.id.log_old));

        // The all-rows view (pref logAll) shows it again and restores it.
        ScrollingScreen all = open(ScrollingScreen.class, logIntent(cId, true)).get();
        // In the all-rows view the hidden row is listed again, still first.
        View hidden = all.listLayout.getChildAt(0);
        assertEquals(id, text(hidden, R.id.log_id));
        hidden.findViewById(R.id.btn_switch_display).performClick();
        Device.settle();
        // Switching and saving again removes the "x" from the date.
        all.findViewById(R.id.btn_save).performClick();
        Device.settle();
        assertEquals("2024/01/22", logDate(id));
    }

    @Test
    public void searchByFieldExactThenSubstringAndOpenCard() {
        // The ages 20, 200 and 30 let an exact search for "20" match one card and a substring
        // search match two.
        addMember("Alice", "age", "20");
        String carol = addMember("Carol", "age", "200");
        addMember("Dan", "age", "30");

        // From the read screen (tab 0): pick the field "Age" through CheckDialogActivity 31.
        ActivityController<CharacterReadActivity> read = open(CharacterReadActivity.class,
                new Intent(Device.app(), CharacterReadActivity.class).putExtra("cId", carol).putExtra("tab", 0));
        // The search button on the read screen opens the search input.
        read.get().findViewById(R.id.btn_search).performClick();
        ActivityController<SearchInputActivity> inputScreen = next(read);
        SearchInputActivity input = inputScreen.get();
        input.selectableLayout.performClick();
        // selectableLayout opens CheckDialogActivity, in mode 31, to choose the field.
        CheckDialogActivity dialog = (CheckDialogActivity) next(inputScreen).get();
        assertEquals(31, dialog.dialogMode);
        // Radio 1 is the Age field, as the input then shows.
        dialog.radioViews[1].performClick();
        dialog.okButton.performClick();
        back(inputScreen, dialog);
        assertEquals("Age", input.valueText.getText().toString());

        input.editText.setText("20");
        // The Done-style search action on the keyboard starts the search.
        input.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The read screen closes behind the results ("search_next").
        back(read, input);
        assertTrue(read.get().isFinishing());
        // The result list was started by the input screen, so next takes it from there.
        ActivityController<SearchListActivity> exactScreen = next(inputScreen);
        SearchListActivity exact = exactScreen.get();
        // The exact search matches only Alice's "20".
        assertEquals(1, exact.resultCount);

        // Tapping the bottom bar relaunches the search as a substring search.
        tap(exact.btnLayout);
        SearchListActivity partial = (SearchListActivity) next(exactScreen).get();
        assertTrue(partial.wildcardSearch);
        // The substring search matches "20" and "200", with Carol listed second.
        assertEquals(2, partial.resultCount);
        View second = partial.list2.getChildAt(1);
        assertEquals("Carol", text(second, R.id.name));
        // The row's date view shows the matched value.
        assertEquals("200", text(second, R.id.date));

        // Tapping a result opens that card on tab 0, the tab of the searched field.
        second.performClick();
        Intent card = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(carol, card.getStringExtra("cId"));
        assertEquals(0, card.getIntExtra("tab", -1));
    }

    @Test
    public void premiumSearchToggleKeepsTheCardTab() {
        // Owns a setting slot titled "Nickname" on tab 0.
        ownSettingSlot(1, "Nickname", 0);
        String carol = addMember("Carol");
        // Carol's premium value is "Cee".
        addPremium(carol, "Cee");
        // As SearchInputActivity sends it for the premium item after tab 0's 16 fields.
        ActivityController<SearchListActivity> exactScreen = open(SearchListActivity.class,
                new Intent(Device.app(), SearchListActivity.class).putExtra("count", "16")
                        .putExtra("flag", false).putExtra("theme", 0).putExtra("word", "Cee")
                        .putExtra("cId", carol).putExtra("workNum", -1).putExtra("tab", 0));
        SearchListActivity exact = exactScreen.get();
        assertEquals(1, exact.resultCount);
        tap(exact.btnLayout);
        SearchListActivity partial = (SearchListActivity) next(exactScreen).get();
        // "Cee" is also its own substring, so the relaunched search still finds one card.
        assertEquals(1, partial.resultCount);
        partial.list2.getChildAt(0).performClick();
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(carol, read.getStringExtra("cId"));
        // The card still opens on tab 0, the tab of the searched item.
        assertEquals(0, read.getIntExtra("tab", -1));
    }

    @Test
    public void linkRelationOpensTheLinkedCharacter() {
        // Three relations: one naming no member, one with no name at all, and one with two
        // members, Bob and Carol.
        String alice = addMember("Alice", "father", "Nobody#dad", "mother", "#", "friend", "Bob#pal, ：Carol#pal");
        addMember("Bob");
        String carol = addMember("Carol");
        ActivityController<CharacterReadActivity> read = open(CharacterReadActivity.class,
                new Intent(Device.app(), CharacterReadActivity.class).putExtra("cId", alice).putExtra("tab", 1));
        // The link button on tab 1 opens LinkSelectActivity.
        read.get().findViewById(R.id.btn_image_link_work).performClick();
        LinkSelectActivity link = (LinkSelectActivity) next(read).get();
        // Only the relation naming an existing member is listed.
        assertEquals(1, link.itemTypes.length);
        assertEquals("Friend", link.itemTypes[0]);
        // The type lists its two members; pick the second.
        link.itemViews[0].performClick();
        Device.settle();
        assertEquals(2, link.cardContainer.getChildCount());
        link.cardContainer.getChildAt(1).performClick();
        Intent result = shadowOf(link).getResultIntent();
        // Picking a card sets the result to "select" with that card's id.
        assertEquals("select", result.getStringExtra("command"));
        assertEquals(carol, result.getStringExtra("cId"));
        // Back hands the result to the read screen, which opens the chosen card.
        back(read, link);
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(carol, opened.getStringExtra("cId"));
    }

    @Test
    public void emptySearchMissingFieldEmptyLogAndNoLinkAreRefused() {
        String alice = addMember("Alice", "father", "Nobody#dad");
        // An empty word from the main screen's name search: no match mode to toggle, and the bar
        // leads back to the search input.
        SearchListActivity empty = open(SearchListActivity.class,
                new Intent(Device.app(), SearchListActivity.class).putExtra("count", "0")
                        .putExtra("flag", false).putExtra("theme", 0).putExtra("word", "")
                        .putExtra("workNum", -1).putExtra("tab", -1)).get();
        // An empty word matches nothing and the bar shows "All entries".
        assertEquals(0, empty.resultCount);
        assertEquals("All entries", text(empty.btnLayout, R.id.tv_search_word));
        // Without a word there is no substring mode to offer.
        assertFalse(empty.wildcardCheck.isShown());
        // Tapping the bar opens the search input, keeping tab -1.
        tap(empty.btnLayout);
        Intent input = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(SearchInputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(-1, input.getIntExtra("tab", 0));

        // Without a field index the list closes; so does the log without a mode, and the link
        // screen, without a result, when no relation names a member.
        assertTrue(open(SearchListActivity.class, new Intent(Device.app(), SearchListActivity.class)
                .putExtra("word", "Alice").putExtra("tab", -1)).get().isFinishing());
        // The log closes when the intent has no mode extra.
        assertTrue(open(ScrollingScreen.class, new Intent(Device.app(), ScrollingScreen.class)
                .putExtra("cId", alice)).get().isFinishing());
        // The only relation names no member, so the link screen has nothing to list.
        LinkSelectActivity link = open(LinkSelectActivity.class, new Intent(Device.app(), LinkSelectActivity.class)
                .putExtra("workNum", -1).putExtra("cId", alice)).get();
        assertTrue(link.isFinishing());
        // It closes with RESULT_CANCELED, so the read screen gets no card to open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(link).getResultCode());
    }

    // ---- helpers ----

    /** A logger row as WriteActivity.saveToDatabase writes it (insertLog). */
    static void addLog(String cId, String text, int tab, String date) {
        // name holds the character's id, and tab is stored as a string.
        ContentValues values = new ContentValues();
        values.put("name", cId);
        values.put("text", text);
        values.put("tab", String.valueOf(tab));
        values.put("date", date);
        // The database is closed after the single insert.
        try (SQLiteDatabase db = new LogDbHelper(Device.app()).getWritableDatabase()) {
            db.insert("logger", null, values);
        }
    }

    static String logDate(String id) {
        try (SQLiteDatabase db = new LogDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("logger", new String[]{"date"}, "_id = ?", new String[]{id}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The extras CharacterReadActivity's log menu item puts. */
    static Intent logIntent(String cId, boolean logAll) {
        // workNum -1, cemetery false and mode 0 open the plain log; logAll chooses whether hidden
        // rows are listed.
        return new Intent(Device.app(), ScrollingScreen.class).putExtra("workNum", -1)
                .putExtra("cemetery", false).putExtra("cId", cId).putExtra("mode", 0)
                .putExtra("logAll", logAll);
    }
}
