/*
 * Lets the user see how many resume rows fit on screen and open the editor for either list.
 * onCreate fills both lists with placeholder rows. After layout it stores in measureData the
 * heights of the two scroll areas, of one first-list row, and of second-list rows of one, two and
 * three lines. When the loading text's animation ends, the panel slides away and populateViews
 * rebuilds both lists from the selections saved for the current orientation. Clicking a list opens
 * ResumeSettingsActivity with the measurements and that list's data. Returning from it rebuilds
 * the lists, and finishing reopens ResumeViewerActivity when both extras were given.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.character.CharacterActivity;

public class ResumeMeasureActivity extends CharacterActivity implements Animation.AnimationListener,
		View.OnClickListener, View.OnTouchListener {


	/**
	 * ZERO is the index stored for any saved entry that does not parse, and is also the text-style
	 * argument used for the loading text.
	 */
	public final static int ZERO = 0;
	/**
	 * workNum and current come from the intent and default to -1; finish forwards them only when
	 * both are set. margin is the activity margin in pixels.
	 */
	public int workNum, current, margin;
	/**
	 * measureData holds six heights. Indices 0 and 1 are the two scroll views, 2 is one first-list
	 * row, and 3 to 5 are second-list rows of 1, 2 and 3 lines, so a row with line value n is
	 * measureData[n + 3] tall.
	 */
	public int[] measureData, firstListData;
	public int[] secondListData, lineData;
	/**
	 * inputBlocked mirrors the window's not-touchable flag. launchedDetail is set when the
	 * settings screen is opened, so onResume knows to rebuild the lists.
	 */
	public boolean inputBlocked, portrait, launchedDetail;
	public MyLinearLayout contentLayout1, contentLayout2;
	public View panelView, touchedView;
	public Animation exitAnimation;
	public ScrollView scrollView1, scrollView2;
	public SharedPreferences prefs;
	public TextView loadingText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Touches stay blocked until populateViews finishes, so no click can send measureData
		// before it has been measured.
		setInputBlocked(true);

		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		applyTheme(2);
		setContentView(R.layout.layout_resume_measure);

		// 渡された値を受け取る
		Intent i = getIntent();
		workNum = i.getIntExtra("workNum", -1);
		current = i.getIntExtra("current", -1);

		// 部品の参照の取得
		contentLayout1 = findViewById(R.id.layout_content1);
		contentLayout2 = findViewById(R.id.layout_content2);
		panelView = findViewById(R.id.layout_panel);
		scrollView1 = findViewById(R.id.scroll1);
		scrollView2 = findViewById(R.id.scroll2);

		loadingText = findViewById(R.id.tv_loading);
		ImageView charaView = findViewById(R.id.iv_chara);
		// Half of the value from getScreenDimension(false), used as the character image's minimum
		// width and height.
		int imageSize = getScreenDimension(false) / 2;

		applyTextStyle(loadingText, ZERO);
		charaView.setImageResource(R.drawable.text_img_image);
		// The image is drawn at 54% opacity for theme values below 9 and fully opaque otherwise.
		charaView.setAlpha(theme < 9 ? 0.54f : 1f);
		applyImageTint(charaView);
		charaView.setMinimumHeight(imageSize);
		charaView.setMinimumWidth(imageSize);

		// ダミーの子ビューを追加する
		contentLayout1.removeAllViews();
		// These rows exist only to be measured: one first-list row and three second-list rows
		// forced to 1, 2 and 3 lines.
		View child1 = getLayoutInflater().inflate(R.layout.list_resume1, contentLayout1, false);
		contentLayout1.addView(child1);
		contentLayout2.removeAllViews();
		View child2 = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
		TextView tv2 = child2.findViewById(R.id.tv_text);
		tv2.setLines(1);
		contentLayout2.addView(child2);
		View child3 = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
		TextView tv3 = child3.findViewById(R.id.tv_text);
		tv3.setLines(2);
		contentLayout2.addView(child3);
		View child4 = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
		TextView tv4 = child4.findViewById(R.id.tv_text);
		tv4.setLines(3);
		contentLayout2.addView(child4);

		margin = (int) getResources().getDimension(R.dimen.margin_activity);
		// Posted so it runs after layout; the negative offset scrolls the first list margin - 1
		// pixels toward its top.
		scrollView1.post(() -> scrollView1.scrollBy(0, (margin - 1) * -1));
		// Once laid out, the lists and the placeholder rows are measured, and the loading text's
		// animation fills the lists in onAnimationEnd.
		scrollView1.post(() -> {
			// Heights are read inside the posted runnable because before layout they are zero, and
			// populateViews divides by measureData[2] and measureData[3].
			measureData = new int[]{scrollView1.getHeight(), scrollView2.getHeight(), child1.getHeight(),
					child2.getHeight(), child3.getHeight(), child4.getHeight()};
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.retention);
			animation.setAnimationListener(this);
			loadingText.startAnimation(animation);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a return from the settings screen rebuilds here; the first resume after onCreate
		// leaves the building to the loading animation.
		if (launchedDetail) {

			launchedDetail = false;

			populateViews();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// The second animation end comes from the panel's exit. Hiding the panel here makes the
		// isShown check below false, so the lists are built only once per load.
		if (animation == exitAnimation) {
			exitAnimation = null;
			panelView.setVisibility(View.GONE);
		}

		// When the loading animation ends the panel is still visible: its exit animation starts,
		// the loading text is hidden and the lists are built.
		if (panelView.isShown()) {

			exitAnimation = AnimationUtils.loadAnimation(ResumeMeasureActivity.this, R.anim.activity_exit);
			exitAnimation.setAnimationListener(this);
			panelView.startAnimation(exitAnimation);
			loadingText.setVisibility(View.GONE);
			populateViews();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onClick(View view) {

		if (!inputBlocked) {

			// Blocking first makes further clicks do nothing until populateViews unblocks input
			// after the return.
			setInputBlocked(true);

			launchedDetail = true;
			Intent intent = new Intent(ResumeMeasureActivity.this, ResumeSettingsActivity.class);
			intent.putExtra("measureData", measureData);
			// set is 1 for the first list and 2 for any other clicked view, and listData follows
			// the same choice.
			intent.putExtra("set", view == contentLayout1 ? 1 : 2);
			intent.putExtra("listData", view == contentLayout1 ? firstListData : secondListData);
			intent.putExtra("lineData", lineData);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.retention);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		// While one view holds the touch, events for any other view are consumed until UP or
		// CANCEL clears touchedView, so only one list reacts at a time. Returning false lets the
		// touched view still fire onClick.
		if ((touchedView == null || touchedView == view) && !inputBlocked) {

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				touchedView = view;
			else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchedView == null)
					touchedView = view;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				if (touchedView != null)
					touchedView = null;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
				if (touchedView != null)
					touchedView = null;
			}
			return false;
		} else
			return true;
	}

	@Override
	public void finish() {
		// Reopens the viewer at the same work and page only when both extras arrived; otherwise
		// the activity just closes.
		if (current != -1 && workNum != -1) {
			Intent intent = new Intent(ResumeMeasureActivity.this, ResumeViewerActivity.class);
			intent.putExtra("current", current);
			intent.putExtra("workNum", workNum);
			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * 入力可否を設定する
	 *
	 * @param block 入力不可とするかどうかを指定する
	 */
	public final void setInputBlocked(boolean block) {

		// With FLAG_NOT_TOUCHABLE the window receives no touches, so neither list can be touched
		// or clicked while blocked.
		Window window = getWindow();
		if (block)
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		inputBlocked = block;
	}

	/**
	 * ビューを描画する
	 */
	public final void populateViews() {

		// 列数と行数を計算
		int col = measureData[0] / measureData[2];
		// col is the number of first-list rows that fit in its scroll view, and row the number of
		// one-line second-list rows that fit in the other. For example, a 1200-pixel area with
		// 100-pixel rows gives 12.
		int row = measureData[1] / measureData[3];

		// リスナと背景を設定する
		contentLayout1.setOnClickListener(this);
		contentLayout1.setOnTouchListener(this);
		contentLayout1.setBackgroundResource(R.drawable.draw_card_fore);
		contentLayout2.setOnClickListener(this);
		contentLayout2.setOnTouchListener(this);
		contentLayout2.setBackgroundResource(R.drawable.draw_card_fore);

		// テーブルのタイトルを取得する
		String[] baseTitle = getResources().getStringArray(R.array.base);
		String[] rsTitle = getResources().getStringArray(R.array.relationShip);
		String[] otherTitle = getResources().getStringArray(R.array.other);
		String[] premiumTitle = getResources().getStringArray(R.array.premium_hint);

		// The other titles at indices 11 to 13 are replaced by the names saved under other1 to
		// other3 when those are not empty.
		String[] otherNames = {"other1", "other2", "other3"};
		for (int i = 0; i < otherNames.length; i++) {
			String name = prefs.getString(otherNames[i], "");
			if (!name.equals(""))
				otherTitle[i + 11] = name;
		}

		String[] prem = getResources().getStringArray(R.array.premium);
		for (int i = 0; i < premiumTitle.length; i++) {
			// Each premium title is read from the pref keyed by the matching premium string, with
			// the hint as the default.
			premiumTitle[i] = prefs.getString(prem[i], premiumTitle[i]);
		}

		// Index 0 is the widget_works_text1 entry, so saved selections index this list directly;
		// the viewer's list lacks it and subtracts 1.
		ArrayList<String> titleList = new ArrayList<>();
		titleList.add(getString(R.string.widget_works_text1));
		Collections.addAll(titleList, baseTitle);
		Collections.addAll(titleList, rsTitle);
		Collections.addAll(titleList, otherTitle);
		Collections.addAll(titleList, premiumTitle);

		// 第1のリストからタイトルを抜き出す
		String[] set1 = prefs.getString(portrait ? "resumeSet1Port" : "resumeSet1Land", "").split(",");
		// At most col saved entries are taken, and the rest are dropped. An empty pref splits into
		// one empty string, which parses to ZERO, so the list then holds a single entry pointing
		// at index 0.
		ArrayList<Integer> list1 = new ArrayList<>();
		for (int i = 0; i < col; i++) {
			if (i < set1.length) {
				try {
					list1.add(Integer.parseInt(set1[i].trim()));
				} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
					list1.add(ZERO);
				}
			}
		}
		firstListData = list1.stream().mapToInt(Integer::intValue).toArray();

		// ビューを描画する
		contentLayout1.removeAllViews();
		for (int i : firstListData) {

			View child = getLayoutInflater().inflate(R.layout.list_resume1, contentLayout1, false);
			String title = titleList.get(i);
			TextView tv = child.findViewById(R.id.tv_text);
			tv.setText(title);
			applyTextStyle(tv, 1);
			contentLayout1.addView(child);
		}

		// 未設定が残っていた場合の表示
		if (contentLayout1.getChildCount() < col) {
			// When fewer than col rows were added, one more row reports the free count in place of
			// * in resume_measure_text2. For example, col 12 with 5 rows shows 7.
			View child = getLayoutInflater().inflate(R.layout.list_resume1, contentLayout1, false);
			String title = getString(R.string.resume_measure_text2).replace("*",
					String.valueOf(col - contentLayout1.getChildCount()));
			TextView tv = child.findViewById(R.id.tv_text);
			tv.setText(title);
			applyTextStyle(tv, 1);
			contentLayout1.addView(child);
		}

		// 第2のリストからタイトルを抜き出す
		String[] set2 = prefs.getString(portrait ? "resumeSet2Port" : "resumeSet2Land", "").split(",");
		ArrayList<Integer> list2 = new ArrayList<>();
		for (int i = 0; i < row; i++) {
			if (i < set2.length) {
				try {
					list2.add(Integer.parseInt(set2[i].trim()));
				} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
					list2.add(ZERO);
				}
			}
		}
		secondListData = list2.stream().mapToInt(Integer::intValue).toArray();

		// 第2のリストの各々の行数を得る
		String[] lines = prefs.getString(portrait ? "resumeLinesPort" : "resumeLinesLand", "").split(",");
		// The bound is set2.length, not lines.length, so lineData has exactly one entry per
		// secondListData entry. A missing or unparsable line count becomes ZERO.
		ArrayList<Integer> list3 = new ArrayList<>();
		for (int i = 0; i < row; i++) {
			if (i < set2.length) {
				try {
					list3.add(Integer.parseInt(lines[i].trim()));
				} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
					list3.add(ZERO);
				}
			}
		}
		lineData = list3.stream().mapToInt(Integer::intValue).toArray();

		contentLayout2.removeAllViews();
		for (int i = 0; i < secondListData.length; i++) {

			View child = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
			String title = "[ " + titleList.get(secondListData[i]) + " ]";
			TextView tvTitle = child.findViewById(R.id.tv_title);
			tvTitle.setText(title);
			applyTextStyle(tvTitle, 1);
			TextView tvText = child.findViewById(R.id.tv_text);
			// A line value n gives n + 1 text lines, matching the placeholder row measured at
			// measureData[n + 3].
			tvText.setLines(lineData[i] + 1);
			contentLayout2.addView(child);
		}

		// 未設定が残っていた場合の表示
		int totalLine = 0;
		// totalLine is the height taken by the configured rows. Example: a 1000-pixel area,
		// 100-pixel one-line rows and line values 0 and 2 give 100 + 300 = 400; since 1000 > 500,
		// the extra row shows (1000 - 400) / 100 = 6.
		for (int line : lineData)
			totalLine += measureData[line + 3];
		if (measureData[1] > measureData[3] + totalLine) {

			View child = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
			String title = getString(R.string.resume_measure_text2)
					.replace("*", String.valueOf((measureData[1] - totalLine) / measureData[3]));
			TextView tv = child.findViewById(R.id.tv_text);
			tv.setText(title);
			applyTextStyle(tv, 1);
			contentLayout2.addView(child);
		}

		// Input is unblocked only after both lists and their listeners are in place.
		setInputBlocked(false);
	}
}
