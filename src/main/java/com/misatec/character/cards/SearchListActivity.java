/*
 * Shows the paged results of a character search and lets the user page through them, open a
 * result, or go back to the search input. onCreate turns the intent extras into a category and a
 * column index, counts the matching rows once into resultCount, and builds the header and a
 * one-entry menu. populateList then queries one page at a time with a LIMIT and fills whichever of
 * two alternating list layouts is free, animating old rows out and new rows in. Touches on the
 * rows and the header bar go through onTouch into a GestureDetector, so flings change the page or
 * reopen the search, and taps open the card screen or the menu. setBusy blocks touches to the
 * window and sets animating for each transition, and the listener on the one animation that ends
 * last clears both again.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.character.CharacterActivity;
import app.character.ColumnContract;
import app.character.MemberDbHelper;
import app.character.PremiumDbHelper;
import app.character.ViewLayoutTask;

public class SearchListActivity extends CharacterActivity implements Animation.AnimationListener, View.OnScrollChangeListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Fed only with events from btnLayout and the list rows in onTouch; its callbacks read
     * downView to tell which of the two was pressed.
     */
    public GestureDetector gestureDetector;
    /**
     * Rows of the page now on screen, indexed by position. populateList starts exit animations on
     * these before replacing them with the new rows, and an entry becomes null when a shorter page
     * leaves no row at that position.
     */
    public View[] listViews;
    /**
     * Set by toggleMenu and cleared in onAnimationEnd when it finishes; onAnimationEnd compares
     * the ending animation against these fields to know what has ended.
     */
    public Animation showAnimation;
    public Animation hideAnimation;
    /**
     * The one animation per page change that carries this activity as its listener; when it ends,
     * the outgoing layout is emptied and touch is re-enabled.
     */
    public Animation endAnimation;
    /**
     * View that owns the current touch sequence, set on ACTION_DOWN (or the first MOVE) and
     * cleared on UP or CANCEL. While it is set, touches from other views are swallowed, and menu
     * toggles and item clicks are refused.
     */
    public View touchedView;
    /**
     * Copied from touchedView in onDown, so the gesture callbacks and onClick still know where the
     * gesture started after touchedView has been cleared on ACTION_UP.
     */
    public View downView;
    public LinearLayout list1;
    public LinearLayout list2;
    public LinearLayout navLayout;
    public LinearLayout menuList;
    public SharedPreferences prefs;
    public MyImageButton[] navButtons;
    public MyLinearLayout btnLayout;
    public MyScrollView listScroll;
    public MyScrollView menuScroll;
    public CheckBox wildcardCheck;
    public TextView counterCurrent;
    public TextView counterMax;
    public MyFrameLayout upperSpace;
    public String characterId;
    /**
     * Character id of the tapped row, kept for openCardScreen, which may run later from
     * onAnimationEnd after the menu has closed.
     */
    public String selectedId;
    public String searchWord;
    /**
     * Set when the "count" extra is missing, cannot be parsed or is negative; onResume then closes
     * the screen.
     */
    public boolean finishOnResume;
    public boolean landscape;
    public boolean animating;
    /**
     * True when the search word is empty, and also set once a search finds nothing. It decides
     * whether a tap on the header bar relaunches with the other match mode or returns to the
     * search input.
     */
    public boolean noSearchWord;
    public boolean wildcardSearch;
    /**
     * Chooses which of list1 and list2 receives the next page; pageMode 2 and 3 flip it.
     */
    public boolean swappedList;
    public boolean lightMode;
    /**
     * Set by onScrollChange when a fling reaches the bottom of the menu, so that a later scroll
     * back to the top closes it. It is cleared whenever that close happens.
     */
    public boolean menuAtBottom;
    /**
     * -1 means none; any other value makes handleItemClick and the row markers check for a book
     * entry under this number.
     */
    public int workNum;
    /**
     * -1 when idle. btnSave sets 0, so that the end of the menu's hide animation opens the card
     * screen instead of only releasing the busy state.
     */
    public int pendingAction;
    public int tab;
    /**
     * -1 searches the name column, 0 to 2 pick a member column group, and 3 the premium table;
     * together with index it selects the single column that is searched.
     */
    public int category;
    public int index;
    public int scrollThreshold;
    /**
     * Number of result rows skipped before the current page; changePage only ever sets it to 0 or
     * moves it by whole pageSize steps.
     */
    public int pageOffset;
    /**
     * Counted once in onCreate. populateList and changePage derive the page count and the last
     * offset from it, and it is not counted again when the page changes.
     */
    public int resultCount;
    public int margin;
    public int pageCount;
    public int pageSize;
    public int itemWidth;

    /**
     * Turns the intent into the search mode, column and word, labels the header, counts matching
     * rows into resultCount, and prepares the menu and gesture handling. populateList is not
     * called here directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touch stays blocked until some later setBusy(false), which comes from an animation end
        // or an empty page.
        setBusy(true);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        characterId = intent.getStringExtra("cId");
        workNum = intent.getIntExtra("workNum", -1);
        wildcardSearch = intent.getBooleanExtra("flag", false);
        searchWord = intent.getStringExtra("word");
        tab = intent.getIntExtra("tab", 0);
        theme = intent.getIntExtra("theme", 0);

        // "count" carries a column index in which the premium columns follow the tab's own
        // columns. With tab -1 the index only has to be non-negative, and the name column is
        // searched. For tabs 0 to 2, an index at or past columnCounts[tab] is rebased onto the
        // premium list: if columnCounts[tab] were 10, count "12" would become premium index 2 with
        // category 3. Tabs 3 and up search their own category.
        String str = intent.getStringExtra("count");
        if (str != null) {
            try {
                index = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index >= 0) {
                if (tab == -1) {
                    category = -1;
                } else if (tab < 3) {
                    if (index >= columnCounts[tab]) {
                        index -= columnCounts[tab];
                        category = 3;
                    } else {
                        category = tab;
                    }
                } else {
                    category = tab;
                }
                applyTheme(1);
            } else {
                finishOnResume = true;
            }
        } else {
            finishOnResume = true;
        }

        setContentView(R.layout.layout_search_list);
        wildcardCheck = findViewById(R.id.check);
        btnLayout = findViewById(R.id.layout_btn);
        list1 = findViewById(R.id.layout_list1);
        list2 = findViewById(R.id.layout_list2);
        navLayout = findViewById(R.id.layout_nav);
        menuList = findViewById(R.id.list_menu);
        listScroll = findViewById(R.id.scroll_list);
        menuScroll = findViewById(R.id.scroll_menu);
        counterCurrent = findViewById(R.id.tv_counter_current);
        counterMax = findViewById(R.id.tv_counter_max);
        upperSpace = findViewById(R.id.upper_space);

        MyImageButton firstBtn = findViewById(R.id.btn_first);
        MyImageButton backBtn = findViewById(R.id.btn_back);
        MyImageButton nextBtn = findViewById(R.id.btn_next);
        MyImageButton lastBtn = findViewById(R.id.btn_last);
        TextView column = findViewById(R.id.tv_column);
        TextView word = findViewById(R.id.tv_search_word);
        // Positions matter: 0 to 3 are first, back, next and last, and onKeyDown, onFling,
        // populateList and changePage address the buttons by position.
        navButtons = new MyImageButton[]{firstBtn, backBtn, nextBtn, lastBtn};

        for (MyImageButton button : navButtons) {
            applyImageTint(button);
        }

        noSearchWord = searchWord.length() == 0;

        // Hidden otherwise, so wildcardCheck.isShown() in populateList also tells whether a word
        // was given.
        if (!noSearchWord) {
            wildcardCheck.setVisibility(View.VISIBLE);
            wildcardCheck.setChecked(wildcardSearch);
        }

        // Every touch source reports to the same onTouch, which keeps one owner per touch
        // sequence. btnLayout also gets onClick for clicks that did not pass through the gesture
        // detector.
        for (MyImageButton myImageButton : navButtons) {
            myImageButton.setOnTouchListener(this);
        }

        btnLayout.setOnClickListener(this);
        btnLayout.setOnTouchListener(this);
        listScroll.setOnTouchListener(this);
        menuScroll.setOnTouchListener(this);
        menuScroll.setOnScrollChangeListener(this);
        upperSpace.setOnTouchListener(this);
        // Appended to the title when there is no search word, so the title then carries no mode
        // label.
        String field = "";

        int[] categories = new int[]{R.array.base, R.array.relationShip, R.array.other, R.array.premium};
        String col;
        if (category == -1) {
            col = getString(R.string.edit_text1);
        } else {
            // Entries from index 11 of the category-2 array can be renamed: the keys other1 to
            // other3 hold custom names, and an empty or missing value falls back to array entries
            // 11 to 13. For example, index 12 shows the other2 name.
            if (category == 2 && index >= 11) {
                String[] keys = new String[]{"other1", "other2", "other3"};
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    String value = prefs.getString(key, "");
                    if (value == null) {
                        keys[i] = getResources().getStringArray(categories[category])[i + 11];
                    } else {
                        if (value.isEmpty()) {
                            keys[i] = getResources().getStringArray(categories[category])[i + 11];
                        } else {
                            keys[i] = value;
                        }
                    }
                }
                col = keys[index - 11];
            } else {
                if (category == 3) {
                    // Premium column labels live in preferences, keyed by the premium array entry;
                    // an unset label shows as empty.
                    col = prefs.getString(getResources().getStringArray(R.array.premium)[index], "");
                } else {
                    col = getResources().getStringArray(categories[category])[index];
                }
            }
        }

        setViewBackground(theme, findViewById(R.id.layout_wrap), 0);
        applyTextStyle(counterCurrent, 0);
        applyTextStyle(findViewById(R.id.tv_counter_slash), 0);
        applyTextStyle(counterMax, 0);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setTitle(getString(R.string.search_title1) + (!noSearchWord ? " ( " + getString(wildcardSearch ? R.string.search_text1 : R.string.search_list_text1) + " )" : field));
        }

        // The count uses the same table, column, match operator and exclusion as the page query in
        // populateList, so pageCount agrees with the rows that pages can return. Wildcard mode
        // wraps the word in % for a contains-match with LIKE; otherwise the column must equal the
        // word.
        if (category == -1) {
            String selection = "name" + (wildcardSearch ? " LIKE " : " = ") + "? AND name NOT LIKE ?";

            // Member rows whose name contains "del" followed by a fullwidth colon are left out
            // here and in every member query below.
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "%del\uff1a%"};
            MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("member", new String[]{"_id"},
                    selection, selectionArgs, null, null, null, null);
            try {
                resultCount = cursor.getCount();
            } finally {
                cursor.close();
            }
            database.close();
        } else if (category == 3) {
            String[] columns_ = ColumnContract.premiumColumns;

            String selection = columns_[index] + (wildcardSearch ? " LIKE " : " = ") + " ? AND id NOT LIKE ?";

            // Premium rows whose id starts with x are left out, here and in the page query.
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "x%"};
            PremiumDbHelper dbHelper = new PremiumDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("premium", new String[]{"_id"},
                    selection, selectionArgs, null, null, null, null);
            try {
                resultCount = cursor.getCount();
            } finally {
                cursor.close();
            }
            database.close();
        } else {
            String[][] columns_ = new String[][]{ColumnContract.memberColumns,
                    ColumnContract.relationColumns, ColumnContract.profileColumns};

            // The column name is chosen by category and index and concatenated into the SQL, while
            // the word is bound as an argument; index must therefore stay inside the chosen
            // contract array.
            String selection = columns_[category][index] + (wildcardSearch ? " LIKE " : " = ") + "? AND name NOT LIKE ?";
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "%del\uff1a%"};

            MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("member", new String[]{"_id"},
                    selection, selectionArgs, null, null, null, null);
            try {
                resultCount = cursor.getCount();
            } finally {
                cursor.close();
            }
            database.close();
        }
        column.setText(col);
        word.setText(noSearchWord ? getString(R.string.search_list_text4) : getString(R.string.search_list_text3).replace("*", this.searchWord));
        applyTextStyle(column, 0);
        applyTextStyle(word, 0);
        if (workNum > -1) {
            loadColors(workNum);
        }
        // The menu holds a single entry built from unit_menu: two messages are hidden, cancel is
        // made invisible so the layout keeps its space, and the save button is relabelled as next.
        View menuView = getLayoutInflater().inflate(R.layout.unit_menu, menuList, false);
        menuView.findViewById(R.id.tv_message1).setVisibility(View.GONE);
        menuView.findViewById(R.id.tv_message2).setVisibility(View.GONE);
        TextView menuTextView = menuView.findViewById(R.id.tv_message3);
        menuTextView.setText(R.string.link_text1);
        applyTextStyle(menuTextView, 0);
        menuView.findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
        MyTextButton btn = menuView.findViewById(R.id.btn_save);
        btn.setText(R.string.btn_next);
        menuList.addView(menuView);
        // Starts with no pending action, so onAnimationEnd takes its normal path.
        pendingAction = -1;
        gestureDetector = new GestureDetector(this, this);
        margin = (int) getResources().getDimension(R.dimen.margin_activity);
        // Row width is one screen dimension, chosen by orientation, minus a margin on each side;
        // populateList applies it to every row.
        itemWidth = getScreenSize()[landscape ? 0 : 1] - margin * 2;
        // Posted, so the task runs on the UI thread after onCreate returns rather than inside it.
        list1.post(new ViewLayoutTask(this, 0));
        lightMode = isLightMode();
    }

    /**
     * Keyboard paging: A goes back one page and D forward one; with Ctrl held they jump to the
     * first or last page. changePage ignores the key when the target button is disabled or an
     * animation is running, and the event still goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MyImageButton button;
        if (keyCode == KeyEvent.KEYCODE_A) {
            button = event.isCtrlPressed() ? navButtons[0] : navButtons[1];
            changePage(button);
        } else if (keyCode == KeyEvent.KEYCODE_D) {
            button = event.isCtrlPressed() ? navButtons[3] : navButtons[2];
            changePage(button);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes at once when onCreate found no usable column index, so no result page is shown.
        if (finishOnResume) {
            finish();
        }
    }

    /**
     * The saved word and mode replace the intent values only after onCreate has already counted
     * resultCount with the intent values.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        syncSearchState(savedInstanceState, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outInstState) {
        syncSearchState(outInstState, true);
        super.onSaveInstanceState(outInstState);
    }

    public void btnBack(View view) {
        changePage(view);
    }

    public void btnCancel(View view) {
    }

    public void btnFirst(View view) {
        changePage(view);
    }

    public void btnLast(View view) {
        changePage(view);
    }

    public void btnMenuClose(View view) {
        menuAtBottom = false;
        toggleMenu(false);
    }

    public void btnNext(View view) {
        changePage(view);
    }

    public void btnSave(View view) {
        pendingAction = 0;
        toggleMenu(false);
    }

    /**
     * Every way of leaving plays this exit transition; callers that want a different one call
     * overridePendingTransition again after finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.retention, R.anim.activity_exit);
    }

    /**
     * Runs from gestureDetector inside onTouch after touchedView has been set for ACTION_DOWN, so
     * downView names the header bar or the row being pressed. Returning true lets the detector go
     * on to report taps and flings.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        downView = touchedView;
        return true;
    }

    /**
     * On the header bar, an upward fling faster than 2000 px per second returns to the search
     * input. On a row, a horizontal fling faster than 1000 px per second changes the page:
     * leftward (negative velocity) goes to the next page and rightward to the previous one. Slower
     * flings do nothing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (downView == btnLayout) {
            if (velocityY < -2000) {
                openSearchInput();
            }
        } else {
            MyImageButton button;
            if (velocityX < -1000) {
                button = navButtons[2];
            } else if (velocityX > 1000) {
                button = navButtons[1];
            } else return true;

            changePage(button);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * On a row, the tap reaches handleItemClick after onTouch has already cleared touchedView for
     * ACTION_UP, which that method requires.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (downView == btnLayout) {
            if (!noSearchWord) {
                // Tapping the bar relaunches this screen with the wildcard mode inverted from the
                // check box. A premium index is given back its columnCounts[tab] offset and the
                // tab stays, so a premium column stays premium and the card opens on its tab.
                Intent intent = new Intent(this, SearchListActivity.class);
                intent.putExtra("count", String.valueOf(category == 3 ? index + columnCounts[tab] : index)).putExtra("flag", !wildcardCheck.isChecked())
                        .putExtra("theme", theme).putExtra("word", searchWord).putExtra("cId", characterId)
                        .putExtra("workNum", workNum).putExtra("tab", tab);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_enter, R.anim.retention);
            } else {
                openSearchInput();
            }
        } else {
            handleItemClick(downView);
        }
        return true;
    }

    /**
     * Taps that went through the gesture detector leave downView set and are handled in
     * onSingleTapUp; here they only clear downView, so the same tap is not acted on twice. A click
     * with no preceding onDown is handled here instead.
     */
    @Override
    public void onClick(View v) {
        if (downView == null) {
            if (v == btnLayout) {
                openSearchInput();
            } else {
                handleItemClick(v);
            }
        } else {
            downView = null;
        }
    }

    /**
     * Returns false, so the views keep their own scrolling and click handling. This method only
     * tracks which view owns the touch, settles the menu on release and forwards events to the
     * gesture detector.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // While one view owns the touch sequence, events from any other view are consumed and
        // ignored, and nothing is handled during animations.
        if (touchedView != null && touchedView != v) {
            return true;
        }
        if (animating) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps the parent from taking over the gesture from upperSpace until the finger is
            // released.
            if (v == upperSpace) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            touchedView = v;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchedView == null) {
                touchedView = v;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (touchedView != null) {
                // On release of the menu scroll, the menu closes if it is already at its top.
                // Otherwise the scroll position is compared with scrollThreshold and task 1 or
                // task 2 is posted, task 2 only while the menu can still scroll down.
                if (touchedView == menuScroll) {
                    int top = menuScroll.getScrollY();
                    if (!menuScroll.canScrollVertically(-1)) {
                        menuAtBottom = false;
                        touchedView = null;
                        toggleMenu(false);
                        return true;
                    } else {
                        int threshold = scrollThreshold;
                        if (top < threshold) {
                            menuScroll.post(new ViewLayoutTask(this, 1));
                        } else if (top > threshold) {
                            if (menuScroll.canScrollVertically(1))
                                menuScroll.post(new ViewLayoutTask(this, 2));
                        }
                    }
                }
                if (v == upperSpace) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                touchedView = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (touchedView != null) {
                touchedView = null;
            }
        }
        // Only the header bar and the page rows feed the gesture detector, so tap and fling
        // callbacks never fire for the menu, the nav buttons or upperSpace.
        if (v == btnLayout) {
            gestureDetector.onTouchEvent(event);
        }
        for (View v1 : listViews) {
            if (v == v1) {
                gestureDetector.onTouchEvent(event);
            }
        }
        return false;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // While pendingAction is set, the next listened animation to end (the menu's hide
        // animation after btnSave) completes the action. Value 0 opens the card screen without the
        // workNum extra and closes this one; any other value only releases the busy state.
        if (pendingAction > -1) {
            hideAnimation = null;
            menuScroll.setVisibility(View.INVISIBLE);
            if (pendingAction == 0) {
                openCardScreen(false);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.retention);

            } else {
                setBusy(false);
            }
            pendingAction = -1;
        } else {
            // Otherwise the ending animation is matched to the field that started it, that field
            // is cleared, and touch is re-enabled.
            if (animation == showAnimation) {
                showAnimation = null;
                setBusy(false);
            } else if (animation == hideAnimation) {
                hideAnimation = null;
                menuScroll.scrollTo(0, 0);
                menuScroll.setVisibility(View.INVISIBLE);
                setBusy(false);
            } else if (animation == endAnimation) {
                endAnimation = null;
                (swappedList ? list2 : list1).removeAllViews();
                setBusy(false);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Reacts only to scrolling that happens with no finger down, such as a fling: reaching the
     * bottom arms menuAtBottom, and reaching the top afterwards closes the menu. Releases during a
     * touch are handled in onTouch instead.
     */
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (touchedView != null) return;
        if (!v.canScrollVertically(1)) {
            if (!menuAtBottom) {
                menuAtBottom = true;
            }
        }
        if (!v.canScrollVertically(-1)) {
            if (menuAtBottom) {
                menuAtBottom = false;
                toggleMenu(false);
            }
        }
    }

    /**
     * Reads the character id from the row's cId text, so the empty-result row, which has no such
     * view, and rows with an empty id are ignored. With a workNum and no book entry for that
     * character, the menu opens and selectedId waits for btnSave; otherwise the card opens at
     * once.
     */
    public final void handleItemClick(View v) {
        if (touchedView == null && !animating && v != null) {
            TextView textView = v.findViewById(R.id.cId);
            if (textView == null) return;
            String id = textView.getText().toString();
            if (id.length() == 0) return;
            boolean hasBook = hasBookEntry(id, workNum);
            selectedId = id;
            if (workNum > -1 && !hasBook) {
                toggleMenu(true);
            } else {
                setBusy(true);
                openCardScreen(hasBook);
            }
        }
    }

    /**
     * The workNum extra is passed only when a book entry exists, and tab -1 (the name search) is
     * sent as 0.
     */
    public final void openCardScreen(boolean hasBook) {
        Intent intent = new Intent(this, CharacterReadActivity.class);
        if (workNum > -1 && hasBook) intent.putExtra("workNum", workNum);
        intent.putExtra("cId", selectedId).putExtra("tab", Math.max(tab, 0));
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.retention);
    }

    /**
     * Refused while a touch is in progress or an animation runs. The shadow animation carries the
     * listener, so its end releases the busy state, while the panel animation runs alongside
     * without one. Opening scrolls the menu to its bottom, so onScrollChange can close it once it
     * is scrolled back to the top.
     */
    public final void toggleMenu(boolean open) {
        if (touchedView != null || animating) return;
        setBusy(true);
        if (open) menuScroll.setVisibility(View.VISIBLE);
        int resource;
        if (open) {
            showAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
            showAnimation.setAnimationListener(this);
            findViewById(R.id.menu_shadow).startAnimation(showAnimation);
            menuScroll.scrollTo(0, menuScroll.getBottom());
            resource = R.anim.menu_in;
        } else {
            hideAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
            hideAnimation.setAnimationListener(this);
            findViewById(R.id.menu_shadow).startAnimation(hideAnimation);
            resource = R.anim.menu_out;
        }
        Animation animation = AnimationUtils.loadAnimation(this, resource);
        findViewById(R.id.menu_panel).startAnimation(animation);

        // While the menu is open, focus is taken from the list, the rows and the nav buttons, so
        // key navigation cannot reach the views behind it; closing the menu restores it.
        listScroll.setFocusable(!open);
        for (View v : listViews) {
            if (v != null) v.setFocusable(!open);
        }
        for (MyImageButton button : navButtons) {
            button.setFocusable(!open);
        }
    }

    /**
     * Leaves for the search input with the character, tab and workNum; the current word and mode
     * are not passed on.
     */
    public final void openSearchInput() {
        if (animating) return;
        setBusy(true);
        Intent intent = new Intent(this, SearchInputActivity.class);
        intent.putExtra("cId", characterId).putExtra("tab", tab).putExtra("workNum", workNum);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * pageMode chooses the entry and exit animations and their delays. changePage uses 2 for next
     * and last and 3 for first and back; 5 places rows with no animation, 0 and 4 use longer entry
     * delays, and any other value slides rows in forward with no delay.
     */
    public final void populateList(int pageMode) {
        int currentPage;
        boolean enableFirstAndBack = false;
        boolean enableLastAndNext = false;
        // Example: resultCount 23 with pageSize 10 gives 2 + 1 = 3 pages. pageOffset 10 is page 2,
        // where all four buttons are enabled, and pageOffset 20 is page 3, where only first and
        // back are. With 10 or fewer results there is one page and every button is disabled.
        if (resultCount != 0 && resultCount > pageSize) {
            pageCount = resultCount / pageSize + (resultCount % pageSize != 0 ? 1 : 0);
            currentPage = (pageOffset / pageSize) + 1;
            if (currentPage == 1) {
                enableLastAndNext = true;
            } else if (currentPage == pageCount) {
                enableFirstAndBack = true;
            } else {
                enableFirstAndBack = true;
                enableLastAndNext = true;
            }
        } else {
            pageCount = 1;
            currentPage = 1;
        }
        navButtons[0].setEnabled(enableFirstAndBack);
        navButtons[1].setEnabled(enableFirstAndBack);
        navButtons[2].setEnabled(enableLastAndNext);
        navButtons[3].setEnabled(enableLastAndNext);

        for (MyImageButton button : navButtons) {
            setButtonAlpha(button, button.isEnabled(), lightMode);
        }
        counterMax.setText(String.valueOf(pageCount));
        counterCurrent.setText(String.valueOf(currentPage));
        // With a single page the nav bar is hidden, fading out after 500 ms; the isShown() check
        // keeps it from animating a second time.
        if (pageCount == 1 && navLayout.isShown()) {
            navLayout.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.nav_out);
            animation.setStartOffset(500);
            navLayout.startAnimation(animation);
        }
        int offset;
        // The two list layouts alternate. pageMode 2 and 3 swap them, and the incoming page is built
        // into the layout picked below. The other layout keeps the outgoing rows so their exit
        // animation can play, and onAnimationEnd empties it once endAnimation finishes.
        if (pageMode == 3 || pageMode == 2) {
            swappedList = !swappedList;
        }
        (swappedList ? list2 : list1).setVisibility(View.VISIBLE);
        String[][] columns = new String[][]{ColumnContract.memberColumns, ColumnContract.relationColumns,
                ColumnContract.profileColumns, ColumnContract.premiumColumns};
        LinearLayout layout = swappedList ? list1 : list2;
        layout.removeAllViews();
        String[] arr = {};
        // Each branch repeats the count query from onCreate with an ORDER BY and a LIMIT of
        // "offset,pageSize", which SQLite reads as skip offset rows and return at most pageSize.
        // pageOffset 20 with pageSize 10 returns results 21 to 30. Member results come in
        // ascending _id order, premium results in descending numeric id order.
        if (category == -1) {
            offset = pageOffset;
            String selection = "name" + (wildcardSearch ? " LIKE " : " = ") + "? AND name NOT LIKE ?";
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "%del\uff1a%"};
            MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("member", new String[]{"_id"}, selection, selectionArgs, null, null, "_id ASC", offset + "," + pageSize);

            try {
                int idColumn = cursor.getColumnIndex("_id");
                // Ids are joined with commas and split back. split drops the trailing empty piece,
                // and no rows gives a single empty string, which the check after the query treats
                // as no results.
                StringBuilder s = new StringBuilder();
                while (cursor.moveToNext()) {
                    s.append(cursor.getString(idColumn) + ",");
                }
                arr = s.toString().split(",");
            } finally {
                if (cursor != null) cursor.close();
            }
            database.close();
        } else if (category == 3) {
            offset = pageOffset;
            String[] columns_ = ColumnContract.premiumColumns;
            String selection = columns_[index] + (wildcardSearch ? " LIKE " : " = ") + "? AND id NOT LIKE ?";
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "x%"};
            PremiumDbHelper dbHelper = new PremiumDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("premium", new String[]{"id"}, selection, selectionArgs, null, null, "CAST(id AS INTEGER) DESC", offset + "," + pageSize);

            try {
                int idColumn = cursor.getColumnIndex("id");
                StringBuilder s = new StringBuilder();
                while (cursor.moveToNext()) {
                    s.append(cursor.getString(idColumn) + ",");
                }
                arr = s.toString().split(",");
            } finally {
                if (cursor != null) cursor.close();
            }
            database.close();
        } else {
            offset = pageOffset;
            String[][] columns_ = new String[][]{ColumnContract.memberColumns,
                    ColumnContract.relationColumns, ColumnContract.profileColumns};
            String selection = columns_[category][index] + (wildcardSearch ? " LIKE " : " = ") + "? AND name NOT LIKE ?";
            String[] selectionArgs = {wildcardSearch ? "%" + searchWord + "%" : searchWord, "%del\uff1a%"};
            MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("member", new String[]{"_id"}, selection, selectionArgs, null, null, "_id ASC", offset + "," + pageSize);

            try {
                int idColumn = cursor.getColumnIndex("_id");
                StringBuilder s = new StringBuilder();
                while (cursor.moveToNext()) {
                    s.append(cursor.getString(idColumn) + ",");
                }
                arr = s.toString().split(",");
            } finally {
                if (cursor != null) cursor.close();
            }
            database.close();
        }

        // An empty page shows a message row and hides the mode check box, marking noSearchWord so
        // that a header tap goes back to the search input. Touch is released here because no
        // listened animation runs.
        if (arr.length == 0 || arr[0].length() == 0) {
            View view = getLayoutInflater().inflate(R.layout.unit_list_empty, layout, false);
            TextView text = view.findViewById(R.id.message);
            text.setText(R.string.search_list_text2);
            applyTextStyle(text, 0);
            if (wildcardCheck.isShown()) {
                wildcardCheck.setVisibility(View.GONE);
                noSearchWord = true;
            }
            layout.addView(view);
            setBusy(false);
        } else {
            int i = 0;
            int delay;
            for (String s : arr) {
                View view = getLayoutInflater().inflate(R.layout.list_card, layout, false);
                TextView charView = view.findViewById(R.id.cId);
                charView.setText(s);
                TextView nameView = view.findViewById(R.id.name);
                nameView.setText(getMemberName(s));
                String last;
                // In a wildcard search on a column, the row's second line shows that id's value in
                // the searched column. The name search and exact searches show
                // getMemberLastUpdate(s) instead.
                if (wildcardSearch && category != -1) {
                    SQLiteDatabase database;
                    Cursor cursor;
                    if (category == 3) {
                        last = "";
                        PremiumDbHelper dbHelper = new PremiumDbHelper(getApplicationContext());
                        database = dbHelper.getReadableDatabase();
                        cursor = database.query("premium", new String[]{columns[category][index]}, "id  = ? ", new String[]{s}, null, null, null, null);
                        try {
                            int columnIndex = cursor.getColumnIndex(columns[category][index]);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                last = cursor.getString(columnIndex);
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    } else {
                        last = "";
                        MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
                        database = dbHelper.getReadableDatabase();
                        cursor = database.query("member", new String[]{columns[category][index]}, "_id = ? AND name NOT LIKE ?", new String[]{s, "%del\uff1a%"}, null, null, null, null);
                        try {
                            int columnIndex = cursor.getColumnIndex(columns[category][index]);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                last = cursor.getString(columnIndex);
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    }
                    database.close();
                } else {
                    last = getMemberLastUpdate(s);
                }
                boolean hasBook = workNum > -1 && hasBookEntry(s, workNum);
                TextView dateView = view.findViewById(R.id.date);
                dateView.setText(last);
                applyTextStyle(dateView, 1);
                applyTextStyle(nameView, 0);
                FrameLayout marker1 = view.findViewById(R.id.marker1);
                FrameLayout marker2 = view.findViewById(R.id.marker2);
                // Both markers take the getBookSet1 tint only when the character has a book entry
                // under workNum; otherwise any tint is cleared.
                if (hasBook) {
                    setLayoutTint(getBookSet1(workNum, s), marker1);
                    setLayoutTint(getBookSet1(workNum, s), marker2);
                } else {
                    marker1.setBackgroundTintList(null);
                    marker2.setBackgroundTintList(null);
                }
                if (i < pageSize) {
                    view.setOnClickListener(this);
                    view.setOnTouchListener(this);
                }
                // The name and date fields are sized to leave a margin on each side of the row.
                view.setMinimumWidth(itemWidth);
                nameView.setMaxWidth(itemWidth - margin * 2);
                dateView.setWidth(itemWidth - margin * 2);
                layout.addView(view);
                // pageMode 5 only places the rows and records them in listViews, with no entry
                // animation and no endAnimation.
                if (pageMode == 5) {
                    listViews[i] = view;
                    ++i;
                    continue;
                }

                int resource;
                // In pageMode 4 only the last row gets the slide-in, the others use retention, and
                // all of them start after 750 ms.
                if (pageMode == 4) {
                    if (i != arr.length - 1) {
                        resource = R.anim.retention;
                    } else {
                        resource = landscape ? R.anim.list_next_in_land : R.anim.list_next_in;
                    }
                } else if (pageMode == 3) {
                    resource = landscape ? R.anim.list_back_in_land : R.anim.list_back_in;
                } else {
                    resource = landscape ? R.anim.list_next_in_land : R.anim.list_next_in;
                }
                // Entry delays stagger rows by 100 ms each. With pageMode 0, row 2 starts at 750 + 200
                // = 950 ms; with pageMode 2 and 3 it starts at 100 + 200 = 300 ms.
                switch (pageMode) {
                    case 0:
                        delay = 750 + ((i) * 100);
                        break;
                    case 2:
                    case 3:
                        delay = 100 + ((i) * 100);
                        break;
                    case 4:
                        delay = 750;
                        break;
                    default:
                        delay = 0;
                }
                Animation animation = AnimationUtils.loadAnimation(this, resource);
                animation.setStartOffset(delay);

                // Outgoing rows leave in the same direction as the new page and in the same 100 ms
                // steps, so each replacement enters 100 ms after its old row starts leaving.
                if (pageMode == 2 || pageMode == 3) {
                    int exitResource = pageMode == 2 ? (landscape ? R.anim.list_next_out_land : R.anim.list_next_out) :
                            (landscape ? R.anim.list_back_out_land : R.anim.list_back_out);
                    Animation exitAnimation = AnimationUtils.loadAnimation(this, exitResource);
                    delay = 100 * i;
                    exitAnimation.setStartOffset(delay);

                    if (listViews[i] != null) {
                        listViews[i].startAnimation(exitAnimation);
                    }
                }
                // Exactly one animation gets the listener, so the busy state is released once,
                // after everything has moved. For pageMode 0, 3 and 4 that is the last incoming row.
                // For pageMode 2 it is the last incoming row only when the new page is full; otherwise
                // it is the last leftover outgoing row, picked in the loop below.
                if ((pageMode == 3 || pageMode == 0 || pageMode == 4 ? i == arr.length - 1 : pageMode == 2 && i == arr.length - 1 && arr.length == pageSize)) {
                    animation.setAnimationListener(this);
                    endAnimation = animation;
                }
                view.startAnimation(animation);
                // Example: moving from a full page of 10 to a last page of 3, rows 3 to 9 of the
                // old page exit at 300 to 900 ms, row 9's animation carries the listener, and
                // those slots are set to null.
                if (pageMode == 2 && i == arr.length - 1 && arr.length != pageSize) {
                    int count = i + 1;
                    while (count < pageSize) {
                        delay = 100 * count;
                        Animation exitAnimation = AnimationUtils.loadAnimation(this, landscape ? R.anim.list_next_out_land : R.anim.list_next_out);
                        exitAnimation.setStartOffset(delay);
                        if (count == pageSize - 1) {
                            exitAnimation.setAnimationListener(this);
                            endAnimation = exitAnimation;
                        }
                        listViews[count].startAnimation(exitAnimation);
                        listViews[count] = null;
                        ++count;
                    }
                }
                listViews[i] = view;
                ++i;
            }
            // リストのスクロールビューにフォーカスがある場合は先頭の項目にフォーカスを移す
            View v = getCurrentFocus();
            if (v != null && v == listScroll) {
                layout.getChildAt(0).requestFocus();
            }
        }
    }

    /**
     * Key and fling paging call this directly, so the check on the disabled button is what stops
     * paging past either end.
     */
    public final void changePage(View view) {
        if (animating) return;
        for (ImageButton button : navButtons) {
            if (button == view && !button.isEnabled()) {
                return;
            }
        }
        setBusy(true);
        if (view == navButtons[0]) {
            pageOffset = 0;
        } else if (view == navButtons[1]) {
            pageOffset -= pageSize;
        } else if (view == navButtons[2]) {
            pageOffset += pageSize;
        } else if (view == navButtons[3]) {
            // Last page offset: 23 results with pageSize 10 gives 2 − 0 = 2, so offset 20; exactly
            // 20 results gives 2 − 1 = 1, so offset 10, and the last page is never empty.
            int i = resultCount / pageSize - (resultCount % pageSize == 0 ? 1 : 0);
            pageOffset = i * pageSize;
        } else return;

        populateList(view == navButtons[0] || view == navButtons[1] ? 3 : 2);
    }

    /**
     * FLAG_NOT_TOUCHABLE drops all touch input to the window, and animating mirrors it for the
     * guards in onTouch, toggleMenu, changePage and the others. Each setBusy(true) must be
     * followed by setBusy(false) from an animation end or an empty page, or by leaving the screen.
     */
    public final void setBusy(boolean busy) {
        Window window = getWindow();
        if (busy) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        animating = busy;
    }

    /**
     * Saves or restores the search word and the wildcard flag under fixed bundle keys; save is
     * true when called from onSaveInstanceState and false from onRestoreInstanceState.
     */
    public final void syncSearchState(Bundle bundle, boolean save) {
        if (save) {
            bundle.putString("search_word", this.searchWord);
            bundle.putBoolean("flag_search", this.wildcardSearch);
        } else {
            this.searchWord = bundle.getString("search_word");
            this.wildcardSearch = bundle.getBoolean("flag_search");
        }
    }
}
