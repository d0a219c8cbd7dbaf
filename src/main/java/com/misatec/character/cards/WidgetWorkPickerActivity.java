/*
 * Lists a fixed first entry plus the work titles, and returns the picked work index to the caller.
 * onCreate builds items from the resource titles, replacing any that have a stored title, inflates
 * one row per item and makes this activity the touch listener of the scroll view and of every row.
 * onTouch lets one view own a gesture at a time through touchedView. btnListItem ignores taps
 * while a gesture is owned or after a pick; otherwise it maps the tapped text to workNum, sets the
 * result and finishes.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import app.character.CharacterActivity;

/**
 * Work picker. Row 0 is a fixed entry that is not a work, followed by workCount work titles.
 */
public class WidgetWorkPickerActivity extends CharacterActivity implements View.OnTouchListener {

    public SharedPreferences prefs;
    /**
     * Row texts in display order; a row's index here, minus one, is the workNum returned.
     */
    public String[] items;
    /**
     * View that owns the current gesture, or null when no gesture is in progress.
     */
    public View touchedView;
    /**
     * Set once a row is picked; from then on onTouch consumes every event and btnListItem returns
     * at once.
     */
    public boolean locked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        // A missing key gives theme 0; it is assigned before applyTheme(1) and setContentView run.
        theme = prefs.getInt("themeColor", 0);

        applyTheme(1);
        setContentView(R.layout.layout_widget_works);

        // Without the extra, workCount is 0 and only the fixed entry is listed.
        int workCount = getIntent().getIntExtra("workCount", 0);
        MyScrollView scroll = findViewById(R.id.scroll);
        LinearLayout wrap = findViewById(R.id.layout_wrap);
        // The scroll view shares the listener, so a scroll gesture claims touchedView and row
        // touches are consumed until it ends.
        scroll.setOnTouchListener(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.widget_works_title1);
        }

        String[] workPrefNames = getResources().getStringArray(R.array.work_pref_names);
        String[] workTitles = getResources().getStringArray(R.array.work_titles);
        // For example, a workCount of 3 gives 4 rows, with index 0 reserved for the fixed entry.
        items = new String[workCount + 1];
        items[0] = getString(R.string.widget_works_text1);
        // A stored title overrides the resource title. Its key is taken from work_pref_names at
        // the same index, so that array must be at least as long as work_titles.
        for (int i = 0 ; i < workTitles.length ; i++) workTitles[i] = prefs.getString(workPrefNames[i], workTitles[i]);
        // Copies the first workCount titles. workCount must not exceed the number of work titles.
        System.arraycopy(workTitles, 0, items, 1, workCount);

        for (String str : items) {
            // Inflated against wrap for its layout params but not attached, so the addView below
            // adds each row exactly once.
            View cell = getLayoutInflater().inflate(R.layout.list_item_type_a, wrap, false);
            TextView titleView = cell.findViewById(R.id.tv_item_name);
            titleView.setText(str);
            applyTextStyle(titleView, 0);
            MyFrameLayout selectable = cell.findViewById(R.id.layout_list_item);
            selectable.setOnTouchListener(this);
            wrap.addView(cell);
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public void btnListItem(View view) {
        // A tap is ignored while some gesture still owns the touch or once a choice has been made.
        if (touchedView != null || locked) return;
        TextView titleView = view.findViewById(R.id.tv_item_name);
        if (titleView == null) return;
        // The lock is never cleared because the activity always finishes below.
        locked = true;
        String title = titleView.getText().toString();
        // The row is matched by its displayed text. If titles repeat, the first matching index
        // wins. For example, items[2] gives workNum 1. With no match, no result is set before
        // finishing.
        for (String item : items) {
            if (title.equals(item)) {
                Intent result = new Intent();
                result.putExtra("command", "reboot");
                // The first entry is not a work, so it maps to -1
                result.putExtra("workNum", Arrays.asList(items).indexOf(item) - 1);
                setResult(Activity.RESULT_OK, result);
                break;
            }
        }
        finish();
    }

    // Only the view that started the touch receives events until it is released.
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event to the view's own handling. Returning true consumes it,
        // which happens when a different view owns the gesture or after a pick. ACTION_UP and
        // ACTION_CANCEL release ownership.
        if ((touchedView == null || touchedView == view) && !locked) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) touchedView = view;
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) touchedView = view;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (touchedView != null) touchedView = null;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (touchedView != null) touchedView = null;
            }
            return false;
        }
        return true;
    }

}
