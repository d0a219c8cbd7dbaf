/*
 * Robolectric tests that drive the character screens as a user would and check both what the
 * screens show and what lands in the SQLite tables. Each test first seeds member, premium, image,
 * widget and billing rows and preferences with the Rows helpers. It then moves between screens
 * through Device, always in one order: act on a screen, call next with its controller to bring up
 * the screen it started, finish that one, then call back to return the result to its parent. The
 * helpers at the end read what is on screen (card names, the page counter, a read tab's
 * title-to-text rows) and what is in a table (query joins a column's rows with commas). Member
 * rows whose name carries the "del：" prefix count as trashed and drop out of the card list.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.character.ImageDbHelper;
import app.character.LogDbHelper;
import app.character.MemberDbHelper;
import app.character.PremiumDbHelper;
import app.character.WidgetDbHelper;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.page;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Device.type;
import static com.misatec.character.cards.Rows.addBilling;
import static com.misatec.character.cards.Rows.addImage;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.addPremium;
import static com.misatec.character.cards.Rows.addWidget;
import static com.misatec.character.cards.Rows.png;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card list, adding, reading, writing, renaming and trashing characters. */
@RunWith(RobolectricTestRunner.class)
public class CharactersTest {

    /** The list pages through non-deleted members with first/next/last/back and a counter. */
    @Test
    public void cardListPagesThroughMembers() {
        // Five live members plus one with the trash prefix; the trashed one must not count, so
        // totalCount at the end is 5, not 6.
        for (int i = 1; i <= 5; i++) addMember("m" + i);
        addMember("del：gone");
        MainActivity main = open(MainActivity.class).get();
        // pageSize comes from the screen's layout; the assert keeps it between 1 and 4, so five
        // members span at least two pages and the next and back steps move somewhere.
        int size = main.pageSize;
        assertTrue(size > 0 && size < 5);
        // Ceiling division: with a page size of 2, (5 + 2 - 1) / 2 = 3 pages, and the counter
        // starts at 1/3.
        int pages = (5 + size - 1) / size;
        assertEquals("m1", cardNames(main).get(0));
        assertEquals("1/" + pages, counter(main));
        main.findViewById(R.id.btn_next).performClick();
        // Each tap is followed by settle so the redraws it posts have run before the list is read.
        Device.settle();
        // The second page starts right after the first full page: with a size of 2 its first card
        // is m3.
        assertEquals("m" + (size + 1), cardNames(main).get(0));
        assertEquals("2/" + pages, counter(main));
        main.findViewById(R.id.btn_last).performClick();
        Device.settle();
        // The last page may be short, so its final card, not its first, is checked.
        assertEquals("m5", last(cardNames(main)));
        assertEquals(pages + "/" + pages, counter(main));
        main.findViewById(R.id.btn_back).performClick();
        Device.settle();
        // btn_back steps one page back from the last, e.g. 3/3 to 2/3.
        assertEquals((pages - 1) + "/" + pages, counter(main));
        main.findViewById(R.id.btn_first).performClick();
        Device.settle();
        assertEquals("m1", cardNames(main).get(0));
        assertEquals(5, main.totalCount);
    }

    /** Cards trashed from screens above the list leave its later pages; it steps back to a page with cards. */
    @Test
    public void cardListStepsBackOverPagesEmptiedMeanwhile() {
        // Nine members, so the list has a later page to land on whenever its page size is below
        // nine.
        for (int i = 1; i <= 9; i++) addMember("m" + i);
        ActivityController<MainActivity> mc = open(MainActivity.class);
        MainActivity main = mc.get();
        main.findViewById(R.id.btn_last).performClick();
        Device.settle();
        (main.useSecondList ? main.listFirst : main.listSecond).getChildAt(0).performClick();
        Device.settle();
        // next pauses the list and, because the read screen covers it, stops it too.
        Activity read = next(mc).get();
        // While the list is stopped, every member whose _id is above pageSize gets the trash
        // prefix; the asserts below expect a single page of cards left, so the page the list was
        // on is now empty.
        try (SQLiteDatabase db = new MemberDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("UPDATE member SET name = 'del：' || name WHERE _id > ?", new Object[]{main.pageSize});
        }
        read.finish();
        // back restarts the stopped list, which must notice its page is empty and fall back to the
        // first page that still has cards, here 1/1.
        back(mc, read);
        assertEquals("m1", cardNames(main).get(0));
        assertEquals("1/1", counter(main));
    }

