/*
 * Shows the character cards one page at a time, pages through them with buttons, keys and flings,
 * and opens other screens from a side menu and action buttons. Each page is built in one of two
 * LinearLayouts that take turns, so the old cards can slide out while the new ones slide in. The
 * shared flag inputLocked, which mirrors a window flag, holds touches back while an animation runs
 * or another screen is opening. The listener on the last page or menu animation clears that flag,
 * and so does onResume on return. focusedView lets one view own a touch sequence at a time, and
 * card touches feed a GestureDetector whose callbacks open the detail or image screens.
 * pageOffset, pageSize and totalCount decide which ids showPage loads and which nav buttons it
 * enables.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import app.character.ListLayoutTask;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance listens for every touch, click, animation end, gesture and menu scroll, so each
 * handler tells its sources apart by comparing the view or animation with the stored fields.
 */
public class MainActivity extends CharacterActivity implements View.OnClickListener, View.OnTouchListener, Animation.AnimationListener, GestureDetector.OnGestureListener, View.OnScrollChangeListener {

	/**
	 * This is the first inflated menu row. toggleMenu gives it focus when the menu opens.
	 */
	public View firstMenuItem;
	/**
	 * Each animation field holds its running animation only until onAnimationEnd matches and
	 * clears it. The end of pageAnim finishes a page switch.
	 */
	public Animation pageAnim, bottomBarAnim, menuOpenAnim, menuCloseAnim;
	public LinearLayout bottomBar, listFirst, listSecond, navLayout, menuLayout;
	public MyScrollView listScroll, menuScroll;
	/**
	 * onCreate fixes the order of navButtons as first, previous, next, last. navigatePage,
	 * onFling, onKeyDown and showPage all depend on these indices.
	 */
	public MyImageButton[] navButtons, actionButtons;
	public MyFrameLayout upperSpace;
	public String[] menuItems;
	/**
	 * This holds the current page's card views by slot. showPage starts exit animations on the old
	 * entries before it overwrites them, so the array must hold at least pageSize slots.
	 */
	public View[] cardViews;
	/**
	 * focusedView owns the current touch sequence from ACTION_DOWN, or from the first ACTION_MOVE,
	 * until UP or CANCEL. clickedView is the card that a tap or click will open.
	 */
	public View focusedView, clickedView;
	public GestureDetector gestureDetector;
	public TextView counterCurrent, counterMax;
	public int cardWidth, margin;
	/**
	 * In onTouch this position decides which of two ListLayoutTask modes is posted when the menu
	 * is released.
	 */
	public int scrollThreshold;

	public boolean useSecondList;				//2つあるリストのどちらを使っているか
	public boolean launchedActivity;			//アクティビティの遷移が発生したか
	public boolean restartOnResume;			//onResume()でアクティビティを再起動する
	public boolean refreshOnResume;			//onResume()でアクティビティを再表示する
	public boolean menuAtBottom;				//メニューを一番下までスクロールしているか
	public boolean inputLocked;				//画面入力を禁止するか

	public int pageCount, totalCount;			//文字カード一覧の合計ページ数・合計件数
	public int pageSize;						//一覧に表示する件数
	public int pageOffset;						//一覧のオフセット件数

	public boolean lightMode;

	public boolean landscape;					//横長画面か判定
	public boolean focusPending;				//最後のアイテムにフォーカスを合わせるかどうか
	public int pendingMenuIndex;				//選択したメニューアイテムのインデックス
	/**
	 * This is the child index of the card last opened. showPage uses it to give focus back to the
	 * same slot.
	 */
	public int focusIndex;

