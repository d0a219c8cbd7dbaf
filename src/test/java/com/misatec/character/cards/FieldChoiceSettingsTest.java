/*
 * Robolectric tests for the field-choice screen and the app-settings screen: they click through
 * them, then check what lands in shared preferences and how other screens read it back. Each test
 * seeds data through Rows and opens activities with Device.open. A started child is fetched with
 * Device.next, which pauses the parent. Device.back then hands the child's result to the parent,
 * so next must always come before back. dialogPick wraps that pattern for CheckDialogActivity.
 * readTitles and titles walk a read-screen page to collect the field titles it shows.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.enterAnimationEnds;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.page;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Device.type;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.ownSettingSlot;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Field choice and app settings. */
@RunWith(RobolectricTestRunner.class)
public class FieldChoiceSettingsTest {

    @Test
    public void fieldChoiceHidesAFieldAndRetitlesOne() {
        // Alice gets a job value, so the read screen would show a Job field unless the choice
        // hides it.
        String alice = addMember("Alice", "job", "Smith");
        // Tab 2 is stored under the preference key config3, and the read screen later opens on the
        // same tab 2 to see the effect.
        ActivityController<SettingChoiceActivity> choice = open(SettingChoiceActivity.class,
                new Intent(Device.app(), SettingChoiceActivity.class).putExtra("tab", 2));
        choice.get().rowViews[0].performClick();     // "Job" off
        choice.get().editButtons[0].performClick();  // retitle "Other 1"
        // The retitle button started EditActivity; next brings it to the front and pauses the
        // choice screen.
        EditActivity edit = (EditActivity) next(choice).get();
        type(edit.editText, "Nickname");
        // btn3 confirms the new title, which the result intent reports as the command "change".
        edit.findViewById(R.id.btn3).performClick();
        assertEquals("change", shadowOf(edit).getResultIntent().getStringExtra("command"));
        // Returning the result makes the choice screen show the new title on row 11, the row that
        // editButtons[0] edits.
        back(choice, edit);
        assertEquals("Nickname", text(choice.get().rowViews[11], R.id.unit_check_box_title));
        // The preference checks come only after pause and stop, when the screen has left the
        // front.
        choice.pause().stop();
        assertEquals("Nickname", prefs().getString("other1", ""));
        // config3 is a comma-separated list of flags, one per field: the first, Job, is now false
        // and the second is still true.
        assertTrue(prefs().getString("config3", "").startsWith("false,true,"));

        CharacterReadActivity read = open(CharacterReadActivity.class,
                new Intent(Device.app(), CharacterReadActivity.class).putExtra("cId", alice).putExtra("tab", 2)).get();
        // Titles are read from page 2 of the read screen's pager, the tab whose fields were just
        // changed.
        List<String> titles = readTitles(read, 2);
        assertFalse(titles.contains("Job"));
        assertTrue(titles.contains("Nickname"));
    }

    @Test
    public void autoCompleteChoiceListsEveryLabelledPremiumItem() {
        // Item 1 of the owned slot has no label; item 2 has one and shows on tab 2.
        ownSettingSlot(2, "Code", 2);
        // The autoComplete extra makes the same screen choose which fields offer autocompletion,
        // stored under other keys than the field choice.
        ActivityController<SettingChoiceActivity> choice = open(SettingChoiceActivity.class,
                new Intent(Device.app(), SettingChoiceActivity.class).putExtra("tab", 2).putExtra("autoComplete", true));
        View[] rows = choice.get().rowViews;
        // The row at index 14 + 1 is expected to carry the label of the owned slot's second item.
        assertEquals("Code", text(rows[14 + 1], R.id.unit_check_box_title));
        rows[0].performClick();
        // Each click flips a flag: row 0 turns on, and the premium row turns on its item.
        rows[14 + 1].performClick();
        // Only pause is needed here for the flags to be stored.
        choice.pause();
        // Row 0 is now true while row 1 keeps its false, and the premium list's second entry is
        // the only one turned on.
        assertTrue(prefs().getString("prefAutoComplete3", "").startsWith("true,false,"));
        assertTrue(prefs().getString("prefAutoCompletePremium", "").startsWith("false,true,false,"));
    }

    @Test
    public void appSettingsStoreLogAllAndRestartInANewTheme() {
        ActivityController<AppSettingsActivity> settings = open(AppSettingsActivity.class);
        ViewGroup rows = settings.get().contentLayout;
        rows.getChildAt(2).performClick();   // log: show hidden rows too
        // dialogPick chooses radio 0; the log row opened the dialog in mode 2.
        assertEquals(2, dialogPick(settings, 0).dialogMode);
        assertTrue(prefs().getBoolean("logAll", false));
        // The row's text follows the chosen option at once.
        assertEquals("Show", text(rows.getChildAt(2), R.id.tv_text));

        rows.getChildAt(0).performClick();   // theme: light blue
        // Radio 1 stores themeColor 1 and marks that a restart is needed.
        dialogPick(settings, 1);
        assertEquals(1, prefs().getInt("themeColor", 0));
        // The restart waits for the enter animation to end; then the activity finishes and starts
        // a fresh copy of itself.
        enterAnimationEnds(settings.get());
        assertTrue(settings.get().isFinishing());
        // next brings up the restarted instance, which has read the new theme.
        AppSettingsActivity again = (AppSettingsActivity) next(settings).get();
        assertEquals(1, again.theme);
        assertEquals("Light blue", text(again.contentLayout.getChildAt(0), R.id.tv_text));
    }

    @Test
    public void emptyTitleAndSameThemeAreRefused() {
        // An empty custom title is not confirmed, so it cannot be stored.
        EditActivity edit = open(EditActivity.class, new Intent(Device.app(), EditActivity.class)
                .putExtra("setting", "Other 1").putExtra("num", 0)).get();
        // The text is still empty, so pressing Done leaves the confirm button disabled.
        edit.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(edit.findViewById(R.id.btn3).isEnabled());

        // Choosing the theme already in use stores nothing and asks for no restart.
        ActivityController<AppSettingsActivity> settings = open(AppSettingsActivity.class);
        // With no themeColor stored, theme 0 is in use, so picking radio 0 picks the current
        // theme.
        settings.get().contentLayout.getChildAt(0).performClick();
        CheckDialogActivity dialog = dialogPick(settings, 0);
        // The dialog still returns, but with RESULT_CANCELED, so the settings screen neither
        // stores a value nor asks for a restart.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertFalse(prefs().contains("themeColor"));
        assertFalse(settings.get().needRestart);
    }

    /** A dialog opens over the parent, which is paused; OK hands its result back. */
    static CheckDialogActivity dialogPick(ActivityController<?> parent, int row) {
        CheckDialogActivity dialog = (CheckDialogActivity) next(parent).get();
        dialog.radioViews[row].performClick();
        dialog.okButton.performClick();
        // back delivers the dialog's result to the parent and resumes it; returning the dialog
        // lets callers check its mode or result code.
        back(parent, dialog);
        return dialog;
    }

    /** The titles of the fields the read screen shows on tab. */
    static List<String> readTitles(CharacterReadActivity read, int tab) {
        // The page for the tab is taken from the pager, and its titles start from an empty list.
        return titles(page(read.viewPager, tab), new ArrayList<>());
    }

    /**
     * Depth-first walk in tree order that adds the text of every view with the id content_title,
     * shown or not, to into and returns that same list.
     */
    static List<String> titles(View root, List<String> into) {
        if (root.getId() == R.id.content_title) into.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) titles(((ViewGroup) root).getChildAt(i), into);
        return into;
    }
}