    /** Add → EditActivity inserts a member and a log row; "insert" shows the last page. */
    @Test
    public void addCharacterShowsItOnTheLastPage() {
        // With five members already present, the new card lands behind them, on whatever page is
        // last.
        for (int i = 1; i <= 5; i++) addMember("m" + i);
        ActivityController<MainActivity> mc = open(MainActivity.class);
        mc.get().findViewById(R.id.btn_add).performClick();
        // The add button starts EditActivity; its confirm sets a result that back hands to the
        // list.
        EditActivity edit = (EditActivity) next(mc).get();
        // type sets the text and fires Done, as the keyboard would.
        type(edit.editText, "Alice");
        edit.confirmButton.performClick();
        back(mc, edit);
        MainActivity main = mc.get();
        assertEquals("Alice", last(cardNames(main)));
        // The counter shows the last page as current, so the list jumped to where the new card is.
        assertEquals(main.pageCount + "/" + main.pageCount, counter(main));
        String id = query(new MemberDbHelper(Device.app()), "SELECT _id FROM member WHERE name='Alice'");
        // The logger row keys the new member by its _id and carries tab 9.
        assertEquals(id + "|9", query(new LogDbHelper(Device.app()), "SELECT name||'|'||tab FROM logger"));
    }


    /** A list re-created while the add screen was open shows the new card once it is laid out. */
    @Test
    public void addCharacterAfterTheListWasRecreated() {
        addMember("m1");
        ActivityController<MainActivity> mc = open(MainActivity.class);
        mc.get().findViewById(R.id.btn_add).performClick();
        EditActivity edit = (EditActivity) next(mc).get();
        Bundle saved = new Bundle();
        // Saves the list's state and destroys it while the edit screen is on top, as Android may
        // do to a covered screen.
        mc.saveInstanceState(saved).stop().destroy();
        type(edit.editText, "Alice");
        // The confirm runs while no list instance exists; its result stays on the edit screen's
        // shadow until it is delivered below.
        edit.confirmButton.performClick();
        // A new list instance is built from the same intent and the saved bundle, going through
        // create, start, restore and postCreate but not yet resume.
        mc = Robolectric.buildActivity(MainActivity.class, mc.getIntent()).create(saved).start()
                .restoreInstanceState(saved).postCreate(saved);
        // The result reaches the re-created list before its resume, matching Android, which calls
        // onActivityResult before onResume.
        shadowOf(mc.get()).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        mc.resume().visible();
        // The new card is checked only after the enter animation has ended and the list is laid
        // out.
        Device.enterAnimationEnds(mc.get());
        assertEquals("Alice", last(cardNames(mc.get())));
        // The flag must be clear once the result has been taken in and the screen resumed.
        assertFalse(mc.get().refreshOnResume);
    }

    /** A tapped card opens the read screen: name, three tabs and premium fields. */
    @Test
    public void readCharacterShowsTabsAndPremiumFields() {
        // Fields follow the name as column and value pairs; the father column holds a
        // comma-separated list.
        String id = addMember("Alice", "tribe", "Elf", "father", "Bob,Carl", "job", "Smith");
        addPremium(id, "Sword");
        // The preference supplies the title of the first premium field, so the premium value
        // appears on tab 0 under "Power".
        prefs().edit().putString("premium_name_1", "Power").apply();
        ActivityController<MainActivity> mc = open(MainActivity.class);
        MainActivity main = mc.get();
        (main.useSecondList ? main.listFirst : main.listSecond).getChildAt(0).performClick();
        CharacterReadActivity read = (CharacterReadActivity) next(mc).get();
        assertEquals(id, read.characterId);
        assertEquals("Alice", text(read, R.id.tv_name));
        // tab maps each row's shown title to its text, so a field is looked up by title, e.g.
        // column tribe under "Tribe".
        assertEquals("Elf", tab(read, 0).get("Tribe"));
        assertEquals("Sword", tab(read, 0).get("Power"));
        // A comma-separated relation value is shown one name per line.
        assertEquals("Bob\nCarl", tab(read, 1).get("Father"));
        // page finds only a tab the pager has bound, so tab 2 is made current first; tabIndex
        // follows the tab on show.
        read.viewPager.setCurrentItem(2, false);
        Device.settle();
        assertEquals("Smith", tab(read, 2).get("Job"));
        assertEquals(2, read.tabIndex);
    }

