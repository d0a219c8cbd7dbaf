/*
 * Shows an ordered list of entries, passed as the listData and lineData extras, for list 1 or list
 * 2 of a page whose sizes come in measureData. Preferences are keyed by list and orientation.
 * onCreate validates the extras, builds the label table that listData values index into, trims
 * list 2 to the available space, then sets the title and rows. Tapping a row opens
 * CheckDialogActivity for that row; pendingReturn keeps onPause from saving and finishing while
 * the dialog is up, and onResume clears it and re-enables touch. Any other pause writes the arrays
 * as comma-terminated strings and finishes.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user reorder and review resume entries for list 1 (top) or 2 (bottom), and saves the result when
 * the screen is left.
 */
public class ResumeSettingsActivity extends CharacterActivity implements View.OnTouchListener, View.OnClickListener {

        /**
         * Default value for the themeColor preference.
         */
        public final static int DEFAULT_FLAG = 0;

        /**
         * Label table: index 0 is widget_works_text1, followed by the base, relationShip, other
         * and premium strings in that order; listData values are indexes into it.
         */
        public ArrayList<String> labels;
        public String[] lineNames;
        /**
         * clickedIndex is the zero-based row last tapped and starts at 0; total is the summed line
         * size for list 2, set by trimLines.
         */
        public int listNumber, itemsPerPage, total, clickedIndex;
        /**
         * pendingReturn is true while the dialog launched by onClick is open.
         */
        public boolean portrait, invalidData, pendingReturn, busy;
        public View touchedView;
        public SharedPreferences prefs;
        /**
         * measureData holds the capacities of list 1 and list 2 at indexes 0 and 1, the list 1
         * item size at index 2, and from index 3 one size per line type, read as measureData[type
         * + 3]; lineData pairs each listData entry with a line type.
         */
        public int[] measureData, listData, lineData;
        public LinearLayout listLayout;
        public MyScrollView scrollView;
        /**
         * Registered in a field initializer, before the activity starts, as the activity result
         * API requires; results go to an ActivityResultDispatcher built with this activity and 2.
         */
        public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultDispatcher(this, 2)
        );

        @Override
        public void onClick(View v) {
                if (!busy) {
                        // Touch stays blocked until onResume runs after the dialog closes.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        busy = true;
                        clickedIndex = listLayout.indexOfChild(v);
                        // Set before launching so the onPause that follows neither saves nor
                        // finishes this screen.
                        pendingReturn = true;
                        Intent intent = new Intent(this, CheckDialogActivity.class);
                        intent.putExtra("dialogMode", 15);
                        // The dialog gets a one-based list,row pair: the third row of list 2 gives
                        // 2,3.
                        intent.putExtra("prefs", (listNumber == 1 ? 1 : 2) + "," + (clickedIndex + 1));
                        resultLauncher.launch(intent);
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                Intent intent = getIntent();
                measureData = intent.getIntArrayExtra("measureData");
                listNumber = intent.getIntExtra("set", -1);
                listData = intent.getIntArrayExtra("listData");
                lineData = intent.getIntArrayExtra("lineData");
                if (listNumber == 1) {
                        // itemsPerPage is a capacity divided by an item size: a capacity of 600
                        // with size 100 gives 6, and a result below 1 marks the data invalid.
                        itemsPerPage = measureData[0] / measureData[2];
                } else {
                        itemsPerPage = measureData[1] / measureData[3];
                }
                if (itemsPerPage < 1 || (listNumber != 1 && listNumber != 2)) {
                        invalidData = true;
                } else {
                        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
                        theme = prefs.getInt("themeColor", DEFAULT_FLAG);
                        lineNames = getResources().getStringArray(R.array.resume_line);
                        String[] baseString = getResources().getStringArray(R.array.base);
                        String[] relationString = getResources().getStringArray(R.array.relationShip);
                        String[] otherString = getResources().getStringArray(R.array.other);
                        String[] premiumString = getResources().getStringArray(R.array.premium_hint);
                        String[] other = {"other1", "other2", "other3"};
                        // Non-empty other1 to other3 preferences replace otherString entries 11 to
                        // 13.
                        for (int i = 0; i < 3; i++) {
                                String s = prefs.getString(other[i], "");
                                if (!s.equals("")) {
                                        otherString[i + 11] = s;
                                }
                        }
                        String[] premium = getResources().getStringArray(R.array.premium);
                        for (int i = 0; i < premiumString.length; i++) {
                                // Each premium label is the preference named by the matching
                                // premium entry, defaulting to its hint.
                                premiumString[i] = prefs.getString(premium[i], premiumString[i]);
                        }
                        labels = new ArrayList<>();
                        labels.add(getString(R.string.widget_works_text1));
                        Collections.addAll(labels, baseString);
                        Collections.addAll(labels, relationString);
                        Collections.addAll(labels, otherString);
                        Collections.addAll(labels, premiumString);
                        applyTheme(1);
                }
                if (!invalidData) {
                        setContentView(R.layout.layout_resume_settings);
                        listLayout = findViewById(R.id.layout_wrap);
                        scrollView = findViewById(R.id.scroll);
                        scrollView.setOnTouchListener(this);
                        // Trimming must come before updateTitle, which shows the total it
                        // computes, and before buildList, which reads the trimmed arrays.
                        trimLines();
                        updateTitle();
                        buildList();
                }
        }

        @Override
        public void onPause() {
                super.onPause();
                if (!pendingReturn && !invalidData) {
                        // The key depends on list number and orientation, so each orientation
                        // keeps its own order.
                        String pref = (listNumber == 1) ? (portrait ? "resumeSet1Port" : "resumeSet1Land") : (portrait ? "resumeSet2Port" : "resumeSet2Land");
                        StringBuilder sb = new StringBuilder();
                        // Each value is followed by a comma, so {3,0,7} is stored as 3,0,7, with a
                        // trailing comma.
                        for (int i : listData) {
                                sb.append(i).append(",");
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(pref, sb.toString());
                        if (listNumber == 2) {
                                pref = portrait ? "resumeLinesPort" : "resumeLinesLand";
                                sb = new StringBuilder();
                                for (int i : lineData) {
                                        sb.append(i).append(",");
                                }
                                editor.putString(pref, sb.toString());
                        }
                        editor.apply();
                        // Leaving the screen in any way other than through the dialog ends it once
                        // the data is saved.
                        finish();
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                if (invalidData) {
                        finish();
                } else if (pendingReturn) {
                        pendingReturn = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        busy = false;
                }
        }

        // Lets only one view at a time handle a touch sequence.
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Events are consumed by returning true while busy or while another view owns the
                // gesture; the owner is set on down or on a move with no owner, and released on up
                // or cancel.
                if ((touchedView == null || touchedView == v) && !busy) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touchedView = v;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                if (touchedView == null) {
                                        touchedView = v;
                                }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (touchedView != null) {
                                        touchedView = null;
                                }
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (touchedView != null) {
                                        touchedView = null;
                                }
                        }
                        return false;
                }
                return true;
        }

        // Drops trailing entries until the summed line sizes fit within measureData[1].
        public final void trimLines() {
                // Only list 2 has line types to fit; list 1 is left as passed.
                if (listNumber != 2) {
                        return;
                }
                int[] array;
                total = 0;
                // Sums the size of each entry's line type, measureData[type + 3].
                for (int i : lineData) {
                        total += measureData[i + 3];
                }
                // Each pass drops the last entry of both arrays and recomputes: with sizes 50 and
                // 80 for types 0 and 1, lineData {0,1,1} totals 210, so against a capacity of 150
                // one entry goes, leaving {0,1} at 130.
                while (total > measureData[1]) {
                        array = listData;
                        // arraycopy moves the first length - 1 values into a new, shorter array
                        // that becomes listData.
                        System.arraycopy(array, 0, listData = new int[array.length - 1], 0, array.length - 1);
                        array = lineData;
                        System.arraycopy(array, 0, lineData = new int[array.length - 1], 0, array.length - 1);
                        total = 0;
                        for (int i : lineData) {
                                total += measureData[i + 3];
                        }
                }
        }

        public final void buildList() {
                if (listLayout != null) {
                        // Old rows are removed so the list can be rebuilt; without a layout the
                        // activity finishes instead.
                        listLayout.removeAllViews();
                } else {
                        finish();
                        return;
                }
                for (int i = 0; i < listData.length; i++) {
                        View l = getLayoutInflater().inflate(R.layout.list_resume_setting, listLayout, false);
                        // Row text is the one-based position, the label and, for list 2, the line
                        // name in brackets, e.g. 2.Name [ Line ].
                        String s = (i + 1) + "." + labels.get(listData[i]) + ((listNumber == 2) ? (" [ " + lineNames[lineData[i]] + " ]") : "");
                        ((TextView) l.findViewById(R.id.tv_text)).setText(s);
                        l.setOnClickListener(this);
                        l.setOnTouchListener(this);
                        listLayout.addView(l);
                }
                // Posted so layout has run: scrolls back to the row that was clicked, or the last.
                listLayout.post(() -> {
                        // Clamping covers a list shorter than clickedIndex; with no rows
                        // getChildAt(-1) returns null and nothing scrolls.
                        View row = listLayout.getChildAt(Math.min(clickedIndex, listLayout.getChildCount() - 1));
                        if (row != null) scrollView.scrollTo(0, row.getTop());
                });
        }

        public final void updateTitle() {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                        StringBuilder sb = new StringBuilder();
                        if (listNumber == 1) {
                                // List 1 shows used space as entries times item size over
                                // capacity: 4 entries of size 100 with capacity 600 give [ 400/600
                                // ].
                                sb.append(getString(R.string.resume_setting_title1)).append(" [ ").append(listData.length * measureData[2]).append("/").append(measureData[0]);
                        } else {
                                // List 2 shows the trimmed total from trimLines against its
                                // capacity.
                                sb.append(getString(R.string.resume_setting_title2)).append(" [ ").append(total).append("/").append(measureData[1]);
                        }
                        sb.append(" ]");
                        actionBar.setTitle(sb.toString());
                }
        }

        @Override
        public void finish() {
                super.finish();
                overridePendingTransition(R.anim.retention, R.anim.right_out);
        }
}
