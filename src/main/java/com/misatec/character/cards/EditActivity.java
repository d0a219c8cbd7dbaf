/*
 * Shows one text-editing screen whose mode is picked in onCreate from the launching intent's
 * extras: an option setting, a work name, a column name, a word, a member rename, a member delete
 * confirmation, or, when none of these is present, a new member name. While the user types,
 * afterTextChanged keeps the length counter and warnings current. confirmInput checks the text and
 * shows a confirmation message, and btn3 then writes the change for the active mode and returns a
 * "command" extra through setResult. The shared busy flag blocks these handlers and touches from
 * running again while one is in progress.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.character.BookDbHelper;
import app.character.CharacterActivity;
import app.character.ImageDbHelper;
import app.character.MemberDbHelper;
import app.character.PremiumDbHelper;
import app.character.WidgetDbHelper;

public class EditActivity extends CharacterActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, TextWatcher, View.OnTouchListener, TextView.OnEditorActionListener {

    /**
     * View that owns the current touch gesture, or null between gestures; set and cleared only in
     * onTouch.
     */
    public View touchedView;
    public SharedPreferences prefs;
    /**
     * newName holds the text accepted by the last successful confirmInput; oldName and deleteName
     * are non-null only in rename and delete mode respectively.
     */
    public String characterId, oldName, newName, deleteName;
    public int workNum, maxLength, settingIndex;
    /**
     * Indexed by settingIndex, so the "num" extra must be 0 to 2 in setting mode or the preference
     * lookup throws.
     */
    public final String[] optionKeys = {"other1", "other2", "other3"};
    /**
     * onCreate sets at most one editing flag; when all are false and deleteName is null, the
     * screen adds a new member.
     */
    public boolean busy, editingName, editingColumn, editingWorkName;
    public boolean editingSetting, editingWord, showKeyboard;
    public TextView captionView, counterView, messageView, attentionView;
    public MyCheckBox deleteCheck;
    public MyEditText editText;
    public MyTextButton backButton, confirmButton;
    public FrameLayout editFrame, editLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        theme = prefs.getInt("themeColor", 0);
        Intent intent = getIntent();
        characterId = intent.getStringExtra("cId");
        workNum = intent.getIntExtra("workNum", -1);
        // The per-book theme replaces the global one only when both a work number and a character
        // id came in; workNum defaults to -1, so a missing extra keeps the preference theme.
        if (workNum > -1 && characterId != null) {
            theme = getBookSet2(workNum, characterId);
        }
        applyTheme(1);
        setContentView(R.layout.layout_edit);
        backButton = findViewById(R.id.btn2);
        confirmButton = findViewById(R.id.btn3);
        deleteCheck = findViewById(R.id.check);
        captionView = findViewById(R.id.caption);
        counterView = findViewById(R.id.counter);
        editText = findViewById(R.id.edit_text);
        editFrame = findViewById(R.id.edit_frame);
        editLayout = findViewById(R.id.edit_layout);
        messageView = findViewById(R.id.message);
        attentionView = findViewById(R.id.attention);
        applyTextStyle(messageView, 0);
        Intent mIntent = getIntent();
        String subTitle, hintText = "";
        boolean editable = true;
        // The branch order matters: the first matching extra decides the mode, so an intent
        // carrying both "setting" and "name" is treated as a setting edit.
        if (mIntent.hasExtra("setting")) {
            subTitle = getString(R.string.edit_title3);
            hintText = mIntent.getStringExtra("setting");
            maxLength = 30;
            editingSetting = true;
            settingIndex = mIntent.getIntExtra("num", 0);
        } else if (mIntent.hasExtra("workName")) {
            subTitle = getString(R.string.premium_text2_2);
            String[] titles = getResources().getStringArray(R.array.work_titles);
            // The same "workNum" extra read for the theme also picks the hint from the title
            // array, defaulting to index 0.
            hintText = titles[mIntent.getIntExtra("workNum", 0)];
            maxLength = getResources().getInteger(R.integer.length_column2);
            editText.setText(mIntent.getStringExtra("workName"));
            messageView.setVisibility(View.VISIBLE);
            editingWorkName = true;
        } else if (mIntent.hasExtra("columnTitle")) {
            subTitle = getString(R.string.edit_title3);
            hintText = mIntent.getStringExtra("columnTitle");
            maxLength = getResources().getInteger(R.integer.length_column2);
            editText.setText(mIntent.getStringExtra("columnName"));
            messageView.setVisibility(View.VISIBLE);
            editingColumn = true;
        } else if (mIntent.hasExtra("word")) {
            subTitle = getString(R.string.edit_title4);
            hintText = getString(R.string.edit_title4);
            maxLength = 10;
            editText.setText(mIntent.getStringExtra("word"));
            messageView.setVisibility(View.VISIBLE);
            editingWord = true;
        } else if (mIntent.hasExtra("name")) {
            subTitle = getString(R.string.edit_title2);
            hintText = getString(R.string.edit_text2);
            maxLength = getResources().getInteger(R.integer.length_name);
            oldName = mIntent.getStringExtra("name");
            editText.setText(oldName);
            editingName = true;
        } else if (mIntent.hasExtra("del")) {
            subTitle = getString(R.string.edit_title9);
            editable = false;
            deleteName = mIntent.getStringExtra("del");
            // In delete mode the hint is not used as an input hint; it becomes the message text,
            // with the member name followed by the three warning strings.
            hintText = deleteName + "\n\n"
                    + getString(R.string.edit_text9_1) + "\n\n"
                    + getString(R.string.edit_text9_2) + "\n"
                    + getString(R.string.edit_text9_3);
            messageView.setText(hintText);
            messageView.setVisibility(View.VISIBLE);
            // Delete mode hides the input entirely, so confirmation depends only on the checkbox,
            // which enables the confirm button in onCheckedChanged.
            editLayout.setVisibility(View.GONE);
            deleteCheck.setVisibility(View.VISIBLE);
            deleteCheck.setOnCheckedChangeListener(this);
            deleteCheck.setOnTouchListener(this);
            backButton.setVisibility(View.VISIBLE);
        } else {
            subTitle = getString(R.string.edit_title1);
            hintText = getString(R.string.edit_text1);
            maxLength = getResources().getInteger(R.integer.length_name);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setTitle(subTitle);
        // editable is false only in delete mode, which skips the length filter and all text
        // listeners.
        if (editable) {
            InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
            editText.setFilters(filters);
            editText.setHint(hintText);
            if (editingSetting) {
                // Filters are set first, so a stored option value longer than 30 characters is cut
                // to 30 when loaded here.
                editText.setText(prefs.getString(optionKeys[settingIndex], ""));
            }
            captionView.setText(hintText);
            // For example, a loaded value of 3 characters with maxLength 30 shows "3/30" before
            // any typing.
            String counterText = editText.getText().length() + "/" + maxLength;
            counterView.setText(counterText);
            applyEditTextColors(editText);
            editText.setOnTouchListener(this);
            editText.setOnEditorActionListener(this);
            editText.addTextChangedListener(this);
            editText.setOnFocusChangeListener(this);
        }
        backButton.setOnTouchListener(this);
        confirmButton.setOnTouchListener(this);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Delete mode hides editLayout, so the keyboard is only requested when there is an input
        // to type into.
        if (editLayout.isShown()) {
            editText.requestFocus();
            InputMethodManager inputMethodManager
                    = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is applied after super.finish so it replaces the default one for
        // this close.
        overridePendingTransition(R.anim.retention, R.anim.right_out);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int frameDrawable, visibility;
        float editFrameAlpha;
        // Gaining focus means the user is editing again, so the field is drawn at full opacity
        // with the active frame, while losing focus dims it to 0.12.
        if (hasFocus) {
            editFrameAlpha = 1.0f;
            visibility = View.VISIBLE;
            frameDrawable = R.drawable.draw_edit_frame_act;
        } else {
            editFrameAlpha = 0.12f;
            visibility = View.GONE;
            frameDrawable = R.drawable.draw_edit_frame;
        }
        editFrame.setBackgroundResource(frameDrawable);
        editFrame.setAlpha(editFrameAlpha);
        counterView.setVisibility(visibility);
        // The caption label shows only while focused and non-empty; an empty field relies on the
        // hint instead.
        if (!hasFocus || editText.getText().length() <= 0)
            visibility = View.GONE;
        captionView.setVisibility(visibility);
        if (hasFocus) {
            // Returning to the field withdraws a confirmation already given: the back button is
            // hidden and confirm is disabled until confirmInput runs again.
            if (backButton.isShown()) {
                backButton.setVisibility(View.INVISIBLE);
            }
            if (confirmButton.isShown()) {
                confirmButton.setEnabled(false);
            }
            // Word mode swaps its message for guidance text instead of hiding it like the other
            // modes.
            if (editingWord) {
                messageView.setText(R.string.edit_text4_1);
            } else if (messageView.isShown()) {
                messageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent key) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            confirmInput();
        } else if (actionId == EditorInfo.IME_NULL) {
            showKeyboard = true;
            confirmInput();
        }
        // Returning false leaves the editor's own handling of the action in place.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if (checkBox == deleteCheck) {
            confirmButton.setEnabled(isChecked);
        }
    }

    // Only the view that started the current gesture receives touches until it ends.
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The event is passed on (false) only when no other view owns the gesture and nothing is
        // busy; in every other case true is returned and the touch is swallowed.
        if (touchedView == null || touchedView == view) {
            if (!busy) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView = view;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (touchedView == null) {
                        touchedView = view;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (touchedView != null) {
                        touchedView = null;
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (touchedView != null) {
                        touchedView = null;
                    }
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable is skipped, leaving the caption and counter at their previous values.
        if (s == null) return;
        String inputText = s.toString();
        int visibility = inputText.isEmpty() ? View.GONE : View.VISIBLE;
        captionView.setVisibility(visibility);
        String counterText = inputText.length() + "/" + maxLength;
        counterView.setText(counterText);
        // The character and duplicate checks apply only to member names (new or renamed);
        // settings, columns, words and work names accept any text.
        if (!editingColumn && !editingSetting && !editingWord && !editingWorkName) {
            int stringRes;
            // Forbidden characters (full-width colon, comma, hash) are checked before duplicates,
            // so "A#B" shows the character warning even if that name already exists.
            if (inputText.contains("\uff1a")
                    || inputText.contains(",") || inputText.contains("#")) {
                stringRes = R.string.edit_text1_2;
            } else if (hasMemberName(inputText)) {
                stringRes = R.string.edit_text1_3;
            } else {
                stringRes = 0;
            }
            if (stringRes != 0) {
                attentionView.setText(stringRes);
            }
            // INVISIBLE rather than GONE keeps the warning's space in the layout, so the views
            // below do not shift as it appears and disappears.
            visibility = stringRes == 0 ? View.INVISIBLE : View.VISIBLE;
            attentionView.setVisibility(visibility);
        }
    }

    public final void confirmInput() {
        // busy must be reset on every return path below, or later confirms and all touches stay
        // blocked.
        if (busy) return;
        busy = true;
        String editedString = editText.getText().toString();
        // Empty input is ignored silently, with no message, and the confirm button stays as it
        // was.
        if (editedString.equals("")) {
            busy = false;
            return;
        }
        // The same rules as afterTextChanged are enforced again here, so Done on a name with a
        // warning does nothing.
        if (!editingColumn && !editingSetting && !editingWord && !editingWorkName) {
            if (hasMemberName(editedString)) {
                busy = false;
                return;
            }
            if (editedString.contains("\uff1a") || editedString.contains(",")
                    || editedString.contains("#")) {
                busy = false;
                return;
            }
        }
        newName = editedString;
        int stringRes;
        // The message depends on the mode: one shared text for the four non-member modes, then
        // rename, then new member.
        if (editingColumn || editingSetting || editingWord || editingWorkName) {
            stringRes = R.string.edit_text3_1;
        } else if (editingName) {
            stringRes = R.string.edit_text2_1;
        } else {
            stringRes = R.string.edit_text1_1;
        }
        messageView.setText(stringRes);
        messageView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        // Confirm becomes usable only here (or via the delete checkbox); onFocusChange disables it
        // again if the user goes back into the field.
        confirmButton.setEnabled(true);
        // With a hardware Enter the focus moves to the confirm button so it can be pressed from
        // the keyboard; otherwise clearing focus triggers onFocusChange(false), which dims the
        // field.
        if (showKeyboard) {
            confirmButton.requestFocus();
        } else {
            View currentView = getCurrentFocus();
            if (currentView != null) {
                currentView.clearFocus();
            }
        }
        busy = false;
    }

    public void btn2(View v) {
        // busy is never reset here because the activity is closing; it stops repeated taps from
        // sending more than one back press.
        if (busy) return;
        busy = true;
        onBackPressed();
    }

    public void btn3(View v) {
        if (busy) return;
        busy = true;
        String command;
        Intent resultIntent = new Intent();
        // Delete mode: the log entry, image references, widget refresh and premium row are all
        // handled first, and the member row is renamed last because each earlier step looks up the
        // id by the unchanged name.
        if (deleteName != null) {
            insertLog(deleteName, "delete", 11);
            String id = getMemberIdByName(deleteName);
            ImageDbHelper imageDbHelper = new ImageDbHelper(getApplicationContext());
            try (SQLiteDatabase db = imageDbHelper.getReadableDatabase()) {
                String selection = "set1 = ?";
                String[] selectionArgs = {id};
                ContentValues values = new ContentValues();
                // Images that pointed at the deleted member through set1 have that column cleared
                // to null.
                values.putNull("set1");
                db.update("image", values, selection, selectionArgs);
            }
            if (hasWidget(getMemberIdByName(deleteName))) {
                notifyWidgetUpdate(deleteName);
            }
            String deletedId = getMemberIdByName(deleteName);
            PremiumDbHelper premiumDbHelper = new PremiumDbHelper(getApplicationContext());
            try (SQLiteDatabase db = premiumDbHelper.getReadableDatabase()) {
                String selection = "id = ?";
                String[] selectionArgs = {deletedId};
                ContentValues values = new ContentValues();
                // The premium row keeps its data but its id gets an "x" prefix, for example "42"
                // becomes "x42", so lookups by the old id no longer match it.
                values.put("id", "x" + deletedId);
                db.update("premium", values, selection, selectionArgs);
            }
            MemberDbHelper memberDbHelper = new MemberDbHelper(getApplicationContext());
            try (SQLiteDatabase db = memberDbHelper.getReadableDatabase()) {
                String selection = "name = ?";
                ContentValues values = new ContentValues();
                // The row is kept with a prefix that uses the full-width colon, which typed member
                // names are refused for containing, so no name entered here can equal a marked
                // row's name.
                values.put("name", "del：" + deleteName);
                values.put("last_update", getCurrentDateTime());
                db.update("member", values, selection, new String[]{deleteName});
            }
            command = "del";
        } else {
            if (editingSetting) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stored under other1, other2 or other3 according to settingIndex; apply writes
                // asynchronously, so the returned "change" may arrive before the write is on disk.
                editor.putString(optionKeys[settingIndex], editText.getText().toString());
                editor.apply();
                command = "change";
            } else
            if (editingWorkName) {
                // Work and column names are not stored here; the new text is only handed back to
                // the caller in the result intent.
                resultIntent.putExtra("workName", editText.getText().toString());
                command = "changeWorkName";
            } else
            if (editingColumn) {
                resultIntent.putExtra("columnName", editText.getText().toString());
                command = "changeColumn";
            } else if (editingWord) {
                String memberName = newName;
                BookDbHelper bookDbHelper = new BookDbHelper(getApplicationContext());
                try (SQLiteDatabase db = bookDbHelper.getReadableDatabase()) {
                    // Word mode writes newName into set3 of the single book row matched by work
                    // number and character id passed in the intent.
                    String selection = "book_num = ? AND cid = ?";
                    String[] selectionArgs = {String.valueOf(workNum), characterId};
                    ContentValues values = new ContentValues();
                    values.put("set3", memberName);
                    db.update("book", values, selection, selectionArgs);
                }
                command = "change";
            } else if (!editingName) {
                final String memberName = newName;
                MemberDbHelper memberDbHelper = new MemberDbHelper(getApplicationContext());
                try (SQLiteDatabase db = memberDbHelper.getWritableDatabase()) {
                    ContentValues values = new ContentValues();
                    values.put("name", memberName);
                    values.put("last_update", getCurrentDateTime());
                    // The new member's id is not known from the insert call here, so the log entry
                    // below finds it again by name; this relies on the duplicate check in
                    // confirmInput having passed.
                    db.insert("member", "null", values);
                }
                insertLog(getMemberIdByName(newName), null, 9);
                // Only insert results carry flagKeyboard, telling the caller whether the name was
                // confirmed with a hardware Enter.
                resultIntent.putExtra("flagKeyboard", showKeyboard);
                command = "insert";
            } else {
                // Widget status is checked with the old name's id before the member row is
                // renamed, while that name still resolves.
                boolean hasWidget = hasWidget(getMemberIdByName(oldName));
                if (hasWidget) {
                    final String oldMemberName = oldName;
                    final String newMemberName = newName;
                    WidgetDbHelper widgetDbHelper = new WidgetDbHelper(getApplicationContext());
                    // Widget rows are keyed by member name, so they are moved to the new name
                    // before the member row changes.
                    try (SQLiteDatabase db = widgetDbHelper.getReadableDatabase()) {
                        String selection = "name = ?";
                        String[] selectionArgs = {oldMemberName};
                        ContentValues values = new ContentValues();
                        values.put("name", newMemberName);
                        db.update("widget", values, selection, selectionArgs);
                    }
                }
                String memberName = newName;
                MemberDbHelper memberDbHelper3 = new MemberDbHelper(getApplicationContext());
                try (SQLiteDatabase db = memberDbHelper3.getReadableDatabase()) {
                    String selection = "name = ?";
                    String[] selectionArgs = {oldName};
                    ContentValues values = new ContentValues();
                    values.put("name", memberName);
                    values.put("last_update", getCurrentDateTime());
                    db.update("member", values, selection, selectionArgs);
                }
                // The refresh is sent after both tables hold the new name, because
                // notifyWidgetUpdate finds the widget id from the name it is given.
                if (hasWidget) {
                    notifyWidgetUpdate(memberName);
                }
                // For example, renaming "Ann" to "Bea" logs "Ann → Bea" against the id now found
                // under "Bea".
                insertLog(getMemberIdByName(newName), oldName + " → " + newName, 10);
                command = "change";
            }
        }
        // The caller reads "command" to learn what happened: "del", "insert", "change",
        // "changeColumn" or "changeWorkName".
        resultIntent.putExtra("command", command);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public final void notifyWidgetUpdate(String memberName) {
        // An explicit broadcast to the widget provider with the standard update action, carrying
        // one widget id, asks that single widget to redraw.
        Intent intent = new Intent(this, CharacterWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{getWidgetId(memberName)});
        sendBroadcast(intent);
    }
}