	/**
	 * The launcher is registered in a field initialiser so that registration happens before the
	 * activity starts, which the Activity Result API requires. openAddCard launches the editor
	 * through it.
	 */
	public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 4));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Input stays locked until the first list layout and its animation finish.
		setInputLocked(true);
		// landscape picks the screen dimension used for cardWidth and also the landscape versions
		// of the list animations.
		landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// The stored theme, or 0 when none is saved, is loaded before setContentView. showPage
		// adds card images only while theme is below 9.
		theme = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE).getInt("themeColor", 0);
		applyTheme(1);
		setContentView(R.layout.layout_main);
		// trash decides below whether the menu gets its fourth item.
		boolean trash = (countMembers(12) != 0);
		bottomBar = findViewById(R.id.layout_bab);
		listFirst = findViewById(R.id.layout_list1);
		listSecond = findViewById(R.id.layout_list2);
		navLayout = findViewById(R.id.layout_nav);
		menuLayout = findViewById(R.id.list_menu);
		listScroll = findViewById(R.id.scroll_list);
		menuScroll = findViewById(R.id.scroll_menu);
		counterCurrent = findViewById(R.id.tv_counter_current);
		counterMax = findViewById(R.id.tv_counter_max);
		upperSpace = findViewById(R.id.upper_space);

		//ナビゲーションボタン
		MyImageButton navFirst = findViewById(R.id.btn_first);
		MyImageButton navPrev = findViewById(R.id.btn_back);
		MyImageButton navNext = findViewById(R.id.btn_next);
		MyImageButton navLast = findViewById(R.id.btn_last);

		//追加ボタン
		MyImageButton btnAdd = findViewById(R.id.btn_add);
		MyImageButton btnShop = findViewById(R.id.btn_shop);
		MyImageButton btnSearch = findViewById(R.id.btn_search);
		MyImageButton btnMenu = findViewById(R.id.btn_other);

		navButtons = new MyImageButton[]{ navFirst, navPrev, navNext, navLast };
		actionButtons = new MyImageButton[]{ btnAdd, btnShop, btnSearch, btnMenu };
		lightMode = isLightMode();
		// Only the nav buttons are tinted here. The action buttons are not.
		for(MyImageButton btn : navButtons) applyImageTint(btn);
		// Every button, both scroll views and upperSpace go through onTouch, which lets one view
		// at a time hold a touch through focusedView.
		for(MyImageButton btn : navButtons) btn.setOnTouchListener(this);
		for(MyImageButton btn : actionButtons) btn.setOnTouchListener(this);
		listScroll.setOnTouchListener(this);
		menuScroll.setOnTouchListener(this);
		// The scroll listener lets onScrollChange follow the menu reaching its bottom and its top.
		menuScroll.setOnScrollChangeListener(this);
		upperSpace.setOnTouchListener(this);

		ActionBar actionBar = getActionBar();
		if(actionBar != null) actionBar.setTitle(R.string.main_title);
		setViewBackground(theme, findViewById(R.id.layout_wrap), 0);
		applyTextStyle(counterCurrent, 0);
		applyTextStyle(findViewById(R.id.tv_counter_slash), 0);
		applyTextStyle(counterMax, 0);

		//メニューアイテムを作成
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.terms_title1));
		items.add(getString(R.string.main_menu1));
		items.add(getString(R.string.settings_title1));
		// The trash entry is appended only when deleted members exist, so it is always the fourth
		// item.
		if(trash) items.add(getString(R.string.main2_title3));
		menuItems = new String[items.size()];
		items.toArray(menuItems);

		//サイドメニューのリストに追加
		for(String name : menuItems) {
			View v = getLayoutInflater().inflate(R.layout.list_menu, menuLayout, false);
			TextView tvItemName = v.findViewById(R.id.item_name);
			tvItemName.setText(name);
			applyTextStyle(tvItemName, 0);
			// btnMenuItem later reads the item_name text inside this frame to work out the menu
			// index.
			MyFrameLayout btnLayout = v.findViewById(R.id.menu_item);
			btnLayout.setOnTouchListener(this);
			menuLayout.addView(btnLayout);
		}

		// There are always at least three menu items, so child 0 exists.
		firstMenuItem = menuLayout.getChildAt(0);
		// D-pad up from the first menu item stays on it.
		firstMenuItem.setNextFocusUpId(firstMenuItem.getId());

		// The value -1 means no menu item is picked. onAnimationEnd checks for a pick before any
		// other case.
		pendingMenuIndex = -1;
		// The activity is its own gesture listener. onTouch hands it events only from card views.
		gestureDetector = new GestureDetector(this, this);
		Resources r = getResources();
		// getDimension returns pixels as a float, and the cast drops the fraction, so 42.75
		// becomes 42.
		margin = (int) r.getDimension(R.dimen.margin_activity);
		// Each card leaves margin on both sides: a width of 1080 with a margin of 16 gives 1048.
		cardWidth = getScreenSize()[(landscape) ? 0 : 1] - margin * 2;
		// Posting defers the first list layout to the UI message queue, so it runs after onCreate
		// returns.
		listFirst.post(new ListLayoutTask(MainActivity.this, 0));
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartOnResume is set before settings or the shop opens. A new instance rebuilds the
		// whole screen and this one finishes, so the flag never needs resetting.
		if(restartOnResume) {
			startActivity(new Intent(MainActivity.this, MainActivity.class));
			finish();
		}
		else {
			//合計件数を取り直し、オフセットを調整する
			totalCount = countMembers(9);
			// If deletions left the offset at or past the end, step back a page at a time until it
			// is inside the list: 20 items, size 10 and offset 30 become offset 10.
			while(pageOffset > 0 && totalCount <= pageOffset) pageOffset -= pageSize;
			// A screen re-created meanwhile has no page size yet; its ListLayoutTask redraws.
			if(refreshOnResume && cardViews != null) {
				// launchedActivity is cleared too, so a later resume does not redraw again.
				refreshOnResume = false;
				launchedActivity = false;
				// This rebuilds the list on the last page. Input stays locked until that page's
				// animation ends or the empty list is shown.
				showPage(4);
			}
			else if(launchedActivity){
				launchedActivity = false;
				// Mode 5 redraws without animation, so input is unlocked right away.
				showPage(5);
				setInputLocked(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while input is locked. While the menu is shown, it only closes the
		// menu.
		if(!inputLocked) {
			if(menuScroll.isShown()) toggleMenu(false);
			else {
				// Locking first keeps touches from reaching the list while the activity finishes.
				setInputLocked(true);
				// WorkPagerActivity opens before this activity finishes only when this billing
				// count is positive.
				int vCount = getBillingInt("35442d");
				if(vCount > 0) {
					startActivity(new Intent(MainActivity.this, WorkPagerActivity.class));
					overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
				}
				// The default back handling finishes this activity in either case.
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// onDown has already stored the card in clickedView, so a click arriving while it is set
		// only clears it and does not open the detail a second time.
		if(clickedView == null) {
			focusIndex = (useSecondList) ? listFirst.indexOfChild(v) : listSecond.indexOfChild(v);
			clickedView = v;
			openCardDetail();
		}
		else clickedView = null;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While one view holds the touch, every other view's events are swallowed. Touches are
		// also swallowed while input is locked.
		if((focusedView != null && focusedView != v) || inputLocked) return true;
		// ACTION_DOWN lets v claim the touch. Events from other views are then swallowed by the
		// check above until UP or CANCEL releases the claim.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// This keeps the parent scroll view from taking over a gesture that starts on
			// upperSpace. The flag is released on ACTION_UP.
			if(v == upperSpace) v.getParent().requestDisallowInterceptTouchEvent(true);
			focusedView = v;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// If no view holds the touch yet, the first view that reports a move takes it.
			if(focusedView == null) focusedView = v;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			if(focusedView != null) {
				//ViewのタッチからACTION_UPに変わった時
				if(focusedView == menuScroll) {
					int currentY = menuScroll.getScrollY();
					// Releasing the menu when it is at the top closes it. A release exactly at
					// scrollThreshold posts no task.
					if(!menuScroll.canScrollVertically(-1)) {
						menuAtBottom = false;
						focusedView = null;
						toggleMenu(false);
						return true;
					}
					else if(currentY < scrollThreshold) menuScroll.post(new ListLayoutTask(MainActivity.this, 1));
					else if(currentY > scrollThreshold && menuScroll.canScrollVertically(1)) menuScroll.post(new ListLayoutTask(MainActivity.this, 2));
				}
				if(v == upperSpace) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				// Clearing focusedView lets the next gesture start on any view.
				focusedView = null;
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_CANCEL){
			if(focusedView != null) focusedView = null;
		}
		//GestureDetectorにタッチイベントを渡す
		for(View card : cardViews) {
			// Only card views feed the gesture detector, so taps, long presses and flings count
			// only on cards. onDown then copies focusedView into clickedView.
			if(v == card) {
				gestureDetector.onTouchEvent(event);
			}
		}
		// Returning false lets the view keep its own handling, such as clicks and scrolling.
		return false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The menu close animation ends here after a menu item was picked. The indices follow
		// menuItems, and index 3 exists only when the trash item was added.
		if(pendingMenuIndex > -1) {
			// A picked item takes the place of the plain close branch below, so the menu is hidden
			// without being scrolled back to the top.
			menuCloseAnim = null;
			menuScroll.setVisibility(View.INVISIBLE);
			// Branches that open another screen leave input locked. onResume unlocks it when
			// launchedActivity is set, and index 2 relies on the restart instead.
			if (pendingMenuIndex == 0) {
				launchedActivity = true;
				startActivity(new Intent(MainActivity.this, TermsActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.retention);
			}
			else if (pendingMenuIndex == 1) {
				launchedActivity = true;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.main_web_url))));
			}
			else if (pendingMenuIndex == 2) {
				restartOnResume = true;
				startActivity(new Intent(MainActivity.this, AppSettingsActivity.class));
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			}
			else if (pendingMenuIndex == 3) {
				launchedActivity = true;
				Intent intent = new Intent(MainActivity.this, CardListActivity.class);
				intent.putExtra("mode", 12);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			}
			else setInputLocked(false);
			// The reset lets the next menu animation end take the normal path.
			pendingMenuIndex = -1;
		}
		else if(animation == menuOpenAnim) menuOpenAnim = null;
		else if(animation == menuCloseAnim) {
			menuCloseAnim = null;
			// The plain close puts the menu back at the top before hiding it.
			menuScroll.scrollTo(0, 0);
			menuScroll.setVisibility(View.INVISIBLE);
		}
		else if(animation == bottomBarAnim) bottomBarAnim = null;
		else if(animation == pageAnim) {
			// This clears the layout that held the previous page, now that the last animation of
			// the sequence has ended.
			pageAnim = null;
			LinearLayout v = (useSecondList) ? listSecond : listFirst;
			v.removeAllViews();
			// The nav bar fades in only when there is more than one page and the bar is hidden.
			// showPage fades it out again when the count drops to one.
			if(pageCount > 1 && !navLayout.isShown()) {
				//ナビゲーションバーをフェードイン
				((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
				navLayout.setVisibility(View.VISIBLE);
				Animation navAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.nav_in);
				navLayout.startAnimation(navAnim);
			}
		}
		else return;
		// Every handled case ends here and releases the lock taken by toggleMenu, toggleBottomBar,
		// navigatePage or onCreate. Animations no field tracks leave the lock as it is.
		setInputLocked(false);
	}

	/**
	 * A long press opens the image screen for focusedView, the card that took the touch in
	 * onTouch.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		/* ロングタップ時の処理 */
		openCardViewer();
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	/**
	 * openCardDetail locks input once it starts the detail screen. A click for the same tap that
	 * arrives after that returns early in openCardDetail.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		/* シングルタップ時の処理 */
		openCardDetail();
		return true;
	}

	/**
	 * onTouch set focusedView to the card on ACTION_DOWN before the detector saw the event, so
	 * clickedView becomes that card.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		/* タッチされたViewを記録する */
		clickedView = focusedView;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e, MotionEvent e2, float vx, float vy) {
		// Velocities are in pixels per second, and vertical flings win over horizontal ones.
		// Swiping left (negative vx) goes to the next page and swiping right goes to the previous
		// one.
		if (vy < -2000) toggleBottomBar(true, true);
		else if(vy > 2000) toggleBottomBar(false, true);
		else if(vx < -1000) navigatePage(navButtons[2]);
		else if(vx > 1000) navigatePage(navButtons[1]);
		return true;
	}

	/**
	 * Scrolling is left to the scroll views. onTouch ignores what the detector returns.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
		return true;
	}

	@Override
	public void onScrollChange(View v, int sx, int sy, int oldX, int oldY) {
		// While a finger holds the menu, the release logic in onTouch decides instead.
		if(focusedView != null) return;
		if(!v.canScrollVertically(1) && !menuAtBottom) menuAtBottom = true;
		// menuAtBottom latches once the menu reaches its bottom, where toggleMenu opens it.
		// Scrolling back to the top afterwards closes the menu.
		if(!v.canScrollVertically(-1) && menuAtBottom) toggleMenu(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keyboard shortcuts work only while the menu is hidden. With Ctrl, A and D jump to the
		// first and last page. The key is always passed on to super.
		if(!menuScroll.isShown()) {
			if(keyCode == KeyEvent.KEYCODE_C) openAddCard();
			else if(keyCode == KeyEvent.KEYCODE_A) navigatePage((event.isCtrlPressed()) ? navButtons[0] : navButtons[1]);
			else if(keyCode == KeyEvent.KEYCODE_D) navigatePage((event.isCtrlPressed()) ? navButtons[3] : navButtons[2]);
			else if(keyCode == KeyEvent.KEYCODE_S) openSearch();
			else if(keyCode == KeyEvent.KEYCODE_P) openShop();
			else if(keyCode == KeyEvent.KEYCODE_M) toggleMenu(true);
			else if(keyCode == KeyEvent.KEYCODE_I) {
				// The view focused by key navigation stands in for the touched card that
				// openCardViewer expects.
				focusedView = getCurrentFocus();
				openCardViewer();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	//一覧表示
	public final void showPage(int mode) {
		// Mode 2 pages forward and mode 3 backward, both swapping layouts and animating the old
		// and new cards. Mode 4 jumps to the last page, mode 5 redraws with no animation, and mode
		// 0 staggers from a longer delay.
		LinearLayout listLayout;
		boolean nextPossible, prevPossible;
		int pageNow;

		// When everything fits on one page, including zero items, no division by pageSize happens.
		if(totalCount <= pageSize) {
			pageCount = 1;
			nextPossible = false;
			prevPossible = false;
			pageNow = 1;
		}
		else {
			// This is the page count rounded up: 25 items at 10 per page give 2 + 1 = 3. pageSize
			// must be positive here, because this branch runs only when totalCount exceeds it.
			pageCount = totalCount / pageSize + ((totalCount % pageSize != 0) ? 1 : 0);
			// Mode 4 always shows the last page and moves pageOffset to its start.
			pageNow = (mode != 4) ? pageOffset / pageSize + 1 : pageCount;
			if(mode == 4) {
				//最後のページを表示する
				((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
				pageOffset = (pageCount - 1) * pageSize;
			}
			// With more than one page, page 1 can only go forward and the last page only back.
			if(pageNow == 1) {
				nextPossible = true;
				prevPossible = false;
			}
			else if(pageNow == pageCount) {
				nextPossible = false;
				prevPossible = true;
			}
			else {
				nextPossible = true;
				prevPossible = true;
			}
		}
		// Buttons 0 and 1 go back and 2 and 3 go forward, so each pair shares one flag.
		navButtons[0].setEnabled(prevPossible);
		navButtons[1].setEnabled(prevPossible);
		navButtons[2].setEnabled(nextPossible);
		navButtons[3].setEnabled(nextPossible);
		for(MyImageButton btn : navButtons) setButtonAlpha(btn, btn.isEnabled(), lightMode);
		counterMax.setText(String.valueOf(pageCount));
		counterCurrent.setText(String.valueOf(pageNow));
		// The bar fades out only while it is shown, so it is not animated twice.
		if(pageCount == 1 && navLayout.isShown()) {
			//ナビゲーションバーをフェードアウト
			navLayout.setVisibility(View.INVISIBLE);
			Animation navAnim = AnimationUtils.loadAnimation(this, R.anim.nav_out);
			navAnim.setStartOffset(500);
			navLayout.startAnimation(navAnim);
		}

		// Pages flip between two layouts. After a swap, the layout named by useSecondList holds
		// the old cards for their exit animation, and the new page is built in the other one.
		// onClick and openCardViewer use the same rule to find a card's index.
		if(mode == 3 || mode == 2) useSecondList = !useSecondList;
		View v = (useSecondList) ? listSecond : listFirst;
		// The old page's layout stays visible so its cards can play their exit animation.
		v.setVisibility(View.VISIBLE);
		listLayout = (useSecondList) ? listFirst : listSecond;
		listLayout.removeAllViews();
		// The ids are split on commas, and each one becomes one card.
		String[] arrCard = getMemberIdPage(pageSize, pageOffset, false).split(",");
		// Splitting an empty id string gives one empty element, not an empty array, so both checks
		// are needed. Input is unlocked here because no page animation will end to do it.
		if(arrCard.length == 0 || arrCard[0].length() == 0) {
			//表示するアイテムが無い場合
			View view = getLayoutInflater().inflate(R.layout.unit_list_empty, listLayout, false);
			TextView emptyMsg  = view.findViewById(R.id.message);
			emptyMsg.setText(R.string.main_text1);
			applyTextStyle(emptyMsg, 0);
			listLayout.addView(view);
			setInputLocked(false);
			return;
		}
		int num = arrCard.length;
		for(int i = 0; i < num; i++) {
			// Inflating with listLayout as parent but not attached gives the card its layout
			// params. addView attaches it below.
			View view = getLayoutInflater().inflate(R.layout.list_card, listLayout, false);
			TextView tvId = view.findViewById(R.id.cId);
			// openCardDetail and openCardViewer read the card id back from cId.
			tvId.setText(arrCard[i]);

			//タイトルを追加
			TextView tvTitle = view.findViewById(R.id.name);
			tvTitle.setText(getMemberName(arrCard[i]));

			//最終更新日を追加
			TextView tvDate = view.findViewById(R.id.date);
			tvDate.setText(getMemberLastUpdate(arrCard[i]));

			//テキストのスタイルを設定
			applyTextStyle(tvDate, 1);
			applyTextStyle(tvTitle, 0);

			//画像を追加
			if (theme < 9) {
				ImageView imgCard = view.findViewById(R.id.image_card);
				// When the card has an image, the image replaces the date row, which is hidden.
				if (hasMoreImages(5, arrCard[i], 0)) {
					Bitmap bitmap = loadImage(5, arrCard[i]);
					// Wider images are cropped from the left edge to the card width.
					if(cardWidth < bitmap.getWidth()) {
						// The crop keeps the full height. A bitmap no wider than the card is used
						// as it is.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, cardWidth, bitmap.getHeight(), null, true);
					}
					RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
							this.getResources(), bitmap);
					drawable.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));
					imgCard.setImageDrawable(drawable);
					LinearLayout layout = view.findViewById(R.id.layout_date);
					layout.setVisibility(View.INVISIBLE);
				}
			}
			// Only the first pageSize cards get click and touch handling.
			if(i < pageSize) {
				view.setOnClickListener(this);
				view.setOnTouchListener(this);
			}
			// Title and date each lose a margin on both sides: a card width of 1048 with a margin
			// of 16 leaves 1016.
			view.setMinimumWidth(cardWidth);
			tvTitle.setMaxWidth(cardWidth - margin * 2);
			tvDate.setWidth(cardWidth - margin * 2);

			//アニメーション
			listLayout.addView(view);
			if(mode != 5) {
				// next-in is the default animation. Mode 3 switches to back-in, and mode 4 gives
				// every card but the last the retention animation.
				int anim = (landscape) ? R.anim.list_next_in_land : R.anim.list_next_in;
				if(mode == 3) anim = (landscape) ? R.anim.list_back_in_land : R.anim.list_back_in;
				else if(mode == 4) anim = (i != arrCard.length - 1) ? R.anim.retention : ((landscape) ? R.anim.list_next_in_land : R.anim.list_next_in);
				// Start delays are in milliseconds. Modes 2 and 3 stagger from 100 (the third card
				// waits 300). Mode 0 staggers from 750. Mode 4 waits a flat 750. Other modes start
				// at once.
				int startDelay = 750;
				if(mode == 2 || mode == 3) startDelay = 100 + i * 100;
				else if(mode == 0) startDelay += i * 100;
				else if(mode != 4) startDelay = 0;
				Animation inAnim = AnimationUtils.loadAnimation(this, anim);
				inAnim.setStartOffset(startDelay);
				if(mode == 2 || mode == 3) {
					// The old card in the same slot gets next-out in mode 2 or back-out in mode 3,
					// staggered by 100 ms per slot.
					int tempAnim = (mode == 2) ? ((landscape) ? R.anim.list_next_out_land : R.anim.list_next_out) : ((landscape) ? R.anim.list_back_out_land : R.anim.list_back_out);
					Animation outAnim = AnimationUtils.loadAnimation(this,tempAnim);
					outAnim.setStartOffset(i * 100);
					// cardViews must have at least pageSize entries, since slots up to pageSize -
					// 1 are indexed.
					if(cardViews[i] != null) cardViews[i].startAnimation(outAnim);
				}
				// Only the last card's in-animation gets the listener, so onAnimationEnd unlocks
				// input once, after the whole staggered sequence.
				if(mode == 3 || mode == 0 || mode == 4) {
					if(i == arrCard.length - 1) {
						inAnim.setAnimationListener(this);
						pageAnim = inAnim;
					}
				}
				else if(mode == 2 && i == arrCard.length - 1 && arrCard.length == pageSize) {
					inAnim.setAnimationListener(this);
					pageAnim = inAnim;
				}
				view.startAnimation(inAnim);
				// When the new page is shorter than the old one, the leftover old slots slide out
				// one by one. The last slot, pageSize - 1, starts latest, so it carries the
				// listener, and those slots are cleared to null.
				if(mode == 2 && i == arrCard.length - 1 && arrCard.length != pageSize) {
					for(int n = i + 1; n < pageSize; n++) {
						Animation outAnim = AnimationUtils.loadAnimation(this,(landscape) ? R.anim.list_next_out_land : R.anim.list_next_out);
						outAnim.setStartOffset(n * 100);
						if(n == pageSize - 1) {
							outAnim.setAnimationListener(this);
							pageAnim = outAnim;
						}
						cardViews[n].startAnimation(outAnim);
						cardViews[n] = null;
					}
				}
			}
			// focusPending is cleared once used, so only one mode 4 redraw moves focus to the last
			// card.
			if(focusPending && mode == 4 && i == arrCard.length - 1) {
				focusPending = false;
				view.requestFocus();
			}
			// The new card takes slot i after the old card's exit animation has started.
			cardViews[i] = view;
		}

		//切り替え後に選択された項目にフォーカスを合わせる
		View focus = getCurrentFocus();
		// Focus is restored only while the list scroll view holds it, and only to an index that
		// exists on the new page. A focusIndex of 5 on a page of 3 cards is skipped.
		if(focus != null && focus == listScroll && focusIndex > -1 && focusIndex < num) {
			listLayout.getChildAt(focusIndex).requestFocus();
			// Once the focus has been restored, focusIndex falls back to 0.
			focusIndex = 0;
		}
	}

	public final void setInputLocked(boolean locked) {
		//画面入力を禁止する
		Window window = getWindow();
		// FLAG_NOT_TOUCHABLE blocks touches on the whole window but not key events, so key
		// handlers check inputLocked as well.
		if(locked) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		inputLocked = locked;
	}

	public final void openCardDetail() {
		if(inputLocked || clickedView == null) return;
		// A view with no cId child returns here, and clickedView stays set.
		TextView idView = clickedView.findViewById(R.id.cId);
		if(idView == null) return;
		String id = idView.getText().toString();
		// The lock plus launchedActivity make onResume redraw with mode 5 and unlock after the
		// return.
		setInputLocked(true);
		launchedActivity = true;
		// Clearing clickedView lets the next tap or click open a card again.
		clickedView = null;
		Intent intent = new Intent(MainActivity.this, CharacterReadActivity.class);
		intent.putExtra("cId", id);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.retention);
	}

	/**
	 * Each nav button passes itself, so navigatePage finds the direction by comparing it with
	 * navButtons.
	 */
	public void btnNext(View v) { navigatePage(v); }
	public void btnBack(View v) { navigatePage(v); }
	public void btnFirst(View v) { navigatePage(v); }
	public void btnLast(View v) { navigatePage(v); }
	public void btnMenuClose(View v) { toggleMenu(false); }
	public void btnOther(View view) { toggleMenu(true); }

	public void btnMenuItem(View view) {
		if(focusedView != null || inputLocked || !menuScroll.isShown()) return;
		// The close animation starts first. pendingMenuIndex is read only when that animation
		// ends.
		toggleMenu(false);
		TextView tvItemName = view.findViewById(R.id.item_name);
		if(tvItemName == null) return;
		String itemName = tvItemName.getText().toString();
		// Matching by the shown text gives the index into menuItems, which onAnimationEnd turns
		// into an action. With duplicate names the first one wins. Text that matches nothing
		// leaves -1, and the close runs as normal.
		for(String item : menuItems) {
			if(itemName.equals(item)) {
				pendingMenuIndex = Arrays.asList(menuItems).indexOf(item);
				break;
			}
		}
	}

	public void btnAdd(View v) { openAddCard(); }
	public void btnSearch(View view) { openSearch(); }
	public void btnShop(View view) { openShop(); }

	public final void openCardViewer() {
		// focusedView is cleared on every early return, so the claim on the touch does not block
		// later touches.
		if(inputLocked || focusedView == null) {
			focusedView = null;
			return;
		}
		String id = null;
		TextView tvId = focusedView.findViewById(R.id.cId);
		if(tvId != null) id = tvId.getText().toString();
		if(id == null) {
			focusedView = null;
			return;
		}
		setInputLocked(true);
		launchedActivity = true;
		focusIndex = (useSecondList) ? listFirst.indexOfChild(focusedView) : listSecond.indexOfChild(focusedView);
		focusedView = null;
		Intent intent;
		// hasMoreImages picks ImageViewerActivity or CharacterImageListActivity for this card.
		if(hasMoreImages(0, id, 0)) intent = new Intent(MainActivity.this, ImageViewerActivity.class);
		else intent = new Intent(MainActivity.this, CharacterImageListActivity.class);
		intent.putExtra("cId", id);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	public final void toggleMenu(boolean open) {
		// The call is ignored during a touch or while a lock is held. The lock taken here is
		// released when the shadow animation, which carries the listener, ends.
		if(focusedView != null || inputLocked) return;
		setInputLocked(true);
		int menuAnim;
		if(open) {
			menuScroll.setVisibility(View.VISIBLE);
			menuOpenAnim = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
			menuOpenAnim.setAnimationListener(this);
			findViewById(R.id.menu_shadow).startAnimation(menuOpenAnim);
			// The menu opens scrolled to the bottom; onScrollChange and onTouch rely on this.
			menuScroll.scrollTo(0, menuScroll.getBottom());
			menuAnim = R.anim.menu_in;
		}
		else {
			menuAtBottom = false;
			menuCloseAnim = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
			menuCloseAnim.setAnimationListener(this);
			findViewById(R.id.menu_shadow).startAnimation(menuCloseAnim);
			menuAnim = R.anim.menu_out;
		}
		Animation mnuAnim = AnimationUtils.loadAnimation(this, menuAnim);
		findViewById(R.id.menu_panel).startAnimation(mnuAnim);

		//メニューを開いている間は他の項目をフォーカスさせない
		listScroll.setFocusable(!open);
		for(View card : cardViews) {
			if(card != null) card.setFocusable(!open);
		}
		for(MyImageButton btn : actionButtons) btn.setFocusable(!open);
		for(MyImageButton btn : navButtons) btn.setFocusable(!open);
		if(open && !firstMenuItem.isFocused()) firstMenuItem.requestFocus();
	}

	public final void navigatePage(View v) {
		if(inputLocked || menuScroll.isShown()) return;
		for(ImageButton button : navButtons) {
			// Presses on a disabled nav button are ignored.
			if(button == v && !button.isEnabled()) return;
		}
		// Without anim the bottom bar gets no listener, so its end cannot unlock input while the
		// page animation runs.
		toggleBottomBar(false, false);
		setInputLocked(true);

		//ナビゲーションバーに応じたメイン処理へ
		int mode;
		// Back and first use mode 3 and next and last use mode 2. The mode sets the layout swap
		// and slide direction in showPage.
		if(v == navButtons[0]) {
			pageOffset = 0;
			mode = 3;
		}
		else if(v == navButtons[1]) {
			// Button 1 is disabled on page 1 and the check above returns first, so the offset
			// stays at 0 or more.
			pageOffset -= pageSize;
			mode = 3;
		}
		else if(v == navButtons[2]) {
			pageOffset += pageSize;
			mode = 2;
		}
		else if(v == navButtons[3]) {
			// This is the start of the last page: 25 items at 10 per page give (2 - 0) * 10 = 20,
			// and 30 items give (3 - 1) * 10 = 20.
			pageOffset = (totalCount / pageSize - ((totalCount % pageSize != 0) ? 0 : 1)) * pageSize;
			mode = 2;
		}
		else return;
		showPage(mode);
	}

	public final void openAddCard() {
		if(focusedView != null || inputLocked || menuScroll.isShown()) return;
		setInputLocked(true);
		launchedActivity = true;
		// Launching through resultLauncher sends the editor's result to ActivityResultDispatcher.
		resultLauncher.launch(new Intent(this, EditActivity.class));
		overridePendingTransition(R.anim.right_in, R.anim.retention);
	}

	public final void openShop() {
		if(focusedView != null || inputLocked || menuScroll.isShown()) return;
		setInputLocked(true);
		// Returning from the shop restarts this activity in onResume.
		restartOnResume = true;
		Intent i = new Intent(MainActivity.this, PremiumActivity.class);
		// The shop is told the user is premium if either billing count is positive.
		boolean premium = getBillingInt("e3r563") > 0;
		if(!premium) {
			int vCount = getBillingInt("35442d");
			if(vCount > 0) premium = true;
		}
		// The extra "user" carries the premium result worked out above.
		i.putExtra("user", premium);
		startActivity(i);
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	public final void openSearch() {
		if(focusedView != null || inputLocked || menuScroll.isShown()) return;
		setInputLocked(true);
		launchedActivity = true;
		Intent intent = new Intent(this, SearchInputActivity.class);
		intent.putExtra("tab", -1);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	//サイドメニュー
	public final void toggleBottomBar(boolean open, boolean anim) {
		// The bar is left alone while input is locked, so navigatePage calls this before it takes
		// its own lock.
		if(inputLocked) return;
		int visible;
		if(open) {
			// Opening a bar that is shown, or closing one that is hidden, returns with nothing
			// changed.
			if(bottomBar.isShown()) return;
			// A lock is taken only when an animation listener will release it.
			if(anim) setInputLocked(true);
			bottomBarAnim = AnimationUtils.loadAnimation(this, R.anim.menu_in);
			if(anim) bottomBarAnim.setAnimationListener(this);
			bottomBar.startAnimation(bottomBarAnim);
			visible = View.VISIBLE;
		}
		else {
			if(!bottomBar.isShown()) return;
			if(anim) setInputLocked(true);
			bottomBarAnim = AnimationUtils.loadAnimation(this, R.anim.menu_out);
			if(anim) bottomBarAnim.setAnimationListener(this);
			bottomBar.startAnimation(bottomBarAnim);
			visible = View.INVISIBLE;
		}
		// Visibility changes at once. The animation only plays the movement.
		bottomBar.setVisibility(visible);
	}
}
