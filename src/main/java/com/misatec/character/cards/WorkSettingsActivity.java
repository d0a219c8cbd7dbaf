/*
 * Shows settings rows for one work, identified by the workNum extra, and opens the screen behind
 * each row. onCreate reads that work's stored field string, takes the theme for the current
 * orientation, and builds six rows that pair a title with a status text. btnSelectableLayout
 * matches the tapped title against menuTitles, sets needsRefresh and, for the image and resume
 * rows, pendingRow, then starts the matching screen. On return, onResume reloads that row's status
 * and lifts the touch block. Row 0 goes through launcher, whose results ActivityResultDispatcher
 * receives with the code 11.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;

/**
 * Settings for one work. Each row shows a title and a status line.
 */
public class WorkSettingsActivity extends CharacterActivity implements View.OnTouchListener {

    public ActivityResultLauncher<Intent> launcher;
    public SharedPreferences prefs;
    /**
     * menuTitles both labels the rows and identifies taps; prefValues holds the split per-work
     * string, which is passed whole to MarkerSetActivity.
     */
    public String[] menuTitles, prefValues;
    public View touchedView;
    public LinearLayout contentLayout;
    public MyScrollView scrollView;
    /**
     * landscape is read once in onCreate and chooses the theme field, the image-set orientation
     * and the resume key throughout. needsRefresh marks a pending return from a launched screen.
     * recreateOnResume, when true, makes the end of the entry animation restart the screen.
     */
    public boolean landscape, needsRefresh, locked, recreateOnResume;
    /**
     * pendingRow is the child index in contentLayout to refresh; 0 means no status is reloaded.
     */
    public int workNum, pendingRow;

    public WorkSettingsActivity() {
        // Registered in the constructor because AndroidX requires registration before the activity
        // reaches STARTED.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this,11));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // workNum indexes book_themes, so the caller must pass an index within that array.
        workNum = intent.getIntExtra("workNum", -1);

        String[] bookThemes = getResources().getStringArray(R.array.book_themes);
        // The stored value is four comma-separated fields, defaulting to "0,0,false,false". The
        // whole split array is passed on to MarkerSetActivity.
        String prefStr = prefs.getString(bookThemes[workNum], "0,0,false,false");
        if (prefStr == null) prefStr = "0,0,false,false";
        // For example, "2,5,false,true" splits into four strings, so portrait takes theme 2 and
        // landscape theme 5. A field that is not an integer makes parseInt throw.
        prefValues = prefStr.split(",");
        // The first value is the portrait theme, the second the landscape theme
        theme = Integer.parseInt(prefValues[landscape ? 1 : 0]);

        applyTheme(1);

        setContentView(R.layout.layout_settings);

        contentLayout = findViewById(R.id.layout_content);
        scrollView = findViewById(R.id.scroll);
        // The scroll view shares the touch listener, so a scroll gesture owns touchedView and
        // blocks row touches until it ends.
        scrollView.setOnTouchListener(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0f);
            actionBar.setTitle(R.string.settings_title2);
        }

        String[] imageTitles = getResources().getStringArray(R.array.image_title);
        // The row order must match subTitles and the child indices used in onResume, where the
        // child index equals pendingRow.
        menuTitles = new String[]{
                getString(R.string.settings_text0),
                getString(R.string.marker_set_title1),
                imageTitles[3], imageTitles[4], imageTitles[5],
                getString(R.string.resume_measure_title)};