    /** Write saves member and premium fields, logs each change and redraws the tab. */
    @Test
    public void writeFieldsUpdatesTablesAndRedrawsTab() {
        String id = addMember("Alice", "tribe", "Elf");
        addBilling("e3r563", 1);
        prefs().edit().putString("premium_name_1", "Power").apply();
        ActivityController<CharacterReadActivity> rc = open(CharacterReadActivity.class, read(id));
        // The floating button opens the write screen for the tab on show, tab 0 here.
        rc.get().findViewById(R.id.btn_float).performClick();
        WriteActivity write = (WriteActivity) next(rc).get();
        assertEquals(0, write.tab);
        write.inputs[0].setText("Dwarf");
        // The asserts below expect input 16 of tab 0 to be saved in column premium1 of the premium
        // table.
        write.inputs[16].setText("Sword");
        // Back with unsaved changes does not leave; it opens the menu whose save button is pressed
        // next.
        write.onBackPressed();
        Device.settle();
        assertTrue(write.menuScroll.isShown());
        write.saveButton.performClick();
        Device.settle();
        // back gives the write result to the read screen, which must redraw tab 0 from the tables.
        back(rc, write);
        assertEquals("Dwarf", query(new MemberDbHelper(Device.app()), "SELECT tribe FROM member"));
        assertEquals(id + "|Sword", query(new PremiumDbHelper(Device.app()), "SELECT id||'|'||premium1 FROM premium"));
        // One log row per tab lists each change as "Title：[ old ] → [ new ]", comma-joined; the
        // premium field had no earlier value, so its old side prints as "[  ]".
        assertEquals("Tribe：[ Elf ] → [ Dwarf ],Power：[  ] → [ Sword ]",
                query(new LogDbHelper(Device.app()), "SELECT text FROM logger WHERE tab='0' AND name='" + id + "'"));
        assertEquals("Dwarf", tab(rc.get(), 0).get("Tribe"));
        assertEquals("Sword", tab(rc.get(), 0).get("Power"));
    }

    /** The list button of a relation field picks a member; "add" fills that field. */
    @Test
    public void insertNameFromCastFillsTheField() {
        String id = addMember("Alice");
        addMember("Bob");
        // The tab extra opens the read screen on tab 1, and the write screen takes that tab over.
        ActivityController<CharacterReadActivity> rc = open(CharacterReadActivity.class, read(id).putExtra("tab", 1));
        rc.get().findViewById(R.id.btn_float).performClick();
        ActivityController<?> wc = next(rc);
        WriteActivity write = (WriteActivity) wc.get();
        assertEquals(1, write.tab);
        // Text already in the field is kept; a picked name is appended after " , ", giving "Carl ,
        // Bob".
        write.inputs[2].setText("Carl");
        // Row 2's list button starts the cast list for that field; wc is the parent passed to the
        // following next and back.
        write.rows[2].findViewById(R.id.btn_list1).performClick();
        PagedListActivity list = (PagedListActivity) next(wc).get();
        // The cast list shows every live member, the one being edited included.
        assertEquals(List.of("Alice", "Bob"), names(list.listLayout2));
        list.listLayout2.getChildAt(1).performClick();
        back(wc, list);
        assertEquals("Carl , Bob", write.inputs[2].getText().toString());
        // Only the field whose button was pressed changes; input 0 stays empty.
        assertEquals("", write.inputs[0].getText().toString());
        // The write screen is not left locked once the cast list has returned.
        assertFalse(write.locked);
    }

