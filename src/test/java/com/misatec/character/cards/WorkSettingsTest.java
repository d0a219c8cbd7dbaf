/*
 * Robolectric tests of work-scoped screens. They cover the résumé flow through
 * ResumeMeasureActivity, ResumeSettingsActivity and ResumeViewerActivity, WorkSettingsActivity's
 * theme, marker and title-image rows, and SettingsActivity's marker and word for one cast member.
 * Each test first writes rows through Rows (ownBooks(1), members, cast, images, preferences), then
 * opens a screen with its controller and follows every started screen with next, returning results
 * with back. Screens that store on leaving are finished with pressBack and paused before their
 * preferences are read.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.enterAnimationEnds;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.page;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Device.type;
import static com.misatec.character.cards.Rows.addImage;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.addToCast;
import static com.misatec.character.cards.Rows.bookValue;
import static com.misatec.character.cards.Rows.ownBooks;
import static com.misatec.character.cards.Rows.png;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A work's résumé, its settings and a character's settings in it, begun behind the
 * book-slot gate as in WorksTest. Screens that wait for a result are driven with their controllers,
 * so they pause and resume as on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkSettingsTest {

    /**
     * Back on a screen that does not handle it itself: Android finishes it with finish() (the
     * screen's own, which Robolectric's default back press skips).
     */
    private static void pressBack(Activity screen) {
        // Only finish is called; the screen's onBackPressed is not involved.
        screen.finish();
    }

    /** Taps row `row` of the dialog's list, then OK. */
    private static void choose(CheckDialogActivity dialog, int row) {
        // row is a child index of the dialog's listLayout; the résumé test calls this three times
        // on one dialog, which moves to its next step on each OK.
        dialog.listLayout.getChildAt(row).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void resumeListsAreChosenThenShownInTheViewer() {
        ownBooks(1);
        // addMember's id is the cId cast into work 0, so Ann with age 17 is the résumé's one card.
        addToCast(0, addMember("Ann", "age", "17"));
        ActivityController<CardListActivity> list = open(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0));
        list.get().findViewById(R.id.btn_resume).performClick(); // no résumé set yet: the measure screen
        ActivityController<ResumeMeasureActivity> measureScreen = next(list);
        ResumeMeasureActivity measure = measureScreen.get();
        assertTrue(measure.contentLayout2.getChildCount() > 0);
        // Tapping the résumé area opens the settings for it.
        measure.contentLayout2.performClick();

        ActivityController<ResumeSettingsActivity> settingsScreen = next(measureScreen);
        ResumeSettingsActivity settings = settingsScreen.get();
        settings.listLayout.getChildAt(0).performClick();
        CheckDialogActivity dialog = (CheckDialogActivity) next(settingsScreen).get();
        choose(dialog, 1); // the member tab
        choose(dialog, 1); // its second field, Age
        choose(dialog, 1); // two lines
        back(settingsScreen, dialog);
        assertEquals("1.Age [ 2 lines ]", text(settings.listLayout.getChildAt(0), R.id.tv_text));
        pressBack(settings);
        // The stored values are only asserted after pause, which follows finishing the screen.
        settingsScreen.pause();
        assertTrue(prefs().getString("resumeSet2Port", "").startsWith("2,"));
        assertTrue(prefs().getString("resumeLinesPort", "").startsWith("1,"));

        back(measureScreen, settings);
        assertEquals("[ Age ]", text(measure.contentLayout2.getChildAt(0), R.id.tv_title));
        pressBack(measure);
        ResumeViewerActivity viewer = (ResumeViewerActivity) next(measureScreen).get();
        View page = page(viewer.pager, 0);
        assertEquals("Ann", text(page, R.id.tv_name));
        ViewGroup fields = page.findViewById(R.id.layout_content2);
        // The field shows the age value 17 after a leading ideographic space (U+3000).
        assertEquals("\u300017", text(fields.getChildAt(0), R.id.tv_text));
    }

    /** The work-settings row at index `row` (title and status views). */
    private static View row(WorkSettingsActivity settings, int row) {
        return settings.contentLayout.getChildAt(row).findViewById(R.id.layout_selectable);
    }

    private static String status(WorkSettingsActivity settings, int row) {
        return text(row(settings, row), R.id.tv_text);
    }

    @Test
    public void workSettingsChangeThemeMarkerAndTitleImage() {
        ownBooks(1);
        SharedPreferences prefs = prefs();
        // Work 0's first marker key is "0" followed by the first color_pref_name entry.
        String markerKey = "0" + Device.app().getResources().getStringArray(R.array.color_pref_name)[0];
        // #FF112233 is alpha FF, red 11, green 22, blue 33, so bars[2] starts at 0x22.
        prefs.edit().putString(markerKey, "#FF112233").apply();
        // A transparent 8 by 4 image tagged 3 with no set1, for the title image screen to
        // register.
        addImage(3, null, png(8, 4, Color.TRANSPARENT));
        ActivityController<WorkSettingsActivity> screen = open(WorkSettingsActivity.class,
                new Intent(Device.app(), WorkSettingsActivity.class).putExtra("workNum", 0));
        WorkSettingsActivity settings = screen.get();

        // Theme: the dialog stores the work's theme and asks for a restart.
        row(settings, 0).performClick();
        CheckDialogActivity dialog = (CheckDialogActivity) next(screen).get();
        choose(dialog, 1);
        // Choice 1 is stored under the first book_themes key as "1,0,false,false", before the
        // dialog even returns.
        assertEquals("1,0,false,false", prefs.getString(
                Device.app().getResources().getStringArray(R.array.book_themes)[0], null));
        back(screen, dialog);
        enterAnimationEnds(settings); // the window's enter transition ends: it restarts
        assertTrue(settings.isFinishing());
        screen = next(screen);
        settings = screen.get();
        // The restarted screen's theme row shows theme_name[1], the name of the chosen theme.
        assertEquals(Device.app().getResources().getStringArray(R.array.theme_name)[1], status(settings, 0));

        // Markers: the sliders start from the stored colour; the edited one is stored on leaving.
        row(settings, 1).performClick();
        ActivityController<MarkerSetActivity> markerScreen = next(screen);
        MarkerSetActivity marker = markerScreen.get();
        assertEquals(0x22, marker.bars[2].getProgress());
        marker.bars[0].setProgress(0x80);
        pressBack(marker);
        markerScreen.pause();
        // Only the alpha bar was changed, so 0x80 replaces FF and the other channels stay 112233.
        assertEquals("#80112233", prefs.getString(markerKey, null));
        back(screen, marker);

        // Title image: the stored image is registered as work 0's title.
        row(settings, 2).performClick();
        ImageRegisterActivity register = (ImageRegisterActivity) next(screen).get();
        // Selecting the image and saving are each settled before the next step reads their result.
        register.findViewById(R.id.layout_image).performClick();
        Device.settle();
        register.findViewById(R.id.btn_save).performClick();
        Device.settle();
        back(screen, register);
        // After registering, the title row shows settings_text4_2.
        assertEquals(Device.app().getString(R.string.settings_text4_2), status(settings, 2));
        // Without a work number the title image screen has no settings and closes.
        assertTrue(open(ImageRegisterActivity.class, new Intent(Device.app(), ImageRegisterActivity.class)
                .putExtra("titleId", "0")).get().isFinishing());
    }

    private static String value(SettingsActivity settings, int row) {
        return text(settings.itemLayout.getChildAt(row), R.id.tv_text);
    }

    /**
     * Runs with Japanese-locale resources, so the labels compared below come from that locale.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void aCharactersSettingsInAWorkStoreMarkerAndWord() {
        ownBooks(1);
        String ann = addMember("Ann");
        addToCast(0, ann);
        ActivityController<SettingsActivity> screen = open(SettingsActivity.class,
                new Intent(Device.app(), SettingsActivity.class).putExtra("workNum", 0).putExtra("cId", ann));
        SettingsActivity settings = screen.get();

        // Marker: the colour dialog stores book set1 and the screen restarts with it.
        settings.itemLayout.getChildAt(1).findViewById(R.id.layout_selectable).performClick();
        CheckDialogActivity dialog = (CheckDialogActivity) next(screen).get();
        choose(dialog, 2);
        // Colour choice 2 is written to the member's cast row as set1 "2" before the dialog
        // returns.
        assertEquals("2", bookValue("set1", 0, ann));
        back(screen, dialog);
        enterAnimationEnds(settings); // the window's enter transition ends: it restarts
        screen = next(screen);
        settings = screen.get();
        // The restarted screen shows color_list[2] for that choice.
        assertEquals(Device.app().getResources().getStringArray(R.array.color_list)[2], value(settings, 1));

        // Word: EditActivity stores book set3 and returns "change"; the row shows the new word.
        settings.itemLayout.getChildAt(2).findViewById(R.id.layout_selectable).performClick();
        EditActivity edit = (EditActivity) next(screen).get();
        type(edit.editText, "Annie");
        // btn3 stores the typed word as set3 and returns "change" to the settings screen.
        edit.findViewById(R.id.btn3).performClick();
        assertEquals("Annie", bookValue("set3", 0, ann));
        back(screen, edit);
        assertEquals("Annie", value(settings, 2));
        // After the result is handled, busy is false again.
        assertFalse(settings.busy);
    }
}
