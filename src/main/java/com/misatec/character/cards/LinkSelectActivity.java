/*
 * Lists the relationship categories of one character whose link entries name at least one known
 * member, and returns a chosen member to the caller as RESULT_OK with "command" = "select", "cId"
 * and a "member" flag. Tapping a category either selects its single name or replaces the list with
 * one card per named member. With a work number, choosing a member without a book entry for that
 * work opens a modal menu, and its save button returns the member with the flag false. The busy
 * flag mirrors the window's FLAG_NOT_TOUCHABLE and is raised around every animation and cleared in
 * onAnimationEnd. touchedView holds the view whose gesture is in progress; clicks, menu changes
 * and other views' touches are ignored until it is released. itemTypes and matchedIndices are
 * parallel: label k came from linkEntries[matchedIndices.get(k)].
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import app.character.CharacterActivity;
import app.character.ScrollPositionTask;

public class LinkSelectActivity extends CharacterActivity implements Animation.AnimationListener, View.OnClickListener, View.OnTouchListener, View.OnScrollChangeListener {
	public Animation enterAnimation, exitAnimation;
	public LinearLayout cardContainer, itemContainer, menuContainer;
	public MyFrameLayout upperSpace;
	public MyScrollView listScroll, menuScroll;

	public ArrayList<Integer> settingValues;
	public View[] itemViews;
	public String[] linkEntries;
	public final ArrayList<Integer> matchedIndices = new ArrayList<>();  // 연결 설정 항목 배열 내 위치
	public String[] premiumSettings, itemTypes;
	public View touchedView;
	public String characterId;
	public String selectedId;
	/**
	 * pendingAction is -1 when idle; btnSave sets 0 so the next onAnimationEnd returns the result
	 * and closes. selectedIndex is the card to refocus after the menu closes, or -1.
	 */
	public int selectedIndex, workNum, margin, cardWidth, scrollThreshold, pendingAction;  // 메뉴가 표시되어 있는 경우에 눌러진 카드 위치
	/**
	 * atBottom is set once the menu scroll reaches its bottom; reaching the top after that closes
	 * the menu.
	 */
	public boolean busy, atBottom, noItems;

	/*-----------------------------------------------------------------------------------------
	 * 설정된 인물 클릭시
	 *----------------------------------------------------------------------------------------*/
	public void btnListItem(View v) {
		// Taps during a gesture or an animation are dropped.
		if (touchedView != null || busy) return;
		TextView tv = v.findViewById(R.id.tv_item_name);
		if (tv == null) return;
		setBusy(true);
		String text = tv.getText().toString();
		for (String type : itemTypes) {
			if (text.equals(type)) {
				// The label is mapped back to its link entry through its position in itemTypes;
				// indexOf returns the first match, so duplicate labels resolve to the first entry.
				String value = linkEntries[matchedIndices.get(Arrays.asList(itemTypes).indexOf(type))];
				// 해당 유형 항목 설정 값 (이름#날짜)
				String[] list = value.split(",");
				// A single-name entry selects that member directly instead of showing cards.
				if (list.length < 2) {
					value = value.replace("：", "");
					if (value.contains("#")) {
						value = value.split("#", 2)[0];
					}
					value = value.trim();
					// An empty or unknown name breaks out to finish() below without setting a
					// result.
					if (value.length() < 1) break;
					if (!hasMemberName(value)) break;
					selectedId = getMemberIdByName(value);
					if (workNum > -1) {
						// A member outside the given work opens the menu; busy is cleared first
						// because setMenuVisible does nothing while busy.
						if (!hasBookEntry(selectedId, workNum)) {
							setBusy(false);
							setMenuVisible(true);
							return;
						}
					}
					setSelectionResult(true);
					break;
				}
				// The first non-empty name that is a known member triggers building cards from the
				// whole list.
				for (String s : list) {
					s = s.replace("：", "");
					if (s.contains("#")) {
						s = s.split("#", 2)[0];
					}
					s = s.trim();
					if (s.length() < 1) continue;
					// 등장인물 로드
					if (hasMemberName(s)) {
						setViewBackground(theme, listScroll, 0);
						if (workNum > -1) {
							loadColors(workNum);
						}
						/*--------------------------------------------------------
						 * 연결 설정에서 멤버이름 불러오기
						  --------------------------------------------------------*/
						ArrayList<String> temp = new ArrayList<>();
						// The second pass strips the colon as the first does. split("#") on a name
						// of only "#" characters gives an empty array, hence the length check.
						for (String name : list) {
							name = name.replace("：", "");
							if (name.contains("#")) {
								String[] l = name.split("#");
								if (l.length == 0) continue;
								name = l[0];
							}
							name = name.trim();
							if (!hasMemberName(name)) continue;
							temp.add(name);
						}
						// 중복 데이터 제거
						ArrayList<String> nonDupList = new ArrayList<>(new LinkedHashSet<>(temp));
						String[] strings = new String[nonDupList.size()];
						nonDupList.toArray(strings);
						// 리스트 뷰
						itemViews = new View[strings.length];
						for (int i=0; i<strings.length; i++) {
							String memberId = getMemberIdByName(strings[i]);
							View itemView = getLayoutInflater().inflate(R.layout.list_card, cardContainer, false);
							TextView tvTime = itemView.findViewById(R.id.date);
							TextView tvName = itemView.findViewById(R.id.name);
							FrameLayout marker1 = itemView.findViewById(R.id.marker1);
							FrameLayout marker2 = itemView.findViewById(R.id.marker2);
							// Both texts fit inside the card width minus a margin on each side.
							tvName.setMaxWidth(cardWidth - (margin * 2));
							tvTime.setWidth(cardWidth - (margin * 2));
							applyTextStyle(tvTime, 1);
							applyTextStyle(tvName, 0);
							tvTime.setText(getMemberLastUpdate(memberId));
							tvName.setText(strings[i]);
							if (workNum > -1) {  // 작품 항목 선택일 때만 마크 표시
								/*-----------------------------------------------------------------------------------------
								 * 선택된 작품(워크넘 참조)의 값에 따라 마크 컬러 적용
								 *----------------------------------------------------------------------------------------*/
								if (hasBookEntry(memberId, workNum)) {
									// The marker tint comes from getBookSet1 for this work and
									// member, and is only applied when the member has a book
									// entry.
									setLayoutTint(getBookSet1(workNum, memberId), marker1);
									setLayoutTint(getBookSet1(workNum, memberId), marker2);
								}
							}
							// Card taps are handled by onClick and card touches by onTouch.
							itemView.setOnClickListener(this);
							itemView.setOnTouchListener(this);
							itemViews[i] = itemView;
							cardContainer.addView(itemView);
						}
						cardContainer.setVisibility(View.VISIBLE);
						itemContainer.setVisibility(View.INVISIBLE);
						Animation animation = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
						// Only the card animation has a listener, so onAnimationEnd runs once for
						// the swap and clears busy.
						animation.setAnimationListener(this);
						cardContainer.startAnimation(animation);
						animation = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
						itemContainer.startAnimation(animation);
						// Returning keeps the screen open with busy still set until the animation
						// ends.
						return;
					}
				}
				// If no name matched a member, the loop ends and the screen closes.
				break;
			}
		}
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.retention);
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		// A pending save takes priority over the enter/exit bookkeeping below.
		if (pendingAction > -1) {
			exitAnimation = null;
			menuScroll.setVisibility(View.INVISIBLE);
			if (pendingAction == 0) {
				// A save from the menu returns the selected member with member = false.
				setSelectionResult(false);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.retention);
			} else {
				setBusy(false);
			}
			pendingAction = -1;
			return;
		}
		if (anim == enterAnimation) {
			enterAnimation = null;
		} else if (anim == exitAnimation) {
			exitAnimation = null;
			menuScroll.scrollTo(0, 0);
			menuScroll.setVisibility(View.INVISIBLE);
			if (selectedIndex > -1) {
				// After the menu closes, focus returns to the card that opened it.
				cardContainer.getChildAt(selectedIndex).requestFocus();
			}
		}
		setBusy(false);
	}

	@Override
	public void onBackPressed() {
		if (busy) return;
		// Back closes an open menu first and only leaves the screen when no menu is shown.
		if (menuScroll.isShown()) {
			setMenuVisible(false);
		} else {
			setBusy(true);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (touchedView != null || busy) return;
		TextView tv = v.findViewById(R.id.name);
		if (tv == null) return;
		setBusy(true);
		selectedId = getMemberIdByName(tv.getText().toString());
		// 클릭한 등장인물이 현재 작품(workNum 참조)의 등장인물이 아니면 메뉴 표시
		if (workNum > -1 && !hasBookEntry(selectedId, workNum)) {
			setBusy(false);
			// The card's index is kept so onAnimationEnd can refocus it.
			selectedIndex = cardContainer.indexOfChild(v);
			setMenuVisible(true);
			return;
		}
		setSelectionResult(true);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.retention);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		theme = pref.getInt("themeColor", 0);
		Intent intent = getIntent();
		workNum = intent.getIntExtra("workNum", -1);
		characterId = intent.getStringExtra("cId");
		// Each resource entry is used as a preference key and replaced by its stored value;
		// missing values become "".
		premiumSettings = getResources().getStringArray(R.array.premium);
		for (int i=0; i<premiumSettings.length; i++) {
			premiumSettings[i] = pref.getString(premiumSettings[i], "");
		}
		// 유료설정 연결 5개 항목
		settingValues = new ArrayList<>();
		for (int i=0; i<5; i++) {
			int value = pref.getInt(getResources().getStringArray(R.array.settings_prefs)[i], 0);
			settingValues.add(value);
		}
		// When a work is given, its theme value for this character replaces the stored theme.
		if (workNum > -1) {
			theme = getBookSet2(workNum, characterId);
		}
		applyTheme(1);
		setContentView(R.layout.layout_link_column_list);
		cardContainer = findViewById(R.id.layout_list_card);
		itemContainer = findViewById(R.id.layout_list_item);
		menuContainer = findViewById(R.id.list_menu);
		listScroll = findViewById(R.id.scroll_list);
		menuScroll = findViewById(R.id.scroll_menu);
		upperSpace = findViewById(R.id.upper_space);
		/*-----------------------------------------------------------------------------------------
		 * 메뉴 인플레이트
		 *----------------------------------------------------------------------------------------*/
		LayoutInflater inflater = getLayoutInflater();
		View menuView = inflater.inflate(R.layout.unit_menu, menuContainer, false);  // R.id.list_menu
		menuView.findViewById(R.id.tv_message1).setVisibility(View.GONE);
		menuView.findViewById(R.id.tv_message2).setVisibility(View.GONE);
		TextView tvMessage3 = menuView.findViewById(R.id.tv_message3);
		tvMessage3.setText(R.string.link_text1);
		applyTextStyle(tvMessage3, 0);
		View btnCancel = menuView.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.INVISIBLE);
		MyTextButton btnSave = menuView.findViewById(R.id.btn_save);
		btnSave.setText(R.string.btn_next);
		menuContainer.addView(menuView);
		pendingAction = -1;
		listScroll.setOnTouchListener(this);
		menuScroll.setOnScrollChangeListener(this);
		menuScroll.setOnTouchListener(this);
		upperSpace.setOnTouchListener(this);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.link_title);
		}
		linkEntries = loadMemberData(1, characterId, false);
		for (int i=0; i< settingValues.size(); i++) {
			// A setting other than 1 blanks its three entries, 13 + 3i to 15 + 3i; for example, i
			// = 2 clears entries 19, 20 and 21.
			if (settingValues.get(i) != 1) {
				for (int j=0; j<3; j++) {
					linkEntries[(i*3)+13+j] = "";
				}
			}
		}
		/*-----------------------------------------------------------------------------------------
		 * 텍스트 등록 항목이 있는 유형 필터링
		 *----------------------------------------------------------------------------------------*/
		ArrayList<String> strings = new ArrayList<>();
		String[] settingHeader = getResources().getStringArray(R.array.relationShip);
		for (int i=0; i<linkEntries.length; i++) {
			if (!linkEntries[i].equals("")) {
				String[] list = linkEntries[i].split(",");
				for (String s : list) {
					// The limit of 2 keeps everything after the first "#" in one piece, so only
					// the name part is checked.
					String[] l = s.split("#", 2);
					String name = l[0].replace("：", "");
					name = name.trim();
					// 해당 이름을 멤버에서 찾기
					if (!hasMemberName(name)) continue;
					// Entries below 13 take their label from the relationShip array, and later
					// ones from the premium preference values.
					String text = (i < 13) ? settingHeader[i] : premiumSettings[i - 13];
					strings.add(text);  // 해당 항목 설정
					matchedIndices.add(i);  // 위치 (연결설정 항목의 원본 배열 내 위치)
					// One matching name is enough, so each entry adds at most one label.
					break;
				}
			}
		}
		int count = strings.size();  // 연결 설정 카운트
		if (count == 0) {
			// With nothing to list, onResume closes the screen.
			noItems = true;
			return;
		}
		itemTypes = new String[count];
		strings.toArray(itemTypes);
		itemViews = new View[itemTypes.length];
		for (int i=0; i<itemTypes.length; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.list_item_type_a, itemContainer, false);  // R.layout.list_item_type_a
			TextView tvName = itemView.findViewById(R.id.tv_item_name);
			tvName.setText(itemTypes[i]);
			applyTextStyle(tvName, 0);
			// Touches are tracked on the inner frame, which is also what setMenuVisible toggles
			// focus on.
			FrameLayout layout = (MyFrameLayout) itemView.findViewById(R.id.layout_list_item);
			layout.setOnTouchListener(this);
			itemViews[i] = layout;
			itemContainer.addView(itemView);
		}
		margin = (int)getResources().getDimension(R.dimen.margin_activity);
		// The card width is the screen dimension from getScreenDimension(false) less a margin on
		// each side.
		cardWidth = getScreenDimension(false) - (margin * 2);
		selectedIndex = -1;
		// The task is queued on the menu scroll view, so it runs after onCreate returns.
		menuScroll.post(new ScrollPositionTask(this, 2));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (noItems) finish();
	}

	@Override
	public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if (touchedView != null) return;
		// atBottom latches on the first scroll that reaches the bottom and resets only when the
		// menu hides.
		if (!v.canScrollVertically(1) && !atBottom) {
			atBottom = true;
		}
		if (!v.canScrollVertically(-1) && atBottom) {
			setMenuVisible(false);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While one view holds a gesture, events on other views are consumed.
		if (touchedView != null && touchedView != v) return true;
		if (busy) return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == upperSpace) {  // 상단 여백 클릭 begin.
				// The parent is kept from intercepting so a gesture started on the top space stays
				// with it.
				v.getParent().requestDisallowInterceptTouchEvent(true);
			}
			touchedView = v;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (touchedView != null) {
				if (touchedView == menuScroll) {
					int y = menuScroll.getScrollY();
					// Releasing the menu at its very top closes it.
					if (!menuScroll.canScrollVertically(-1)) {
						touchedView = null;
						setMenuVisible(false);
						return true;
					}
					// On release, a position above scrollThreshold posts task 0. A position below it,
					// with room left, posts task 1.
					if (y < scrollThreshold) {
						menuScroll.post(new ScrollPositionTask(this, 0));
					} else if (y > scrollThreshold && menuScroll.canScrollVertically(1)) {
						menuScroll.post(new ScrollPositionTask(this, 1));
					}
				}
				/*--------------------------------------------------------------------------------
				 * 상단 여백 클릭 end
				  --------------------------------------------------------------------------------*/
				if (v == upperSpace) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				touchedView = null;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move without a prior down still claims the gesture for this view.
			if (touchedView == null) {
				touchedView = v;
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (touchedView != null) {
				touchedView = null;
			}
		}
		// Returning false lets the click and scroll handling continue.
		return false;
	}

	public void btnCancel(View v) {
	}

	/*-----------------------------------------------------------------------------------------
	 * 메뉴가 표시되었을 때 메뉴 닫기
	 *----------------------------------------------------------------------------------------*/
	public void btnMenuClose(View v) {
		setMenuVisible(false);
	}

	public void btnSave(View v) {
		// The result is returned in onAnimationEnd once the menu has closed.
		pendingAction = 0;
		setMenuVisible(false);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}

	/*-----------------------------------------------------------------------------------------
	 * 모달 메뉴가 팝업 표시될 때 컨텐츠 화면의 스크롤 및 클릭 동작을 제어한다
	 *----------------------------------------------------------------------------------------*/
	public final void setMenuVisible(boolean visible) {
		// Calls made during a gesture or an animation are dropped, not queued.
		if (touchedView == null && !busy) {
			setBusy(true);
			int anim;
			if (visible) {
				menuScroll.setVisibility(View.VISIBLE);
				enterAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
				enterAnimation.setAnimationListener(this);
				findViewById(R.id.menu_shadow).startAnimation(enterAnimation);
				// The menu opens scrolled to its bottom.
				menuScroll.scrollTo(0, menuScroll.getBottom());
				anim = R.anim.menu_in;
			} else {
				// atBottom is reset so the next opening must reach the bottom again before
				// scrolling up closes it.
				atBottom = false;
				exitAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
				exitAnimation.setAnimationListener(this);
				findViewById(R.id.menu_shadow).startAnimation(exitAnimation);
				anim = R.anim.menu_out;
			}
			Animation animation = AnimationUtils.loadAnimation(this, anim);
			findViewById(R.id.menu_panel).startAnimation(animation);
			// While the menu is shown, the list and its items cannot take focus.
			listScroll.setFocusable(!visible);
			for (View item : itemViews) {
				if (item == null) continue;
				item.setFocusable(!visible);
			}
		}
	}

	public final void setBusy(boolean busy) {
		Window window = getWindow();
		if (busy) {
			// A non-touchable window blocks all input, not only the handlers that check busy.
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		this.busy = busy;
	}

	/**
	 * member is true for a direct selection and false when the choice is confirmed through the
	 * menu.
	 */
	public final void setSelectionResult(boolean member) {  //  Type : 결과 처리 확인 루틴
		Intent intent = new Intent();
		intent.putExtra("command", "select");
		intent.putExtra("cId", selectedId);
		intent.putExtra("member", member);
		setResult(Activity.RESULT_OK, intent);
	}
}
