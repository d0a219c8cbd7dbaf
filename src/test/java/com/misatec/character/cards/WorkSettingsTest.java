package com.misatec.character.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.character.BookDbHelper;
import app.character.ImageDbHelper;

import static com.misatec.character.cards.WorksTest.cast;
import static com.misatec.character.cards.WorksTest.member;
import static com.misatec.character.cards.WorksTest.ownBooks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A work's résumé, its settings and a character's settings in it (jobs 25-27), begun behind the
 * book-slot gate as in WorksTest. Screens that wait for a result are driven with their controllers,
 * so they pause and resume as on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkSettingsTest {

    /**
     * Back on a screen that does not handle it itself: Android finishes it with finish() (the
     * screen's own, which Robolectric's default back press skips).
     */
    private static void back(Activity screen) {
        screen.finish();
    }

    /** Taps row `row` of the dialog's list, then OK. */
    private static void choose(CheckDialogActivity dialog, int row) {
        dialog.listLayout.getChildAt(row).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void resumeListsAreChosenThenShownInTheViewer() {
        ownBooks(1);
        cast(0, member("Ann", "age", "17"));
        CardListActivity list = Device.start(CardListActivity.class,
                new Intent(Device.app(), CardListActivity.class).putExtra("workNum", 0));
        list.findViewById(R.id.btn_resume).performClick(); // no résumé set yet: the measure screen
        ActivityController<ResumeMeasureActivity> measureScreen = Robolectric.buildActivity(ResumeMeasureActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        Device.settle();
        ResumeMeasureActivity measure = measureScreen.get();
        assertTrue(measure.contentLayout2.getChildCount() > 0);
        measure.contentLayout2.performClick();
        measureScreen.pause();

        ActivityController<ResumeSettingsActivity> settingsScreen = Robolectric.buildActivity(ResumeSettingsActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        ResumeSettingsActivity settings = settingsScreen.get();
        settings.listLayout.getChildAt(0).performClick();
        settingsScreen.pause();
        CheckDialogActivity dialog = (CheckDialogActivity) Device.startNext();
        choose(dialog, 1); // the member tab
        choose(dialog, 1); // its second field, Age
        choose(dialog, 1); // two lines
        Device.returnResult(settings, dialog);
        settingsScreen.resume();
        Device.settle();
        assertEquals("1.Age [ 2 lines ]",
                ((TextView) settings.listLayout.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());
        back(settings);
        settingsScreen.pause();
        SharedPreferences prefs = Device.app().getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("resumeSet2Port", "").startsWith("2,"));
        assertTrue(prefs.getString("resumeLinesPort", "").startsWith("1,"));

        measureScreen.resume();
        assertEquals("[ Age ]", ((TextView) measure.contentLayout2.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        back(measure);
        ResumeViewerActivity viewer = (ResumeViewerActivity) Device.startNext();
        View page = ((RecyclerView) viewer.pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        ViewGroup fields = page.findViewById(R.id.layout_content2);
        assertEquals("\u300017", ((TextView) fields.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());
    }

    /** The work-settings row at index `row` (title and status views). */
    private static View row(SettingsActivity3 settings, int row) {
        return settings.contentLayout.getChildAt(row).findViewById(R.id.layout_selectable);
    }

    private static String status(SettingsActivity3 settings, int row) {
        return ((TextView) row(settings, row).findViewById(R.id.tv_text)).getText().toString();
    }

    @Test
    public void workSettingsChangeThemeMarkerAndTitleImage() {
        ownBooks(1);
        SharedPreferences prefs = Device.app().getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        String markerKey = "0" + Device.app().getResources().getStringArray(R.array.color_pref_name)[0];
        prefs.edit().putString(markerKey, "#FF112233").apply();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (SQLiteDatabase db = new ImageDbHelper(Device.app()).getWritableDatabase()) {
            db.execSQL("INSERT INTO image (data, tag) VALUES (?, '3')", new Object[]{png.toByteArray()});
        }
        ActivityController<SettingsActivity3> screen = Robolectric.buildActivity(SettingsActivity3.class,
                new Intent(Device.app(), SettingsActivity3.class).putExtra("workNum", 0)).setup();
        SettingsActivity3 settings = screen.get();

        // Theme: the dialog stores the work's theme and asks for a restart.
        row(settings, 0).performClick();
        screen.pause();
        CheckDialogActivity dialog = (CheckDialogActivity) Device.startNext();
        choose(dialog, 1);
        assertEquals("1,0,false,false", prefs.getString(
                Device.app().getResources().getStringArray(R.array.book_themes)[0], null));
        Device.returnResult(settings, dialog);
        screen.resume();
        settings.onEnterAnimationComplete(); // the window's enter transition ends: it restarts
        assertTrue(settings.isFinishing());
        screen = Robolectric.buildActivity(SettingsActivity3.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        settings = screen.get();
        assertEquals(Device.app().getResources().getStringArray(R.array.theme_name)[1], status(settings, 0));

        // Markers: the sliders start from the stored colour; the edited one is stored on leaving.
        row(settings, 1).performClick();
        ActivityController<MarkerSetActivity> markerScreen = Robolectric.buildActivity(MarkerSetActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        Device.settle();
        MarkerSetActivity marker = markerScreen.get();
        assertEquals(0x22, marker.bars[2].getProgress());
        marker.bars[0].setProgress(0x80);
        markerScreen.pause();
        assertEquals("#80112233", prefs.getString(markerKey, null));

        // Title image: the stored image is registered as work 0's title.
        row(settings, 2).performClick();
        ImageRegisterActivity register = (ImageRegisterActivity) Device.startNext();
        register.findViewById(R.id.layout_image).performClick();
        Device.settle();
        register.findViewById(R.id.btn_save).performClick();
        Device.settle();
        assertTrue(register.isFinishing());
        screen.pause();
        screen.resume();
        assertEquals(Device.app().getString(R.string.settings_text4_2), status(settings, 2));
    }

    private static String bookValue(String column, int workNum, String cId) {
        try (SQLiteDatabase db = new BookDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT " + column + " FROM book WHERE book_num = ? AND cid = ?",
                     new String[]{String.valueOf(workNum), cId})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static String value(SettingsActivity settings, int row) {
        return ((TextView) settings.itemLayout.getChildAt(row).findViewById(R.id.tv_text)).getText().toString();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void aCharactersSettingsInAWorkStoreMarkerAndWord() {
        ownBooks(1);
        String ann = member("Ann");
        cast(0, ann);
        Intent open = new Intent(Device.app(), SettingsActivity.class).putExtra("workNum", 0).putExtra("cId", ann);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        SettingsActivity settings = screen.get();

        // Marker: the colour dialog stores book set1 and the screen restarts with it.
        settings.itemLayout.getChildAt(1).findViewById(R.id.layout_selectable).performClick();
        screen.pause();
        CheckDialogActivity dialog = (CheckDialogActivity) Device.startNext();
        choose(dialog, 2);
        assertEquals("2", bookValue("set1", 0, ann));
        Device.returnResult(settings, dialog);
        screen.resume();
        settings.onEnterAnimationComplete(); // the window's enter transition ends: it restarts
        screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(Device.app()).getNextStartedActivity()).setup();
        settings = screen.get();
        assertEquals(Device.app().getResources().getStringArray(R.array.color_list)[2], value(settings, 1));

        // Word: EditActivity stores book set3 and returns "change"; the row shows the new word.
        settings.itemLayout.getChildAt(2).findViewById(R.id.layout_selectable).performClick();
        screen.pause();
        EditActivity edit = (EditActivity) Device.startNext();
        edit.editText.setText("Annie");
        edit.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.findViewById(R.id.btn3).performClick();
        assertEquals("Annie", bookValue("set3", 0, ann));
        Device.returnResult(settings, edit);
        screen.resume();
        assertEquals("Annie", value(settings, 2));
        assertFalse(settings.busy);
    }
}
