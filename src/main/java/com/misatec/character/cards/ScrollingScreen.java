/*
 * Shows the "logger" table as a paged list of ten rows, newest _id first, filtered by tab and
 * optionally by character name. From a slide-in menu the user can hide a row or, in the all-rows
 * view, restore a hidden one. Hiding prefixes the row's date with "x", and the normal query leaves
 * such rows out with "date NOT LIKE 'x%'". Paging and opening or closing the menu lock the window
 * and start an animation, and onAnimationEnd finishes the step: a list slide-out leads to
 * loadPage, a menu close with a pending save writes the database and reloads, and the last row's
 * entry animation unlocks. touchTarget lets only one view drive a touch gesture at a time.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.character.CharacterActivity;
import app.character.LogDbHelper;
import app.character.ScrollRunnable;

public class ScrollingScreen extends CharacterActivity implements
		View.OnScrollChangeListener, Animation.AnimationListener, View.OnTouchListener {

	// loadPage の呼び出し種別
	private static final int LOAD_INITIAL = 0;
	/**
	 * Kinds 0 and 1 animate every row with content_in, kind 4 animates only rows from pendingIndex
	 * on, and kind 5 adds rows without animation and unlocks at once.
	 */
	private static final int LOAD_AFTER_PAGING = 1;
	private static final int LOAD_AFTER_HIDE = 4;
	private static final int LOAD_AFTER_RESTORE = 5;

	/**
	 * Index of the first row on the current page and the OFFSET of the page query; moveToPage
	 * keeps it a multiple of 10.
	 */
	public int offset;
	public MyImageButton[] navButtons;
	/**
	 * loadPage rebuilds these per page, one entry per row, so the menu can switch their focus off
	 * and back on.
	 */
	public MyImageButton[] switchButtons;
	public MyImageButton[] copyOldButtons;
	public MyImageButton[] copyNewButtons;
	public TextView counterCurrent;
	public TextView counterMax;
	public View selectedRow;
	public View touchTarget;
	public View spacer;
	public TextView menuMessage1;
	public TextView menuMessage2;
	public String characterId;
	/**
	 * Height of the row whose menu was opened; it sets the slide-up distance and the spacer height
	 * after a hide.
	 */
	public float rowHeight;
	/**
	 * Menu scroll position that decides, on release, which way the menu is moved.
	 */
	public int scrollThreshold;
	/**
	 * -1 means nothing to save; btnSave sets 0 so the menu's exit animation writes the change
	 * before reloading.
	 */
	public int pendingAction;
	/**
	 * Position within the page (0 to 9) of the row being hidden; rows above it are not animated
	 * after the reload.
	 */
	public int pendingIndex;
	public int totalCount;
	/**
	 * Tab from the "mode" extra; 12 queries tab 11, and 9 and 12 change how each row's text is
	 * shown.
	 */
	public int mode;
	/**
	 * needsLoad makes the first onResume load; locked mirrors the window's FLAG_NOT_TOUCHABLE;
	 * menuAtBottom arms closing the menu by scrolling; finishOnResume is set when no "mode" extra
	 * is given.
	 */
	public boolean needsLoad, locked, logAll, lightMode, menuAtBottom, finishOnResume;
	public Animation listAnimation;
	public Animation menuExitAnim;
	public Animation menuEnterAnim;
	public LinearLayout listLayout;
	public LinearLayout navLayout;
	public LinearLayout menuLayout;
	public MyFrameLayout upperSpace;
	public MyScrollView listScroll;
	public MyScrollView menuScroll;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Input stays blocked until the first page's last row finishes animating in.
		setLocked(true);

		final SharedPreferences sp = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		theme = sp.getInt("themeColor", 0);

		final Intent it0 = getIntent();
		logAll = it0.getBooleanExtra("logAll", false);
		boolean cemetery = it0.getBooleanExtra("cemetery", false);

		// When present, the cId extra also limits every query to rows whose name matches it;
		// together with a valid work number it picks a per-book theme.
		if (it0.hasExtra("workNum")) {
			final int workNum = it0.getIntExtra("workNum", -1);
			characterId = it0.getStringExtra("cId");

			if (workNum > -1 && characterId != null) {
				theme = getBookSet2(workNum, characterId);
			}
		}

		// The cemetery extra overrides any chosen theme with the light gray style.
		if (cemetery) {
			theme = 0;
			setTheme(R.style.MyTheme1_Light_Gray);
		} else {
			applyTheme(1);
		}

		setContentView(R.layout.layout_log);

		listLayout = findViewById(R.id.layout_list);
		navLayout = findViewById(R.id.layout_nav);
		menuLayout = findViewById(R.id.list_menu);
		listScroll = findViewById(R.id.scroll_list);
		menuScroll = findViewById(R.id.scroll_menu);
		counterCurrent = findViewById(R.id.tv_counter_current);
		counterMax = findViewById(R.id.tv_counter_max);
		upperSpace = findViewById(R.id.upper_space);

		navButtons = new MyImageButton[] {
				(MyImageButton) findViewById(R.id.btn_first),
				(MyImageButton) findViewById(R.id.btn_back),
				(MyImageButton) findViewById(R.id.btn_next),
				(MyImageButton) findViewById(R.id.btn_last),
		};

		for (int x = 0; x < 4; x++) {
			applyImageTint(navButtons[x]);
		}

		applyTextStyle(counterCurrent, 0);
		applyTextStyle((TextView) findViewById(R.id.tv_counter_slash), 0);
		applyTextStyle(counterMax, 0);

		for (MyImageButton imgBtn : navButtons) {
			imgBtn.setOnTouchListener(this);
		}

		listScroll.setOnTouchListener(this);
		menuScroll.setOnTouchListener(this);
		menuScroll.setOnScrollChangeListener(this);
		upperSpace.setOnTouchListener(this);

		Intent it = getIntent();
		// Without a "mode" extra the screen closes itself on its first onResume instead of
		// loading.
		if (it.hasExtra("mode")) {
			mode = it.getIntExtra("mode", 0);
		} else {
			finishOnResume = true;
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(logAll ? R.string.log_title2 : R.string.log_title1);
		}

		// リストアイテム_メニュー
		View listItemMenu = getLayoutInflater().inflate(R.layout.unit_menu, menuLayout, false);

		menuMessage1 = listItemMenu.findViewById(R.id.tv_message1);
		menuMessage2 = listItemMenu.findViewById(R.id.tv_message2);
		TextView menuMessage3 = listItemMenu.findViewById(R.id.tv_message3);

		menuMessage1.setGravity(Gravity.END);
		menuMessage3.setText(getString(logAll ? R.string.log_menu2 : R.string.log_menu1));

		applyTextStyle(menuMessage1, 0);
		applyTextStyle(menuMessage2, 0);
		applyTextStyle(menuMessage3, 0);

		menuLayout.addView(listItemMenu);
		// -1: no save pending.
		pendingAction = -1;

		MyTextButton btnCancel = listItemMenu.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.GONE);

		MyTextButton btnChange = listItemMenu.findViewById(R.id.btn_save);
		btnChange.setText(R.string.btn_change);

		// Makes onResume load the first page; loadPage clears it.
		needsLoad = true;
		lightMode = isLightMode();

		menuScroll.post(new ScrollRunnable(this, 3));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyImageButton v;

		// A pages back and Ctrl+A jumps to the first page; D pages forward and Ctrl+D jumps to the
		// last. moveToPage ignores disabled buttons, so keys cannot page past either end.
		if (keyCode == KeyEvent.KEYCODE_A) {
			v = event.isCtrlPressed() ? navButtons[0] : navButtons[1];
			moveToPage(v);
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			v = event.isCtrlPressed() ? navButtons[3] : navButtons[2];
			moveToPage(v);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {

		// While one view owns a gesture, or while locked, events for other views are consumed so
		// two parts of the screen cannot be dragged at once.
		if ((touchTarget != null && touchTarget != v) || locked) {

			return true;

		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Keeps the parent from taking over a drag that starts in the space above the menu;
			// this is released again on ACTION_UP.
			if (v == upperSpace) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
			}

			touchTarget = v;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// A gesture whose DOWN went elsewhere is claimed by the first view that sees it move.
			if (touchTarget == null) {
				touchTarget = v;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// On release, the menu closes if it is scrolled to the top. Otherwise it is moved
			// according to where it sits relative to scrollThreshold.
			if (touchTarget == menuScroll) {

				final int y = menuScroll.getScrollY();

				if (!menuScroll.canScrollVertically(-1)) {
					// closeMenu ignores calls while a view owns the touch.
					touchTarget = null;
					closeMenu();
				} else if (y < scrollThreshold) {
					menuScroll.post(new ScrollRunnable(this, 0));
				} else if (y > scrollThreshold && menuScroll.canScrollVertically(1)) {
					menuScroll.post(new ScrollRunnable(this, 1));
				}
			}

			if (v == upperSpace) {
				v.getParent().requestDisallowInterceptTouchEvent(false);
			}

			if (touchTarget != null) {
				touchTarget = null;
			}

		} else if (event.getAction() == MotionEvent.ACTION_CANCEL && touchTarget != null) {

			touchTarget = null;
		}

		// Returning false lets the view handle the event normally.
		return false;
	}

	@Override
	public void onScrollChange(View v, int l, int t, int oldl, int oldt) {

		// Only scrolls made without a finger down, such as a fling or a programmatic scroll, count
		// here.
		if (touchTarget != null) {
			return;
		}

		// Reaching the bottom arms menuAtBottom, and a later reach of the top then closes the menu.
		if (!v.canScrollVertically(1) && !menuAtBottom) {
			menuAtBottom = true;
		}

		if (!v.canScrollVertically(-1) && menuAtBottom) {
			closeMenu();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the page offset survives recreation; onCreate sets needsLoad again, so onResume
		// reloads that same page.
		savedInstanceState.putInt("offset", offset);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		offset = savedInstanceState.getInt("offset");
	}

	@Override
	public void onResume() {
		super.onResume();

		// A screen opened without a mode closes here; otherwise the first resume, or the first
		// after recreation, loads the page at offset.
		if (finishOnResume) {
			finish();
		} else if (needsLoad) {
			loadPage(LOAD_INITIAL);
		}
	}

	public final void moveToPage(View v) {

		if (locked) {
			return;
		}

		// Keys reach this method even for buttons disabled at either end of the list, so a
		// disabled button is ignored here.
		for (MyImageButton b : navButtons) {
			if (b == v && !b.isEnabled()) {
				return;
			}
		}

		setLocked(true);

		if (v == navButtons[0]) {
			offset = 0;
		} else if (v == navButtons[1]) {
			offset -= 10;
		} else if (v == navButtons[2]) {
			offset += 10;
		} else if (v == navButtons[3]) {
			// Offset of the last page's first row: 25 rows give (2 - 0) * 10 = 20, and 30 rows
			// give (3 - 1) * 10 = 20, because a full last page starts one page earlier.
			offset = (totalCount / 10 - (totalCount % 10 != 0 ? 0 : 1)) * 10;
		}

		// Going back from the first page gives -10, as does last with no rows; both fall back to
		// 0.
		if (offset < 0 || offset > totalCount) {
			offset = 0;
		}

		// The list slides out first; when listAnimation ends, onAnimationEnd loads the new page,
		// which unlocks after its rows animate in.
		listAnimation = AnimationUtils.loadAnimation(this, R.anim.list_off);
		listAnimation.setAnimationListener(this);
		listScroll.startAnimation(listAnimation);
	}

	public void btnSwitchDisplay(View v) {

		if (touchTarget != null || locked) {
			return;
		}

		// The button sits two levels below the row view that holds the log_id, date and tag texts.
		View row = (View) v.getParent().getParent();
		if (row == null) {
			return;
		}

		rowHeight = row.getHeight();

		TextView lid = row.findViewById(R.id.log_id);
		TextView cnt = row.findViewById(R.id.log_count);
		TextView dateView = row.findViewById(R.id.date);
		TextView tagView = row.findViewById(R.id.tag);

		// Returns before locking, so a row without these texts leaves input usable.
		if (lid == null || dateView == null) {
			return;
		}

		setLocked(true);

		if (!logAll) {
			// The row's 0-based page position comes from its log_count text; only a hide uses it.
			pendingIndex = Integer.parseInt(cnt.getText().toString());

			if (listLayout.indexOfChild(spacer) > -1) {
				listLayout.removeView(spacer);
			}
		}

		selectedRow = row;

		// The menu shows the chosen row's date and tag.
		menuMessage1.setText(dateView.getText().toString());
		menuMessage2.setText(tagView.getText().toString());

		menuScroll.setVisibility(View.VISIBLE);
		// Only the shadow's enter animation has a listener; its end unlocks input, while the
		// panel's animation has none.
		menuEnterAnim = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
		menuEnterAnim.setAnimationListener(this);

		findViewById(R.id.menu_shadow).startAnimation(menuEnterAnim);

		// Scrolling to the bottom arms menuAtBottom through onScrollChange, so a later scroll back
		// to the top closes the menu.
		menuScroll.scrollTo(0, menuScroll.getBottom());

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.menu_in);
		findViewById(R.id.menu_panel).startAnimation(anim);

		// Focus is taken from the list and from every row and nav button so keyboard focus cannot
		// move behind the menu; closeMenu gives it back.
		listScroll.setFocusable(false);

		for (MyImageButton btn : switchButtons) {
			btn.setFocusable(false);
		}

		for (MyImageButton btn : copyOldButtons) {
			btn.setFocusable(false);
		}

		for (MyImageButton btn : copyNewButtons) {
			btn.setFocusable(false);
		}

		for (MyImageButton btn : navButtons) {
			btn.setFocusable(false);
		}
	}

	public void btnCancel(View v) {

	}

	public void btnSave(View v) {
		// Marks a save; the menu's exit animation then writes the change and reloads instead of
		// only hiding the menu.
		pendingAction = 0;
		closeMenu();
	}

	public void btnMenuClose(View v) {
		// Closes without saving, since pendingAction stays -1.
		closeMenu();
	}

	public final void closeMenu() {

		if (touchTarget != null || locked) {
			return;
		}

		// Locked until the shadow's exit animation ends; onAnimationEnd then hides the menu or
		// applies a pending save.
		setLocked(true);
		// Cleared so the next opened menu must reach its bottom again before a scroll to the top
		// closes it.
		menuAtBottom = false;

		// パネル・アウト
		menuExitAnim = AnimationUtils.loadAnimation(this, R.anim.activity_exit);

		menuExitAnim.setAnimationListener(this);
		findViewById(R.id.menu_shadow).startAnimation(menuExitAnim);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.menu_out);
		findViewById(R.id.menu_panel).startAnimation(anim);

		// ボタン復活
		for (MyImageButton btn : switchButtons) {
			btn.setFocusable(true);
		}

		for (MyImageButton btn : copyOldButtons) {
			btn.setFocusable(true);
		}

		for (MyImageButton btn : copyNewButtons) {
			btn.setFocusable(true);
		}

		for (MyImageButton btn : navButtons) {
			btn.setFocusable(true);
		}

		listScroll.setFocusable(true);
	}

	public void btnFirst(View v) {
		moveToPage(v);
	}

	public void btnBack(View v) {
		moveToPage(v);
	}

	public void btnNext(View v) {
		moveToPage(v);
	}

	public void btnLast(View v) {
		moveToPage(v);
	}

	public void btnGetTextOld(View v) {
		copyText(v, true);
	}

	public void btnGetTextNew(View v) {
		copyText(v, false);
	}

	public final void copyText(View v, boolean old) {

		if (touchTarget != null || locked) {
			return;
		}

		if (v == null) {
			return;
		}

		// The text comes from the log_old or log_new view beside the button in the same parent.
		TextView tv = (TextView) ((View) v.getParent()).findViewById(old ? R.id.log_old : R.id.log_new);
		if (tv == null) {
			return;
		}

		String printText = tv.getText().toString();

		// The button is dimmed and disabled after one copy; it returns only when loadPage rebuilds
		// the rows.
		v.setAlpha(0.1f);
		v.setEnabled(false);

		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("simple text", printText));

		Toast.makeText(this, R.string.log_text5, Toast.LENGTH_SHORT).show();
	}

	public final void setLocked(boolean state) {

		Window window = getWindow();

		if (state) {
			// FLAG_NOT_TOUCHABLE drops every touch to the window; the locked flag also stops paths
			// that touch blocking does not cover, such as onKeyDown and onBackPressed.
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}

		locked = state;
	}

	public final void loadPage(int loadKind) {
		// Counts matching rows, sets the nav buttons and page counter, fetches this page's ids,
		// then inflates one row per id; loadKind decides how rows animate and when input unlocks.
		listLayout.removeAllViews();

		/* 全カウント */

		if (logAll) {
			String selection = "tab = ?";
			// Mode 12 reads the rows stored under tab 11.
			int tabValue = this.mode == 12 ? 11 : this.mode;

			if (characterId != null) {
				selection = "name = ? AND " + selection;
			}

			SQLiteDatabase db0 = new LogDbHelper(this.getApplicationContext()).getReadableDatabase();

			try (Cursor c0 = db0.query("logger", new String[] { "_id" }, selection,
					characterId == null ? new String[] { String.valueOf(tabValue) }
							: new String[] { characterId, String.valueOf(tabValue) }, null, null, null, null)) {
				totalCount = c0.getCount();
			}
			db0.close();

		} else {
			// The normal view leaves out hidden rows, whose date starts with x.
			final String dateNegativeCondition = "date NOT LIKE ?";

			String selection = "tab = ? AND " + dateNegativeCondition;
			int tabValue = this.mode == 12 ? 11 : this.mode;

			if (characterId != null) {
				selection = "name = ? AND " + selection;
			}

			SQLiteDatabase db0 = new LogDbHelper(this.getApplicationContext()).getReadableDatabase();

			try (Cursor c0 = db0.query("logger", new String[] { "_id" }, selection,
					characterId == null ? new String[] { String.valueOf(tabValue), "x%" }
							: new String[] { characterId, String.valueOf(tabValue), "x%" }, null,
					null, null, null)) {
				totalCount = c0.getCount();
			}
			db0.close();
		}

		// When rows were hidden, the current offset can land at or past the end, so step back one
		// page. This assigns loadKind, not this.mode (the tab selector), so the rows
		// animate like a page turn.
		if (offset > 0 && totalCount <= offset) {
			// For example, 11 rows at offset 10 lose one to a hide: totalCount 10 <= 10, so offset
			// goes back to 0.
			offset -= 10;
			loadKind = LOAD_AFTER_PAGING;
		}

		/* 表示制御 */

		boolean disableNav1 = false;
		boolean disableNav2 = false;
		int maxPage = 1;
		int currentPage = 1;

		// Ten rows or fewer fit on one page, so every nav button is disabled.
		if (totalCount <= 10) {

			disableNav1 = true;
			disableNav2 = true;

		} else {

			// Pages round up: 25 rows give 2 + 1 = 3 pages, and offset 20 is page 20 / 10 + 1 = 3,
			// which disables next and last.
			maxPage = (totalCount / 10) + (totalCount % 10 != 0 ? 1 : 0);
			currentPage = offset / 10 + 1;

			if (currentPage == 1) {

				disableNav1 = true;

			} else if (currentPage == maxPage) {

				disableNav2 = true;

			} else {

				disableNav1 = false;
				disableNav2 = false;
			}
		}

		// First and back share one state, and next and last share the other.
		navButtons[0].setEnabled(!disableNav1);
		navButtons[1].setEnabled(!disableNav1);
		navButtons[2].setEnabled(!disableNav2);
		navButtons[3].setEnabled(!disableNav2);

		for (MyImageButton b : navButtons) {
			setButtonAlpha(b, b.isEnabled(), lightMode);
		}

		counterMax.setText(String.valueOf(maxPage));
		counterCurrent.setText(String.valueOf(currentPage));

		// With one page the nav bar is hidden but keeps its space while nav_padding is removed;
		// with more pages the padding stays as invisible space.
		navLayout.setVisibility(maxPage == 1 ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.nav_padding).setVisibility(maxPage == 1 ? View.GONE : View.INVISIBLE);

		needsLoad = false;

		/* 1ページ分のIDを取得 */

		String ids = "";

		if (logAll) {

			int tabValue = this.mode == 12 ? 11 : this.mode;
			String selection = "tab = ?";

			if (characterId != null) {
				selection = "name = ? AND " + selection;
			}

			SQLiteDatabase db2 = new LogDbHelper(this.getApplicationContext()).getReadableDatabase();

			// The same filter with ORDER BY _id DESC and LIMIT offset,10 yields this page's ids,
			// each followed by a comma.
			try (Cursor c2 = db2.query("logger", new String[] { "_id" }, selection,
					characterId == null ? new String[] { String.valueOf(tabValue) }
							: new String[] { characterId, String.valueOf(tabValue) }, null, null, "_id DESC",
					offset + ",10")) {

				int idColumn = c2.getColumnIndex("_id");

				while (c2.moveToNext()) {
					ids += c2.getString(idColumn) + ",";
				}
			}

			db2.close();

		} else {

			final String dateNegativeCondition = "date NOT LIKE ?";

			String selection = "tab = ? AND " + dateNegativeCondition;
			int tabValue = this.mode == 12 ? 11 : this.mode;

			if (characterId != null) {
				selection = "name = ? AND " + selection;
			}

			SQLiteDatabase db2 = new LogDbHelper(this.getApplicationContext()).getReadableDatabase();

			try (Cursor c2 = db2.query("logger", new String[] { "_id" }, selection,
					characterId == null ? new String[] { String.valueOf(tabValue), "x%" }
							: new String[] { characterId, String.valueOf(tabValue), "x%" }, null,
					null, "_id DESC", offset + ",10")) {

				int idColumn = c2.getColumnIndex("_id");

				while (c2.moveToNext()) {
					ids += c2.getString(idColumn) + ",";
				}
			}

			db2.close();
		}

		/* リスト生成 */

		String[] arr = ids.split(",");

		// split drops the trailing empty piece, so "5,6," gives two ids, while no rows give one
		// empty string, which is caught here.
		if (arr.length == 0 || arr[0].length() == 0) {

			// 空メッセージ
			View listItem = getLayoutInflater().inflate(R.layout.unit_list_empty, listLayout, false);

			TextView txt = listItem.findViewById(R.id.message);
			txt.setText(R.string.log_text6);
			applyTextStyle(txt, 0);

			listLayout.addView(listItem);
			// An empty page has no animations to wait for, so input is unlocked here.
			setLocked(false);
			return;
		}

		// The arrays are sized to the ids on this page so the menu can toggle focus on each row's
		// buttons.
		switchButtons = new MyImageButton[arr.length];
		copyOldButtons = new MyImageButton[arr.length];
		copyNewButtons = new MyImageButton[arr.length];
		int i = 0;

		for (String s : arr) {

			String name = null;
			String date = null;
			String text = null;

			SQLiteDatabase db0 = new LogDbHelper(this.getApplicationContext()).getReadableDatabase();

			// Each id is read again for its name, date and text; if no row matches, the three stay
			// null.
			try (Cursor c0 = db0.query("logger", new String[] { "name", "date", "text" }, "_id = ?",
					new String[] { s }, null, null, null, null)) {

				int nameColumn = c0.getColumnIndex("name");
				int dateColumn = c0.getColumnIndex("date");
				int textColumn = c0.getColumnIndex("text");

				if (c0.getCount() > 0) {
					c0.moveToFirst();

					date = c0.getString(dateColumn);
					name = c0.getString(nameColumn);
					text = c0.getString(textColumn);
				}
			}

			db0.close();

			View listItem = getLayoutInflater().inflate(R.layout.list_log, listLayout, false);

			TextView itemLid = listItem.findViewById(R.id.log_id);
			TextView itemDate = listItem.findViewById(R.id.date);
			TextView itemCount = listItem.findViewById(R.id.log_count);

			itemLid.setText(s);
			// log_count holds the 0-based page position that btnSwitchDisplay reads back as
			// pendingIndex.
			itemCount.setText(String.valueOf(i));
			// In the all-rows view a hidden row's leading x is removed for display; saving from
			// that row writes this shown date back, which restores the row.
			itemDate.setText(logAll && date.startsWith("x") ? date.substring(1) : date);

			TextView arrow = listItem.findViewById(R.id.arrow_text);
			TextView logOld = listItem.findViewById(R.id.log_old);
			TextView logNew = listItem.findViewById(R.id.log_new);
			TextView tagView = listItem.findViewById(R.id.tag);
			TextView tag2View = listItem.findViewById(R.id.tag2);

			applyTextStyle(itemDate, 0);
			applyTextStyle(logOld, 0);
			applyTextStyle(logNew, 0);
			applyTextStyle(tagView, 0);

			// Mode 9 shows getMemberName for the row's name, keeping only the part after the
			// fullwidth colon when it holds del：.
			if (this.mode == 9) {

				text = getMemberName(name);

				if (text.contains("del：")) {
					text = text.split("：")[1];
				}

				logNew.setText(text);
				tag2View.setText(R.string.log_text1);

			} else if (this.mode == 12) {

				logNew.setText(name);
				tag2View.setText(R.string.log_text2);

			} else {

				String colKey;
				String colNew;

				// Other modes expect the text as key：value and split it at the first fullwidth
				// colon; the key keeps its colon for the tag.
				String[] keyParts = text.split("：", 2);

				colKey = keyParts[0] + "：";

				// The value is split at the first arrow into an old and a new part.
				String[] valueParts = keyParts[1].split("→", 2);

				// With a ] in the old part, more than 4 characters, and no second arrow, two
				// leading and three trailing characters are cut from the old part and three
				// leading and two trailing from the new part; for example, a 9-character old part
				// keeps characters 2 to 5.
				if (valueParts[0].contains("]") && valueParts[0].length() > 4 && !valueParts[1].contains("→")) {

					String colOld = valueParts[0].substring(2, valueParts[0].length() - 3);
					colNew = valueParts[1].substring(3, valueParts[1].length() - 2);

					// An empty old value shows the log_text3 label instead of an old and new pair.
					if (colOld.length() == 0) {

						tag2View.setText(R.string.log_text3);

					} else {

						listItem.findViewById(R.id.layout_old).setVisibility(View.VISIBLE);
						arrow.setVisibility(View.VISIBLE);
						tag2View.setVisibility(View.GONE);

						logOld.setText(colOld);
					}

				} else {
					// Any other text shows the log_text4 label and the whole value as the new
					// text.
					tag2View.setText(R.string.log_text4);
					colNew = keyParts[1];
				}

				logNew.setText(colNew);
				tagView.setVisibility(View.VISIBLE);
				tagView.setText(colKey);
			}

			MyImageButton switchButton = listItem.findViewById(R.id.btn_switch_display);
			switchButton.setOnTouchListener(this);

			switchButtons[i] = switchButton;

			// In the all-rows view only hidden rows keep a switch button, shown with the on image,
			// so visible rows cannot be changed there.
			if (logAll) {
				if (date.startsWith("x")) {
					switchButton.setImageResource(R.drawable.draw_btn_log_on);
				} else {
					switchButton.setVisibility(View.INVISIBLE);
				}
			}

			MyImageButton copyOldButton = listItem.findViewById(R.id.btn_copy_old);
			copyOldButton.setOnTouchListener(this);
			copyOldButtons[i] = copyOldButton;

			MyImageButton copyNewButton = listItem.findViewById(R.id.btn_copy_new);
			copyNewButton.setOnTouchListener(this);
			copyNewButtons[i] = copyNewButton;

			setButtonAlpha(switchButton, true, lightMode);
			setButtonAlpha(copyOldButton, true, lightMode);
			setButtonAlpha(copyNewButton, true, lightMode);

			applyImageTint(switchButton);
			applyImageTint(copyOldButton);
			applyImageTint(copyNewButton);

			listLayout.addView(listItem);

			// A restore reloads without animation; every row is added and input unlocks after the
			// loop.
			if (loadKind == LOAD_AFTER_RESTORE) {
				i += 1;
				continue;
			}

			Animation anim;

			if (loadKind == LOAD_AFTER_HIDE) {

				// After a hide, rows above the removed one stay still, the row pulled in at
				// position 9 zooms in, and the rows between slide up by one row height over 500
				// ms.
				if (i < pendingIndex) {
					i += 1;
					continue;
				} else if (i == 9) {
					anim = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
				} else {
					anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, rowHeight, Animation.ABSOLUTE, 0);
					anim.setDuration(500);
				}

			} else {
				anim = AnimationUtils.loadAnimation(this, R.anim.content_in);
			}

			int delayPerRow = 50;
			int delayTotal = 0;

			// Rows start 50 ms apart; on the first load row 3 starts at 500 + 3 × 50 = 650 ms, and
			// after hiding row 2, row 4 starts at 250 + (4 - 2) × 50 = 350 ms.
			if (loadKind == LOAD_INITIAL) {
				delayTotal = 500 + (i * delayPerRow);
			} else if (loadKind == LOAD_AFTER_PAGING) {
				delayTotal = 250 + (i * delayPerRow);
			} else if (loadKind == LOAD_AFTER_HIDE) {
				delayTotal = 250 + ((i - pendingIndex) * delayPerRow);
			}

			anim.setStartOffset(delayTotal);

			listItem.startAnimation(anim);

			// Only the last row's animation reports its end, which unlocks input through the final
			// branch of onAnimationEnd.
			if (i == arr.length - 1) {
				anim.setAnimationListener(this);
			}

			i += 1;
		}

		if (loadKind == LOAD_AFTER_HIDE) {

			// 行の高さ分のスペーサー
			spacer = new View(this);
			spacer.setMinimumHeight((int) rowHeight);
			listLayout.addView(spacer);

			// When the hidden row was the last one on a short page, no row animated and no
			// listener will fire, so input is unlocked here.
			if (arr.length < 10 && pendingIndex > arr.length - 1) {
				setLocked(false);
			}

			pendingIndex = 0;

		} else if (loadKind == LOAD_AFTER_PAGING || loadKind == LOAD_INITIAL) {

			listScroll.post(new ScrollRunnable(this, 2));

		} else if (loadKind == LOAD_AFTER_RESTORE) {
			setLocked(false);
		}
	}

	@Override
	public void onAnimationStart(Animation a) {

	}

	@Override
	public void onAnimationEnd(Animation a) {
		// A pending save is handled first, whichever animation just ended; during a close, the
		// shadow's exit animation is the one carrying this listener.
		if (pendingAction > -1) {

			menuExitAnim = null;
			menuScroll.setVisibility(View.INVISIBLE);

			if (selectedRow != null) {

				String id = ((TextView) selectedRow.findViewById(R.id.log_id)).getText().toString();
				String date = ((TextView) selectedRow.findViewById(R.id.date)).getText().toString();

				if (!id.isEmpty() && !date.isEmpty()) {
					try (SQLiteDatabase db = new LogDbHelper(getApplicationContext()).getReadableDatabase()) {

						ContentValues values = new ContentValues();
						// The normal view prefixes x to hide the row; the all-rows view writes
						// back the shown date, already stripped of its x, to restore the row.
						values.put("date", logAll ? date : "x" + date);

						db.update("logger", values, "_id = ?", new String[] { id });
					}

					loadPage(logAll ? LOAD_AFTER_RESTORE : LOAD_AFTER_HIDE);

					pendingAction = -1;
				}
			}
		} else if (a == menuEnterAnim) {

			menuEnterAnim = null;
			setLocked(false);

		} else if (a == menuExitAnim) {

			menuExitAnim = null;
			menuScroll.scrollTo(0, 0);
			menuScroll.setVisibility(View.INVISIBLE);
			setLocked(false);

		} else if (a == listAnimation) {

			listAnimation = null;
			// Page turn: the old list has slid out, so the new page is built and animated in.
			loadPage(LOAD_AFTER_PAGING);

		} else {
			// The last row of a newly loaded page has finished animating.
			pendingIndex = 0;
			setLocked(false);
		}
	}

	@Override
	public void onAnimationRepeat(Animation a) {

	}

	@Override
	public void finish() {
		super.finish();
		// Every exit, including the one from finishOnResume, plays the enter and exit animations.
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	@Override
	public void onBackPressed() {

		if (locked) {
			return;
		}

		// Back closes an open menu first and leaves the screen only when no menu is shown.
		if (menuScroll.isShown()) {
			closeMenu();
		} else {
			super.onBackPressed();
		}
	}

}
