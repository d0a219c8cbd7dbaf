/*
 * Shows a single-choice radio list dialog whose rows, starting choice and save action all depend
 * on the integer "dialogMode" extra. onCreate reads the starting value from intent extras, the
 * CHARACTER_PREF preferences or the book database (getBookSet1/getBookSet2), builds one row per
 * label and checks the current one. btnRadio moves the selection, and btnOk either returns it to
 * the caller, writes it to preferences, or updates the "book" table. In mode 15, btnOk can rebuild
 * the list and clear submitted so the dialog runs as a multi-step picker. onTouch and touchedView
 * let only one view react to a touch at a time.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.character.BookDbHelper;
import app.character.CharacterActivity;

public class CheckDialogActivity extends CharacterActivity implements View.OnTouchListener {
    public MyScrollView scrollView;
    public LinearLayout listLayout;
    public MyTextButton cancelButton;
    public MyTextButton okButton;
    /**
     * Rows in display order; an index here is the same index stored in selected.
     */
    public View[] radioViews;
    public int dialogMode;
    public static final int DEFAULT_MODE = 0;
    /**
     * Mirrors the check box; read only by the default-mode branch of btnOk.
     */
    public boolean applyToAll;
    /**
     * Index of the checked row; -1 means nothing is checked yet, as at the start of mode 15.
     */
    public int selected;
    /**
     * Set at the start of btnOk so repeated taps and touches are ignored; mode 15 clears it again
     * when it moves to another step.
     */
    public boolean submitted;
    public int bookNum;
    public String characterId;
    public String[] listItems;
    public boolean portrait;
    /**
     * Set when a stored book theme cannot be parsed; onCreate then stops before building a layout,
     * and onResume finishes the activity.
     */
    public boolean loadFailed;
    public String[] bookThemeKeys;
    /**
     * In default mode, the four comma-separated parts of a book's theme preference (portrait
     * theme, landscape theme, two more parts kept as is); in mode 15, the split "prefs" extra.
     */
    public String[] prefParts;
    /**
     * In mode 15, the flat item index from the first step; a value above 0 means the line list of
     * the second step is showing.
     */
    public int resumeChecked;
    /**
     * Mode 15 step marker: -1 while the top-level list shows, 0 to 2 after a category row is
     * picked, 3 once a premium entry is chosen.
     */
    public int category;
    /**
     * For each premium row appended after a category's own entries, the index of its label in the
     * premium array, in row order.
     */
    public ArrayList<Integer> premiumIndexes;
    public SharedPreferences preferences;
    public View touchedView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Picks which theme part is used: part 0 in portrait, part 1 otherwise.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        preferences = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        // App-wide theme; the branches below may replace it with a book or character theme.
        theme = preferences.getInt("themeColor", DEFAULT_MODE);
        Intent intent = getIntent();
        dialogMode = intent.getIntExtra("dialogMode", DEFAULT_MODE);
        bookNum = intent.getIntExtra("workNum", -1);
        characterId = intent.getStringExtra("cId");
        // Each branch sets selected, the row to pre-check, and in some modes the theme; btnOk
        // switches on the same numbers.
        switch (dialogMode) {
            case 31:
                listItems = intent.getStringArrayExtra("listColumn");
                selected = intent.getIntExtra("select", 0);
                if (bookNum > -1) {
                    theme = getBookSet2(bookNum, characterId);
                }
                break;
            case 51:
                listItems = intent.getStringArrayExtra("listColumn");
                selected = intent.getIntExtra("select", 0);
                break;
            case 21:
                selected = intent.getIntExtra("select", 0);
                break;
            case 15:
                // The "prefs" extra must be present with at least two comma-separated parts,
                // because parts 0 and 1 are read when the title is built.
                prefParts = intent.getStringExtra("prefs").split(",");
                // Nothing is pre-checked and the category is unset, so the first OK is read as a
                // top-level choice.
                selected = -1;
                category = -1;
                break;
            case 11:
                if (characterId != null) {
                    theme = getBookSet2(bookNum, characterId);
                    selected = getBookSet1(bookNum, characterId);
                } else {
                    selected = intent.getIntExtra("select", 0);
                }
                break;
            case 3:
                // Row 0 stands for true here and in mode 2, so a stored true pre-checks row 0.
                selected = preferences.getBoolean("graveyard", false) ? 0 : 1;
                break;
            case 2:
                selected = preferences.getBoolean("logAll", false) ? 0 : 1;
                break;
            case 1:
                // Reversed mapping: row 1 stands for true, matching the write in btnOk.
                selected = preferences.getBoolean("visible", true) ? 1 : 0;
                break;
            default:
                // Theme source order: the character's stored theme when a character id is given,
                // else the book's stored theme for this orientation, else the app-wide theme read
                // above.
                if (characterId != null) {
                    theme = getBookSet2(bookNum, characterId);
                } else if (bookNum > -1) {
                    bookThemeKeys = getResources().getStringArray(R.array.book_themes);
                    // For example, a stored "5,2,false,false" gives theme 5 in portrait and theme
                    // 2 in landscape.
                    String prefs = preferences.getString(bookThemeKeys[bookNum], "0,0,false,false");
                    if (prefs == null) prefs = "0,0,false,false";
                    prefParts = prefs.split(",");
                    try {
                        theme = Integer.parseInt(prefParts[(portrait) ? 0 : 1]);
                    } catch (NumberFormatException e) {
                        // The break skips getThemeIndex, and the check after the switch returns
                        // before any layout is set.
                        loadFailed = true;
                        break;
                    }
                }
                selected = getThemeIndex();
                break;
        }
        if (loadFailed) return;
        applyTheme(4);
        setContentView(R.layout.layout_dialog_checked);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        listLayout = findViewById(R.id.layout_list);
        scrollView = findViewById(R.id.scroll);
        MyLinearLayout layout = findViewById(R.id.layout_unit_check_box);
        TextView title = findViewById(R.id.tv_title);
        // Every button, container and row shares this listener so onTouch can let one view at a
        // time react.
        okButton.setOnTouchListener(this);
        scrollView.setOnTouchListener(this);
        cancelButton.setOnTouchListener(this);
        layout.setOnTouchListener(this);
        applyTextStyle(title, 0);
        String[] listText;
        switch (dialogMode) {
            case 51:
                title.setText(R.string.image_capture_text10);
                listText = listItems;
                break;
            case 31:
                title.setText(R.string.search_input_text1);
                listText = listItems;
                break;
            case 21:
                title.setText(R.string.premium_text1_2);
                listText = new String[]{getString(R.string.tab1), getString(R.string.tab2), getString(R.string.tab3)};
                break;
            case 15:
                // OK stays disabled until btnRadio enables it after a row is tapped.
                okButton.setEnabled(false);
                // For example, prefParts "1,3" gives the title from resume_setting_title1 followed
                // by "_3".
                title.setText(getString(prefParts[0].equals("1") ? R.string.resume_setting_title1 : R.string.resume_setting_title2) + "_" + prefParts[1]);
                // Row 0 is the single special entry; rows 1 to 3 are the three categories, which
                // btnOk maps to categories 0 to 2.
                listText = new String[]{getString(R.string.widget_works_text1), getString(R.string.tab1), getString(R.string.tab2), getString(R.string.tab3)};
                break;
            case 11:
                title.setText(R.string.settings_text5);
                listText = getResources().getStringArray(R.array.color_list);
                break;
            case 3:
                title.setText(R.string.settings_text3);
                listText = new String[]{getString(R.string.settings_text3_1), getString(R.string.settings_text3_2)};
                break;
            case 2:
                title.setText(R.string.settings_text2);
                listText = new String[]{getString(R.string.settings_text2_1), getString(R.string.settings_text2_2)};
                break;
            case 1:
                title.setText(R.string.settings_text1);
                listText = new String[]{getString(R.string.settings_text1_1), getString(R.string.settings_text1_2)};
                break;
            default:
                title.setText(R.string.settings_text0);
                listText = getResources().getStringArray(R.array.theme_name);
                break;
        }
        radioViews = new View[listText.length];
        for (int i = 0; i < listText.length; i++) {
            View v = getLayoutInflater().inflate(R.layout.list_radio_button, listLayout, false);
            TextView tv = v.findViewById(R.id.unit_radio_button_title);
            tv.setText(listText[i]);
            // Only in the theme list, the first three rows get an extra image on the right.
            if (dialogMode == DEFAULT_MODE && i < 3) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.text_img_image, 0);
            }
            applyTextStyle(tv, 0);
            v.setOnTouchListener(this);
            // Directional focus from any row goes right to OK and left to Cancel.
            v.setNextFocusRightId(okButton.getId());
            v.setNextFocusLeftId(cancelButton.getId());
            radioViews[i] = v;
            listLayout.addView(v);
        }
        // A selected of -1 leaves every row unchecked, as in mode 15.
        if (selected > -1) {
            RadioButton button = radioViews[selected].findViewById(R.id.unit_radio_button);
            button.setChecked(true);
        }
        // Keeps the dialog at least 86% as wide as the value getScreenDimension(false) returns.
        findViewById(R.id.layout_wrap).setMinimumWidth((int)(getScreenDimension(false) * 0.86));
        // The apply-to-all box appears only for a whole book's theme list, not for a character or
        // any other mode.
        if (characterId == null && bookNum != -1 && dialogMode == DEFAULT_MODE) {
            TextView checkBoxText = findViewById(R.id.unit_check_box_title);
            checkBoxText.setText(R.string.check_dialog_check1);
            applyTextStyle(checkBoxText, 0);
        } else layout.setVisibility(View.GONE);
        // Posted so it runs after layout; before layout getTop would still be 0 and the checked
        // row might stay off screen.
        listLayout.post(() -> {
            if (selected > -1) scrollView.scrollTo(0, radioViews[selected].getTop());
        });
    }

    /** @noinspection unused*/
    public void btnList(View view) {
        // Does nothing while touchedView is still set by onTouch.
        if (touchedView != null || view == null) return;
        CheckBox box = view.findViewById(R.id.unit_check_box);
        if (box != null) {
            box.setChecked(!box.isChecked());
            applyToAll = box.isChecked();
        }
    }

    /** @noinspection unused*/
    public void btnRadio(View view) {
        if (submitted) return;
        if (view == null) return;
        // Checks only the tapped row and stores its index; a view that is not a row unchecks every
        // row and leaves selected as it was.
        for (int i = 0; i < radioViews.length; i++) {
            RadioButton button = radioViews[i].findViewById(R.id.unit_radio_button);
            button.setChecked(view == radioViews[i]);
            if (view == radioViews[i]) selected = i;
        }
        // Matters for mode 15, where OK starts disabled and is disabled again at each new step.
        okButton.setEnabled(true);
    }

    /** @noinspection unused*/
    public void btnOk(View view) {
        if (submitted) return;
        // Set before any work; the mode 15 steps that rebuild the list set it back to false.
        submitted = true;
        // Modes 21, 31 and 51 only return the chosen index with command "select"; nothing is saved
        // here.
        if (dialogMode > 20) {
            Intent intent = new Intent();
            intent.putExtra("command", "select");
            intent.putExtra("checked", selected);
            setResult(RESULT_OK, intent);
        } else if (dialogMode == 15) {
            // Second step: resumeChecked holds the item picked earlier, and selected holds the
            // chosen line row.
            if (resumeChecked > 0) {
                Intent intent = new Intent();
                intent.putExtra("command", "select");
                intent.putExtra("checked", resumeChecked);
                intent.putExtra("lines", selected);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            // The offset turns a row index within one category into one flat index: 1 for the
            // special row, then category 0, 1 and 2 items, then premium labels. If columnCounts
            // were {10, 8, 14}, row 2 of category 1 would give 1 + 10 + 2 = 13.
            int offset = 0;
            if (category != -1) {
                // Entries after the category's own list are premium entries
                if (selected >= columnCounts[category]) {
                    // The row is swapped for its premium label index. For example, with
                    // columnCounts[1] = 8, row 9 becomes premiumIndexes.get(1).
                    selected = premiumIndexes.get(selected - columnCounts[category]);
                    category = 3;
                }
                switch (category) {
                    case 3:
                        offset = 1 + columnCounts[0] + columnCounts[1] + columnCounts[2];
                        break;
                    case 2:
                        offset = 1 + columnCounts[0] + columnCounts[1];
                        break;
                    case 1:
                        offset = 1 + columnCounts[0];
                        break;
                    case 0:
                        offset = 1;
                        break;
                }
                // Unless part 0 is "1", a second step follows: the flat index is kept and the list
                // is replaced by the resume_line entries.
                if (!prefParts[0].equals("1")) {
                    resumeChecked = selected + offset;
                    listLayout.removeAllViews();
                    String[] entries = getResources().getStringArray(R.array.resume_line);
                    radioViews = new View[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        View v = getLayoutInflater().inflate(R.layout.list_radio_button, listLayout, false);
                        TextView tv = v.findViewById(R.id.unit_radio_button_title);
                        tv.setText(entries[i]);
                        applyTextStyle(tv, 0);
                        v.setOnTouchListener(this);
                        v.setNextFocusRightId(okButton.getId());
                        v.setNextFocusLeftId(cancelButton.getId());
                        radioViews[i] = v;
                        listLayout.addView(v);
                    }
                    // The user must pick a line before OK works again; clearing submitted keeps
                    // the dialog accepting input.
                    okButton.setEnabled(false);
                    submitted = false;
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("command", "select");
                intent.putExtra("checked", selected + offset);
                setResult(RESULT_OK, intent);
            } else if (selected != 0) {
                category = selected - 1;
                int[] categoryArrays = {R.array.base, R.array.relationShip, R.array.other};
                ArrayList<String> entryList = new ArrayList<>();
                premiumIndexes = new ArrayList<>();
                String[] labels = getResources().getStringArray(R.array.premium);
                // The premium resource strings are preference keys; each is replaced by the user's
                // stored label, or by empty when none is stored.
                for (int i = 0; i < labels.length; i++) labels[i] = preferences.getString(labels[i], "");
                String[] settingsPrefs = getResources().getStringArray(R.array.settings_prefs);
                ArrayList<Integer> groupCategories = new ArrayList<>();
                // One stored category per premium group; the group count comes from
                // getBillingInt("e3r563").
                for (int i = 0; i < getBillingInt("e3r563"); i++) groupCategories.add(preferences.getInt(settingsPrefs[i], 0));
                listLayout.removeAllViews();
                if (category == 2) {
                    String[] res = getResources().getStringArray(R.array.other);
                    String[] prefKeys = new String[]{"other1", "other2", "other3"};
                    for (int i = 0; i < prefKeys.length; i++) {
                        String custom = preferences.getString(prefKeys[i], "");
                        // Non-empty custom texts stored under other1 to other3 replace entries 11
                        // to 13 of the "other" list.
                        if (!custom.equals("")) res[i + 11] = custom;
                    }
                    Collections.addAll(entryList, res);
                } else Collections.addAll(entryList, getResources().getStringArray(categoryArrays[category]));
                // Labels come in groups of three that share one category, so label 4 uses
                // groupCategories.get(1).
                for (int i = 0; i < getBillingInt("e3r563") * 3; i++) {
                    // A label is added only when its group belongs to this category and it is not
                    // empty, and its label index is recorded for the mapping in the next step.
                    if (groupCategories.get(i / 3) == category && !labels[i].isEmpty()) {
                        entryList.add(labels[i]);
                        premiumIndexes.add(i);
                    }
                }
                String[] entries = entryList.toArray(new String[]{});
                radioViews = new View[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    View v = getLayoutInflater().inflate(R.layout.list_radio_button, listLayout, false);
                    TextView tv = v.findViewById(R.id.unit_radio_button_title);
                    tv.setText(entries[i]);
                    applyTextStyle(tv, 0);
                    v.setOnTouchListener(this);
                    v.setNextFocusRightId(okButton.getId());
                    v.setNextFocusLeftId(cancelButton.getId());
                    radioViews[i] = v;
                    listLayout.addView(v);
                }
                okButton.setEnabled(false);
                submitted = false;
                return;
            } else {
                // Row 0 of the top-level list is returned as index 0 with no further steps.
                Intent intent = new Intent();
                intent.putExtra("command", "select");
                intent.putExtra("checked", selected);
                setResult(RESULT_OK, intent);
            }
        } else if (dialogMode == 11) {
            // Stores the chosen row in set1 of the book row for this book and character, then asks
            // the caller to reboot.
            BookDbHelper helper = new BookDbHelper(getApplicationContext());
            SQLiteDatabase database = helper.getReadableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("set1", String.valueOf(selected));
                database.update("book", values, "book_num = ? AND cid = ?", new String[]{String.valueOf(bookNum), characterId});
            } catch (Throwable throwable) {
                // On failure the database is closed and the original error is rethrown with any
                // close error attached as suppressed; on success it is closed after the update.
                if (database != null) {
                    try {
                        database.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            database.close();
            Intent intent = new Intent();
            intent.putExtra("command", "reboot");
            // The mode extra is sent only when the setting is not tied to a character.
            if (characterId == null) intent.putExtra("mode", selected);
            setResult(RESULT_OK, intent);
        } else if (dialogMode == 3) {
            // Modes 3, 2 and 1 write their preference directly and set no result, so the caller
            // gets RESULT_CANCELED.
            preferences.edit().putBoolean("graveyard", selected == 0).apply();
        } else if (dialogMode == 2) {
            preferences.edit().putBoolean("logAll", selected == 0).apply();
        } else if (dialogMode == 1) {
            preferences.edit().putBoolean("visible", selected == 1).apply();
        } else {
            // Nothing is saved and no result is set if the chosen theme equals the current one.
            int themeCode = getThemeCode(selected);
            if (themeCode != theme) {
                // A character's theme goes to set2 in the database; otherwise the book's
                // preference string or the app-wide themeColor is updated.
                if (characterId != null) {
                    BookDbHelper helper = new BookDbHelper(getApplicationContext());
                    SQLiteDatabase database = helper.getReadableDatabase();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("set2", String.valueOf(themeCode));
                        database.update("book", values, "book_num = ? AND cid = ?", new String[]{String.valueOf(bookNum), characterId});
                    } catch (Throwable throwable) {
                        if (database != null) {
                            try {
                                database.close();
                            } catch (Throwable throwable2) {
                                throwable.addSuppressed(throwable2);
                            }
                        }
                        throw throwable;
                    }
                    database.close();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (bookNum > -1) {
                        // Replaces only this orientation's part and keeps the other three;
                        // bookThemeKeys and prefParts exist here because onCreate loaded them
                        // under the same book and no-character condition.
                        prefParts[portrait ? 0 : 1] = String.valueOf(themeCode);
                        String newPref = prefParts[0] + "," + prefParts[1] + "," + prefParts[2] + "," + prefParts[3];
                        editor.putString(bookThemeKeys[bookNum], newPref);
                    } else editor.putInt("themeColor", themeCode);
                    editor.apply();
                }
                Intent intent = new Intent();
                intent.putExtra("command", "reboot");
                setResult(RESULT_OK, intent);
                // Can only be true when the check box was shown, which is for a whole book's theme
                // list.
                if (applyToAll) {
                    BookDbHelper helper = new BookDbHelper(getApplicationContext());
                    SQLiteDatabase database = helper.getReadableDatabase();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("set2", String.valueOf(getThemeCode(selected)));
                        // Every row with this book_num gets the new set2 value, whatever its own
                        // per-character value was.
                        database.update("book", values, "book_num = ?", new String[]{String.valueOf(bookNum)});
                    } catch (Throwable throwable) {
                        if (database != null) {
                            try {
                                database.close();
                            } catch (Throwable throwable2) {
                                throwable.addSuppressed(throwable2);
                            }
                        }
                        throw throwable;
                    }
                    database.close();
                }
            }
        }
        // Reached on every path except the mode 15 steps that rebuild the list and return early.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog closes whenever it leaves the foreground, so an unfinished choice is dropped.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate returned before setting a layout, so the dialog closes here.
        if (loadFailed) {
            finish();
        }
    }

    // Only the view that started the touch may react until it is released
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Touches on other views are consumed while one is held, and every touch is consumed after
        // OK; returning false otherwise lets the view handle the event as usual.
        if ((touchedView != null && touchedView != view) || submitted) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that arrives with no recorded press claims this view.
                if (touchedView == null) touchedView = view;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedView = null;
                break;
        }
        return false;
    }

    /** @noinspection unused*/
    public void btnCancel(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path, including onPause, uses these exit animations in place of the default.
        overridePendingTransition(R.anim.retention, R.anim.activity_exit);
    }
}
