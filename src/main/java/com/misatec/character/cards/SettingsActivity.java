/*
 * Shows the settings of one character within a work as rows for the theme name, a color from
 * getBookSet1 and the set3 word, each with its current value. onCreate checks the work number (0
 * to 9) and the character ID, then builds the rows; on bad input it leaves invalid set for
 * onResume, which finishes the activity. Tapping a row sets busy and returnFromEditor, then
 * launches a dialog or editor through editorLauncher. On return, onResume clears busy and
 * refreshes the word row when needsRefresh is set. When restart is set, onEnterAnimationComplete
 * reopens this activity with the same extras and finishes this one.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Locale;

import app.character.CharacterActivity;
import app.character.ActivityResultDispatcher;
import app.character.BookDbHelper;

public class SettingsActivity extends CharacterActivity implements View.OnTouchListener {
	
	public int workNum;
	
	/**
	 * Set when the extras or the work number are unusable; onResume then finishes the activity.
	 */
	public boolean invalid;
	public boolean busy;
	/**
	 * Set before launching a child activity, so that onResume knows to clear busy on return.
	 */
	public boolean returnFromEditor;
	/**
	 * While set, onResume does nothing, and onEnterAnimationComplete relaunches the activity.
	 */
	public boolean restart;
	public boolean needsRefresh;
	
	public View touchedView;
	
	public String chara;
	public String[] labels;
	
	public LinearLayout itemLayout;
	
	/**
	 * Registered in a field initializer, which runs during construction before the activity
	 * starts, as registerForActivityResult requires; results go to ActivityResultDispatcher.
	 */
	public ActivityResultLauncher<Intent> editorLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultDispatcher(this, 1));
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		
		workNum = i.getIntExtra("workNum", -1);
		chara = i.getStringExtra("cId");
		
		// A workNum below 0 or above 9 marks the activity invalid without setting a layout.
		if (chara != null && workNum >= 0 && workNum <= 9) {
			theme = getBookSet2(workNum, chara);
			
			applyTheme(1);
		} else {
			invalid = true;
		}
		
		if (!invalid) {
			setContentView(R.layout.layout_chara_set);
			
			itemLayout = findViewById(R.id.layout_content);
			
			HorizontalScrollView scrollWorkName = (MyHorizontalScrollView) findViewById(R.id.scroll_work_name);
			ScrollView scrollInfo = (MyScrollView) findViewById(R.id.scroll);
			TextView name = findViewById(R.id.tv_name);
			TextView workName = findViewById(R.id.tv_work_name);
			
			scrollInfo.setOnTouchListener(this);
			
			scrollWorkName.setOnTouchListener(this);
			
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null) {
				// ActionBarを設置 タイトルを設定
				actionBar.setElevation(0);
				actionBar.setTitle(R.string.settings_title2);
			}
			
			loadColors(workNum);
			setLayoutTint(getBookSet1(workNum, chara), findViewById(R.id.layout_marker));
			
			// キャラ名を表示
			findViewById(R.id.scroll_name).setVisibility(View.VISIBLE);
			name.setText(getMemberName(chara));
			
			// 作品名をロード
			String prefName;
			String defaultName;
			try {
				prefName = getResources().getStringArray(R.array.work_pref_names)[workNum];
				defaultName = getResources().getStringArray(R.array.work_titles)[workNum];
			} catch (IndexOutOfBoundsException e) {
				// 作品番号が配列の範囲外の場合は終了する
				invalid = true;
				return;
			}
			// A work name saved under the per-work preference key overrides the default title.
			workName.setText(getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE).getString(prefName, defaultName));
			
			applyTextStyle(name, 0);
			applyTextStyle(workName, 0);
			
			// 設定項目名
			labels = new String[]{
					getString(R.string.settings_text0),
					getString(R.string.settings_text5),
					getString(R.string.edit_title4),
			};
			
			// 各設定項目の現在値
			String[] currents = {
					getResources().getStringArray(R.array.theme_name)[getThemeIndex()],
					getResources().getStringArray(R.array.color_list)[getBookSet1(workNum, chara)],
					loadWordSetting()
			};
			
			// Rows pair labels with currents by index, in the same order as the two arrays.
			for (int j = 0 ; j < labels.length ; j++) {
				// 最後の項目は日本のロケールでのみ表示
				if (j == labels.length - 1 && !Locale.getDefault().getCountry().equals("JP")) {
					break;
				}
				
				View v = getLayoutInflater().inflate(R.layout.list_item_type_b, itemLayout, false);
				
				TextView key = v.findViewById(R.id.tv_title);
				TextView value = v.findViewById(R.id.tv_text);
				
				key.setText(labels[j]);
				value.setText(currents[j]);
				
				applyTextStyle(key, 0);
				applyTextStyle(value, 1);
				
				// Only the selectable area gets the touch handler, so onTouch holds a row's touch
				// against other views.
				v.findViewById(R.id.layout_selectable).setOnTouchListener(this);
				
				itemLayout.addView(v);
			}
			
		}
		
	}
	
	@Override
	public void onEnterAnimationComplete() {
		
		super.onEnterAnimationComplete();
		
		// Once the enter animation is done, relaunches with the same work and character, then
		// finishes this instance.
		if (restart) {
			Intent i = new Intent(SettingsActivity.this, SettingsActivity.class);
			i.putExtra("workNum", workNum);
			i.putExtra("cId", chara);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// While restarting, onResume leaves everything to onEnterAnimationComplete.
		if (!restart) {
			if (invalid) {
				finish();
				
				return;
			}
			
			if (needsRefresh) {
				needsRefresh = false;
				// The word row is taken to be the third child, as built in onCreate.
				TextView word = itemLayout.getChildAt(2).findViewById(R.id.tv_text);
				word.setText(loadWordSetting());
			} else if (!returnFromEditor) {
				return;
			} else {
				returnFromEditor = false;
			}
			
			setBusy(false);
		}
		
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		
		// The same single-touch lock as in the paged list: a second view's events, and every event
		// while busy, are consumed.
		if ((touchedView != null && touchedView != view) || busy) {
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchedView = view;
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touchedView == null) {
				touchedView = view;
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
	
	@Override
	public void finish() {
		
		super.finish();
		
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}
	
	public final void setBusy(boolean value) {
		
		Window window = getWindow();
		
		if (value) {
			// FLAG_NOT_TOUCHABLE blocks window touches while a child activity is opening.
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		
		busy = value;
	}
	
	public final String loadWordSetting() {
		// Returns an empty string when no book row exists for this work and character; otherwise
		// returns the set3 value of the first row.
		String word = "";
		
		SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getReadableDatabase();
		Cursor cr = db.query("book", new String[]{"set3"}, "book_num = ? AND cid = ? ", new String[]{String.valueOf(workNum), chara}, null, null, null, null);
		
		try {
			int wordColumn = cr.getColumnIndex("set3");
			
			// 該当する行があれば set3 を読み取る
			if (cr.getCount() != 0) {
				cr.moveToFirst();
				
				word = cr.getString(wordColumn);
			}
			
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		db.close();
		
		return word;
	}
	
	public void btnSelectableLayout(View view) {
		
		if (busy) {
			return;
		}
		
		TextView tv = view.findViewById(R.id.tv_title);
		
		if (tv == null) {
			return;
		}
		
		// Rows are identified by comparing their displayed title text against labels.
		String selected = tv.getText().toString();
		
		if (selected.isEmpty()) {
			return;
		}
		
		Intent i = null;
		
		if (labels[0].equals(selected)) {
			// テーマの選択
			setBusy(true);
			returnFromEditor = true;
			i = new Intent(SettingsActivity.this, CheckDialogActivity.class);
			i.putExtra("workNum", workNum);
			i.putExtra("cId", chara);
			
		} else if (labels[1].equals(selected)) {
			// セット1の区分色の選択
			setBusy(true);
			returnFromEditor = true;
			i = new Intent(SettingsActivity.this, CheckDialogActivity.class);
			i.putExtra("workNum", workNum);
			i.putExtra("cId", chara);
			// This opens the same dialog activity as the theme row, with dialogMode 11 added.
			i.putExtra("dialogMode", 11);
			
		} else if (labels[2].equals(selected)) {
			// 単語の編集
			setBusy(true);
			returnFromEditor = true;
			
			i = new Intent(SettingsActivity.this, EditActivity.class);
			i.putExtra("workNum", workNum);
			i.putExtra("cId", chara);
			i.putExtra("name", getMemberName(chara));
			i.putExtra("word", loadWordSetting());
			
			// The editor is launched here so the slide-in transition can follow it; the two
			// dialogs use the plain launch below.
			editorLauncher.launch(i);
			overridePendingTransition(R.anim.right_in, R.anim.retention);
			
			return;
		} else {
			return;
		}
		
		editorLauncher.launch(i);
	}
	
	
}
