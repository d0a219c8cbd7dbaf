/*
 * Runs an edit screen for one card's fields on one of three tabs. onCreate reads preferences and
 * intent extras and builds the menu panel. The first onResume builds one row per regular column
 * plus fifteen premium rows, filled from the database or from saved instance state, with optional
 * drop-downs drawn from values already stored. Touch, focus and text callbacks track the single
 * touched view and the focused row. The locked flag and pendingAction hold the screen still while
 * the save/cancel panel animates, so onAnimationEnd can save and finish after the panel hides.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import app.character.ColumnContract;
import app.character.MemberDbHelper;
import app.character.PanelLayoutTask;
import app.character.PremiumDbHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for touch, text, checkbox, focus, animation and scroll events,
 * so every callback shares these fields; callbacks tell sources apart by comparing the view or
 * animation against the stored references.
 */
public class WriteActivity extends CharacterActivity
        implements View.OnTouchListener, TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, Animation.AnimationListener, View.OnScrollChangeListener {
    /**
     * cardId, tab and workNumber come from intent extras; tab picks the column set, labels and
     * settings strings, and indexes three-entry arrays, so it must be 0, 1 or 2.
     */
    public String cardId;
    public int tab, workNumber;
    public static final int defaultTab = 0;
    public LinearLayout listLayout, menuLayout;
    public MyScrollView listScroll, menuScroll;
    public MyFrameLayout upperSpace;
    public MyAutoCompleteTextView[] inputs;
    public MyCheckBox saveCheckBox, addSharpCheckBox;
    public MyTextButton saveButton;
    public View[] rows;
    public boolean lightMode;
    public boolean[] dropDownEnabled;
    public View touchedView;
    /**
     * locked mirrors the window's not-touchable flag; invalidEntry is set when the intent lacks
     * "cId"; returning is set before the list screen opens, so the next onResume unlocks.
     */
    public boolean locked, scrolledToEnd, invalidEntry, returning, saveChecked;
    public SharedPreferences prefs;
    /**
     * currentIndex is the row that last gained focus and is used by afterTextChanged;
     * pendingAction is -1 for no exit, 0 for save and 1 for cancel; scrollThreshold splits the two
     * snap directions of the menu scroll.
     */
    public int maxLength, currentIndex, pendingIndex, pendingAction, scrollThreshold;
    /**
     * pendingText is applied to row pendingIndex once in onResume. savedValues holds texts from
     * restored state and is used once. originalValues is the database snapshot that edits are
     * compared against.
     */
    public String pendingText, savedValues[], originalValues[];
    /**
     * Names of the premium fields; names beyond the purchased count are blanked, which hides those
     * rows.
     */
    public String[] premiumValues;
    /**
     * Each entry is a comma-separated list of per-column flags for one tab; autoCompleteValues has
     * a fourth entry holding the flags for the fifteen premium fields.
     */
    public final String[] configValues = {"", "", ""}, otherValues = {"", "", ""},
            autoCompleteValues = {"", "", "", ""};
    public final String[] configKeys = {"config1", "config2", "config3"},
            otherKeys = {"other1", "other2", "other3"};
    public final String[] autoCompleteKeys = {
            "prefAutoComplete1", "prefAutoComplete2", "prefAutoComplete3", "prefAutoCompletePremium"
    };
    /**
     * One target tab per group of three premium fields, so five groups cover all fifteen.
     */
    public final int[] groupTabs = new int[5];
    public Animation showAnimation, hideAnimation;
    /**
     * Registered as a field initializer because the activity result API must be registered before
     * the activity is started; results go to ActivityResultDispatcher with 8 as its argument.
     */
    public ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 8));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        // When this is true, leaving with edits asks through the menu panel instead of saving
        // silently.
        saveChecked = prefs.getBoolean("saveCheck", true);
        theme = prefs.getInt("themeColor", 0);
        for (int i = 0; i < configKeys.length; i++) {
            // Missing settings default to the R.string.trues text, which onResume splits on commas
            // into one flag per column.
            configValues[i] = prefs.getString(configKeys[i], getString(R.string.trues));
        }
        for (int i = 0; i < otherKeys.length; i++) {
            otherValues[i] = prefs.getString(otherKeys[i], "");
        }
        for (int i = 0; i < autoCompleteKeys.length; i++) {
            autoCompleteValues[i] = prefs.getString(autoCompleteKeys[i], getString(R.string.falsities));
        }
        premiumValues = getResources().getStringArray(R.array.premium);
        int premiumCount = getBillingInt("e3r563");
        // Each purchased unit unlocks three premium fields. For example, a count of 2 gives 6, so
        // indices 0 to 5 keep their stored names and the rest become "".
        int premiumCnt = premiumCount * 3;
        for (int i = 0; i < premiumValues.length; i++) {
            // The resource strings act as preference keys and are overwritten in place with the
            // stored field names.
            premiumValues[i] = premiumCnt > i ? prefs.getString(premiumValues[i], "") : "";
        }
        for (int i = 0; i < groupTabs.length; i++) {
            // The settings_prefs array supplies the preference key for each group and must have at
            // least five entries.
            groupTabs[i] = prefs.getInt(getResources().getStringArray(R.array.settings_prefs)[i], 0);
        }
        Intent intent = getIntent();
        // Without a "cId" extra the layout is still set but nothing is wired, and onResume
        // finishes the activity.
        if (intent.hasExtra("cId")) {
            tab = intent.getIntExtra("tab", defaultTab);
            workNumber = intent.getIntExtra("workNum", -1);
            cardId = intent.getStringExtra("cId");
            // -1 means no work number, so the theme from preferences is kept.
            if (workNumber > -1) {
                theme = getBookSet2(workNumber, cardId);
            }
            applyTheme(1);
        } else invalidEntry = true;
        setContentView(R.layout.layout_write);
        if (!invalidEntry) {
            maxLength = getResources().getInteger(R.integer.input_max1);
            saveCheckBox = findViewById(R.id.check1);
            addSharpCheckBox = findViewById(R.id.check2);
            listLayout = findViewById(R.id.layout_list);
            menuLayout = findViewById(R.id.list_menu);
            menuScroll = findViewById(R.id.scroll_menu);
            listScroll = findViewById(R.id.scroll_list);
            upperSpace = findViewById(R.id.upper_space);
            MyHorizontalScrollView nameScroll = findViewById(R.id.scroll_name);
            TextView nameView = findViewById(R.id.tv_name);
            nameScroll.setVisibility(View.VISIBLE);
            // Inflated without attaching so its inner views can be set up before it is added to
            // menuLayout.
            View menuView = getLayoutInflater().inflate(R.layout.unit_menu, menuLayout, false);
            menuView.findViewById(R.id.tv_message1).setVisibility(View.GONE);
            menuView.findViewById(R.id.tv_message2).setVisibility(View.GONE);
            TextView messageView = menuView.findViewById(R.id.tv_message3);
            messageView.setText(R.string.write_menu);
            applyTextStyle(messageView, 0);
            saveButton = menuView.findViewById(R.id.btn_save);
            menuLayout.addView(menuView);
            pendingAction = -1;
            // The checkbox state is set before its listener is attached, so restoring it does not
            // write the same value back to preferences.
            saveCheckBox.setChecked(saveChecked);
            // The second checkbox is shown and wired only on tab 1; setMenuVisible checks isShown
            // before touching its focusability.
            if (tab == 1) {
                addSharpCheckBox.setVisibility(View.VISIBLE);
                addSharpCheckBox.setChecked(prefs.getBoolean("add_sharp", false));
            }
            saveCheckBox.setOnCheckedChangeListener(this);
            saveCheckBox.setOnTouchListener(this);
            if (tab == 1) {
                addSharpCheckBox.setOnTouchListener(this);
                addSharpCheckBox.setOnCheckedChangeListener(this);
            }
            // Each of these views reports to onTouch, which lets only one view be tracked as
            // touched at a time.
            listScroll.setOnTouchListener(this);
            menuScroll.setOnTouchListener(this);
            menuScroll.setOnScrollChangeListener(this);
            nameScroll.setOnTouchListener(this);
            upperSpace.setOnTouchListener(this);
            menuView.findViewById(R.id.btn_cancel).setOnTouchListener(this);
            saveButton.setOnTouchListener(this);
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setElevation(0.0f);
                ab.setTitle(R.string.write_title);
            }
            nameView.setText(getMemberName(cardId));
            if (workNumber > -1) {
                FrameLayout markerLayout = findViewById(R.id.layout_marker);
                loadColors(workNumber);
                setLayoutTint(getBookSet1(workNumber, cardId), markerLayout);
            }
            applyTextStyle(nameView, 0);
            lightMode = isLightMode();
            // Posted so the task runs later on the UI thread rather than during onCreate.
            menuScroll.post(new PanelLayoutTask(this, 0));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishing here covers the invalid-intent case flagged in onCreate.
        if (invalidEntry) finish();
        else {
            // originalValues is null only until the first build, so rows are created once; later
            // resumes only apply pending text and unlock.
            if (originalValues == null) {
                // Regular columns come first and fifteen premium rows follow. For example, with 10
                // columns, total is 25 and indices 10 to 24 are premium.
                int total = columnCounts[tab] + 15;
                rows = new View[total];
                inputs = new MyAutoCompleteTextView[total];
                dropDownEnabled = new boolean[total];
                originalValues = loadMemberData(tab, cardId, false);
                listLayout.removeAllViews();
                String[] configs = configValues[tab].split(",");
                String[] completes = autoCompleteValues[tab].split(",");
                String[] premiumCompletes = autoCompleteValues[3].split(",");
                // Every regular column needs a visibility and a drop-down flag, and all fifteen
                // premium drop-down flags must exist; otherwise the stored strings are removed so
                // defaults apply next time, and the screen closes.
                if (configs.length >= columnCounts[tab] && completes.length >= columnCounts[tab]
                        && premiumCompletes.length >= 15) {
                    int[] itemArrays = {R.array.base, R.array.relationShip, R.array.other};
                    String[] itemNames = getResources().getStringArray(itemArrays[tab]);
                    // On tab 2, non-empty custom names replace the labels at positions 11 to 13.
                    if (tab == defaultTab + 2) {
                        for (int i = 0; i < otherValues.length; i++) {
                            if (!otherValues[i].equals("")) itemNames[i + 11] = otherValues[i];
                        }
                    }
                    // Restored texts are taken once and the field is cleared, so a later rebuild
                    // would use database values instead.
                    String[] restoredValues = savedValues;
                    boolean restore = restoredValues != null;
                    savedValues = null;
                    for (int i = 0; i < inputs.length; i++) {
                        rows[i] = getLayoutInflater().inflate(R.layout.list_auto_complete_text, listLayout, false);
                        inputs[i] = rows[i].findViewById(R.id.edit_text);
                        String itemName = i < columnCounts[tab] ? itemNames[i] : premiumValues[i - columnCounts[tab]];
                        ((TextView) rows[i].findViewById(R.id.caption)).setText(itemName);
                        ((TextView) rows[i].findViewById(R.id.counter)).setText(originalValues[i].length() + "/" + maxLength);
                        ((TextView) rows[i].findViewById(R.id.edit_count)).setText(String.valueOf(i));
                        inputs[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                        inputs[i].setHint(itemName);
                        inputs[i].setText(restore ? restoredValues[i] : originalValues[i]);
                        applyEditTextColors(inputs[i]);
                        // Only tab 1 rows get the list button, which opens the paged list through
                        // btnList1.
                        if (tab == defaultTab + 1) {
                            MyImageButton listBtn = rows[i].findViewById(R.id.btn_list1);
                            if (listBtn != null) {
                                listBtn.setVisibility(View.VISIBLE);
                                listBtn.setOnTouchListener(this);
                                setButtonAlpha(listBtn, true, lightMode);
                                applyImageTint(listBtn);
                            }
                        }
                        View editFrame = rows[i].findViewById(R.id.edit_layout);
                        boolean gone;
                        if (i < columnCounts[tab]) {
                            // Boolean.parseBoolean treats anything other than "true", in any case,
                            // as false. For example, configs "true,false" keeps row 0 and hides
                            // row 1.
                            gone = !Boolean.parseBoolean(configs[i].trim()) && editFrame != null;
                            if (gone) editFrame.setVisibility(View.GONE);
                        } else {
                            // A premium field is hidden when it has no name or when its group's
                            // flag selects a different tab. For example, premium index 7 uses
                            // groupTabs[2].
                            gone = (premiumValues[i - columnCounts[tab]].equals("") ||
                                    tab != groupTabs[(i - columnCounts[tab]) / 3]) && editFrame != null;
                            if (gone) editFrame.setVisibility(View.GONE);
                        }
                        // Hidden rows never get a drop-down, whatever their flag says.
                        if (gone) dropDownEnabled[i] = false;
                        else if (i < columnCounts[tab]) dropDownEnabled[i] = Boolean.parseBoolean(
                                completes[i].trim()
                        );
                        else dropDownEnabled[i] = Boolean.parseBoolean(
                                premiumCompletes[i - columnCounts[tab]].trim()
                        );
                        if (dropDownEnabled[i] && !gone) {
                            int itemLayout = theme == 10 ? R.layout.dropdown_item_old_pc
                                    : R.layout.dropdown_item_default;
                            String[] dropValues;
                            if (i < columnCounts[tab]) {
                                // Suggestions for a regular column are every non-empty value of
                                // that column across member rows, excluding rows whose name
                                // matches the pattern.
                                List<String> values = new ArrayList<>();
                                // The same columns saveToDatabase writes for this tab.
                                String column = tab == defaultTab ? ColumnContract.memberColumns[i]
                                        : tab == defaultTab + 1 ? ColumnContract.relationColumns[i] : ColumnContract.profileColumns[i];
                                MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
                                SQLiteDatabase reader = dbHelper.getReadableDatabase();
                                // try-with-resources closes the cursor before the database is
                                // closed below.
                                try (
                                        Cursor cursor = reader.query(
                                                "member",
                                                new String[]{" * "},
                                                "name NOT LIKE ?",
                                                new String[]{"%del\uff1a%"},
                                                null,
                                                null,
                                                column + " ASC"
                                        )
                                ) {
                                    int columnIndex = cursor.getColumnIndex(column);
                                    while (cursor.moveToNext()) {
                                        String value = cursor.getString(columnIndex);
                                        if (value != null && !value.isEmpty()) {
                                            values.add(value);
                                        }
                                    }
                                }
                                reader.close();
                                // The query sorts ascending, and LinkedHashSet drops duplicates
                                // while keeping that order. For example, A, A, B becomes A, B.
                                Set<String> uniqueValues = new LinkedHashSet<>(values);
                                dropValues = new ArrayList<>(uniqueValues).toArray(new String[0]);
                            } else {
                                // Premium suggestions come from the matching premium column,
                                // skipping rows whose id starts with "x".
                                int premiumIndex = i - columnCounts[tab];
                                List<String> values = new ArrayList<>();
                                String column = ColumnContract.premiumColumns[premiumIndex];
                                PremiumDbHelper dbHelper = new PremiumDbHelper(getApplicationContext());
                                SQLiteDatabase reader = dbHelper.getReadableDatabase();
                                try (
                                        Cursor cursor = reader.query(
                                                "premium",
                                                new String[]{" * "},
                                                "id NOT LIKE ?",
                                                new String[]{"x%"},
                                                null,
                                                null,
                                                column + " ASC"
                                        )
                                ) {
                                    int columnIndex = cursor.getColumnIndex(column);
                                    while (cursor.moveToNext()) {
                                        String value = cursor.getString(columnIndex);
                                        if (value != null && !value.isEmpty()) {
                                            values.add(value);
                                        }
                                    }
                                }
                                reader.close();
                                Set<String> uniqueValues = new LinkedHashSet<>(values);
                                dropValues = new ArrayList<>(uniqueValues).toArray(new String[0]);
                            }
                            inputs[i].setAdapter(
                                    new ArrayAdapter<>(this, itemLayout, dropValues)
                            );
                        }
                        // Listeners go only on visible rows, so hidden rows never drive the focus
                        // or text callbacks.
                        if (editFrame != null && editFrame.getVisibility() == View.VISIBLE) {
                            inputs[i].setOnFocusChangeListener(this);
                            inputs[i].addTextChangedListener(this);
                            inputs[i].setOnTouchListener(this);
                        }
                        listLayout.addView(rows[i]);
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (String k : configKeys) editor.remove(k);
                    for (String k : autoCompleteKeys) editor.remove(k);
                    editor.apply();
                    finish();
                }
            }
            // Pending text is applied only after the rows exist. The cursor moves to the end, and
            // text ending in "#" keeps the soft keyboard visible.
            if (pendingText != null) {
                inputs[pendingIndex].setText(pendingText);
                inputs[pendingIndex].requestFocus();
                Editable editable = inputs[pendingIndex].getText();
                String text = editable != null ? editable.toString() : "";
                inputs[pendingIndex].setSelection(text.length());
                if (pendingText.endsWith("#")) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                pendingText = null;
            }
            // Undoes the lock btnList1 set before launching the list screen.
            if (returning) {
                returning = false;
                setLocked(false);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event is consumed while locked or while a different view is being tracked; otherwise
        // false lets normal handling go on.
        boolean result = true;
        if (!locked && (touchedView == null || touchedView == v)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == upperSpace) {
                    // Stops the parent from intercepting, so the gesture that began on the upper
                    // space stays with it until release.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                touchedView = v;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) touchedView = v;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release of the menu scroll, being at the top hides the panel. Otherwise it
                // snaps by position. For example, with a threshold of 200, a position of 150 posts
                // task 1, and 250 posts task 2 if it can still scroll down. Exactly 200 posts
                // neither.
                if (touchedView == menuScroll) {
                    int scrollPos = menuScroll.getScrollY();
                    if (!menuScroll.canScrollVertically(-1)) {
                        touchedView = null;
                        setMenuVisible(false);
                        // Returns early so the hide path skips the tracking reset below;
                        // touchedView was already cleared.
                        return true;
                    } else {
                        if (scrollPos < scrollThreshold) {
                            menuScroll.post(new PanelLayoutTask(this, 1));
                        } else if (scrollPos > scrollThreshold && menuScroll.canScrollVertically(1)) {
                            menuScroll.post(new PanelLayoutTask(this, 2));
                        }
                    }
                }
                if (v == upperSpace) v.getParent().requestDisallowInterceptTouchEvent(false);
                if (touchedView != null) touchedView = null;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (touchedView != null) touchedView = null;
            }
            result = false;
        }
        return result;
    }

    public final void setMenuVisible(boolean visible) {
        // Ignored while locked, so a second call during an animation does nothing; the lock is
        // released in onAnimationEnd.
        if (!locked) {
            setLocked(true);
            if (visible) {
                menuScroll.setVisibility(View.VISIBLE);
                // Clears focus so no input row keeps focus behind the shown panel.
                View focused = getCurrentFocus();
                if (focused != null) focused.clearFocus();
            }
            Animation animPane;
            if (visible) {
                // Only the shadow animation has a listener; keeping its reference lets
                // onAnimationEnd tell showing from hiding.
                showAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
                showAnimation.setAnimationListener(this);
                findViewById(R.id.menu_shadow).startAnimation(showAnimation);
                menuScroll.scrollTo(0, menuScroll.getBottom());
                animPane = AnimationUtils.loadAnimation(this, R.anim.menu_in);
            } else {
                // Resets the flag that onScrollChange needs before an upward scroll can close the
                // panel.
                scrolledToEnd = false;
                hideAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
                hideAnimation.setAnimationListener(this);
                findViewById(R.id.menu_shadow).startAnimation(hideAnimation);
                animPane = AnimationUtils.loadAnimation(this, R.anim.menu_out);
            }
            findViewById(R.id.menu_panel).startAnimation(animPane);
            // The checkboxes are unfocusable while the panel is shown and focusable again once it
            // hides.
            saveCheckBox.setFocusable(!visible);
            if (addSharpCheckBox.isShown()) addSharpCheckBox.setFocusable(!visible);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A pending exit takes priority. For example, Save calls requestExit(false, 0), the panel
        // hides, the data is saved here, and the activity finishes while still locked.
        if (pendingAction > -1) {
            hideAnimation = null;
            menuScroll.setVisibility(View.INVISIBLE);
            if (pendingAction == 0) saveToDatabase();
            finish();
        } else if (animation == showAnimation) {
            showAnimation = null;
            saveButton.requestFocus();
            setLocked(false);
        } else if (animation == hideAnimation) {
            hideAnimation = null;
            menuScroll.scrollTo(0, 0);
            menuScroll.setVisibility(View.INVISIBLE);
            setLocked(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches, and the locked field lets callbacks
     * and requestExit refuse work meanwhile.
     */
    public final void setLocked(boolean lock) {
        Window window = getWindow();
        if (lock) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        locked = lock;
    }

    /**
     * Returns true at the first row whose text differs from the database snapshot.
     */
    public final boolean hasUnsavedChanges() {
        for (int i = 0; i < inputs.length; i++) {
            Editable editable = inputs[i].getText();
            if (editable == null) return false;
            if (!editable.toString().equals(originalValues[i])) return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state is written before calling super, and read back after super in
        // onRestoreInstanceState, which runs before onResume rebuilds the rows.
        transferState(outState, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        transferState(savedInstanceState, false);
    }

    @Override
    public void onBackPressed() {
        requestExit(true, -1);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including those from the exit paths, plays the same transition.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * When write is true, the tab and every row's text go into the bundle, with "" for a null
     * text. Otherwise the tab is restored and the texts are parked in savedValues for onResume.
     */
    public final void transferState(Bundle bundle, boolean write) {
        String[] values;
        if (write) {
            bundle.putInt("tab", tab);
            values = new String[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                Editable editable = inputs[i].getText();
                values[i] = editable == null ? "" : editable.toString();
            }
            bundle.putStringArray("data", values);
        } else {
            tab = bundle.getInt("tab");
            savedValues = bundle.getStringArray("data");
        }
    }

    public final void saveToDatabase() {
        // Unchanged inputs are cleared so only edited columns are written
        for (int i = 0; i < inputs.length; i++) {
            Editable editable = inputs[i].getText();
            if (editable == null) inputs[i] = null;
            else if (!editable.toString().equals(originalValues[i])) {
                // Log text pairs the field label with old and new values. For example, hint Name,
                // old A and new B gives "Name：[ A ] → [ B ]".
                String value = inputs[i].getHint().toString() + "\uff1a[ " +
                        originalValues[i] + " ] → [ " +
                        editable.toString() + " ]";
                insertLog(cardId, value, tab);
            } else inputs[i] = null;
        }
        // Picks the same column set onResume used for this tab's suggestions.
        String[] columns = switch (tab) {
            case defaultTab + 1 -> ColumnContract.relationColumns;
            case defaultTab + 2 -> ColumnContract.profileColumns;
            default -> ColumnContract.memberColumns;
        };
        MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
        try (SQLiteDatabase writer = dbHelper.getReadableDatabase()) {
            ContentValues values = new ContentValues();
            // last_update is put every time but written only when a regular column changed.
            values.put("last_update", getCurrentDateTime());
            boolean change = false;
            // Only the regular columns belong to the member table; the premium rows follow them in
            // inputs.
            for (int i = 0; i < columnCounts[tab]; i++) {
                if (inputs[i] != null) {
                    change = true;
                    Editable editable = inputs[i].getText();
                    values.put(columns[i], editable == null ? "" : editable.toString());
                }
            }
            String[] whereArgs = {cardId};
            if (change) writer.update(
                    "member",
                    values,
                    "_id = ?",
                    whereArgs
            );
        }
        // Looks up this card in the premium table to decide between updating and inserting.
        PremiumDbHelper premiumHelper = new PremiumDbHelper(getApplicationContext());
        SQLiteDatabase reader = premiumHelper.getReadableDatabase();
        boolean exists;
        try (
                Cursor cursor = reader.query(
                        "premium",
                        new String[]{
                                "_id"
                        },
                        "id = ?",
                        new String[]{
                                cardId
                        },
                        null,
                        null,
                        null,
                        null
                )
        ) {
            exists = cursor.getCount() != 0;
        }
        reader.close();
        if (exists) {
            premiumHelper = new PremiumDbHelper(getApplicationContext());
            try (SQLiteDatabase writer = premiumHelper.getReadableDatabase()) {
                ContentValues values = new ContentValues();
                boolean change = false;
                // Premium field i is row columnCounts[tab] + i, matching the order used when
                // building the rows.
                for (int i = 0; i < 15; i++) {
                    if (inputs[i + columnCounts[tab]] != null) {
                        change = true;
                        Editable editable = inputs[i + columnCounts[tab]].getText();
                        values.put(ColumnContract.premiumColumns[i], editable == null ? "" : editable.toString());
                    }
                }
                String[] whereArgs = {cardId};
                if (change) writer.update(
                        "premium",
                        values,
                        "id = ?",
                        whereArgs
                );
            }
        } else {
            premiumHelper = new PremiumDbHelper(getApplicationContext());
            try (SQLiteDatabase writer = premiumHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                // A new premium row carries the card id, and it is inserted only if some premium
                // field changed.
                values.put("id", cardId);
                boolean change = false;
                for (int i = 0; i < 15; i++) {
                    if (inputs[i + columnCounts[tab]] != null) {
                        change = true;
                        Editable editable = inputs[i + columnCounts[tab]].getText();
                        values.put(ColumnContract.premiumColumns[i], editable == null ? "" : editable.toString());
                    }
                }
                if (change) writer.insert("premium", "null", values);
            }
        }
        // The caller always receives RESULT_OK with the update command, even when nothing was
        // written.
        Intent result = new Intent();
        result.putExtra("command", "update");
        setResult(RESULT_OK, result);
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scrolls are ignored while a finger is tracked, so this reacts only to scrolling after
        // release. The menu scroll is the only view registered here.
        if (touchedView != null) return;
        // Reaching the bottom arms the flag, and a later return to the top hides the panel.
        if (!v.canScrollVertically(1) && !scrolledToEnd) {
            scrolledToEnd = true;
        }
        if (!v.canScrollVertically(-1) && scrolledToEnd) {
            setMenuVisible(false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (invalidEntry || v == null) return;
        // Focusing a row while the panel is up hides the panel.
        if (menuScroll.isShown()) setMenuVisible(false);
        // The edit text's parent holds the index label written in onResume; an unparsable label
        // ends the handling.
        View frame = (View) v.getParent();
        TextView countView = frame.findViewById(R.id.edit_count);
        if (countView != null) {
            int pos;
            try {
                pos = Integer.parseInt(countView.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (pos < inputs.length) {
                Editable editable = ((EditText) v).getText();
                // Length counts only while the row has focus, so losing focus hides the caption
                // below.
                int length = editable == null || !hasFocus ? 0 : editable.toString().length();
                if (hasFocus) {
                    currentIndex = pos;
                    String counterText = length + "/" + maxLength;
                    ((TextView) frame.findViewById(R.id.counter)).setText(counterText);
                }
                FrameLayout editFrame = frame.findViewById(R.id.edit_frame);
                editFrame.setBackgroundResource(hasFocus ?
                        R.drawable.draw_edit_frame_act :
                        R.drawable.draw_edit_frame
                );
                // The focused frame is fully opaque and the others fade to 0.12.
                editFrame.setAlpha(hasFocus ? 1.0f : 0.12f);
                frame.findViewById(R.id.counter).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                frame.findViewById(R.id.caption).setVisibility(
                        hasFocus && length != 0 ? View.VISIBLE : View.GONE
                );
                if (hasFocus) {
                    // Scrolls the list so the focused row sits at the top of the visible area.
                    listScroll.smoothScrollTo(0, listLayout.getTop() + rows[pos].getTop());
                    // The suggestion list opens on focus only when the row is empty.
                    if (dropDownEnabled[pos] && length == 0) {
                        inputs[pos].showDropDown();
                    }
                }
            }
        }
    }

    /**
     * Saves while the panel is hidden, then requestExit(false, -1) finishes; because back is
     * false, the short-circuit never reads the rows saveToDatabase has nulled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ctrl+S saves and closes
        if (!menuScroll.isShown() &&
                keyCode == KeyEvent.KEYCODE_S &&
                event.isCtrlPressed()) {
            saveToDatabase();
            requestExit(false, -1);
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void requestExit(boolean back, int action) {
        if (!locked) {
            // When the panel is up, the action is stored and the panel hides. With action -1, back
            // only closes the panel, because onAnimationEnd finishes only for 0 or 1.
            if (menuScroll.isShown()) {
                pendingAction = action;
                setMenuVisible(false);
            } else if (back && hasUnsavedChanges() && saveChecked) setMenuVisible(true);
            else {
                // Otherwise the screen locks and closes. Back with edits saves silently here when
                // the checkbox is off.
                setLocked(true);
                if (back && hasUnsavedChanges()) saveToDatabase();
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox persists its state at once, so the choice holds for the next visit.
        if (buttonView == saveCheckBox) {
            saveChecked = isChecked;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("saveCheck", saveChecked);
            editor.apply();
        } else if (buttonView == addSharpCheckBox) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("add_sharp", isChecked);
            editor.apply();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves every visible row, so it relies on currentIndex from onFocusChange to
        // find the edited row's caption and counter.
        if (s != null && currentIndex < inputs.length) {
            String text = s.toString();
            View frame = rows[currentIndex];
            frame.findViewById(R.id.caption).setVisibility(text.isEmpty() ?
                    View.GONE :
                    View.VISIBLE
            );
            String counterText = text.length() + "/" + maxLength;
            ((TextView) frame.findViewById(R.id.counter)).setText(counterText);
        }
    }

    /**
     * The panel buttons pass 0 for save and 1 for cancel, so onAnimationEnd knows whether to save
     * before finishing.
     */
    public void btnSave(View v) {
        requestExit(false, 0);
    }

    public void btnCancel(View v) {
        requestExit(false, 1);
    }

    public void btnMenuClose(View v) {
        setMenuVisible(false);
    }

    public void btnList1(View v) {
        // Ignored during another touch or while locked, so the list screen cannot be opened twice.
        if (touchedView != null || locked || v == null) return;
        TextView countView = ((View) v.getParent()).findViewById(R.id.edit_count);
        if (countView != null) {
            int pos;
            try {
                pos = Integer.parseInt(countView.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            if (pos < inputs.length) {
                Editable editable = inputs[pos].getText();
                if (editable != null) {
                    // The screen locks until onResume sees returning, and the row index, label and
                    // current text go to the list screen, whose result reaches the dispatcher.
                    setLocked(true);
                    returning = true;
                    Intent intent = new Intent(this, PagedListActivity.class);
                    intent.putExtra("cId", cardId);
                    intent.putExtra("columnNum", pos);
                    intent.putExtra("workNum", workNumber);
                    intent.putExtra("item_name", inputs[pos].getHint().toString());
                    intent.putExtra("edit_text", editable.toString());
                    editLauncher.launch(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                }
            }
        }
    }
}
