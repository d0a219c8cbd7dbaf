/*
 * Shows a character list one page at a time and returns the tapped character's name to the caller
 * as text to add. onCreate reads the extras and counts items, then a posted runnable sizes the
 * page from the laid-out list and calls showPage. showPage queries one page of IDs, inflates cards
 * into whichever of two stacked lists is not holding the old page, and animates the old cards out
 * and the new ones in. navigate is reached from the buttons, flings and the A/D keys; it moves
 * offset and calls showPage. setBusy blocks input until onAnimationEnd sees the pending animation
 * finish, and confirmSelection builds the result intent and finishes.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.character.CharacterActivity;
import app.character.BookDbHelper;

public class PagedListActivity extends CharacterActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, Animation.AnimationListener {
	
	// ページ表示モード
	private static final int PAGE_INITIAL = 0;
	/**
	 * Modes passed to showPage; they choose the entry animation, its delays and whether the two
	 * lists swap roles.
	 */
	private static final int PAGE_NEXT = 2;
	private static final int PAGE_BACK = 3;
	private static final int PAGE_LAST = 4;
	/**
	 * PAGE_INTACT only records the new cards in cardViews, with no animation.
	 */
	private static final int PAGE_INTACT = 5;
	
	// 対象キャラのID
	public String target;
	
	// 総アイテム数
	public int totalCount;
	
	// 呼び出し元に返す列番号
	public int columnNum;
	
	// 最大ページ数
	public int pageCount;
	
	// ページの始めのindex
	public int offset;
	// 1ページに表示できるアイテム数
	public int pageSize;
	
	// 選択された作品番号
	public int workNum;
	
	// #付加の選択
	public boolean addSharp;
	
	/**
	 * Read once in onCreate; it picks the landscape animation set and which screen dimension sizes
	 * the cards.
	 */
	public boolean landscape;
	public boolean lightMode;
	
	// 実行中フラグ
	public boolean busy;
	// 終了フラグ
	public boolean finishRequested;
	// 上書きするリストビューのフラグ
	public boolean flipped;
	
	// 呼び出し元から渡されるタイトルと入力済みテキスト
	public String itemName;
	public String editText;
	
	// リストで選択されているリストアイテム, タッチしているリストアイテム
	public View selectedView;
	/**
	 * Holds the view whose touch stream began first; onTouch swallows events on any other view
	 * until this one is released.
	 */
	public View touchedView;
	
	// リストアイテムを格納
	public View[] cardViews;
	
	/**
	 * The one animation whose end re-enables input; onAnimationEnd ignores the end of every other
	 * animation.
	 */
	public Animation pendingAnimation;
	
	/**
	 * Fed only with touches on the current page's cards, from onTouch.
	 */
	public GestureDetector gestureDetector;
	
	// リストアイテムの幅
	public int itemWidth;
	// 画面の余白
	public int margin;
	
	public SharedPreferences prefs;
	
	// リストアイテムを配置するレイアウトとスクロールビュー
	public LinearLayout listLayout1;
	public LinearLayout listLayout2;
	public LinearLayout navLayout;
	public MyScrollView scrollList;
	
	// リスト下部のナビゲーションバー内のViewオブジェクト
	public TextView currentCounter;
	public TextView maxCounter;
	// 前後/最初/最終への移動ボタン
	public MyImageButton[] navButtons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// 未完了のジェスチャーを処理させないようにする
		setBusy(true);
		
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		theme = prefs.getInt("themeColor", 0);
		
		Intent i = getIntent();
		
		if (i.hasExtra("cId")) {
			// キャラIDが渡された場合
			workNum = i.getIntExtra("workNum", -1);
			target = i.getStringExtra("cId");
			// A valid work number replaces the stored theme with the per-character one from
			// getBookSet2.
			theme = workNum > -1 ? getBookSet2(workNum, target) : theme;
			
			applyTheme(1);
			
		} else {
			// キャラIDが無い場合
			finishRequested = true;
		}
		
		// Without a character ID no layout is set, and onResume then finishes the activity.
		if (!finishRequested) {
			setContentView(R.layout.layout_add);
			
			listLayout1 = findViewById(R.id.layout_list1);
			listLayout2 = findViewById(R.id.layout_list2);
			navLayout = findViewById(R.id.layout_nav);
			scrollList = findViewById(R.id.scroll_list);
			
			currentCounter = findViewById(R.id.tv_counter_current);
			maxCounter = findViewById(R.id.tv_counter_max);
			
			navButtons = new MyImageButton[]{
					(MyImageButton) findViewById(R.id.btn_first),	// 0 最初へ移動
					(MyImageButton) findViewById(R.id.btn_back),	// 1 前へ移動
					(MyImageButton) findViewById(R.id.btn_next),	// 2 次へ移動
					(MyImageButton) findViewById(R.id.btn_last),	// 3 最後へ移動
			};
			
			for (int j = 0 ; j < 4 ; j++) {
				applyImageTint(navButtons[j]);
			}
			
			setViewBackground(theme, findViewById(R.id.layout_wrap), 0);
			applyTextStyle(currentCounter, 0);
			applyTextStyle((TextView) findViewById(R.id.tv_counter_slash), 0);
			applyTextStyle(maxCounter, 0);
			
			for (MyImageButton b : navButtons) {
				b.setOnTouchListener(this);
			}
			
			scrollList.setOnTouchListener(this);
			
			addSharp = prefs.getBoolean("add_sharp", false);
			
			// 呼び出し元から列番号, タイトル, 入力済みテキストを受け取る
			columnNum = i.getIntExtra("columnNum", -1);
			
			// Without a column number there is nothing to return to, so finishRequested is set and
			// onResume finishes, although the views are still built.
			if (columnNum > -1) {
				itemName = i.getStringExtra("item_name");
				editText = i.getStringExtra("edit_text");
				
				if (workNum > -1) {
					// totalCount comes from countBooks for a work, otherwise from countMembers;
					// showPage and navigate derive the page count and the last-page offset from
					// it.
					totalCount = countBooks(workNum);
					
					// 作品の区分色を表示
					FrameLayout marker = findViewById(R.id.layout_marker);
					loadColors(workNum);
					setLayoutTint(getBookSet1(workNum, target), marker);
					
				} else {
					totalCount = countMembers(9);
				}
				
			} else {
				finishRequested = true;
			}
			
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null) {
				// ActionBarを設置 タイトルを設定
				actionBar.setElevation(0);
				actionBar.setTitle(itemName);
			}
			
			gestureDetector = new GestureDetector(PagedListActivity.this, this);
			
			margin = (int) getResources().getDimension(R.dimen.margin_activity);
			// Card width is the orientation-chosen screen dimension minus the activity margin on
			// both sides.
			itemWidth = getScreenSize()[landscape ? 0 : 1] - (margin * 2);
			lightMode = isLightMode();
			
			// Posted so that it runs after layout, when the scroll view and the first child of
			// listLayout1 have real heights.
			listLayout1.post(new Runnable() {
				@Override
				public void run() {
					// Sized like the sibling lists: the list height over the first item's height.
					pageSize = (scrollList.getHeight() - margin) / (listLayout1.getChildAt(0).getHeight() + margin);
					cardViews = new View[pageSize];
					// An offset saved under another orientation's page size starts a page of this one.
					offset -= offset % pageSize;
					showPage(PAGE_INITIAL);
				}
			});
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Only the page offset survives recreation; the posted runnable in onCreate realigns it to
		// the new page size.
		outState.putInt("offset", offset);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		offset = savedInstanceState.getInt("offset");
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Finishing is deferred to here, so onCreate completes normally on every path that sets
		// finishRequested.
		if (finishRequested) {
			finish();
		}
		
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		
		// Events on a second view while another is held, and any event while busy, are consumed
		// here without reaching the detector.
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
		
		// Only cards of the current page feed the gesture detector; because false is returned,
		// button and scroll-view touches still get their normal handling.
		for (View v : cardViews) {
			if (view == v) {
				// リストアイテムのジェスチャーを検出
				gestureDetector.onTouchEvent(event);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		
		// Records the card the touch started on, so that onSingleTapUp confirms that card.
		selectedView = touchedView;
		
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		confirmSelection();
		
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float vX, float vY) {
		MyImageButton btn;
		// Velocity is in pixels per second. A leftward fling faster than 1000 goes to the next
		// page and a rightward one to the previous page; slower flings do nothing.
		if (vX < -1000) {
			// 次ページ
			btn = navButtons[2];
		} else if (vX > 1000) {
			// 前ページ
			btn = navButtons[1];
		} else {
			return true;
		}
		navigate(btn);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyImageButton btn;
		// A goes back and Ctrl+A goes to the first page; D goes forward and Ctrl+D goes to the
		// last page. The key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_A) {
			btn = event.isCtrlPressed() ? navButtons[0] : navButtons[1];
			navigate(btn);
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			btn = event.isCtrlPressed() ? navButtons[3] : navButtons[2];
			navigate(btn);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The four button handlers below all delegate to navigate, which tells the buttons apart by
	 * identity.
	 */
	public void btnFirst(View view) {
		
		navigate(view);
	}
	
	public void btnBack(View view) {
		
		navigate(view);
	}
	
	public void btnNext(View view) {
		
		navigate(view);
	}
	
	public void btnLast(View view) {
		
		navigate(view);
	}
	
	public final void confirmSelection() {
		
		// Ignored while paging or when no card is chosen; cards without a readable ID are skipped
		// as well.
		if (busy || selectedView == null) {
			return;
		}
		
		TextView cIdTextView = selectedView.findViewById(R.id.cId);
		
		if (cIdTextView == null) {
			return;
		}
		
		String cId = cIdTextView.getText().toString();
		
		// An empty ID can come from a page query with no rows, because splitting an empty string
		// yields one empty element.
		if (cId.length() == 0) {
			return;
		}
		
		if (getMemberName(cId).startsWith("del\uff1a")) {
			// 削除済みキャラは選択不可
			return;
		}

		// Busy from here on, so a second tap cannot send another result before finish takes
		// effect.
		setBusy(true);
		
		SharedPreferences.Editor editor = prefs.edit();
		// The addSharp choice is written back to the same preference key it was read from in
		// onCreate.
		editor.putBoolean("add_sharp", addSharp);
		editor.apply();
		
		// 呼び出し元に追加するテキスト
		String addText = (editText.isEmpty() ? "" : editText + " , ") + getMemberName(cId) + (addSharp ? " #" : "");
		
		// For the text built above: with editText "A", name "B" and addSharp on, the result is "A
		// , B #"; an empty editText gives just "B #".
		Intent data = new Intent();
		data.putExtra("command", "add");
		// The column number received as columnNum goes back under the key count.
		data.putExtra("count", columnNum);
		data.putExtra("add_text", addText);
		
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	public final void navigate(View view) {
		
		if (busy) {
			return;
		}
		
		// A tap or key press on a disabled button is dropped before busy is set, so the first and
		// last pages stay put.
		for (MyImageButton b : navButtons) {
			if (b == view && !b.isEnabled()) {
				return;
			}
		}
		
		setBusy(true);
		
		// Backward moves use PAGE_BACK and return early; forward moves use PAGE_NEXT. Both flip
		// the lists and animate.
		if (view == navButtons[0]) {
			offset = 0;
			// 最初ページ
			showPage(PAGE_BACK);
			return;
		} else if (view == navButtons[1]) {
			offset -= pageSize;
			// 前ページ
			showPage(PAGE_BACK);
			return;
		} else if (view == navButtons[2]) {
			offset += pageSize;
			// 次ページ
			showPage(PAGE_NEXT);
		} else if (view == navButtons[3]) {
			// 最後ページ
			offset = (totalCount / pageSize - (totalCount % pageSize == 0 ? 1 : 0)) * pageSize;
			// The offset above is the start of the last page: 23 items in pages of 5 give (4 - 0)
			// * 5 = 20, and 20 items give (4 - 1) * 5 = 15.
			showPage(PAGE_NEXT);
		}
		
	}
	
	/**
	 * Recomputes paging state and button enablement, fills the hidden list with the page at
	 * offset, and animates it in. Each caller here sets busy first, and only onAnimationEnd clears
	 * it.
	 */
	public final void showPage(int pageMode) {
		
		// 画面内に配置可能最大数, キャラ数が表示可能数を超えている場合
		pageCount = totalCount <= pageSize
				// 1ページのみ
				? 1
				// 総ページ
				: totalCount / pageSize + (totalCount % pageSize != 0 ? 1 : 0);
		
		// 現在のページ
		int pageNow = 1;
		// 前/次ボタンの状態
		boolean backEnabled = false;
		boolean nextEnabled = false;
		
		// With at most one page, all buttons stay disabled and the counter reads 1 of 1. For
		// example, 23 items at 5 per page make pageCount 5, and offset 20 gives pageNow 5, which
		// disables next and last.
		if (totalCount > pageSize) {
			
			// PAGE_LAST takes the last page directly and realigns offset to that page's first
			// item.
			pageNow = pageMode != PAGE_LAST ? offset / pageSize + 1 : pageCount;
			
			if (pageMode == PAGE_LAST) {
				((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
				
				// 最終ページを表示する場合は offset を最終ページの先頭に合わせる
				offset = (pageCount - 1) * pageSize;
			}
			
			// The first/back pair and the next/last pair always share one enabled state.
			if (pageNow == 1) {
				backEnabled = false;
				nextEnabled = true;
			} else if (pageNow == pageCount) {
				backEnabled = true;
				nextEnabled = false;
			} else {
				backEnabled = true;
				nextEnabled = true;
			}
			
		}
		
		navButtons[0].setEnabled(backEnabled);
		navButtons[1].setEnabled(backEnabled);
		navButtons[2].setEnabled(nextEnabled);
		navButtons[3].setEnabled(nextEnabled);
		
		for (MyImageButton b : navButtons) {
			setButtonAlpha(b, b.isEnabled(), lightMode);
		}
		
		maxCounter.setText(String.valueOf(pageCount));
		currentCounter.setText(String.valueOf(pageNow));
		
		// 全項目を表示可能な場合はナビゲーションバーを非表示
		if (pageCount == 1 && navLayout.isShown()) {
			// Hidden before the first animation; onAnimationEnd brings it back with an animation
			// once there is more than one page.
			navLayout.setVisibility(View.INVISIBLE);
		}
		
		if (pageMode == PAGE_BACK || pageMode == PAGE_NEXT) {
			// 前/次ページへの移動時は表示先のリストを切り替える
			flipped = !flipped;
		}
		
		(flipped ? listLayout2 : listLayout1).setVisibility(View.VISIBLE);
		
		// The new cards go into the list opposite the old page. The old list keeps the previous
		// page (at first, the sizing item in listLayout1) until onAnimationEnd clears it.
		LinearLayout listLayout = flipped ? listLayout1 : listLayout2;
		
		// 表示前に表示中のリストアイテムがあれば除去
		listLayout.removeAllViews();
		
		String[] members;
		
		if (workNum > -1) {
			
			String readResult = "";
			SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getReadableDatabase();
			// LIMIT is given as offset,count; offset 20 with pageSize 5 fetches rows 21 to 25 by
			// _id, only those whose flag is null.
			Cursor cr = db.query("book", new String[]{"cid"}, "flag IS NULL AND book_num = ?", new String[]{Integer.toString(workNum)}, null, null, "_id ASC", offset  + "," + pageSize);
			
			try {
				int col = cr.getColumnIndex("cid");
				StringBuilder sb = new StringBuilder();
				
				while (cr.moveToNext()) {
					sb.append(cr.getString(col) + ",");
				}
				readResult = sb.toString();
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
			
			db.close();
			// The trailing comma adds no empty element, because split drops trailing empty
			// strings.
			members = readResult.split(",");
			
		} else {
			members = getMemberIdPage(pageSize, offset, false).split(",");
		}
		
		int cardCount = members.length;
		
		for (int i = 0, len = members.length ; i < len ; i++) {
			
			String id = members[i];
			
			View v = getLayoutInflater().inflate(R.layout.list_card, listLayout, false);
			
			String itemName = getMemberName(id);
			// The del prefix marks a deleted character; such a card gets a label and no markers,
			// and confirmSelection refuses it.
			boolean deleted = itemName.startsWith("del\uff1a");
			
			if (deleted) {
				itemName = "[ " + getString(R.string.main2_title3) + " ] " + itemName.replace("del\uff1a", "");
			}
			
			boolean bookchara = workNum > -1 && hasBookEntry(id, workNum);
			
			// キャラのID
			TextView tv_id = v.findViewById(R.id.cId);
			tv_id.setText(id);
			
			// キャラの名前
			TextView tv_name = v.findViewById(R.id.name);
			tv_name.setText(itemName);
			
			// キャラの最終更新日
			TextView tv_date = v.findViewById(R.id.date);
			tv_date.setText(getMemberLastUpdate(id));
			
			applyTextStyle(tv_date, 1);
			applyTextStyle(tv_name, 0);
			
			if (bookchara && !deleted) {
				
				FrameLayout marker1 = v.findViewById(R.id.marker1);
				FrameLayout marker2 = v.findViewById(R.id.marker2);
				
				setLayoutTint(getBookSet1(workNum, id), marker1);
				setLayoutTint(getBookSet1(workNum, id), marker2);
				
			}
			
			// Only slots that fit a page get listeners, which matches the length of cardViews.
			if (i < pageSize) {
				v.setOnClickListener(this);
				v.setOnTouchListener(this);
			}
			
			v.setMinimumWidth(itemWidth);
			tv_name.setMaxWidth(itemWidth - margin * 2);
			tv_date.setWidth(itemWidth - margin * 2);
			
			listLayout.addView(v);
			
			if (pageMode == PAGE_INTACT) {
				cardViews[i] = v;
				continue;
			}
			
			int anim = landscape ? R.anim.list_next_in_land : R.anim.list_next_in;
			
			switch (pageMode) {
			case PAGE_LAST : {
				anim = i != members.length - 1
						// 最後以外のアイテムは retention アニメーション
						? R.anim.retention
						: landscape ? R.anim.list_next_in_land : R.anim.list_next_in;
				break;
			}
			case PAGE_BACK : {
				anim = landscape ? R.anim.list_back_in_land : R.anim.list_back_in;
				break;
			}
			}
			
			// Initial loads start at 750 ms plus 100 ms per card (card 3 starts at 1050 ms). On
			// back and next, each new card starts 100 ms after the old card in its slot begins
			// leaving at i * 100 ms. PAGE_LAST starts every card at 750 ms.
			int animDelay = 0;
			
			switch (pageMode) {
			case PAGE_INITIAL : {
				animDelay = 750 + (100 * i);
				break;
			}
			case PAGE_BACK :
			case PAGE_NEXT : {
				animDelay = 100 + i * 100;
				break;
			}
			case PAGE_LAST : {
				animDelay = 750;
				break;
			}
			}
			
			Animation in = AnimationUtils.loadAnimation(this, anim);
			in.setStartOffset(animDelay);
			
			if (pageMode == PAGE_BACK || pageMode == PAGE_NEXT) {
				anim = landscape
						? pageMode == PAGE_NEXT
								? R.anim.list_next_out_land
								: R.anim.list_back_out_land
						: pageMode == PAGE_NEXT
								? R.anim.list_next_out
								: R.anim.list_back_out;
				
				Animation out = AnimationUtils.loadAnimation(this, anim);
				out.setStartOffset(i * 100L);
				
				// Slots left empty by a shorter previous page have nothing to move out.
				if (cardViews[i] != null) {
					cardViews[i].startAnimation(out);
				}
			}
			
			// 最後のアイテムのアニメーション終了で操作を再開する
			if ((pageMode == PAGE_INITIAL || pageMode == PAGE_BACK || pageMode == PAGE_LAST) && i == members.length - 1) {
				in.setAnimationListener(this);
				pendingAnimation = in;
				
			} else if (pageMode == PAGE_NEXT && i == cardCount - 1 && cardCount == pageSize) {
				in.setAnimationListener(this);
				pendingAnimation = in;
			}
			
			v.startAnimation(in);
			
			if (pageMode == PAGE_NEXT && i == cardCount - 1 && cardCount != pageSize) {
				// 次ページのアイテム数が少ない場合は残りの旧アイテムも退場させる
				for (int j = i + 1 ; j < pageSize ; j++) {
					// For example, with pageSize 5 and 3 new cards, the old cards in slots 3 and 4
					// leave at 300 and 400 ms, and the exit of slot 4, which starts last, becomes
					// the pending animation.
					int delay = j * 100;
					Animation end = AnimationUtils.loadAnimation(this, landscape ? R.anim.list_next_out_land : R.anim.list_next_out);
					end.setStartOffset(delay);
					
					if (j == pageSize - 1) {
						end.setAnimationListener(this);
						pendingAnimation = end;
					}
					
					cardViews[j].startAnimation(end);
					// Cleared so the next transition does not animate a card that is already gone.
					cardViews[j] = null;
				}
			}
			
			cardViews[i] = v;
		}
		
		View focused = getCurrentFocus();
			
		// Focus left on the scroll view moves to the first new card, which keeps key navigation
		// working.
		if (focused != null && focused == scrollList) {
			listLayout.getChildAt(0).requestFocus();
		}
		
	}
	
	public final void setBusy(boolean value) {
		
		Window window = getWindow();
		
		if (value) {
			// FLAG_NOT_TOUCHABLE makes the window drop touches; the busy field also gates
			// navigate, confirmSelection and onTouch.
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		
		busy = value;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		
		// Only the pending animation counts; the end of an earlier card's animation does nothing
		// here.
		if (animation == pendingAnimation) {
			pendingAnimation = null;
			(flipped ? listLayout2 : listLayout1).removeAllViews();
			// By this point the old list has been emptied; the nav bar reappears the first time
			// more than one page is known.
			if (pageCount > 1 && !navLayout.isShown()) {
				((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
				navLayout.setVisibility(View.VISIBLE);
				Animation in = AnimationUtils.loadAnimation(this, R.anim.nav_in);
				navLayout.startAnimation(in);
			}
			setBusy(false);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	@Override
	public void onClick(View v) {
		
		// onDown already sets selectedView for card taps, so a following click clears it instead
		// of confirming twice; a click with nothing selected confirms directly.
		if (selectedView == null) {
			selectedView = v;
			confirmSelection();
		} else {
			selectedView = null;
		}
	}
	
	@Override
	public void finish() {
		
		super.finish();
		
		// Every finish, including the one after returning a result, uses these transition
		// animations.
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}
}
