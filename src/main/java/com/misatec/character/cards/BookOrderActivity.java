/*
 * Lets the user reorder one page of rows from the "book" table for a single work number, then
 * writes the new order back on Back. onCreate reads the offset, page size and work number from the
 * intent and sets the theme and title. onResume fetches the page plus up to one neighbouring row
 * on each side and builds one list row per cid. The up and down buttons call swapOrder, which only
 * changes orderData and the shown names. Only onBackPressed writes orderData to the database;
 * onPause drops the arrays and finishes.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.character.BookDbHelper;
import app.character.CharacterActivity;

public class BookOrderActivity extends CharacterActivity implements View.OnTouchListener {

    /**
     * Like the other per-row arrays, these are sized pageSize + 2 by allocateArrays; buttons exist
     * only at positions of the current page, never at the neighbour rows.
     */
    public MyImageButton[] upButtons, downButtons;
    public TextView[] nameViews;
    public View touchedView;
    /**
     * bookIds[i] is the _id fetched at position i, and orderData[i] is {cid, set1, set2, set3} now
     * shown at that position; both share one index space.
     */
    public String[] bookIds;
    public String[][] orderData;
    /**
     * saving is set once by onBackPressed; it then blocks touches, swaps and a second save.
     */
    public boolean invalidIntent, saving, lightMode;
    public int offset, pageSize, currentPage, workNumber;


    @Override
    public void onBackPressed() {

        if (saving) return;
        saving = true;

        // Each fetched _id keeps its place but gets the cid and set values now shown at its
        // position, so reading back in _id ASC order yields the new order; null ids mark positions
        // with no fetched row.
        SQLiteDatabase writer = new BookDbHelper(getApplicationContext()).getReadableDatabase();
        try {
            for (int i = 0; i < bookIds.length; i++) {
                if (bookIds[i] != null) {
                    ContentValues values = new ContentValues();
                    values.put("cid", orderData[i][0]);
                    values.put("set1", orderData[i][1]);
                    values.put("set2", orderData[i][2]);
                    values.put("set3", orderData[i][3]);

                    String selection = "_id = ?";
                    String[] selectionArgs = {bookIds[i]};
                    writer.update("book", values, selection, selectionArgs);
                }
            }
        } finally {
            writer.close();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Intent intent = getIntent();
        // Both "offset" and "workNum" are required, while "listCount" falls back to 10; without
        // them onResume finishes at once and allocateArrays does nothing.
        if (!intent.hasExtra("offset") || !intent.hasExtra("workNum")) {
            invalidIntent = true;
        } else {
            offset = intent.getIntExtra("offset", 0);
            pageSize = intent.getIntExtra("listCount", 10);
            workNumber = intent.getIntExtra("workNum", 0);

            SharedPreferences pref = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
            String[] themes = getResources().getStringArray(R.array.book_themes);
            // The stored value is comma-separated: element 0 is used in portrait and element 1 in
            // landscape, and the default gives theme 0 in both.
            String valueStr = pref.getString(themes[workNumber], "0,0,false,false");

            if (valueStr == null) valueStr = "0,0,false,false";
            String[] splitStr = valueStr.split(",");

            try {
                theme = Integer.parseInt(splitStr[portrait ? 0 : 1]);

            } catch (NumberFormatException e) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(themes[workNumber]);
                editor.apply();
                theme = 0;
            }
            applyTheme(1);
        }

        setContentView(R.layout.layout_order);
        loadColors(workNumber);

        // Pages are 1-based: offset 20 with pageSize 10 gives page 3, and a pageSize of 0 avoids
        // the division and gives page 1.
        currentPage = (pageSize > 0 ? offset / pageSize : 0) + 1;
        String title = getString(R.string.order_title) + getString(R.string.order_text1).replace("#", String.valueOf(currentPage));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setTitle(title);

        setViewBackground(theme, findViewById(R.id.list_panel), 0);

        lightMode = isLightMode();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Arrays are rebuilt on each resume because onPause sets them to null.
        allocateArrays(true);

        if (invalidIntent) {
            finish();
            return;
        }

        LinearLayout linearLayout = findViewById(R.id.layout_list);
        linearLayout.removeAllViews();

        // Set the current order
        int extraRow = (offset > 0) ? 2 : 1;
        // With offset 20 and pageSize 10, skip is 19 and the limit 12, fetching the last row of
        // page 2, the ten rows of page 3 and the first row of page 4; with offset 0 it is skip 0,
        // limit 11. The "skip,count" string is SQLite's offset,count limit form.
        int skip = offset - ((offset > 0) ? 1 : 0);
        StringBuilder builder = new StringBuilder();
        SQLiteDatabase reader = new BookDbHelper(getApplicationContext()).getReadableDatabase();

        try {
            Cursor cursor = reader.query("book",
                    new String[]{"_id", "cid"},
                    "flag IS NULL AND book_num = ?",
                    new String[]{Integer.toString(workNumber)},
                    null,
                    null,
                    "_id ASC",
                    skip + "," + (pageSize + extraRow)
            );

            try {
                int idColumn = cursor.getColumnIndex("_id");
                int cidColumn = cursor.getColumnIndex("cid");
                int row = 0;

                while (cursor.moveToNext()) {
                    // The bound keeps bookIds within its pageSize + 2 slots even if more rows come
                    // back.
                    if (row < bookIds.length) bookIds[row] = cursor.getString(idColumn);
                    row++;
                    builder.append(cursor.getString(cidColumn) + ",");
                }
            } finally {
                cursor.close();
            }

        } finally {
            reader.close();
        }

        // String.split drops the trailing empty element left by the last comma.
        String[] splitData = builder.toString().split(",");

        // With no rows the built string is empty, and splitting it gives one empty element, so the
        // list stays empty.
        if (splitData.length == 0 || splitData[0].length() == 0) return;

        int index = 0;
        for (String cid : splitData) {

            String name = getMemberName(cid);

            View view = getLayoutInflater().inflate(R.layout.list_order, linearLayout, false);
            TextView pageLabelView = view.findViewById(R.id.p_count);
            String pageLabel;

            // On pages after the first, position 0 is the previous page's last row: it shows the
            // previous page number and gets no buttons.
            if (offset > 0 && index == 0) {
                pageLabel = getString(R.string.order_text1).replace("#", (currentPage - 1) + "");
                pageLabelView.setText(pageLabel);

            } else if (offset > 0 && index == pageSize + 1 || offset == 0 && index == pageSize) {
                pageLabel = getString(R.string.order_text1).replace("#", (currentPage + 1) + "");
                pageLabelView.setText(pageLabel);

            } else {
                upButtons[index] = view.findViewById(R.id.btn6);
                downButtons[index] = view.findViewById(R.id.btn7);
                upButtons[index].setVisibility(View.VISIBLE);
                downButtons[index].setVisibility(View.VISIBLE);
                upButtons[index].setOnTouchListener(this);
                downButtons[index].setOnTouchListener(this);
                setButtonAlpha(upButtons[index], true, lightMode);
                setButtonAlpha(downButtons[index], true, lightMode);
                applyImageTint(upButtons[index]);
                applyImageTint(downButtons[index]);
            }

            nameViews[index] = view.findViewById(R.id.name);
            // Names containing the "del：" marker show that marker replaced by a bracketed label.
            nameViews[index].setText(name.replace("del：", "[ " + getString(R.string.main2_title3) + " ] "));
            applyTextStyle(nameViews[index], 0);
            applyTextStyle(pageLabelView, 0);
            orderData[index][0] = cid;

            // The set columns come from a second query per cid, using only its first match; with
            // no match, orderData keeps null for them.
            SQLiteDatabase reader2 = new BookDbHelper(getApplicationContext()).getReadableDatabase();
            try {
                Cursor cursor = reader2.query("book",
                        new String[]{" * "},
                        "book_num = ? AND cid = ? AND flag ISNULL",
                        new String[]{String.valueOf(workNumber), cid},
                        null,
                        null,
                        null,
                        null
                );
                try {
                    int set1 = cursor.getColumnIndex("set1");
                    int set2 = cursor.getColumnIndex("set2");
                    int set3 = cursor.getColumnIndex("set3");

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        orderData[index][1] = cursor.getString(set1);
                        orderData[index][2] = cursor.getString(set2);
                        orderData[index][3] = cursor.getString(set3);
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                reader2.close();
            }

            linearLayout.addView(view);
            index++;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Tracks one pressed view: DOWN or MOVE records it and UP or CANCEL clears it. Returning
        // false lets the view handle the event, while returning true consumes events from a second
        // view or any event during saving. The click handler runs after ACTION_UP has cleared
        // touchedView.
        if (touchedView == null || touchedView == view) {
            if (!saving) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView = view;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (touchedView == null) touchedView = view;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchedView != null) touchedView = null;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (touchedView != null) touchedView = null;
                }
                return false;  // We don't want to break something.
            }
        }
        return true; // event disposition
    }

    public final void swapOrder(View view, boolean isUp) {

        // Ignored while a press is still tracked or once saving has started.
        if (touchedView != null || saving) return;

        // If the view is not found, pos stays 0; for an up press the guard below then returns.
        int pos = 0;
        MyImageButton[] arr = isUp ? upButtons : downButtons;

        for (int i = 0; i < arr.length; i++) {
            if (view == arr[i]) {
                pos = i;
                break;
            }
        }
        int otherPos = isUp ? pos - 1 : pos + 1;

        // Up is refused at position 0, and down when the next position holds no cid. A swap with a
        // neighbour row moves a row across a page edge: with offset 10 and pageSize 10, down at
        // position 10 swaps with position 11, the first row of page 3.
        if ((isUp ? pos == 0 : orderData[pos + 1][0] == null)) return;

        // Swap the row data
        String temp0 = orderData[otherPos][0];
        String temp1 = orderData[otherPos][1];
        String temp2 = orderData[otherPos][2];
        String temp3 = orderData[otherPos][3];

        orderData[otherPos][0] = orderData[pos][0];  // change the id
        orderData[otherPos][1] = orderData[pos][1];
        orderData[otherPos][2] = orderData[pos][2];
        orderData[otherPos][3] = orderData[pos][3];

        orderData[pos][0] = temp0;
        orderData[pos][1] = temp1;
        orderData[pos][2] = temp2;
        orderData[pos][3] = temp3;

        // Move the text
        String textStr = nameViews[otherPos].getText().toString();
        nameViews[otherPos].setText(nameViews[pos].getText().toString());
        nameViews[pos].setText(textStr);
    }

    public final void allocateArrays(boolean allocate) {
        // Skipped for an invalid intent because pageSize was never read.
        if (invalidIntent) return;
        if (allocate) {
            nameViews = new TextView[pageSize + 2];
            upButtons = new MyImageButton[pageSize + 2];
            downButtons = new MyImageButton[pageSize + 2];
            orderData = new String[pageSize + 2][4];
            bookIds = new String[pageSize + 2];
        } else {
            nameViews = null;
            upButtons = null;
            downButtons = null;
            orderData = null;
            bookIds = null;
        }
    }

    /**
     * Click handler for the up button; btn7 below is the down button.
     */
    public void btn6(View v) {
        swapOrder(v, true);
    }

    public void btn7(View v) {
        swapOrder(v, false);
    }

    @Override
    public void finish() {
        super.finish();
        // Custom enter and exit animations are used for every finish, including those from onPause
        // and onResume.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving without Back drops the reordered arrays and closes the screen, so only
        // onBackPressed writes.
        allocateArrays(false);
        finish();
    }
}
