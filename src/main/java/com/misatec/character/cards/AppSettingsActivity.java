/*
 * onCreate builds one row per label, each showing the current preference value, and
 * btnSelectableLayout handles row taps. A tap blocks the window, records selectedIndex and
 * awaitingResult, and launches CheckDialogActivity. onResume then rereads that row's preference,
 * resets the index and unblocks input. onTouch lets a single view own a gesture, and needRestart
 * makes the end of the enter animation relaunch the screen.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Arrays;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;

/**
 * Four settings rows. A tap opens CheckDialogActivity with the row index as dialogMode, and the
 * row text is refreshed from preferences on return.
 */
public class AppSettingsActivity extends CharacterActivity implements View.OnTouchListener {
	/**
	 * Registered at field initialisation, because AndroidX requires registration before the
	 * activity is started.
	 */
	public ActivityResultLauncher<Intent> resultLauncher
			= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultDispatcher(this, 9));
	/**
	 * Holds one inflated row per label, in label order.
	 */
	public LinearLayout contentLayout;
	public MyScrollView scrollView;
	public SharedPreferences prefs;
	public String[] optionLabels;
	public View touchedView;
	public static final int DEFAULT_INDEX = 0;
	/**
	 * busy mirrors the window's non-touchable flag. awaitingResult marks a launched dialog that
	 * onResume has not yet handled.
	 */
	public boolean busy, needRestart, awaitingResult;
	public int selectedIndex;

	public void btnSelectableLayout(View view) {
		// Ignored while a dialog is still pending.
		if (busy) return;
		TextView tvTitle = view.findViewById(R.id.tv_title);
		String title = tvTitle.getText().toString();
		// The row is found by matching its title text against optionLabels. A title that matches
		// none does nothing.
		for (String label : optionLabels) {
			if (!title.equals(label)) continue;
			// Touches stay blocked until onResume handles the return from the dialog.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			busy = true;
			// The row index equals its child position in contentLayout, since exactly one row is
			// added per label.
			selectedIndex = Arrays.asList(optionLabels).indexOf(label);
			awaitingResult = true;
			Intent intent = new Intent(this, CheckDialogActivity.class);
			// For example, the third row (logAll) sends dialogMode 2.
			intent.putExtra("dialogMode", selectedIndex);
			resultLauncher.launch(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		// theme and applyTheme are inherited from CharacterActivity, and the theme is applied
		// before setContentView.
		theme = prefs.getInt("themeColor", 0);
		applyTheme(1);
		setContentView(R.layout.layout_settings);
		contentLayout = findViewById(R.id.layout_content);
		scrollView = findViewById(R.id.scroll);
		scrollView.setOnTouchListener(this);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setElevation(0.0F);
			actionBar.setTitle(R.string.settings_title1);
		}
		optionLabels = new String[]{getString(R.string.settings_text0),
									getString(R.string.settings_text1),
									getString(R.string.settings_text2),
									getString(R.string.settings_text3)};
		// Parallel to optionLabels. The defaults are visible=true, logAll=false and
		// graveyard=false, and they must match onResume.
		String[] details = {getResources().getStringArray(R.array.theme_name)[getThemeIndex()],
							getString(prefs.getBoolean("visible", true) ? R.string.settings_text1_2 : R.string.settings_text1_1),
							getString(prefs.getBoolean("logAll", false) ? R.string.settings_text2_1 : R.string.settings_text2_2),
							getString(prefs.getBoolean("graveyard", false) ? R.string.settings_text3_1 : R.string.settings_text3_2)};
		// Rows are added in label order, which lets onResume find a row by selectedIndex.
		for (int i=0; i<optionLabels.length; i++) {
			View item = getLayoutInflater().inflate(R.layout.list_item_type_b, contentLayout, false);
			TextView tvTitle = item.findViewById(R.id.tv_title);
			TextView tvText = item.findViewById(R.id.tv_text);
			tvTitle.setText(optionLabels[i]);
			tvText.setText(details[i]);
			applyTextStyle(tvTitle, 0);
			applyTextStyle(tvText, 1);
			// Each row's selectable layout sends its touches to onTouch, as the scroll view does.
			item.findViewById(R.id.layout_selectable).setOnTouchListener(this);
			contentLayout.addView(item);
		}
	}

	@Override
	public void onEnterAnimationComplete() {
		super.onEnterAnimationComplete();
		// Relaunch this screen once the enter animation has ended.
		if (needRestart) {
			startActivity(new Intent(this, AppSettingsActivity.class));
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// While needRestart is set this block is skipped, so busy and awaitingResult keep their
		// values.
		if (!needRestart) {
			if (awaitingResult) {
				awaitingResult = false;
				// Row 0 (theme) is not refreshed here.
				if (selectedIndex == 3) {  // graveyard
					TextView tvText = contentLayout.getChildAt(selectedIndex).findViewById(R.id.tv_text);
					tvText.setText(prefs.getBoolean("graveyard", false) ? R.string.settings_text3_1 : R.string.settings_text3_2);
				} else if (selectedIndex == 2) {  // logAll
					TextView tvText = contentLayout.getChildAt(selectedIndex).findViewById(R.id.tv_text);
					tvText.setText(prefs.getBoolean("logAll", false) ? R.string.settings_text2_1 : R.string.settings_text2_2);
				} else if (selectedIndex == 1) {  // visible
					TextView tvText = contentLayout.getChildAt(selectedIndex).findViewById(R.id.tv_text);
					tvText.setText(prefs.getBoolean("visible", true) ? R.string.settings_text1_2 : R.string.settings_text1_1);
				}
				selectedIndex = DEFAULT_INDEX;
				// This is the only place that clears the flag set in btnSelectableLayout, and it
				// runs after the row text is refreshed.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				busy = false;
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only one view is tracked at a time. Touches on others are consumed.
		if (touchedView != null && touchedView != v) return true;
		if (busy) return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// ACTION_DOWN, and a MOVE with no owner, claim the gesture. UP and CANCEL release it.
			touchedView = v;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (touchedView != null) {
				touchedView = null;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touchedView == null) {
				touchedView = v;
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (touchedView != null) {
				touchedView = null;
			}
		}
		// Returning false lets the touched view keep its own scrolling and click handling.
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// The transition is set after super.finish, which also covers the relaunch in
		// onEnterAnimationComplete.
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}
}
