/*
 * Collects a search term, typed or taken from a preset, and passes it to SearchListActivity before
 * closing with a "search_next" result. onCreate settles the theme from the work or global
 * preferences. In list mode it then builds listItems from the tab's resource array plus stored
 * premium entries, and loads presetTexts. onResume shows the item at listIndex once, and a tap on
 * the selectable layout opens CheckDialogActivity through launcher with that list. Every handler
 * shares touchedView and locked: onTouch lets one view own a touch at a time, and setLocked blocks
 * the window while the picker opens or a search is submitted.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Collections;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;

/**
 * Search input screen. A tabIndex of -1 means free-text mode: no preset checkbox and no item list,
 * and the keyboard opens on entry. Any other tabIndex (0 to 2) builds a selectable list for that
 * tab. Input is capped at 30 characters.
 */
public class SearchInputActivity extends CharacterActivity implements Animation.AnimationListener, TextWatcher, View.OnFocusChangeListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * Fallback for the theme and tab-id preferences and for the "tab" extra, so an intent without
     * "tab" opens list mode on tab 0 rather than free-text mode.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Resource arrays indexed by tabIndex 0 to 2; tab 2 reads R.array.other directly in onCreate
     * so three of its entries can be replaced from preferences.
     */
    public final int[] categoryArrays = {R.array.base, R.array.relationShip, R.array.other};
    /**
     * Built in the constructor; results from the picker opened in btnSelectableLayout are handed
     * to the ActivityResultDispatcher it was given.
     */
    public ActivityResultLauncher<Intent> launcher;

    /**
     * The partial-match state is sent as "flag" on submit; the preset box fills or clears the
     * field through onCheckedChanged.
     */
    public MyCheckBox partialMatchCheckBox, presetCheckBox;
    public MyEditText editText;
    public TextView valueText;
    public MyFrameLayout selectableLayout;
    public LinearLayout editWrap;
    /**
     * listItems is the tab's resource entries followed by the non-empty premium entries of
     * matching slots; presetTexts comes from loadMemberData.
     */
    public String[] presetTexts, listItems;
    public String searchWord, cId;
    public ArrayList<Integer> positions;
    /**
     * Set by onTouch to the view that began the current touch and cleared on UP or CANCEL; while
     * set, other views' touches are consumed and btnSelectableLayout does nothing.
     */
    public View touchedView;
    /**
     * listIndex picks the shown list item and is the picker's starting selection; selectedIndex
     * picks the preset for the checkbox and is sent as "count".
     */
    public int tabIndex, listIndex, selectedIndex, workNum;
    /**
     * locked always matches the window's not-touchable flag because only setLocked writes it;
     * launched marks an open picker; initialized is true only between onCreate and the first
     * onResume.
     */
    public boolean locked, launched, initialized;

    public SearchInputActivity() {
        // The launcher is registered in the constructor because AndroidX requires registration
        // before the activity reaches STARTED.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 10));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        // This is the global theme. It is replaced by the per-work theme below when workNum is 0
        // or more.
        theme = prefs.getInt("themeColor", DEFAULT_VALUE);

        String[] sArray = getResources().getStringArray(R.array.premium);
        // Each preference key is replaced by its stored value. An empty string marks an unused
        // slot and is skipped when the list is built.
        for (int i = 0 ; i < sArray.length ; i++)
            sArray[i] = prefs.getString(sArray[i], "");
        // A slot with no stored setting reads DEFAULT_VALUE, so its three premium items join tab
        // 0's list.
        ArrayList<Integer> tabIds = new ArrayList<>();
        // tabIds holds one tab id per slot. The loop below indexes it as j / 3, so sArray must
        // hold at least three entries per slot.
        for (int i = 0 ; i < getBillingInt("e3r563") ; i++)
            tabIds.add(prefs.getInt(getResources().getStringArray(R.array.settings_prefs)[i], DEFAULT_VALUE));

        Intent i = getIntent();
        cId = i.getStringExtra("cId");
        tabIndex = i.getIntExtra("tab", DEFAULT_VALUE);
        workNum = i.getIntExtra("workNum", -1);
        // A workNum of -1 means no work was passed, so the global theme stays.
        if (workNum > -1) theme = getBookSet2(workNum, cId);

        // Runs after both theme sources have been read, so a passed workNum always wins over the
        // global theme.
        applyTheme(1);

        // In free-text mode listItems, positions and presetTexts stay null. Anything that reads
        // them must check tabIndex first.
        if (tabIndex != -1) {
            // For tab 2 both branches read R.array.other, since that is also categoryArrays[2].
            String[] array = tabIndex == 2 ? getResources().getStringArray(R.array.other) : getResources().getStringArray(categoryArrays[tabIndex]);
            if (tabIndex == 2) {
                String[] keys = {"other1", "other2", "other3"};
                for (int j = 0 ; j < 3 ; j++) {
                    String value = prefs.getString(keys[j], "");
                    // A non-empty stored value replaces entries 11 to 13 of the "other" array, so
                    // that array needs at least 14 entries. An empty value keeps the resource
                    // string.
                    if (!value.equals("")) array[j + 11] = value;
                }
            }
            // Resource items keep indexes 0 to array.length - 1 in the final list, and premium
            // items follow in slot order.
            ArrayList<String> values = new ArrayList<>();
            Collections.addAll(values, array);
            positions = new ArrayList<>();
            // Premium items are stored three per tab slot
            for (int j = 0 ; j < getBillingInt("e3r563") * 3 ; j++)
                if (tabIds.get(j / 3) == tabIndex && !sArray[j].isEmpty()) {
                    values.add(sArray[j]);
                    // positions lines up only with the appended items. For example, with
                    // columnCounts[tabIndex] = 20 and j = 4, the item gets 24, and
                    // positions.get(k) belongs to listItems[array.length + k].
                    positions.add(columnCounts[tabIndex] + j);
                }
            // The whole array is sent to the picker as "listColumn" and read by onResume at
            // listIndex, so it must hold at least one item.
            listItems = values.toArray(new String[0]);
        }

        // Must come before the findViewById calls below, which find nothing until the layout is
        // set.
        setContentView(R.layout.layout_search_input);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.search_title1);
        }

        partialMatchCheckBox = findViewById(R.id.check1);
        presetCheckBox = findViewById(R.id.check2);
        editText = findViewById(R.id.edit_text);
        valueText = findViewById(R.id.tv_text);
        selectableLayout = findViewById(R.id.layout_selectable);
        editWrap = findViewById(R.id.layout_edit_wrap);
        MyScrollView scrollView = findViewById(R.id.scroll);
        TextView title = findViewById(R.id.tv_title), caption = findViewById(R.id.caption), counter = findViewById(R.id.counter);

        title.setText(R.string.search_input_text1);
        caption.setText(R.string.search_input_text2);
        // searchWord is only replaced in onEditorAction, just before submitSearch reads it.
        searchWord = "";
        // The counter starts at "0/30" to match the LengthFilter(30) set below.
        counter.setText(searchWord.length() + "/30");

        // Every touch-gated view shares onTouch, so only one of them can be pressed at a time.
        partialMatchCheckBox.setOnTouchListener(this);
        editText.setOnTouchListener(this);
        // Added before the setText call below, so that first setText already runs afterTextChanged
        // and the caption and counter start in step.
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        editText.setOnEditorActionListener(this);
        selectableLayout.setOnTouchListener(this);
        scrollView.setOnTouchListener(this);

        // Without listeners the hidden preset box never reaches onCheckedChanged, which reads
        // presetTexts that stay null in free-text mode.
        if (tabIndex == -1) presetCheckBox.setVisibility(View.GONE);
        else {
            presetCheckBox.setOnTouchListener(this);
            presetCheckBox.setOnCheckedChangeListener(this);
        }
        if (tabIndex != -1) presetTexts = loadMemberData(tabIndex, cId, false);
        // The filter also applies to setText, so a preset longer than 30 characters is cut to 30.
        InputFilter[] filterArray = {new InputFilter.LengthFilter(30)};
        editText.setFilters(filterArray);
        editText.setHint(R.string.search_input_text2);
        editText.setText(searchWord);

        applyTextStyle(title, 0);
        applyTextStyle(valueText, 1);
        applyEditTextColors(editText);

        // This lets onResume fill the value text once, on the first resume after onCreate.
        initialized = true;
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // Only free-text mode opens the keyboard. List mode puts focus on the selectable layout in
        // onResume instead.
        if (tabIndex == -1) {
            // Focus comes first so the soft input is requested for the field that now holds it.
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes, such as the return from the picker, skip this block, so valueText is not
        // refilled here.
        if (initialized) {
            initialized = false;
            if (tabIndex == -1) {
                valueText.setText(R.string.edit_text1);
                editWrap.setVisibility(View.VISIBLE);
            } else {
                // listIndex is 0 unless changed, so the first list item is shown.
                valueText.setText(listItems[listIndex]);
                selectableLayout.requestFocus();
            }
        }


        // launched is set when the picker opens. Returning here unlocks touches whatever the
        // picker's result was.
        if (launched) {
            // Cleared before unlocking so an ordinary later resume leaves the lock alone.
            launched = false;
            setLocked(false);
        }

    }

    @Override
    public void finish() {
        // Called after super.finish so the closing transition uses these animations.
        super.finish();
        // This runs for every finish, including the one in submitSearch.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the window is locked.
        if (locked) return;
        // In list mode, back first hides a visible edit panel with an animation instead of
        // closing. The panel is made invisible at once, so onAnimationEnd only unlocks.
        if (tabIndex > -1 && editWrap.isShown()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
            anim.setAnimationListener(this);
            // This activity listens for the animation's end, where setLocked(false) runs.
            editWrap.startAnimation(anim);
            editWrap.setVisibility(View.INVISIBLE);
        } else super.onBackPressed();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (editWrap.isShown()) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        setLocked(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == presetCheckBox) {
            // Checking fills the field with the preset at selectedIndex. Unchecking clears the
            // field.
            if (isChecked) editText.setText(presetTexts[selectedIndex]);
            else editText.setText("");
        }
    }

    public void btnSelectableLayout(View view) {
        // The tap is rejected while another view is mid-touch, while locked, or while the edit
        // panel is shown.
        if (touchedView != null || locked || editWrap.isShown()) return;
        // The window is locked before launching so a second tap cannot open the picker twice.
        // onResume unlocks it through launched.
        setLocked(true);
        launched = true;
        Intent i = new Intent(this, CheckDialogActivity.class);
        i.putExtra("dialogMode", 31);
        i.putExtra("select", listIndex);
        // The picker gets the full item list and the current listIndex as its starting selection.
        i.putExtra("listColumn", listItems);
        i.putExtra("cId", cId);
        i.putExtra("workNum", workNum);
        launcher.launch(i);
        // Applies the enter and exit animations to the launch that was just made.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == editText) {
            FrameLayout ef = findViewById(R.id.edit_frame);
            TextView counter = findViewById(R.id.counter), caption = findViewById(R.id.caption);
            ef.setBackgroundResource(hasFocus ? R.drawable.draw_edit_frame_act : R.drawable.draw_edit_frame);
            // Without focus the frame is drawn at 12% opacity with the plain background.
            ef.setAlpha(hasFocus ? 1f : 0.12f);
            counter.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            // The caption shows only while the field has focus and holds text.
            caption.setVisibility(hasFocus && editText.getText().length() != 0 ? View.VISIBLE : View.GONE);
        }
    }

    // Only the view that started the touch receives events until it is released.
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, which blocks the view's click while another view is
        // held or the window is locked. MOVE claims the touch only if no view holds it yet.
        if ((touchedView == null || touchedView == view) && !locked) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) touchedView = view;
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) touchedView = view;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (touchedView != null) touchedView = null;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                if (touchedView != null) touchedView = null;
            // Returning false lets the view handle the event itself. touchedView is already
            // cleared on UP before the view performs its click, so btnSelectableLayout sees null
            // and runs.
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String str = s.toString();
            // Unlike onFocusChange, this shows the caption for any non-empty text whether or not
            // the field has focus; the counter is rewritten on every change, e.g. "12/30".
            findViewById(R.id.caption).setVisibility(str.isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) findViewById(R.id.counter)).setText(str.length() + "/30");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The search action and IME_NULL both submit, but only the search action reports the event
        // as handled.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The field is read at submit time, so searchWord holds at most 30 characters.
            searchWord = editText.getText().toString();
            submitSearch();
            handled = true;
        } else if (actionId == EditorInfo.IME_NULL) {
            searchWord = editText.getText().toString();
            submitSearch();
        }
        return handled;
    }

    /**
     * Starts the next screen with the current word, returns "search_next" to the caller, and
     * closes. The lock is never released here because the activity finishes. It also makes
     * repeated calls start the next screen only once.
     */
    public final void submitSearch() {
        if (locked) return;
        setLocked(true);
        Intent intent = new Intent (this, SearchListActivity.class);
        // selectedIndex is sent as a string, not an int.
        intent.putExtra("count", String.valueOf(selectedIndex));
        // Carries the partial-match box state.
        intent.putExtra("flag", partialMatchCheckBox.isChecked());
        intent.putExtra("theme", theme);
        intent.putExtra("word", searchWord);
        intent.putExtra("cId", cId);
        intent.putExtra("workNum", workNum);
        // tabIndex is passed on unchanged, -1 in free-text mode.
        intent.putExtra("tab", tabIndex);
        // The next screen starts before this one records its result and finishes.
        startActivity(intent);

        Intent result = new Intent();
        result.putExtra("command", "search_next");
        // The caller receives RESULT_OK with command "search_next".
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches. The locked field also gates back, taps
     * and submitSearch.
     */
    public final void setLocked(boolean lock) {
        Window window = getWindow();
        if (lock) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Set after the flag change, so field and window agree once this returns.
        locked = lock;
    }

}