    /** The cast list turned on its side keeps its place: the saved offset starts a page of the new size. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-land")
    public void castListKeepsItsPlaceWhenTurned() {
        String id = null;
        // id ends up as the last member's, m19, the card the cast list is opened for.
        for (int i = 1; i <= 19; i++) id = addMember("m" + i);
        ActivityController<PagedListActivity> lc = open(PagedListActivity.class, new Intent(Device.app(), PagedListActivity.class)
                .putExtra("cId", id).putExtra("columnNum", 2).putExtra("workNum", -1).putExtra("item_name", "Brother"));
        PagedListActivity list = lc.get();
        // navButtons[3] jumps to the last page; with two cards a page and 19 members it starts at
        // offset 18, so the step back lands on offset 16.
        list.navButtons[3].performClick();
        Device.settle();
        list.navButtons[1].performClick(); // the last page but one, of two cards
        Device.settle();
        // The qualifier change has to come before the rebuild so the new instance measures a
        // portrait page.
        RuntimeEnvironment.setQualifiers("+port");
        Bundle saved = new Bundle();
        // The state, holding offset 16, is saved before the old instance goes away.
        lc.saveInstanceState(saved).pause().stop().destroy();
        list = Robolectric.buildActivity(PagedListActivity.class, list.getIntent()).setup(saved).get();
        Device.enterAnimationEnds(list);
        int size = list.pageSize;
        // The saved offset is rounded down to a multiple of the new page size: for a size of 3, 16
        // / 3 * 3 = 15, so the page holding m17 is shown.
        assertEquals(16 / size * size, list.offset);
        // navButtons[2] moves one page on, to offset 18 in the size-3 example.
        list.navButtons[2].performClick();
        Device.settle();
        assertEquals(16 / size * size + size, list.offset);
    }

    /** A long press on the name renames the member and its widget; the name is redrawn. */
    @Test
    public void renameUpdatesMemberWidgetAndShownName() {
        String id = addMember("Alice");
        AppWidgetManager widgets = AppWidgetManager.getInstance(Device.app());
        // Registers a widget with the shadow manager so the rename has a real widget view to
        // update.
        int wid = shadowOf(widgets).createWidget(CharacterWidgetProvider.class, R.layout.widget_1);
        // The widget table row ties widget wid to member id under the old name.
        addWidget(wid, id, "Alice", null);
        addImage(0, id, png(4, 4, Color.TRANSPARENT));
        ActivityController<CharacterReadActivity> rc = open(CharacterReadActivity.class, read(id));
        // A long press on the name, not a tap, starts EditActivity prefilled with the current
        // name.
        longPress(rc.get().nameScroll);
        EditActivity edit = (EditActivity) next(rc).get();
        assertEquals("Alice", edit.editText.getText().toString());
        type(edit.editText, "Alicia");
        edit.confirmButton.performClick();
        back(rc, edit);
        assertEquals("Alicia", text(rc.get(), R.id.tv_name));
        assertEquals("Alicia", query(new MemberDbHelper(Device.app()), "SELECT name FROM member"));
        assertEquals("Alicia", query(new WidgetDbHelper(Device.app()), "SELECT name FROM widget"));
        // The rename log row has tab 10 and the text "old → new".
        assertEquals("10|Alice → Alicia", query(new LogDbHelper(Device.app()), "SELECT tab||'|'||text FROM logger"));
        // The widget's own view, taken from the shadow manager, shows the new name, so an update
        // reached it.
        assertEquals("Alicia", text(shadowOf(widgets).getViewFor(wid), R.id.misatec_textView_005_1));
    }

    /** Rename of a member no widget shows: no widget row changes and no widget update is sent. */
    @Test
    public void renameWithoutWidgetSendsNoWidgetUpdate() {
        String id = addMember("Alice");
        // Opened straight from an intent carrying the member id and current name, so the confirm
        // renames an existing member.
        EditActivity edit = open(EditActivity.class, new Intent(Device.app(), EditActivity.class)
                .putExtra("cId", id).putExtra("name", "Alice")).get();
        type(edit.editText, "Alicia");
        edit.confirmButton.performClick();
        Device.settle();
        assertEquals("change", shadowOf(edit).getResultIntent().getStringExtra("command"));
        assertEquals("Alicia", query(new MemberDbHelper(Device.app()), "SELECT name FROM member"));
        // With no widget row for the member, the rename must send no broadcast at all.
        assertTrue(shadowOf(Device.app()).getBroadcastIntents().isEmpty());
    }

