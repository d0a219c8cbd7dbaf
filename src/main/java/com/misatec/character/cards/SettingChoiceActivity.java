/*
 * Shows one tab's list of on/off settings as checkbox rows, loads their states from shared
 * preferences and writes them back when the screen pauses. onCreate reads the tab and premium mode
 * from the launching intent, locks touch input and marks the list for building. onResume then
 * builds the rows, fills checkedStates and rowViews in matching order, and unlocks input. Taps on
 * rows toggle entries in checkedStates through btnList, and onPause turns that array back into
 * strings under keys chosen by tab and mode. In premium mode fifteen extra slots follow the tab's
 * own rows, and only premium titles mapped to the current tab get a row.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import java.util.Arrays;

public class SettingChoiceActivity extends CharacterActivity implements View.OnTouchListener {
    public static final int ZERO_INDEX = 0;
    /**
     * Preference keys for the plain-mode choices, one per tab.
     */
    public final String[] configKeys = {"config1", "config2", "config3"};
    public final String[] otherKeys = {"other1", "other2", "other3"};
    /**
     * Indexes 0 to 2 hold premium-mode choices per tab; index 3 holds the fifteen premium-slot
     * states, shared by all tabs.
     */
    public final String[] premiumKeys = {
        "prefAutoComplete1", "prefAutoComplete2", "prefAutoComplete3", "prefAutoCompletePremium"
    };
    /**
     * The view whose touch gesture is in progress, or null; while it is set, onTouch swallows
     * events from other views and the button handlers do nothing.
     */
    public View touchedView;
    public String[] premiumTitles;
    /**
     * Tab 2's titles for rows 11 to 13, filled in onResume from stored text or from the defaults
     * in the next field.
     */
    public final String[] otherTitles = {"", "", ""};
    public final String[] defaultOtherTitles = {"", "", ""};
    /**
     * One tab index per group of three premium titles; premium title i shows on the tab stored at
     * i / 3.
     */
    public int[] premiumTabIndices;
    public LinearLayout listLayout;
    public MyImageButton[] editButtons;
    /**
     * One state per slot: the tab's rows first, then in premium mode fifteen premium slots;
     * rowViews uses the same indexes and holds null for premium slots that got no row.
     */
    public boolean[] checkedStates;
    /**
     * Set before launching the editor so that the next onResume, which does not rebuild, still
     * unlocks input.
     */
    public boolean returnedFromEditor;
    public boolean inputLocked;
    public boolean lightMode;
    /**
     * True from onCreate until the first onResume builds the list.
     */
    public boolean needsRebuild;
    public boolean premiumMode;
    public SharedPreferences prefs;
    public int tabIndex;
    public String savedChoices;
    public String savedPremiumChoices;
    public View[] rowViews;
    public ActivityResultLauncher<Intent> editorLauncher;

    public SettingChoiceActivity() {
        // Registered in the constructor, so the launcher exists before the activity is started.
        editorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultDispatcher(this, 6));
    }

    public void btnEdit(View v) {
        // Ignores the tap while a touch is tracked or input is locked, so overlapping taps can't
        // launch the editor twice.
        if (touchedView != null || inputLocked || v == null) {return;} // タッチイベント
        for (MyImageButton btn: editButtons) { // コントロール特定
            if (v == btn) { // アンロック中に押されたボタン特定
                setInputLocked(true);
                // The button's position, 0 to 2, selects the custom row and its default title;
                // these buttons exist only on tab 2 outside premium mode.
                int btnIndex = Arrays.asList(editButtons).indexOf(btn);
                // Input stays locked while the editor is open; onResume sees this flag and
                // unlocks.
                returnedFromEditor = true;
                Intent intent = new Intent(this, EditActivity.class); // エディター起動
                // The editor gets the default title, not the current custom text, plus the row
                // number.
                intent.putExtra("setting", defaultOtherTitles[btnIndex]);
                intent.putExtra("num", btnIndex);
                editorLauncher.launch(intent);
                overridePendingTransition(R.anim.right_in, R.anim.retention);
                break;
            }
        }
    }

    public void btnList(View v) {
        if (touchedView != null || inputLocked || v == null) {return;} // タッチイベント
        // v is a row container registered in onResume; views without the checkbox inside are
        // ignored.
        CheckBox checkBox = v.findViewById(R.id.unit_check_box);
        if (checkBox != null) { // コントロール特定、アンロック中にタップイベント
            // The row's tap toggles the checkbox in code, and the loop below copies the new state
            // into checkedStates.
            checkBox.setChecked(!checkBox.isChecked());
            for (View row: rowViews) { // コントロール特定
                if (v == row) { // タップされたID特定
                    // The row's index in rowViews is its slot in checkedStates, which onPause
                    // saves.
                    checkedStates[Arrays.asList(rowViews).indexOf(row)] = checkBox.isChecked();
                    break;
                }
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input stays locked until onResume has built the list.
        setInputLocked(true);
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        theme = prefs.getInt("themeColor", ZERO_INDEX);
        applyTheme(1);
        setContentView(R.layout.layout_setting_choice);
        listLayout = findViewById(R.id.layout_list);
        MyScrollView scrollView = findViewById(R.id.scroll_list);
        scrollView.setOnTouchListener(this); // スクロール操作
        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("tab", ZERO_INDEX);
        premiumMode = intent.getBooleanExtra("autoComplete", false);
        editButtons = new MyImageButton[3];
        ActionBar action = getActionBar();
        if (action != null) {
            action.setTitle(premiumMode? R.string.choice_title2: R.string.choice_title1);
        }
        if (premiumMode) { // プレミアムオブジェクト用意
            premiumTitles = getResources().getStringArray(R.array.premium);
            // Only the first count premium titles keep their stored text. The rest become empty,
            // and onResume gives empty titles no row.
            int count = getBillingInt("e3r563") * 3;
            for (int i = 0; i < premiumTitles.length; i++) {
                String premium = "";
                // Example: a billing value of 2 gives count 6, so titles 0 to 5 are read from
                // preferences, using the resource text as the key, and titles 6 onward become
                // empty.
                if (count > i) {premium = prefs.getString(premiumTitles[i], "");}
                premiumTitles[i] = premium;
            }
            // Five groups of three premium titles; each group's tab comes from the matching
            // settings_prefs key, defaulting to tab 0.
            premiumTabIndices = new int[5];
            for (int i = 0; i < premiumTabIndices.length; i++) {
                String key = getResources().getStringArray(R.array.settings_prefs)[i];
                premiumTabIndices[i] = prefs.getInt(key, ZERO_INDEX);
            }
        }
        // Makes the first onResume build the list; onResume clears it, so later resumes keep the
        // built rows.
        needsRebuild = true;
        lightMode = isLightMode();
    }

    @Override public void onPause() {
        super.onPause();
        // Skips saving when the tab index lies past columnCounts.
        if (tabIndex < columnCounts.length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columnCounts[tabIndex]; i++) {
                // Each row adds "true," or "false,", so three rows give for example
                // "true,false,true," with a trailing comma.
                if (checkedStates[i]) {sb.append("true,");}
                else {sb.append("false,");}
            }
            String choices = sb.toString();
            String choices2 = "";
            if (premiumMode) {
                StringBuilder sb2 = new StringBuilder();
                // All fifteen premium slots are saved, shown or not, reading the slots after the
                // tab's own rows.
                for (int i = 0; i < 3 * 5; i++) {
                    if (checkedStates[columnCounts[tabIndex] + i]) {sb2.append("true,");}
                    else {sb2.append("false,");}
                }
                choices2 = sb2.toString();
            }
            // Writes only when either string differs from what onResume read, so an unchanged list
            // causes no preference write.
            if (!savedChoices.equals(choices) || !savedPremiumChoices.equals(choices2)) { // 変更あり
                SharedPreferences.Editor editor = prefs.edit();
                // Tab rows go to the tab's premium or plain key depending on mode; premium slots
                // go to premiumKeys[3].
                editor.putString(premiumMode? premiumKeys[tabIndex]: configKeys[tabIndex], choices);
                if (premiumMode) {editor.putString(premiumKeys[3], choices2);}
                editor.apply();
            }
        }
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so a saved tab replaces the intent's tab before
        // the list is built.
        tabIndex = savedInstanceState.getInt("tab");
    }

    @Override public void onResume() {
        super.onResume();
        if (needsRebuild) {
            needsRebuild = false;
            if (listLayout != null) {
                listLayout.removeAllViews();
                // Premium mode adds five groups of three slots after the tab's own rows.
                int plus = premiumMode? 5 * 3: 0;
                int columnCount = columnCounts[tabIndex] + plus;
                // Tabs 0, 1 and 2 each pick their title array; tabIndex must be one of these here.
                int res = new int[] {R.array.base, R.array.relationShip, R.array.other}[tabIndex];
                String[] titles = getResources().getStringArray(res);
                savedChoices = prefs.getString(premiumMode? premiumKeys[tabIndex]: configKeys[tabIndex], "");
                if (tabIndex == 2) { // その他カスタマイズ用意
                    String[] other = getResources().getStringArray(R.array.other);
                    for (String key: otherKeys) {
                        int num = Arrays.asList(otherKeys).indexOf(key);
                        // Rows 11 to 13 of tab 2 default to entries 11 to 13 of the same array; a
                        // stored empty string also falls back to the default.
                        String s = prefs.getString(key, other[num + 11]);
                        if (s == null) {otherTitles[num] = other[num + 11];}
                        else if (s.length() == 0) {otherTitles[num] = other[num + 11];}
                        else {otherTitles[num] = s;}
                        defaultOtherTitles[num] = other[num + 11];
                    }
                }
                checkedStates = new boolean[columnCount];
                // split drops trailing empty strings, so "true,false," gives two entries, while an
                // empty saved string gives one empty entry.
                String[] choices = savedChoices.split(",");
                // Saved states are used only if their count matches the tab's rows; otherwise
                // every slot starts checked in plain mode and unchecked in premium mode.
                if (choices.length == columnCounts[tabIndex]) {
                    for (int i = 0; i < choices.length; i++) {
                        checkedStates[i] = Boolean.parseBoolean(choices[i]);
                    }
                }
                else {Arrays.fill(checkedStates, !premiumMode);}
                rowViews = new View[columnCount];
                for (int i = 0; i < columnCounts[tabIndex]; i++) { // カスタマイズリスト(1)
                    // Tab 2 rows past index 10 use the layout with an edit button, but only
                    // outside premium mode.
                    int layout = tabIndex == 2 && i > 10 && !premiumMode?
                        R.layout.list_choice_item2: R.layout.list_choice_item1;
                    View row = getLayoutInflater().inflate(layout, listLayout, false);
                    CheckBox checkBox = row.findViewById(R.id.unit_check_box);
                    checkBox.setChecked(checkedStates[i]);
                    TextView textView = row.findViewById(R.id.unit_check_box_title);
                    // On tab 2, rows past index 10 show the custom title instead of the array
                    // entry.
                    textView.setText(tabIndex == 2 && i > 10 ? otherTitles[i - 11]: titles[i]);
                    applyTextStyle(textView, ZERO_INDEX);
                    if (tabIndex == 2 && i > 10 && !premiumMode) { // カスタマイズ
                        MyImageButton btn = row.findViewById(R.id.btn_edit);
                        setButtonAlpha(btn, true, lightMode);
                        applyImageTint(btn);
                        btn.setOnTouchListener(this);
                        // Row 11 fills editButtons[0] and row 13 fills slot 2; btnEdit maps a
                        // button back to this index.
                        editButtons[i - 11] = btn;
                    }
                    rowViews[i] = row.findViewById(R.id.layout_unit_check_box);
                    // Rows and edit buttons both report to onTouch, which tracks one gesture at a
                    // time.
                    rowViews[i].setOnTouchListener(this);
                    listLayout.addView(row);
                }
                if (premiumMode) { // プレミアムリスト
                    savedPremiumChoices = prefs.getString(premiumKeys[3], "");
                    String[] choices2 = savedPremiumChoices.split(",");
                    // Premium states are read by position, starting right after the tab's own
                    // slots; an empty saved string parses as a single false.
                    for (int i = 0; i < choices2.length; i++) {
                        checkedStates[columnCounts[tabIndex] + i] = Boolean.parseBoolean(choices2[i]);
                    }
                    for (int i = 0; i < premiumTitles.length; i++) {
                        // Titles past the purchased count were emptied in onCreate. An empty
                        // title, unset or past that count, gets no row.
                        if (premiumTitles[i].isEmpty()) {
                            continue;
                        }
                        // Example: title 4 is in group 1, so it shows only when the current tab
                        // equals premiumTabIndices[1].
                        if (tabIndex == premiumTabIndices[i / 3]) { // カスタマイズ(1)
                            View row = getLayoutInflater().inflate(R.layout.list_choice_item1, listLayout, false);
                            TextView textView = row.findViewById(R.id.unit_check_box_title);
                            textView.setText(premiumTitles[i]);
                            CheckBox checkBox = row.findViewById(R.id.unit_check_box);
                            checkBox.setChecked(checkedStates[columnCounts[tabIndex] + i]);
                            applyTextStyle(textView, ZERO_INDEX);
                            // The premium row sits at the same index as its state, so btnList
                            // updates the right entry.
                            rowViews[columnCounts[tabIndex] + i] = row.findViewById(R.id.layout_unit_check_box);
                            rowViews[columnCounts[tabIndex] + i].setOnTouchListener(this);
                            listLayout.addView(row);
                        }
                    }
                }
                else {savedPremiumChoices = "";}
                // Input is unlocked only once every row is in place.
                setInputLocked(false);
            }
            else {finish();}
        } else if (returnedFromEditor) {
            returnedFromEditor = false;
            setInputLocked(false);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Read back in onRestoreInstanceState so a recreated activity builds the same tab.
        outState.putInt("tab", tabIndex);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event: a second view's touch while one is tracked, or any
        // touch while locked.
        if (touchedView != null && touchedView != v || inputLocked) {return true;} // タッチイベント(1)
        // A gesture starts tracking on DOWN, or on MOVE if no DOWN was seen, and ends on UP or
        // CANCEL.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {touchedView = v;}
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchedView == null) {touchedView = v;}
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchedView != null) {touchedView = null;}
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (touchedView != null) {touchedView = null;}
        }
        // Returning false lets normal click handling, such as btnList, run for the tracked view.
        return false;
    }

    public final void setInputLocked(boolean isLocked) {
        Window thisWindow = getWindow();
        // FLAG_NOT_TOUCHABLE stops the window from receiving touches, while inputLocked also makes
        // the handlers return early.
        if (isLocked) {thisWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);}
        else {thisWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);}
        inputLocked = isLocked;
    }

    @Override public void finish() {
        super.finish();
        // Called after finish so the close uses this screen's exit animation.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
