/*
 * Lists a work's members page by page. Mode 0 is the work's list, mode 1 flags entries as deleted,
 * mode 11 inserts a picked member and mode 12 shows deleted members. onCreate reads the intent and
 * preferences, builds the views, counts total and posts a MenuBuildTask. populateList reads the
 * page at offset into one of two alternating lists and animates it, and onAnimationEnd clears the
 * old list and releases the busy state set by setBusy. All input passes the isInputProhibit and
 * viewTouched checks, and every mode change relaunches the screen through restartWithMode.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import app.character.BookDbHelper;
import app.character.CharacterActivity;
import app.character.ImageDbHelper;
import app.character.MenuBuildTask;
import app.character.WidgetDbHelper;

/**
 * カード一覧画面です。
 */
public class CardListActivity extends CharacterActivity implements Animation.AnimationListener, View.OnScrollChangeListener,
		View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

	public LinearLayout layMenu;
	public LinearLayout layFirstList, laySecondList, layNav, layBottom;
	public MyScrollView scrollMenu, scrollList;
	public MyFrameLayout layUpperSpace;
	public TextView tvCounterCurrent, tvCounterMax;
	public View defaultFocus;

	/**
	 * The order is first, back, next, last. btnNav, onKeyDown, onFling and populateList all index
	 * it by that position.
	 */
	public MyImageButton[] navBtns;
	/**
	 * The order is add, resume, talk, menu. onResume shows or hides indexes 1 and 2 depending on
	 * total.
	 */
	public MyImageButton[] actionBtns;

	public String title;
	public String[] menuStr;
	/**
	 * Indexed by card position on the page, so it must have at least pageSize slots.
	 */
	public View[] cardViews;
	public Bitmap bmHeader, bmPanel;
	/**
	 * viewTouched is the view that owns the current gesture, or null between gestures. tappedCard
	 * is the card a tap acts on; onDown and onClick set it.
	 */
	public View viewTouched, tappedCard;
	/**
	 * populateList and setMenuVisible keep the animations they start here, and onAnimationEnd
	 * tells them apart by identity.
	 */
	public Animation animMenuIn, animMenuOut, animPanel, animLast;

	public GestureDetector detector;

	/**
	 * hasResume is fixed in onCreate. isLand selects the landscape resume key, theme fields, image
	 * tag, animations and screen dimension.
	 */
	public boolean hasResume, isLand;
	/**
	 * Set once the menu reaches its bottom with no finger down. onScrollChange then closes the
	 * menu when it reaches the top, and setMenuVisible(false) clears the flag.
	 */
	public boolean atBottom;
	/**
	 * True once a member was added. restartWithMode passes it on as the insert extra when going
	 * back to mode 0.
	 */
	public boolean inserted;
	public boolean lightMode;
	/**
	 * Set by setBusy together with the window's non-touchable flag.
	 */
	public boolean isInputProhibit;
	public boolean hideTitle;
	public boolean error;
	/**
	 * Set before leaving for a card, read or order screen. onResume then redraws the page without
	 * animation.
	 */
	public boolean backCard;
	/**
	 * When false, layFirstList holds the outgoing page and laySecondList the current one.
	 * populateList flips it on every Next or Back.
	 */
	public boolean listSwapped;
	/**
	 * Set before WorkSettingsActivity opens. onResume then recreates the screen in mode 0.
	 */
	public boolean backFromSet;

	/**
	 * -1 when the intent has none. It indexes the work preference and theme arrays and filters the
	 * book table.
	 */
	public int workNum;
	public int mode;
	/**
	 * Zero-based index of the first row shown. The page number is offset / pageSize + 1.
	 */
	public int offset;
	public int returnOffset;
	/**
	 * pageSize is the number of cards per page, pageCount is set by populateList, and total is the
	 * row count taken in onCreate.
	 */
	public int pageSize, pageCount, total;
	/**
	 * Child index of the card last opened, used to restore focus after returning. A value of -1
	 * skips the restore.
	 */
	public int selectedCard;

	public int pendingMenuIndex;
	/**
	 * The scroll position that onTouch compares with the menu's scrollY when the finger lifts.
	 */
	public int menuSnapY;
	/**
	 * listWidth is the card width in pixels and padding the activity margin. Text inside a card
	 * gets listWidth minus two paddings.
	 */
	public int listWidth, padding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Touches stay blocked until the first list build and its animation finish.
		setBusy(true);

		isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		SharedPreferences pref = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		// A resume set is kept per orientation. Its presence decides which screen openResume
		// starts.
		hasResume = pref.contains(isLand ? "resumeSet1Land" : "resumeSet1Port");

		// Both arrays are indexed by workNum: one gives the preference key of the work's title,
		// the other the key of its theme string.
		String[] prefKeys = getResources().getStringArray(R.array.work_pref_names);
		String[] themeKeys = getResources().getStringArray(R.array.book_themes);

		Intent intent = getIntent();
		workNum = intent.getIntExtra("workNum", -1);
		mode = intent.getIntExtra("mode", 0);

		if (mode == 0) {
			
			// The flag is removed once read, so it is only acted on once per launch.
			if (intent.hasExtra("insert")) {
				if (intent.getBooleanExtra("insert", false)) {
					intent.removeExtra("insert");
					inserted = true;
				}
			}
			
			// Modes 0 and 1 open at the passed offset. Mode 12 and any other mode start at 0.
			offset = intent.getIntExtra("offset", 0);
			
		} else if (mode == 1) {
			
			offset = intent.getIntExtra("offset", 0);
			
		} else if (mode == 11) {
			
			// In mode 11 the passed offset is only kept in returnOffset, to be handed back by
			// restartWithMode. This list itself starts at offset 0.
			returnOffset = intent.getIntExtra("offset", 0);
		}

		// The theme set parsed from the preference. It stays 0 unless parsing succeeds.
		int set = 0;

		title = null;
		// The action bar title depends on the mode. A mode 0 title comes from preferences and
		// falls back to the built-in work title.
		if (mode == 12) {
			title = getString(R.string.main2_title3);
		} else if (mode == 11) {
			title = getString(R.string.main2_title1);
		} else if (mode == 1) {
			title = getString(R.string.main2_title2);
		} else if (mode == 0 && workNum > -1) {
			title = pref.getString(prefKeys[workNum],
					getResources().getStringArray(R.array.work_titles)[workNum]);
		}

		// Mode 12 always uses the light gray theme and mode 11 the app-wide themeColor. Every
		// other mode takes the work's own set from its theme preference.
		if (mode == 12) {
			
			setTheme(R.style.MyTheme1_Light_Gray);
			
		} else if (mode == 11) {
			
			theme = pref.getInt("themeColor", 0);
			applyTheme(1);
			
		} else {
			
			// Four comma-separated fields: set for portrait, set for landscape, hide-title for
			// portrait, hide-title for landscape. Fewer than four fields drops the preference and
			// flags an error.
			String themeStr = pref.getString(themeKeys[workNum], "0,0,false,false");
			if (themeStr == null) {
				themeStr = "0,0,false,false";
			}

			String[] temp = themeStr.split(",");
			// For example, "3,1" has only two fields, so the preference is removed and onResume
			// closes the screen.
			if (temp.length < 4) {
				SharedPreferences.Editor e = pref.edit();
				e.remove(themeKeys[workNum]);
				e.apply();
				
				error = true;
				
			} else {
				
				// With "2,5,false,true", portrait reads field 2 ("false") and landscape reads
				// field 3 ("true"), so only landscape hides the title.
				if (temp[isLand ? 3 : 2].equals("true")) {
					hideTitle = true;
				}

				// Reaching here, title is null for any mode other than 0 and 1, so an unknown mode
				// ends in error.
				if (workNum < 0 || title == null) {
					error = true;
				} else {
					try {
						// A non-numeric set field, such as "x,0,false,false" in portrait, also
						// sets error.
						set = Integer.parseInt(temp[isLand ? 1 : 0]);
					} catch (NumberFormatException e) {
						error = true;
					}
				}
			}

			if (!error) {
				theme = set;
				applyTheme(1);
			}
		}

		// On error no layout is set. onResume checks error before touching any view and closes the
		// task.
		if (!error) {
			setContentView(R.layout.layout_main2);

			// Views & Buttons

			layBottom = findViewById(R.id.layout_bab);
			layFirstList = findViewById(R.id.layout_list1);
			laySecondList = findViewById(R.id.layout_list2);
			layNav = findViewById(R.id.layout_nav);
			layMenu = findViewById(R.id.list_menu);
			scrollList = findViewById(R.id.scroll_list);
			scrollMenu = findViewById(R.id.scroll_menu);
			tvCounterCurrent = findViewById(R.id.tv_counter_current);
			tvCounterMax = findViewById(R.id.tv_counter_max);
			layUpperSpace = findViewById(R.id.upper_space);

			MyImageButton firstButton = findViewById(R.id.btn_first);
			MyImageButton backButton = findViewById(R.id.btn_back);
			MyImageButton nextButton = findViewById(R.id.btn_next);
			MyImageButton lastButton = findViewById(R.id.btn_last);
			MyImageButton btnAdd = findViewById(R.id.btn_add);
			MyImageButton btnTalk = findViewById(R.id.btn_talk);
			MyImageButton resumeButton = findViewById(R.id.btn_resume);
			MyImageButton btnMenu = findViewById(R.id.btn_menu);

			navBtns = new MyImageButton[]{firstButton, backButton, nextButton, lastButton};
			actionBtns = new MyImageButton[]{btnAdd, resumeButton, btnTalk, btnMenu};

			// Read once here. populateList passes it to setButtonAlpha for each navigation button.
			lightMode = isLightMode();
			// Only the navigation buttons are tinted. Both button groups, the two scroll views and
			// the upper space send their touches to onTouch.
			for (MyImageButton b : navBtns) {
				applyImageTint(b);
			}
			for (MyImageButton b : actionBtns) {
				b.setOnTouchListener(this);
			}
			for (MyImageButton b : navBtns) {
				b.setOnTouchListener(this);
			}
			scrollList.setOnTouchListener(this);
			scrollMenu.setOnTouchListener(this);
			scrollMenu.setOnScrollChangeListener(this);
			layUpperSpace.setOnTouchListener(this);

			// Colors

			if (mode != 12 && workNum > -1) {
				// Mode 12 and a missing work skip the work's colors.
				loadColors(workNum);
			}

			// Only mode 0 loads the work's header (tag 3) and panel (tag 1) images. Either may be
			// null when no image row exists.
			if (mode == 0) {
				bmHeader = loadBitmap(3);
				bmPanel = loadBitmap(1);
			}

			// ActionBar

			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setTitle(title);
				if (mode == 0) {
					// hideTitle blanks the title set just above, and a header image replaces the
					// bar background.
					if (hideTitle) {
						bar.setTitle("");
					}
					if (bmHeader != null) {
						Drawable draw = new BitmapDrawable(Resources.getSystem(), bmHeader);
						bar.setBackgroundDrawable(draw);
					}
				}
			}

			// Other Views

			if (mode == 0 && bmPanel != null) {
				ImageView imgPanel = findViewById(R.id.list_panel);
				imgPanel.setImageBitmap(bmPanel);
			} else {
				setViewBackground(theme, findViewById(R.id.list_panel), 0);
			}

			// Outside mode 0 the bottom action bar is removed from the layout, matching onFling,
			// which toggles it only in mode 0.
			if (mode != 0) {
				layBottom.setVisibility(View.GONE);
			}

			setViewBackground(theme, findViewById(R.id.list_panel), 0);

			applyTextStyle(tvCounterCurrent, 0);
			applyTextStyle(findViewById(R.id.tv_counter_slash), 0);
			applyTextStyle(tvCounterMax, 0);

			// Fed only from onTouch for card views. This activity receives all of its callbacks.
			detector = new GestureDetector(this, this);

			padding = (int) getResources().getDimension(R.dimen.margin_activity);
			
			// listWidth is the chosen screen dimension minus the activity margin on both sides.
			int width = getScreenSize()[isLand ? 0 : 1];
			// For example, a width of 1080 with padding 24 gives listWidth 1032, and card text
			// then gets 1032 - 48 = 984.
			listWidth = width - padding * 2;
			
			// Modes below 9 count entries of this work; modes 11 and 12 count through
			// countMembers.
			total = mode < 9 ? countBooks(workNum) : countMembers(mode);
			
			// Posted so the menu is built after the first layout pass.
			layFirstList.post(new MenuBuildTask(this, 0));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// After returning from WorkSettingsActivity the screen is recreated in mode 0, so onCreate reads the
		// preferences again.
		if (backFromSet) {
			Intent intent = new Intent(this, CardListActivity.class);
			intent.putExtra("mode", 0);
			intent.putExtra("workNum", workNum);
			startActivity(intent);
			finish();
		} else if (error) {
			finishAndRemoveTask();
		} else {
			
			// The resume button needs at least one entry; the talk button needs at least two.
			actionBtns[1].setVisibility(total > 0 ? View.VISIBLE : View.INVISIBLE);
			actionBtns[2].setVisibility(total > 1 ? View.VISIBLE : View.INVISIBLE);

			// backCard is set before leaving for a card screen. On return the page is rebuilt
			// without animation, so busy is released here.
			if (backCard) {
				backCard = false;
				// Rebuilds the current page at the same offset. This also returns focus to
				// selectedCard when the list view holds focus.
				populateList(5);
				setBusy(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Ctrl turns R from add mode into the resume screen, and turns A or D from a single page
		// step into a jump to the first or last page.
		boolean ctrl = event.isCtrlPressed();

		// In mode 0 the letter shortcuts work only while the menu is hidden. With the menu shown,
		// keys go straight to the default handling.
		if (mode == 0) {
			if (!scrollMenu.isShown()) {
				if (keyCode == KeyEvent.KEYCODE_R) {
					if (ctrl) {
						openResume();
					} else {
						// Busy is set before relaunching in mode 11, so no further input reaches
						// this instance.
						setBusy(true);
						restartWithMode(11);
					}
				} else if (keyCode == KeyEvent.KEYCODE_M) {
					setMenuVisible(true);
				} else if (keyCode == KeyEvent.KEYCODE_T) {
					openTalk();
				} else if (keyCode == KeyEvent.KEYCODE_I) {
					viewTouched = getCurrentFocus();
					openCardDetail();
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		// A and D page back and forward in every mode; with Ctrl they jump to the first or last
		// page.
		if (keyCode == KeyEvent.KEYCODE_A) {
			btnNav(ctrl ? navBtns[0] : navBtns[1]);
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			btnNav(ctrl ? navBtns[3] : navBtns[2]);
		}

		// Both paths end by passing the key to the default handler.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (!isInputProhibit) {
			// Modes 1 and 11 return to the normal list instead of leaving the screen.
			if (mode == 11 || mode == 1) {
				restartWithMode(0);
			} else {
				if (scrollMenu.isShown()) {
					setMenuVisible(false);
				} else {
					// Leaving mode 0 starts WorkPagerActivity at this work before this activity
					// finishes. Mode 12 just finishes.
					if (mode == 0) {
						Intent intent = new Intent(this, WorkPagerActivity.class);
						intent.putExtra("current", workNum);
						startActivity(intent);
					}
					super.onBackPressed();
					overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
				}
			}
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e) {
		// viewTouched is the one view owning the current gesture. Touches on other views, or while
		// busy, are consumed and ignored.
		if ((viewTouched == null || viewTouched == v) && !isInputProhibit) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (v == layUpperSpace) {
					// Keeps the parent from taking over the drag started on the upper space. The
					// lock is released on ACTION_UP.
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				viewTouched = v;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				if (viewTouched == null) {
					viewTouched = v;
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				if (viewTouched != null) {
					if (viewTouched == scrollMenu) {
						int py = scrollMenu.getScrollY();
						// Releasing the menu at its very top closes it. Otherwise it snaps to one
						// side of menuSnapY.
						if (!scrollMenu.canScrollVertically(-1)) {
							viewTouched = null;
							setMenuVisible(false);
							return true;
						}
						// Released exactly at menuSnapY, or below it with no room left to scroll
						// down, nothing is posted. Otherwise kind 1 is posted above menuSnapY and
						// kind 2 below it.
						if (py < menuSnapY) {
							scrollList.post(new MenuBuildTask(this, 1));
						} else if (py > menuSnapY && scrollMenu.canScrollVertically(1)) {
							scrollList.post(new MenuBuildTask(this, 2));
						}
					}
					if (v == layUpperSpace) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
					viewTouched = null;
				}
			} else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
				if (viewTouched != null) {
					viewTouched = null;
				}
			}
			// Only card views feed the gesture detector, which drives tap, long press and fling.
			for (View cardView : cardViews) {
				if (v == cardView) {
					detector.onTouchEvent(e);
				}
			}
			// Returning false leaves the event to the view itself, so scroll views still scroll
			// and cards still get onClick.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 現在のページのカードを取得し、リストに追加します。
	 *
	 * @param anim 表示の種類<br>
	 * <pre>
	 * 0 In (遅延あり)
	 * 1 In
	 * 2 Next
	 * 3 Back
	 * 4 Last
	 * 5 アニメーションなし
	 * </pre>
	 */
	public final void populateList(int anim) {

		String cIds = null;
		int pageMax, pageNow;
		boolean btnBack, btnNext;

		// pageSize must be above 0 because it is a divisor. A total at or below pageSize,
		// including 0, makes a single page with both directions disabled.
		if (total > pageSize) {
			// Ceiling division for the page count. With total 25 and pageSize 10 this gives 2 + 1
			// = 3 pages; with total 20 it gives exactly 2.
			pageMax = total / pageSize + (total % pageSize == 0 ? 0 : 1);
			pageCount = pageMax;
			// The page number is 1-based and comes from offset. Offset 20 with pageSize 10 is page
			// 3; anim 4 jumps straight to the last page.
			pageNow = (anim == 4) ? pageCount : (offset / pageSize + 1);
			if (anim == 4) {
				((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageMax));
				// Offset of the first row on the last page: with 3 pages of 10, offset becomes 20.
				offset = pageSize * (pageMax - 1);
			}
			// With several pages, first and back are disabled on page 1, and next and last are
			// disabled on the final page.
			if (pageNow == 1) {
				btnBack = false;
				btnNext = true;
			} else if (pageNow == pageMax) {
				btnBack = true;
				btnNext = false;
			} else {
				btnBack = true;
				btnNext = true;
			}
		} else {
			pageCount = 1;
			pageMax = 1;
			pageNow = 1;
			btnBack = false;
			btnNext = false;
		}

		// First and back share one enabled state, and next and last share the other. btnNav
		// ignores disabled buttons.
		navBtns[0].setEnabled(btnBack);
		navBtns[1].setEnabled(btnBack);
		navBtns[2].setEnabled(btnNext);
		navBtns[3].setEnabled(btnNext);

		for (MyImageButton b : navBtns) {
			setButtonAlpha(b, b.isEnabled(), lightMode);
		}

		tvCounterMax.setText(String.valueOf(pageMax));
		tvCounterCurrent.setText(String.valueOf(pageNow));

		// A single page hides the navigation bar with a fade delayed by 500 ms. onAnimationEnd
		// shows it again once pageCount is above 1.
		if (pageMax == 1 && layNav.isShown()) {
			layNav.setVisibility(View.INVISIBLE);
			Animation shadowOut = AnimationUtils.loadAnimation(this, R.anim.nav_out);
			shadowOut.setStartOffset(500);
			layNav.startAnimation(shadowOut);
		}

		// The two lists take turns. Next and Back swap roles, so the old page stays visible in
		// beforeList while its cards slide out. The new page is built in currentList.
		if (anim == 3 || anim == 2) {
			listSwapped = !listSwapped;
		}
		
		// beforeList stays visible so outgoing cards can still be seen. onAnimationEnd empties it
		// when animLast ends.
		LinearLayout beforeList = listSwapped ? laySecondList : layFirstList;
		beforeList.setVisibility(View.VISIBLE);
		LinearLayout currentList = listSwapped ? layFirstList : laySecondList;
		// currentList is emptied first, so a rebuild with anim 5 does not add the cards twice.
		currentList.removeAllViews();

		// Modes below 9 read this work's book table. Modes 11 and 12 take their page from
		// getMemberIdPage, passing true only in mode 12.
		if (mode < 9) {
			StringBuilder sb = new StringBuilder();
			SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getReadableDatabase();
			// The limit string "offset,pageSize" reads one page in insertion order. Rows with flag
			// set, as done in mode 1, never appear.
			Cursor c = db.query("book",
					new String[]{"cid"},
					"flag IS NULL AND book_num = ?",
					new String[]{Integer.toString(workNum)},
					null, null, "_id ASC",
					offset + "," + pageSize);
			try {
				int colCid = c.getColumnIndex("cid");
				while (c.moveToNext()) {
					sb.append(c.getString(colCid)).append(",");
				}
			} finally {
				c.close();
			}
			db.close();
			// Every id is followed by a comma. split drops the trailing empty field, but an empty
			// result still splits to one empty string, which the next check catches.
			cIds = sb.toString();
		} else {
			cIds = getMemberIdPage(pageSize, offset, mode == 12);
		}

		String[] cIdArray = cIds.split(",");
		int len = cIdArray.length;

		// Shows main2_text2 in mode 11 and main2_text1 otherwise. No card animation runs, so busy
		// is released here directly.
		if (len == 0 || cIdArray[0].length() == 0) {
			View v = getLayoutInflater().inflate(R.layout.unit_list_empty, currentList, false);
			int strId = R.string.main2_text1;
			if (mode == 11)
				strId = R.string.main2_text2;
			TextView tvMessage = v.findViewById(R.id.message);
			tvMessage.setText(strId);
			applyTextStyle(tvMessage, 0);
			currentList.addView(v);

			setBusy(false);
		} else {
			int i = 0;
			for (String cId : cIdArray) {

				View cardView = getLayoutInflater().inflate(R.layout.list_card, currentList, false);

				String name = getMemberName(cId);
				// Deleted members carry a "del" prefix with a full-width colon. It is stripped for
				// display. Mode 12 omits the bracketed label because the screen title is already
				// main2_title3.
				boolean cemetery = name.startsWith("del\uff1a");
				if (cemetery) {
					name = (mode == 12 ? "" : "[ " + getString(R.string.main2_title3) + " ] ") + name.replace("del\uff1a", "");
				}

				TextView tvName, tvLastUpdate, tvCid;

				boolean marked = false;
				// Without a work (workNum -1) no card is marked, so no marker is tinted.
				if (workNum > -1) {
					marked = hasBookEntry(cId, workNum);
				}

				tvCid = cardView.findViewById(R.id.cId);
				tvCid.setText(cId);
				tvName = cardView.findViewById(R.id.name);
				tvName.setText(name);
				tvLastUpdate = cardView.findViewById(R.id.date);
				tvLastUpdate.setText(getMemberLastUpdate(cId));

				applyTextStyle(tvLastUpdate, 1);
				applyTextStyle(tvName, 0);

				// Both markers get the tint from getBookSet1 for this work and member. Deleted
				// members stay unmarked even when they are in the book.
				if (marked && !cemetery) {
					FrameLayout marker1 = cardView.findViewById(R.id.marker1);
					FrameLayout marker2 = cardView.findViewById(R.id.marker2);
					setLayoutTint(getBookSet1(workNum, cId), marker1);
					setLayoutTint(getBookSet1(workNum, cId), marker2);
				}

				if (theme < 9) {
					ImageView imgCard = cardView.findViewById(R.id.image_card);
					// Only members whose hasMoreImages check for tag 5 passes get a card image.
					// The image then covers the date, so the date row is hidden.
					boolean hasContents = hasMoreImages(5, cId, 0);
					if (hasContents) {
						Bitmap bmCard = loadImage(5, cId);
						// Only the width is cropped, keeping the left part, so a card image never
						// exceeds listWidth.
						if (listWidth < bmCard.getWidth()) {
							bmCard = Bitmap.createBitmap(bmCard, 0, 0, listWidth, bmCard.getHeight(), null, true);
						}
						RoundedBitmapDrawable draw = RoundedBitmapDrawableFactory.create(getResources(), bmCard);
						draw.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));
						imgCard.setImageDrawable(draw);
						cardView.findViewById(R.id.layout_date).setVisibility(View.INVISIBLE);
					}
				}

				if (i < pageSize) {
					cardView.setOnClickListener(this);
					cardView.setOnTouchListener(this);
				}

				// Every card is at least listWidth wide, while its name and date are limited to
				// listWidth minus the margin on both sides.
				cardView.setMinimumWidth(listWidth);
				tvName.setMaxWidth(listWidth - padding * 2);
				tvLastUpdate.setWidth(listWidth - padding * 2);

				currentList.addView(cardView);

				if (anim != 5) {
					// In anim 4 only the last card slides in; the others use the retention
					// animation.
					int transAnim = R.anim.list_next_in_land;
					// Anim 4 keeps the earlier cards in place with retention and slides in only
					// the last one. Anim 3 slides in from the back direction, and the rest slide
					// in as next. Each has a landscape variant.
					if (anim == 4) {
						if (i != cIdArray.length - 1) {
							transAnim = R.anim.retention;
						} else if (!isLand) {
							transAnim = R.anim.list_next_in;
						}
					} else if (anim == 3) {
						transAnim = isLand ? R.anim.list_back_in_land : R.anim.list_back_in;
					} else if (!isLand) {
						transAnim = R.anim.list_next_in;
					}

					// Outgoing animations exist only for anims 2 and 3. For the others outAnim
					// stays 0 and is never loaded.
					int outAnim = 0;
					if (anim == 2) {
						outAnim = isLand ? R.anim.list_next_out_land : R.anim.list_next_out;
					} else if (anim == 3) {
						outAnim = isLand ? R.anim.list_back_out_land : R.anim.list_back_out;
					}

					// Start delays in ms. For anim 0 card i starts at 750 + 100*i, so card 3
					// starts at 1050. For anim 2/3 it starts at 100 + 100*i, 100 ms after the old
					// card at the same index starts leaving at 100*i. For anim 4 every card starts
					// at 750.
					int offDelay = 100;
					int offTrans = 750;
					// Anim 1 keeps delayTrans at 0, so all of its cards start at once.
					int delayTrans = 0;
					if (anim == 0) {
						delayTrans = offTrans + offDelay * i;
					} else if (anim == 2 || anim == 3) {
						delayTrans = offDelay + offDelay * i;
					} else if (anim == 4) {
						delayTrans = offTrans;
					}

					long delay = delayTrans;
					Animation cardAnim = AnimationUtils.loadAnimation(this, transAnim);
					cardAnim.setStartOffset(delay);

					if (anim == 2 || anim == 3) {
						Animation shadowOut = AnimationUtils.loadAnimation(this, outAnim);
						shadowOut.setStartOffset((long) i * offDelay);
						// cardViews[i] still holds the previous page's card at this index, since
						// it is replaced only at the end of this iteration.
						if (cardViews[i] != null) {
							cardViews[i].startAnimation(shadowOut);
						}
					}

					// animLast marks the animation whose end clears the old list, shows the
					// navigation bar and calls setBusy(false). Anim 5 sets none, so its callers
					// must release the busy state themselves.
					if (anim == 0) {
						// For anims 0, 3 and 4 the new page's last card ends the transition. Anim
						// 1 sets no animLast here.
						if (i == len - 1) {
							cardAnim.setAnimationListener(this);
							animLast = cardAnim;
						}
					} else if (anim == 2) {
						// When the new page is shorter than pageSize, old cards remain past its
						// end. The last of those outgoing animations becomes animLast instead.
						if (i == len - 1 && len == pageSize) {
							cardAnim.setAnimationListener(this);
							animLast = cardAnim;
						}
					} else if (anim == 3) {
						if (i == len - 1) {
							cardAnim.setAnimationListener(this);
							animLast = cardAnim;
						}
					} else if (anim == 4) {
						if (i == len - 1) {
							cardAnim.setAnimationListener(this);
							animLast = cardAnim;
						}
					}

					cardView.startAnimation(cardAnim);

					// Slide out the remaining cards of the previous page
					if (anim == 2 && i == len - 1 && len != pageSize) {
						// Slides out old cards beyond the new page's length, staggered 100 ms
						// apart. Each slot is nulled so it is not animated again.
						for (int f = i + 1; f < pageSize; f++) {
							delay = offDelay * f;
							Animation cardAnim2 = AnimationUtils.loadAnimation(this,
									isLand ? R.anim.list_next_out_land : R.anim.list_next_out);
							cardAnim2.setStartOffset(delay);
							if (f == pageSize - 1) {
								cardAnim2.setAnimationListener(this);
								animLast = cardAnim2;
							}
							cardViews[f].startAnimation(cardAnim2);
							cardViews[f] = null;
						}
					}
				}

				// cardViews holds this page's cards by index. They serve as the outgoing cards on
				// the next page change, as the focus targets toggled by setMenuVisible, and as the
				// views onTouch feeds to the gesture detector.
				cardViews[i] = cardView;
				i++;
			}

			// Focus is restored only when the list itself holds focus. A focused card or button is
			// left as it is.
			View focus = getCurrentFocus();
			if (focus != null) {
				if (focus == scrollList) {
					// Returns focus to the card that was opened before leaving, when it still
					// exists on this page. Then it resets the index to 0.
					if (selectedCard > -1 && selectedCard < i) {
						currentList.getChildAt(selectedCard).requestFocus();
						selectedCard = 0;
					}
				}
			}
		}
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		// pendingMenuIndex is the menu index picked in btnMenuItem, and -1 means none. The action runs once
		// the menu's closing animation ends: 0 opens WorkSettingsActivity, 1 switches to mode 1, 2 opens
		// BookOrderActivity, and any other index only releases busy.
		if (mode == 0 && pendingMenuIndex > -1) {

			// This branch runs on the first listened animation to end while pendingMenuIndex is
			// set, and it hides the menu directly.
			animMenuOut = null;
			scrollMenu.setVisibility(View.INVISIBLE);

			Intent intent;
			
			if (pendingMenuIndex == 0) {
				// backFromSet makes onResume recreate the screen, so the work settings are read
				// again.
				backFromSet = true;
				
				intent = new Intent(this, WorkSettingsActivity.class);
				intent.putExtra("workNum", workNum);
				startActivity(intent);
				
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			} else if (pendingMenuIndex == 1) {
				restartWithMode(1);
			} else if (pendingMenuIndex == 2) {
				// backCard makes onResume redraw the page without animation on return.
				// BookOrderActivity receives the current offset and the page size.
				backCard = true;
				
				intent = new Intent(this, BookOrderActivity.class);
				intent.putExtra("workNum", workNum);
				intent.putExtra("offset", offset);
				intent.putExtra("listCount", pageSize);
				startActivity(intent);
				
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			} else {
				// Only this fallback releases busy. The other three choices leave the screen, and
				// onResume or the new instance takes over from there.
				setBusy(false);
			}
			
			// Reset so that the next animation end takes the tracked-animation path.
			pendingMenuIndex = -1;
		} else {
			// Each tracked animation is cleared when it ends, and all four branches fall through
			// to setBusy(false).
			if (anim == animMenuIn) {
				animMenuIn = null;
			} else if (anim == animMenuOut) {
				animMenuOut = null;
				scrollMenu.scrollTo(0, 0);
				scrollMenu.setVisibility(View.INVISIBLE);
			} else if (anim == animPanel) {
				animPanel = null;
			} else if (anim == animLast) {
				animLast = null;

				LinearLayout beforeList = listSwapped ? laySecondList : layFirstList;
				beforeList.removeAllViews();

				if (pageCount > 1 && !layNav.isShown()) {
					((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
					layNav.setVisibility(View.VISIBLE);
					Animation shadowIn = AnimationUtils.loadAnimation(this, R.anim.nav_in);
					layNav.startAnimation(shadowIn);
				}
			} else {
				// Animations not tracked here leave the busy state unchanged.
				return;
			}

			setBusy(false);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onClick(View v) {
		// If a gesture left tappedCard set, this click only clears it, so the same selection is not
		// handled a second time.
		if (tappedCard == null) {
			LinearLayout currentList = listSwapped ? layFirstList : laySecondList;
			selectedCard = currentList.indexOfChild(v);
			tappedCard = v;
			handleCardSelection();
		} else {
			tappedCard = null;
		}
	}

	@Override
	public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if (viewTouched == null) {
			// Closes the menu when it was scrolled to the bottom and then back to the top without
			// a finger down, as after a fling.
			if (!v.canScrollVertically(1) && !atBottom) {
				atBottom = true;
			}
			if (!v.canScrollVertically(-1) && atBottom) {
				setMenuVisible(false);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// onTouch sets viewTouched on ACTION_DOWN before passing the event to the detector, so
		// this is the card under the finger.
		tappedCard = viewTouched;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Acts on the tappedCard set by onDown. handleCardSelection does nothing when it is null
		// or input is blocked.
		handleCardSelection();
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocities are in pixels per second. A vertical fling over 2000 shows (upward) or hides
		// (downward) the bottom bar in mode 0. Otherwise a horizontal swipe over 1000 pages:
		// leftward goes next, rightward goes back.
		float velocityThreshold = 2000.0f;
		if (velocityY < -velocityThreshold) {
			if (mode == 0) {
				toggleBottomBar(true);
			}
		} else if (velocityY > velocityThreshold) {
			if (mode == 0) {
				toggleBottomBar(false);
			}
		} else {
			float swipeVel = 1000.0f;
			if (velocityX < -swipeVel) {
				btnNav(navBtns[2]);
			} else if (velocityX > swipeVel) {
				btnNav(navBtns[1]);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press happens while the finger is still down, so viewTouched still holds the
		// pressed card for openCardDetail.
		openCardDetail();
	}

	/**
	 * 指定したモードでこの画面を開き直します。
	 * @param mode 表示モード
	 */
	public final void restartWithMode(int mode) {
		Intent intent = new Intent(this, CardListActivity.class);
		intent.putExtra("mode", mode);
		// Passes the offset kept by the current mode, so returning from mode 11 restores the list
		// position.
		if (this.mode == 0) {
			intent.putExtra("offset", offset);
		} else if (this.mode == 11) {
			intent.putExtra("offset", returnOffset);
		}
		intent.putExtra("workNum", workNum);
		// The insert extra is sent only to mode 0, the one mode whose onCreate reads it.
		if(mode == 0) {
			intent.putExtra("insert", inserted);
		}
		startActivity(intent);
		// finish follows startActivity, so the old instance closes as the relaunched one opens.
		finish();
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	/**
	 * ナビゲーションがタップされた時の動作を行います。
	 * @param v 押されたボタンのView
	 */
	public final void btnNav(View v) {
		// Ignored while busy or while the menu is shown. This also covers the A and D keys and
		// flings.
		if (!isInputProhibit && !scrollMenu.isShown()) {
			for (ImageButton b : navBtns) {
				if (b == v) {
					// Disabled navigation buttons, also reached by keys and flings, do nothing.
					if (!b.isEnabled()) {
						return;
					}
				}
			}
			// Released in onAnimationEnd when the new page's animLast ends.
			setBusy(true);
			
			if (v == navBtns[0]) {
				// First and back slide in from the back direction (anim 3). Next and last use anim
				// 2.
				offset = 0;
				populateList(3);
				
			} else if (v == navBtns[1]) {
				// For example, offset 20 with pageSize 10 goes back to 10, and next from 10 goes
				// to 20.
				offset -= pageSize;
				populateList(3);
				
			} else if (v == navBtns[2]) {
				offset += pageSize;
				populateList(2);
				
			} else if (v == navBtns[3]) {
				// Same ceiling as populateList: total 25 with pageSize 10 gives offset 20.
				int pageMax = total / pageSize + (total % pageSize == 0 ? 0 : 1);
				offset = (pageMax - 1) * pageSize;
				populateList(2);
				
			}
		}
	}

	/**
	 * ナビゲーションの第1ボタンを押されたものとして扱います。
	 * @param v 押されたボタンのView
	 */
	public void btnFirst(View v) {
		btnNav(v);
	}

	/**
	 * ナビゲーションの第2ボタンを押されたものとして扱います。
	 * @param v 押されたボタンのView
	 */
	public void btnBack(View v) {
		btnNav(v);
	}

	/**
	 * ナビゲーションの第3ボタンを押されたものとして扱います。
	 * @param v 押されたボタンのView
	 */
	public void btnNext(View v) {
		btnNav(v);
	}

	/**
	 * ナビゲーションの第4ボタンを押されたものとして扱います。
	 * @param v 押されたボタンのView
	 */
	public void btnLast(View v) {
		btnNav(v);
	}

	/**
	 * Resume画面を開きます。
	 * @param v (このメソッドを使う場合、使わなくてよい)
	 */
	public void btnResume(View v) {
		openResume();
	}

	/**
	 * トーク画面を開きます。
	 * @param v (このメソッドを使う場合、使わなくてよい)
	 */
	public void btnTalk(View v) {
		openTalk();
	}

	/**
	 * 新規登録モードを開始します。
	 * @param v (このメソッドを使う場合、使わなくてよい)
	 */
	public void btnAdd(View v) {
		restartWithMode(11);
	}

	/**
	 * メニューを開きます。
	 * @param v (このメソッドを使う場合、使わなくてよい)
	 */
	public void btnMenu(View v) {
		setMenuVisible(true);
	}

	/**
	 * メニュー項目が選択されました。
	 * @param v 選択されたメニューのView
	 */
	public void btnMenuItem(View v) {
		// A menu item acts only when no gesture is in progress, input is allowed and the menu is
		// on screen.
		if (viewTouched == null && !isInputProhibit && scrollMenu.isShown()) {
			// Closing starts animMenuOut first. pendingMenuIndex is set right after, before that
			// animation can end on this thread, so onAnimationEnd acts on the pick.
			setMenuVisible(false);
			TextView tvItemName = v.findViewById(R.id.item_name);
			if (tvItemName != null) {
				String itemName = tvItemName.getText().toString();
				// Text that matches no entry of menuStr leaves pendingMenuIndex unchanged.
				for (String itemStr : menuStr) {
					if (itemName.equals(itemStr)) {
						// The item's position in menuStr becomes pendingMenuIndex and is acted on in
						// onAnimationEnd.
						pendingMenuIndex = Arrays.asList(menuStr).indexOf(itemStr);
						return;
					}
				}
			}
		}
	}

	/**
	 * メニューを閉じます。
	 * @param v (このメソッドを使う場合、使わなくてよい)
	 */
	public void btnMenuClose(View v) {
		setMenuVisible(false);
	}

	/**
	 * DBから取得したBitmap画像を読み込みます。
	 * @param tag イメージのタグ
	 * @return イメージのBitmap
	 */
	public final Bitmap loadBitmap(int tag) {
		SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
		// Tag 3 matches on set4 and other tags on set2. Adding 1 in landscape selects the
		// landscape image.
		String clause = tag == 3 ? "set4 = ? " : "set2 = ? ";
		// For example, tag 3 in landscape queries tag 4 with set4 equal to workNum.
		Cursor c = db.query("image", new String[]{"data"}, "tag = ? AND " + clause,
				new String[]{String.valueOf(tag + (isLand ? 1 : 0)), String.valueOf(workNum)},
				null, null, null, null);
		byte[] blob = new byte[]{};
		try {
			int colData = c.getColumnIndex("data");
			// Only the first matching row is used.
			if (c.getCount() > 0) {
				c.moveToFirst();
				blob = c.getBlob(colData);
			}
		} finally {
			c.close();
		}
		db.close();
		InputStream stream = new ByteArrayInputStream(blob);
		// With no matching row the blob stays empty and decodeStream returns null. Callers check
		// for null.
		return BitmapFactory.decodeStream(stream);
	}

	/**
	 * 選択中のカードの詳細画面に遷移します。
	 */
	public final void openCardDetail() {

		if (!isInputProhibit) {

			View v = viewTouched;
			// Only mode 0 opens details, and a view with no cId field opens nothing.
			if (v != null && mode == 0) {

				TextView tvCid = v.findViewById(R.id.cId);
				String cId = null;
				if (tvCid != null) {
					cId = tvCid.getText().toString();
				}

				// Deleted members are not opened. selectedCard is stored so focus returns to this
				// card later.
				if (cId != null && !getMemberName(cId).startsWith("del\uff1a")) {
					setBusy(true);
					
					backCard = true;
					
					LinearLayout currentList = listSwapped ? layFirstList : laySecondList;
					selectedCard = currentList.indexOfChild(viewTouched);
					
					viewTouched = null;
					
					// A member whose hasMoreImages check for tag 0 passes opens
					// ImageViewerActivity. Otherwise CharacterImageListActivity opens.
					boolean hasMore = hasMoreImages(0, cId, 0);
					Intent intent = hasMore ? new Intent(this, ImageViewerActivity.class) : new Intent(this, CharacterImageListActivity.class);
					intent.putExtra("cId", cId);
					intent.putExtra("workNum", workNum);
					startActivity(intent);
					
					overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
					return;
				}
				// Clears the gesture owner whenever no screen was opened.
				viewTouched = null;
			}
		} else {
			viewTouched = null;
		}
	}

	/**
	 * リスト、削除済みリストの項目が選択された時、動作を行います。
	 */
	public final void handleCardSelection() {

		if (isInputProhibit || tappedCard == null) {
			return;
		}

		TextView tvCid = tappedCard.findViewById(R.id.cId);
		if (tvCid == null) {
			return;
		}
		String cId = tvCid.getText().toString();
		// A card without an id starts add mode, but only in mode 0.
		if (cId.length() == 0) {
			if (mode == 0) {
				restartWithMode(11);
			}
		} else {
			Intent intent;
			// Mode 12 opens the reader marked as cemetery and without a work number.
			if (mode == 12) {
				setBusy(true);
				backCard = true;
				tappedCard = null;
				intent = new Intent(this, CharacterReadActivity.class);
				intent.putExtra("cId", cId);
				intent.putExtra("cemetery", true);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.retention);
			} else if (mode == 11) {
				// A member already in this work is not inserted twice.
				if (hasBookEntry(cId, workNum)) {
					return;
				}
				setBusy(true);
				inserted = true;
				// The new row has no flag, so the list query in populateList includes it.
				SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getWritableDatabase();
				try {
					ContentValues values = new ContentValues();
					values.put("book_num", workNum);
					values.put("cid", cId);
					db.insert("book", "null", values);
				} finally {
					db.close();
				}
				// Coming from mode 11, this relaunches mode 0 at returnOffset with insert set to
				// true.
				restartWithMode(0);
			} else if (mode == 1) {
				setBusy(true);
				SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getReadableDatabase();
				try {
					ContentValues values = new ContentValues();
					// Entries are flagged rather than deleted; the list query skips flagged rows.
					values.put("flag", "del");
					db.update("book", values, "book_num = ? AND cid = ?",
							new String[]{Integer.toString(workNum), cId});
				} finally {
					db.close();
				}

				// A widget named after the member loses its book value and gets an update
				// broadcast.
				if (hasWidget(cId)) {
					SQLiteDatabase db1 = new WidgetDbHelper(getApplicationContext()).getReadableDatabase();
					try {
						ContentValues values = new ContentValues();
						values.putNull("book");
						db1.update("widget", values, "name = ?",
								new String[]{getMemberName(cId)});
					} finally {
						db1.close();
					}

					Intent widgetIntent = new Intent(this, CharacterWidgetProvider.class);
					widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					// The widget id is looked up by the member's name, the same name that selected
					// the widget row above.
					widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{getWidgetId(getMemberName(cId))});
					sendBroadcast(widgetIntent);
				}

				restartWithMode(0);
			} else if (mode == 0) {
				setBusy(true);
				backCard = true;
				tappedCard = null;
				intent = new Intent(this, CharacterReadActivity.class);
				intent.putExtra("workNum", workNum);
				intent.putExtra("cId", cId);
				// Mode 0 sets cemetery from the member's name prefix. openCardDetail does not open
				// such members at all.
				intent.putExtra("cemetery", getMemberName(cId).startsWith("del\uff1a"));
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.retention);
			}
		}
	}

	/**
	 * Resume画面を開きます。
	 */
	public final void openResume() {

		if (viewTouched == null && !isInputProhibit && !scrollMenu.isShown()) {

			Intent intent;
			// Without a resume set saved for this orientation the measure screen opens; otherwise
			// the viewer opens.
			if (!hasResume) {
				intent = new Intent(this, ResumeMeasureActivity.class);
			} else {
				intent = new Intent(this, ResumeViewerActivity.class);
			}

			// The page offset is passed under the key current.
			intent.putExtra("current", offset);
			intent.putExtra("workNum", workNum);

			startActivity(intent);
		}
	}

	/**
	 * Talk画面を開きます。
	 */
	public final void openTalk() {

		if (viewTouched == null && !isInputProhibit && !scrollMenu.isShown()) {
			Intent intent = new Intent(CardListActivity.this, TalkActivity.class);
			intent.putExtra("workNum", workNum);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
		}
	}

	/**
	 * メニュー画面を表示/非表示にします。
	 * @param show 表示にするときはtrue、非表示にするときはfalseを指定します。
	 */
	public final void setMenuVisible(boolean show) {

		// Refused during a gesture or while busy. Otherwise busy holds until animMenuIn or
		// animMenuOut ends.
		if (viewTouched == null && !isInputProhibit) {
			setBusy(true);

			if (show) {
				scrollMenu.setVisibility(View.VISIBLE);
				animMenuIn = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
				animMenuIn.setAnimationListener(this);
				findViewById(R.id.menu_shadow).startAnimation(animMenuIn);
				// The menu opens scrolled to its bottom.
				scrollMenu.scrollTo(0, scrollMenu.getBottom());
			} else {
				// Clears atBottom, so a newly opened menu must reach its bottom again before
				// onScrollChange can close it.
				atBottom = false;
				animMenuOut = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
				animMenuOut.setAnimationListener(this);
				findViewById(R.id.menu_shadow).startAnimation(animMenuOut);
			}
			// The panel animation has no listener. Only the shadow's animation ends the busy
			// state.
			Animation anim = AnimationUtils.loadAnimation(this, show ? R.anim.menu_in : R.anim.menu_out);
			findViewById(R.id.menu_panel).startAnimation(anim);

			// While the menu is shown, the list controls are not focusable, so key focus stays
			// inside the menu.
			scrollList.setFocusable(!show);
			for (View cardView : cardViews) {
				if (cardView != null)
					cardView.setFocusable(!show);
			}
			for (ImageButton b : actionBtns) {
				b.setFocusable(!show);
			}
			for (ImageButton b : navBtns) {
				b.setFocusable(!show);
			}

			if (show) {
				// defaultFocus must be set before the menu is first shown.
				if (!defaultFocus.isFocused()) {
					defaultFocus.requestFocus();
				}
			}
		}
	}

	/**
	 * 下部バーを表示/非表示にします。
	 * @param show 表示にするときはtrue、非表示にするときはfalseを指定します。
	 */
	public final void toggleBottomBar(boolean show) {
		// No busy state is set here. The early returns make a repeated fling in the same direction
		// do nothing.
		if (isInputProhibit) {
			return;
		}
		if (show) {
			if (layBottom.isShown())
				return;
			animPanel = AnimationUtils.loadAnimation(this, R.anim.menu_in);
			layBottom.startAnimation(animPanel);
			layBottom.setVisibility(View.VISIBLE);
		} else {
			if (!layBottom.isShown())
				return;
			animPanel = AnimationUtils.loadAnimation(this, R.anim.menu_out);
			layBottom.startAnimation(animPanel);
			layBottom.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 画面のタッチ受付を切り替え、isInputProhibitをセットします。<br>
	 *
	 * @param busy タッチを受け付けない場合{@code true}、
	 *             受け付ける場合{@code false}を選択してください
	 */
	public final void setBusy(boolean busy) {

		final int FLAG_NOT_TOUCHABLE = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		Window window = getWindow();
		if (busy) {
			// A non-touchable window ignores all touches. isInputProhibit also gates the key and
			// click paths.
			window.addFlags(FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(FLAG_NOT_TOUCHABLE);
		}
		isInputProhibit = busy;
	}

}