    /** With graveyard on, the read menu deletes to trash and the read screen closes. */
    @Test
    public void deleteToTrashClosesTheReadScreen() {
        String id = addMember("Alice");
        addPremium(id, "Sword");
        addImage(5, id, null);
        // Premium and image rows exist so the delete can be seen to change them too; graveyard on
        // selects the trash path checked below.
        prefs().edit().putBoolean("graveyard", true).apply();
        ActivityController<CharacterReadActivity> rc = open(CharacterReadActivity.class, read(id));
        CharacterReadActivity read = rc.get();
        // The pager's first child is its RecyclerView; long-pressing the scroll content of its
        // first page opens the read menu.
        longPress(((ViewGroup) read.viewPager.getChildAt(0)).getChildAt(0).findViewById(R.id.scroll_content));
        assertTrue(read.menuScroll.isShown());
        assertEquals(4, read.menuList.getChildCount());
        // The fourth menu item leads to EditActivity in its delete form.
        read.menuList.getChildAt(3).performClick();
        Device.settle();
        EditActivity edit = (EditActivity) next(rc).get();
        // Confirm stays disabled until the delete box is ticked, so a single tap cannot delete.
        assertFalse(edit.confirmButton.isEnabled());
        edit.deleteCheck.performClick();
        assertTrue(edit.confirmButton.isEnabled());
        edit.confirmButton.performClick();
        back(rc, edit);
        assertTrue(read.isFinishing());
        // Trashing keeps the member row and prefixes its name with "del："; the premium row's id
        // gains an "x" prefix and the image's set1 is cleared to NULL.
        assertEquals("del：Alice", query(new MemberDbHelper(Device.app()), "SELECT name FROM member"));
        assertEquals("x" + id, query(new PremiumDbHelper(Device.app()), "SELECT id FROM premium"));
        assertEquals("null", query(new ImageDbHelper(Device.app()), "SELECT ifnull(set1,'null') FROM image"));
        // The delete log row names the member by its old name, not its id, with tab 11 and the
        // text "delete".
        assertEquals("Alice|11|delete", query(new LogDbHelper(Device.app()), "SELECT name||'|'||tab||'|'||text FROM logger"));
    }