        String[] themeNames = getResources().getStringArray(R.array.theme_name);
        // Rows 2, 3 and 4 check image sets 3, 1 and 2 in that order. onResume must use the same
        // mapping.
        String[] subTitles = new String[]{
                themeNames[getThemeIndex()],
                getString(R.string.marker_set_text1),
                getString(hasImageSet(String.valueOf(workNum), 3, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1),
                getString(hasImageSet(String.valueOf(workNum), 1, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1),
                getString(hasImageSet(String.valueOf(workNum), 2, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1),
                getString(prefs.contains(landscape ? "resumeSet1Land" : "resumeSet1Port") ? R.string.settings_text4_2 : R.string.settings_text4_1)};
        // Rows are added in index order and nothing else goes into contentLayout, so
        // getChildAt(pendingRow) in onResume finds the right row.
        for (int i = 0 ; i < menuTitles.length ; i++) {
            View cell = getLayoutInflater().inflate(R.layout.list_item_type_b, contentLayout, false);
            TextView titleView = cell.findViewById(R.id.tv_title);
            TextView statusView = cell.findViewById(R.id.tv_text);
            titleView.setText(menuTitles[i]);
            statusView.setText(subTitles[i]);
            applyTextStyle(titleView, 0);
            applyTextStyle(statusView, 1);
            cell.findViewById(R.id.layout_selectable).setOnTouchListener(this);
            contentLayout.addView(cell);
        }


    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Restarts this screen with the same workNum instead of resuming it.
        if (recreateOnResume) {
            // The new instance reads workNum from this extra just as onCreate does here, and the
            // finish call that follows leaves it in place of this one.
            Intent intent = new Intent(this, WorkSettingsActivity.class);
            intent.putExtra("workNum", workNum);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getWindow();
        // Only rows 2 to 5 have their status refreshed. Rows 0 and 1 keep their text. The touch
        // lock from row 0 is released here too.
        if (!recreateOnResume && needsRefresh) {
            needsRefresh = false;
            // Refresh the status text of the row that was opened
            if (pendingRow == 5)
                ((TextView) contentLayout.getChildAt(pendingRow).findViewById(R.id.tv_text)).setText(prefs.contains(landscape ? "resumeSet1Land" : "resumeSet1Port") ? R.string.settings_text4_2 : R.string.settings_text4_1);
            else if (pendingRow == 4)
                ((TextView) contentLayout.getChildAt(pendingRow).findViewById(R.id.tv_text)).setText(hasImageSet(String.valueOf(workNum), 2, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1);
            else if (pendingRow == 3)
                ((TextView) contentLayout.getChildAt(pendingRow).findViewById(R.id.tv_text)).setText(hasImageSet(String.valueOf(workNum), 1, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1);
            else if (pendingRow == 2)
                ((TextView) contentLayout.getChildAt(pendingRow).findViewById(R.id.tv_text)).setText(hasImageSet(String.valueOf(workNum), 3, !landscape) ? R.string.settings_text4_2 : R.string.settings_text4_1);
            // Reset so that a later return from rows 0 or 1 refreshes no row.
            pendingRow = 0;

            // Undoes the FLAG_NOT_TOUCHABLE added when row 0 was opened; clearing it when it is
            // not set has no effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            locked = false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the given enter and exit animations replace the default for
        // this closing transition.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public void btnSelectableLayout(View view) {
        // Rows are identified by title text. A duplicate title would always take the first
        // matching branch.
        if (locked) return;
        // The view passed in must contain tv_title. Its text decides which branch runs, and a
        // title matching no row does nothing.
        String title = ((TextView) view.findViewById(R.id.tv_title)).getText().toString();
        if (menuTitles[0].equals(title)) {
            // Row 0 leaves pendingRow unchanged, so onResume refreshes no status and only lifts
            // the touch block.
            needsRefresh = true;
            // Touches stay blocked while the picker is open. Because needsRefresh is set, onResume
            // clears the block.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            locked = true;
            Intent i = new Intent(this, CheckDialogActivity.class);
            i.putExtra("workNum", workNum);
            // Launched through launcher rather than startActivity, so the result goes to
            // ActivityResultDispatcher.
            launcher.launch(i);
        } else if (menuTitles[1].equals(title)) {
            // Row 1 neither blocks touches nor sets pendingRow; onResume still runs its reset
            // branch on return.
            needsRefresh = true;
            Intent i = new Intent(this, MarkerSetActivity.class);
            i.putExtra("workNum", workNum);
            i.putExtra("prefStr", prefValues);
            startActivity(i);
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        } else if (menuTitles[2].equals(title)) {
            needsRefresh = true;
            // Tells onResume which row's status to reload.
            pendingRow = 2;
            // The three image rows start the same screen and differ only in the extra key that
            // carries workNum as text: titleId for row 2, bgId for row 3 and cvId for row 4.
            Intent i = new Intent(this, ImageRegisterActivity.class);
            i.putExtra("workNum", workNum);
            i.putExtra("titleId", String.valueOf(workNum));
            startActivity(i);
        } else if (menuTitles[3].equals(title)) {
            needsRefresh = true;
            pendingRow = 3;
            Intent i = new Intent(this, ImageRegisterActivity.class);
            i.putExtra("workNum", workNum);
            i.putExtra("bgId", String.valueOf(workNum));
            startActivity(i);
        } else if (menuTitles[4].equals(title)) {
            needsRefresh = true;
            pendingRow = 4;
            Intent i = new Intent(this, ImageRegisterActivity.class);
            i.putExtra("workNum", workNum);
            i.putExtra("cvId", String.valueOf(workNum));
            startActivity(i);
        } else if (menuTitles[5].equals(title)) {
            needsRefresh = true;
            pendingRow = 5;
            // No workNum is passed here, and the status this row shows depends only on the
            // orientation key, not on the work.
            startActivity(new Intent(this, ResumeMeasureActivity.class));
        }
    }

    // Only the view that started the touch receives events until it is released.
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false passes the event on to the view's own handling. Returning true consumes
        // it when another view owns the gesture or while locked, which row 0 sets until onResume.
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
