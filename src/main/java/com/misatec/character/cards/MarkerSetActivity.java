/*
 * Edits the colors of a set of markers for one work, chosen by the workNum extra (0 to 9), using
 * four sliders whose values form a hex color string. onCreate builds one slider row per channel
 * label and one list row per named color. It tints each row's two markers with the color stored
 * under workNum + colorPrefKeys[i], or with the row's default. editingIndex selects the row being
 * edited; tapping another row saves the current color, switches editingIndex and reloads the
 * sliders from preferences. Releasing a slider recolors the edited row's markers, pausing stores
 * the slider color, and invalid extras make the activity finish on resume.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import app.character.CharacterActivity;

public class MarkerSetActivity extends CharacterActivity implements View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public LinearLayout listLayout;
    public String[] colorPrefKeys;
    public String[] defaultColors;
    public String[] colorNames;
    /**
     * One slider per channel, filled in order by onCreate; readBars and restoreBars tie index i to
     * characters 2i+1 and 2i+2 of the color string.
     */
    public final MySeekBar[] bars = new MySeekBar[4];
    /**
     * colorHex is the last color read from the sliders; currentColor is the stored color of the
     * edited row, which restoreBars parses.
     */
    public String colorHex, currentColor;
    /**
     * editingIndex indexes colorNames, colorPrefKeys, defaultColors and the rows of listLayout at
     * once, so those arrays must line up; workNum prefixes every color preference key.
     */
    public int editingIndex, workNum;
    /**
     * busy blocks taps and touches while a row switch runs; invalidArgs marks bad launch extras
     * and keeps onPause from saving.
     */
    public boolean busy, invalidArgs;
    public View touchedView;
    public SharedPreferences prefs;

    @Override
    public void onClick(View v) {
        if (!busy) {
            // Touches are blocked on the whole window during the switch so no other row or slider
            // event can interleave with it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            busy = true;
            // The color being edited must be saved before editingIndex changes, because saveColor writes
            // to colorPrefKeys[editingIndex].
            saveColor();
            ((TextView) listLayout.getChildAt(editingIndex).findViewById(R.id.date)).setText("");
            for (String s : colorNames) {
                if (s.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) {
                    // The new editingIndex is found by matching the tapped row's name against colorNames,
                    // so the names must be unique.
                    editingIndex = Arrays.asList(colorNames).indexOf(s);
                }
            }
            // Reads the new row's color back from preferences; for the same row this is the color
            // saveColor just wrote, since apply updates the in-memory preferences at once.
            currentColor = prefs.getString(workNum + colorPrefKeys[editingIndex], defaultColors[editingIndex]);
            ((TextView) listLayout.getChildAt(editingIndex).findViewById(R.id.date)).setText(R.string.marker_set_text2);
            // Sliders and their hex labels take currentColor so that the next save writes this
            // row's own color back.
            restoreBars();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            busy = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            i = 1;
        } else {
            i = 0;
        }
        Intent intent = getIntent();
        workNum = intent.getIntExtra("workNum", -1);
        editingIndex = intent.getIntExtra("mode", 0);
        String[] prefStr = intent.getStringArrayExtra("prefStr");
        // workNum must be 0 to 9 and prefStr present; otherwise no layout is built and onResume
        // finishes the activity.
        if (workNum < 0 || workNum >= 10 || prefStr == null) {
            invalidArgs = true;
        } else {
            // i is 1 in portrait and 0 otherwise, so prefStr[i ^ 1] reads index 0 in portrait and
            // index 1 in landscape as the theme number.
            theme = Integer.parseInt(prefStr[i ^ 1]);
            applyTheme(1);
        }
        if (!invalidArgs) {
            setContentView(R.layout.layout_marker_set);
            listLayout = findViewById(R.id.layout_list);
            HorizontalScrollView hsv = findViewById(R.id.scroll_work_name);
            TextView workName = findViewById(R.id.tv_work_name);
            hsv.setOnTouchListener(this);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.marker_set_title1);
            }
            colorPrefKeys = getResources().getStringArray(R.array.color_pref_name);
            defaultColors = getResources().getStringArray(R.array.default_colors);
            prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
            String prefName;
            String prefDefault;
            try {
                // A workNum beyond the work arrays also marks the arguments invalid; returning
                // here leaves the list unbuilt, and onPause then skips saving.
                prefName = getResources().getStringArray(R.array.work_pref_names)[workNum];
                prefDefault = getResources().getStringArray(R.array.work_titles)[workNum];
            } catch (IndexOutOfBoundsException e) {
                invalidArgs = true;
                return;
            }
            workName.setText(prefs.getString(prefName, prefDefault));
            setViewBackground(theme, listLayout, 0);
            applyTextStyle(workName, 0);
            String[] channelLabels = getResources().getStringArray(R.array.argb);
            LinearLayout barLayout = findViewById(R.id.bar_list);
            // i is reused from the orientation check; each channel label gets one slider row, and
            // bars[i] keeps that order for the color string.
            for (i = 0; i < channelLabels.length; i++) {
                View row = getLayoutInflater().inflate(R.layout.list_slider, barLayout, false);
                TextView tag = row.findViewById(R.id.tag);
                TextView count = row.findViewById(R.id.count);
                tag.setText(channelLabels[i]);
                MySeekBar bar = row.findViewById(R.id.bar);
                bar.setOnSeekBarChangeListener(this);
                bar.setOnTouchListener(this);
                bars[i] = bar;
                applyTextStyle(tag, 0);
                applyTextStyle(count, 0);
                barLayout.addView(row);
            }
            int margin = (int) getResources().getDimension(R.dimen.margin_activity);
            // Row width is getScreenDimension(false) minus the activity margin on both sides; the
            // texts are given two more margins less.
            int width = getScreenDimension(false) - margin * 2;
            currentColor = prefs.getString(workNum + colorPrefKeys[editingIndex], defaultColors[editingIndex]);
            colorNames = getResources().getStringArray(R.array.color_list);
            for (i = 0; i < colorNames.length; i++) {
                View row = getLayoutInflater().inflate(R.layout.list_card, listLayout, false);
                FrameLayout marker1 = row.findViewById(R.id.marker1);
                FrameLayout marker2 = row.findViewById(R.id.marker2);
                TextView name = row.findViewById(R.id.name);
                TextView date = row.findViewById(R.id.date);
                name.setMaxWidth(width - margin * 2);
                date.setWidth(width - margin * 2);
                name.setText(colorNames[i]);
                if (editingIndex == i) {
                    // Only the row at editingIndex shows the marker_set_text2 label, which onClick
                    // later moves to the tapped row.
                    date.setText(R.string.marker_set_text2);
                }
                applyTextStyle(name, 0);
                applyTextStyle(date, 1);
                String key = workNum + colorPrefKeys[i];
                String color = prefs.getString(key, defaultColors[i]);
                // The selected and unselected states get the same color, so the tint stays fixed
                // whether or not the marker is selected.
                marker1.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}}, new int[]{Color.parseColor(color), Color.parseColor(color)}));
                marker2.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}}, new int[]{Color.parseColor(color), Color.parseColor(color)}));
                row.setOnClickListener(this);
                row.setOnTouchListener(this);
                listLayout.addView(row);
            }
            // Sets the sliders from the stored colour once the bars are laid out.
            barLayout.post(this::restoreBars);
            // applyColorPreview looks up listLayout's child at editingIndex, so it can only run
            // once the rows have been added.
            applyColorPreview(currentColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!invalidArgs) {
            // Saving on every pause keeps the slider color even when the screen is left without
            // tapping another row.
            saveColor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (invalidArgs) {
            // Invalid extras found in onCreate end the activity here.
            finish();
        }
    }

    // Lets only one view at a time handle a touch sequence.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch on any view other than the one owning the current gesture, or any touch while
        // busy, returns true and is consumed; otherwise false lets the view handle it as usual.
        if ((touchedView == null || touchedView == v) && !busy) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchedView = v;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A move with no owner claims ownership, covering gestures whose down event did
                // not reach this listener.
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

    // Builds a #AARRGGBB string from the four sliders and previews it.
    public final void readBars() {
        StringBuilder result = new StringBuilder("#");
        for (SeekBar bar : bars) {
            // Each progress is masked to its low eight bits and written as two uppercase hex
            // digits, e.g. 255 gives FF and 10 gives 0A; four bars give a nine-character string
            // such as #FF0A80C0.
            String str = String.format("%02X", bar.getProgress() & 0xFF);
            ((TextView) ((View) bar.getParent()).findViewById(R.id.count)).setText(str);
            result.append(str);
        }
        colorHex = result.toString();
        applyColorPreview(colorHex);
    }

    /**
     * Reads the sliders first so colorHex is current, then stores it under workNum +
     * colorPrefKeys[editingIndex]; apply writes to disk in the background.
     */
    public final void saveColor() {
        readBars();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(workNum + colorPrefKeys[editingIndex], colorHex);
        editor.apply();
    }

    public final void restoreBars() {
        for (SeekBar bar : bars) {
            int i = Arrays.asList(bars).indexOf(bar);
            // currentColor must have at least nine characters, a leading # then two hex digits per
            // bar: bar 0 reads characters 1 to 2 and bar 3 reads 7 to 8. For #FF0A80C0, bar 1 gets
            // 0x0A, which is 10.
            String barStr = currentColor.substring(i * 2 + 1, i * 2 + 3);
            bar.setProgress(Integer.parseInt(barStr, 16));
            ((TextView) ((View) bar.getParent()).findViewById(R.id.count)).setText(barStr);
        }
    }

    /**
     * Tints only the markers of the row at editingIndex with the given color as a preview, without
     * saving, and also clears busy.
     */
    public final void applyColorPreview(String colorHex) {
        FrameLayout marker1 = listLayout.getChildAt(editingIndex).findViewById(R.id.marker1);
        FrameLayout marker2 = listLayout.getChildAt(editingIndex).findViewById(R.id.marker2);
        marker1.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}}, new int[]{Color.parseColor(colorHex), Color.parseColor(colorHex)}));
        marker2.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}}, new int[]{Color.parseColor(colorHex), Color.parseColor(colorHex)}));
        busy = false;
    }

    @Override
    public void finish() {
        super.finish();
        // The custom transition runs on every finish, including the one triggered from onResume.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The preview changes only when a slider is released, since onProgressChanged does
        // nothing.
        readBars();
    }
}