    /** The trash item (only with deleted members) lists them; a tap reads one as cemetery. */
    @Test
    public void trashListOpensCemeteryCard() {
        addMember("Alice");
        // Without trashed members the menu holds three items; a fourth appears once one exists.
        assertEquals(3, open(MainActivity.class).get().menuItems.length);
        String id = addMember("del：Gone");
        ActivityController<MainActivity> mc = open(MainActivity.class);
        MainActivity main = mc.get();
        main.findViewById(R.id.btn_other).performClick();
        Device.settle();
        // Index 3 is the trash item that now exists.
        main.menuLayout.getChildAt(3).performClick();
        Device.settle();
        ActivityController<?> lc = next(mc);
        CardListActivity trash = (CardListActivity) lc.get();
        // The card list opens in mode 12 and shows the trashed member's name without its prefix.
        assertEquals(12, trash.mode);
        assertEquals(List.of("Gone"), names(trash.laySecondList));
        trash.laySecondList.getChildAt(0).performClick();
        CharacterReadActivity read = (CharacterReadActivity) next(lc).get();
        // Opened from the trash list, the read screen runs as a cemetery card: no write button and
        // a single menu item.
        assertTrue(read.isCemetery);
        assertEquals(id, read.characterId);
        assertEquals("Gone", text(read, R.id.tv_name));
        assertEquals(View.GONE, read.findViewById(R.id.btn_float).getVisibility());
        assertEquals(1, read.menuList.getChildCount());
        // R (rename) is refused for a trashed card and leaves M free to open the menu.
        read.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        read.onKeyDown(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
        // M opening the menu shows the earlier R press left nothing in its way.
        assertTrue(read.menuScroll.isShown());
        // W (the card's settings in its work) is refused too: the screen would come back live.
        CharacterReadActivity inWork = open(CharacterReadActivity.class,
                read(id).putExtra("workNum", 0).putExtra("cemetery", true)).get();
        inWork.onKeyDown(KeyEvent.KEYCODE_W, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        // The flag staying false means the key press did not start leaving the screen.
        assertFalse(inWork.navigatingAway);
    }

    /** EditActivity refuses an empty name, a name already used and one with a reserved character. */
    @Test
    public void editRefusesEmptyUsedAndReservedNames() {
        addMember("Bob");
        EditActivity edit = open(EditActivity.class).get();
        // Each name must leave confirm disabled: empty, a name Bob already has, and names holding
        // "," or "：", which the other tests use as the relation separator and the trash prefix.
        for (String name : new String[]{"", "Bob", "A,B", "A：B"}) {
            type(edit.editText, name);
            assertFalse(name, edit.confirmButton.isEnabled());
        }
        // After the loop the message is the one for the last name tried, "A：B".
        assertEquals(edit.getString(R.string.edit_text1_2), edit.attentionView.getText().toString());
        // setText without Done still changes the message, so the check follows every text change.
        edit.editText.setText("Bob");
        assertEquals(edit.getString(R.string.edit_text1_3), edit.attentionView.getText().toString());
        assertTrue(edit.attentionView.isShown());
        // None of the refused names reached the table; only Bob is there.
        assertEquals("Bob", query(new MemberDbHelper(Device.app()), "SELECT name FROM member"));
    }

    /** Write: leaving with changes asks first; Cancel leaves the tables and the result untouched. */
    @Test
    public void writeCancelKeepsTheTables() {
        String id = addMember("Alice", "tribe", "Elf");
        // Opened straight, not for a result; the cancel path must still leave no result set.
        WriteActivity write = open(WriteActivity.class, new Intent(Device.app(), WriteActivity.class).putExtra("cId", id)).get();
        write.inputs[0].setText("Dwarf");
        // Back with a change shows the menu instead of finishing.
        write.onBackPressed();
        Device.settle();
        assertFalse(write.isFinishing());
        write.menuLayout.findViewById(R.id.btn_cancel).performClick();
        Device.settle();
        assertTrue(write.isFinishing());
        assertNull(shadowOf(write).getResultIntent());
        assertEquals("Elf", query(new MemberDbHelper(Device.app()), "SELECT tribe FROM member"));
        // No logger row exists at all, so query returns the empty string.
        assertEquals("", query(new LogDbHelper(Device.app()), "SELECT text FROM logger"));
    }

    /** Write suggests, per field, the values other members hold in that same column. */
    @Test
    public void writeSuggestsValuesOfTheTabsOwnColumn() {
        addMember("Bob", "father", "Zed", "job", "Smith");
        String id = addMember("Alice");
        // The preference turns suggestions on; its value has to equal the app's own R.string.trues
        // text.
        prefs().edit().putString("prefAutoComplete2", Device.app().getString(R.string.trues)).apply();
        WriteActivity write = open(WriteActivity.class,
                new Intent(Device.app(), WriteActivity.class).putExtra("cId", id).putExtra("tab", 1)).get();
        // Exactly one suggestion, Bob's father value; Bob's job "Smith" from another column is not
        // offered, nor Alice's empty field.
        assertEquals(1, write.inputs[0].getAdapter().getCount());
        assertEquals("Zed", write.inputs[0].getAdapter().getItem(0));
    }

    // ---- helpers ----

    static Intent read(String id) {
        // Read-screen intent for a member id; tests add extras such as tab, workNum or cemetery to
        // it.
        return new Intent(Device.app(), CharacterReadActivity.class).putExtra("cId", id);
    }

    /** Press, hold past the long-press timeout, release. */
    static void longPress(View view) {
        // Both events share the same down time, so the view treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A second of main-looper time passes between down and up, longer than the long-press
        // delay, so the long-press callback fires while the finger is still down.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        Device.settle();
    }

    /** The rows a read tab shows: title → text. */
    static Map<String, String> tab(CharacterReadActivity read, int position) {
        // Rows are the children of layout_content on the bound page; page throws for a tab the
        // pager has not bound.
        ViewGroup content = page(read.viewPager, position).findViewById(R.id.layout_content);
        // LinkedHashMap keeps the shown order; a repeated title keeps only its last text.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            rows.put(text(row, R.id.content_title), text(row, R.id.content_text));
        }
        return rows;
    }

    /** The rows of the first column of sql, joined with ",". */
    static String query(SQLiteOpenHelper helper, String sql) {
        StringBuilder sb = new StringBuilder();
        // The database and cursor close when the loop ends, and also when the query throws.
        try (SQLiteDatabase db = helper.getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        // No rows give the empty string; a NULL value is appended as the text "null".
        return sb.toString();
    }

    static List<String> cardNames(MainActivity main) {
        // Reads the list picked by the same flag test the tests use when tapping a card, so both
        // see one list.
        return names(main.useSecondList ? main.listFirst : main.listSecond);
    }

    static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a name view are skipped, so only card rows count.
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    static String counter(Activity a) {
        // Current and max page joined with "/", e.g. "2/3".
        return text(a, R.id.tv_counter_current) + "/" + text(a, R.id.tv_counter_max);
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list; the tests call it only where cards are expected.
        return list.get(list.size() - 1);
    }
}
