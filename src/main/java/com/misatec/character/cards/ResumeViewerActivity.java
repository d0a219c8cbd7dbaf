/*
 * Shows one page per book entry of a work in a ViewPager2. Each page lays out a member's fields
 * according to the resume selections saved for the current orientation. onCreate parses those
 * selections and the per-row line counts, checks the work number and start page from the intent,
 * builds the title list, and sets up the pager with its page transformer. Each page bind reads the
 * member id from the book table, then the image, member and premium tables, and fills the two
 * lists. A and D keys step between pages. An invalid work number or page makes onResume finish the
 * activity.
 */
package com.misatec.character.cards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;

import app.character.BookDbHelper;
import app.character.CharacterActivity;
import app.character.ColumnContract;
import app.character.ImageDbHelper;
import app.character.MemberDbHelper;
import app.character.PageSelectListener;
import app.character.PremiumDbHelper;

public class ResumeViewerActivity extends CharacterActivity {


	/**
	 * ZERO replaces any saved entry that does not parse, and bind treats it as an empty slot.
	 */
	public final static int ZERO = 0;
	public int workNum, pageCount, currentPage, imageSize;
	/**
	 * Selection values are 1-based into titles and fieldValues, with 0 meaning no field.
	 * lineValues runs parallel to set2Values.
	 */
	public int[] set1Values, set2Values, lineValues;
	/**
	 * Set when the intent's work number is outside 0 to 9 or the page is negative; the layout is
	 * then never set, and onResume finishes the activity.
	 */
	public boolean invalid;
	public ArrayList<String> titles;
	public ViewPager2 pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean portrait = getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_PORTRAIT;

		// 必要となるレジュメの設定を読み込む
		SharedPreferences prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		String set1 = prefs.getString(portrait ? "resumeSet1Port" : "resumeSet1Land", "");
		String set2 = prefs.getString(portrait ? "resumeSet2Port" : "resumeSet2Land", "");
		String lines = prefs.getString(portrait ? "resumeLinesPort" : "resumeLinesLand", "");
		String[] list1 = set1.split(",");

		ArrayList<Integer> arrayList = new ArrayList<>();
		// Unlike the measure screen, every saved entry is kept with no row limit, and an empty
		// pref yields one ZERO entry.
		for (String j : list1) {
			try {
				arrayList.add(Integer.parseInt(j.trim()));
			} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
				arrayList.add(ZERO);
			}
		}
		set1Values = arrayList.stream().mapToInt(Integer::intValue).toArray();

		String[] list2 = set2.split(",");

		arrayList = new ArrayList<>();
		for (String k : list2) {
			try {
				arrayList.add(Integer.parseInt(k.trim()));
			} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
				arrayList.add(ZERO);
			}
		}
		set2Values = arrayList.stream().mapToInt(Integer::intValue).toArray();

		String[] listLine = lines.split(",");

		arrayList = new ArrayList<>();
		for (String j : listLine) {
			try {
				arrayList.add(Integer.parseInt(j.trim()));
			} catch (IndexOutOfBoundsException | NumberFormatException ignored) {
				arrayList.add(ZERO);
			}
		}
		lineValues = arrayList.stream().mapToInt(Integer::intValue).toArray();

		Intent i = getIntent();
		currentPage = i.getIntExtra("current", -1);
		workNum = i.getIntExtra("workNum", -1);

		if (workNum < 0 || workNum > 9 || currentPage < 0)
			invalid = true;
		else {

			// テーブルのタイトルを取得する
			String[] baseTitle = getResources().getStringArray(R.array.base);
			String[] rsTitle = getResources().getStringArray(R.array.relationShip);
			String[] otherTitle = getResources().getStringArray(R.array.other);
			String[] premiumTitle = getResources().getStringArray(R.array.premium_hint);
			String[] otherNames = {"other1", "other2", "other3"};
			for (int j = 0; j < otherNames.length; j++) {
				String name = prefs.getString(otherNames[j], "");
				if (!name.equals(""))
					otherTitle[j + 11] = name;
			}

			String[] prem = getResources().getStringArray(R.array.premium);
			for (int j = 0; j < premiumTitle.length; j++) {
				premiumTitle[j] = prefs.getString(prem[j], premiumTitle[j]);
			}

			// titles has no leading placeholder entry, so a saved value v maps to titles.get(v -
			// 1).
			titles = new ArrayList<>();
			Collections.addAll(titles, baseTitle);
			Collections.addAll(titles, rsTitle);
			Collections.addAll(titles, otherTitle);
			Collections.addAll(titles, premiumTitle);

			applyTheme(2);
		}

		if (!invalid) {

			setContentView(R.layout.layout_resume_wrap);

			pager = findViewById(R.id.view_pager);

			imageSize = getScreenDimension(false) / 2;
			// pageCount from countBooks bounds both the adapter and the key navigation.
			pageCount = countBooks(workNum);

			pager.setAdapter(new ResumePagerAdapter());
			pager.setPageTransformer(new ResumePageTransformer());
			// Keeps one page on each side of the current one built, so the transformer has the
			// neighbour ready during a swipe.
			pager.setOffscreenPageLimit(1);
			pager.registerOnPageChangeCallback(new PageSelectListener(ResumeViewerActivity.this));
			// Passing false jumps to the starting page without a scroll animation.
			pager.setCurrentItem(currentPage, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (invalid)
			finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// D moves forward and A moves back one page, within 0 to pageCount - 1. The key event is
		// passed on to super in every case.
		if (keyCode == KeyEvent.KEYCODE_D) {
			int downPage = pager.getCurrentItem() + 1;
			if (downPage < pageCount)
				pager.setCurrentItem(downPage);
		} else if (keyCode == KeyEvent.KEYCODE_A) {
			int upPage = pager.getCurrentItem() - 1;
			if (upPage > -1)
				pager.setCurrentItem(upPage);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Makes swipes stack pages: the page leaving to the left scrolls normally over the incoming
	 * page, which stays in place behind it.
	 */
	public static class ResumePageTransformer implements ViewPager2.PageTransformer {


		@Override
		public void transformPage(View page, float position) {

			int pageWidth = page.getWidth();

			// Pages more than one page width from centre are fully transparent.
			if (position < -1) { // [-Infinity, -1)

				// 画像をクローズする
				page.setAlpha(0f);
			} else if (position <= 0) { // [-1, 0]

				// 画像をオープンする
				page.setAlpha(1f); // 半透明解除
				page.setTranslationX(0f); // リセットする
				page.setTranslationZ(0f);
				page.setScaleX(1f);
				page.setScaleY(1f);
			} else if (position <= 1) { // (0, 1]

				// 画像をクローズする
				page.setAlpha(1f);
				// The incoming page is shifted left by its own offset so it stays still, while Z
				// -1 keeps it below the leaving page. For example, at position 0.25 with width 800
				// it moves by -200.
				page.setTranslationX((-position) * pageWidth); // 左にスクロールする
				page.setTranslationZ(-1f);
				page.setScaleX(1f);
				page.setScaleY(1f);
			} else { // (1, +Infinity]

				// 画像をクローズする
				page.setAlpha(0f);
			}
		}
	}

	/**
	 * The item count is pageCount, and every bind queries the databases again for its position.
	 */
	public class ResumePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.viewpager2_resume, parent, false);
			return new ResumePageViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			((ResumePageViewHolder) holder).bind(position);
		}

		@Override
		public int getItemCount() {
			return pageCount;
		}

		public class ResumePageViewHolder extends RecyclerView.ViewHolder {


			public final TextView nameText;
			public final ImageView charaImage;
			public final MyLinearLayout contentLayout1, contentLayout2;

			public ResumePageViewHolder(View view) {
				super(view);

				nameText = view.findViewById(R.id.tv_name);
				charaImage = view.findViewById(R.id.iv_chara);
				contentLayout1 = view.findViewById(R.id.layout_content1);
				contentLayout2 = view.findViewById(R.id.layout_content2);
			}

			private void bind(int position) {

				// 該当ページのメンバーIDを取得する
				SQLiteDatabase db = new BookDbHelper(getApplicationContext()).getReadableDatabase();
				// Reads the cid for this page from rows of this work whose flag is NULL, ordered
				// by _id. With no row, memberId is empty.
				Cursor cursor = db.query("book", new String[]{"cid"}, "book_num = ? AND flag IS NULL",
						new String[]{String.valueOf(workNum)}, null, null, "_id ASC",
						position + "," + position + "1");
				// The limit clause starts at offset position, and only the first returned row is
				// read. For example, position 2 gives limit "2,21" and reads the third row.
				String memberId;
				try {
					int columnIndex = cursor.getColumnIndex("cid");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						memberId = cursor.getString(columnIndex);
					} else
						memberId = "";
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Each helper's database is closed right after its cursor, before the next table
				// is opened.
				db.close();

				// A "del：" name prefix is replaced by a bracketed label. The same prefix sets
				// inTrash below.
				String title = getMemberName(memberId).replace("del：", "[ " +
						ResumeViewerActivity.this.getString(R.string.main2_title3) + " ] ");
				nameText.setText(title);
				applyTextStyle(nameText, 0);

				// メンバーの画像データを取得する
				db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
				cursor = db.query("image", new String[]{"_id", "data"}, "tag = ? AND set1 = ? ",
						new String[]{"0", memberId}, null, null, null, null);
				byte[] imageByte;
				try {
					int columnIndex = cursor.getColumnIndex("data");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						imageByte = cursor.getBlob(columnIndex);
					} else
						imageByte = new byte[0];
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				db.close();

				Bitmap original;
				// With no stored image, the page shows a blank transparent square of imageSize.
				if (imageByte.length == 0)
					original = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
				else {
					original = BitmapFactory.decodeStream(new ByteArrayInputStream(imageByte));
					int oHeight = original.getHeight();
					int oWidth = original.getWidth();
					// The image is scaled to imageSize wide keeping its aspect ratio, then cropped
					// to its top square if taller. With imageSize 540, a 1080x1620 image becomes
					// 540x810 and then 540x540.
					double magnification = (double) imageSize / (double) oWidth;
					original = Bitmap.createScaledBitmap(original,
							(int) (oWidth * magnification),
							(int) (oHeight * magnification), true);
					if (original.getHeight() > imageSize)
						original = Bitmap.createBitmap(original, 0, 0, imageSize, imageSize,
								null, true);
				}
				charaImage.setImageBitmap(original);

				// inTrash tests the raw name, because the premium row for such a member is looked
				// up with an "x" prefix on its id.
				boolean inTrash = getMemberName(memberId).startsWith("del：");
				String[][] columns = new String[4][];
				columns[0] = ColumnContract.memberColumns;
				columns[1] = ColumnContract.relationColumns;
				columns[2] = ColumnContract.profileColumns;
				columns[3] = ColumnContract.premiumColumns;
				int[][] index = new int[4][];
				index[0] = new int[columns[0].length];
				index[1] = new int[columns[1].length];
				index[2] = new int[columns[2].length];
				index[3] = new int[columns[3].length];
				ArrayList<String> values = new ArrayList<>();
				db = new MemberDbHelper(getApplicationContext()).getReadableDatabase();
				cursor = db.query("member", new String[]{" * "},
						"_id = ?", new String[]{memberId},
						null, null, null);
				try {
					// Groups 0 to 2 come from the member table and group 3 from the premium table.
					// values holds them in that order, and saved indices address it with an
					// offset of 1.
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < columns[i].length; j++) {
							index[i][j] = cursor.getColumnIndex(columns[i][j]);
						}
					}
					cursor.moveToFirst();
					// With no member row nothing is added, and lookups beyond values' end fall
					// back to empty text.
					if (cursor.getCount() > 0) {
						for (int i = 0; i < 3; i++) {
							for (int j = 0; j < index[i].length; j++) {
								values.add(cursor.getString(index[i][j]));
							}
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				db.close();

				db = new PremiumDbHelper(getApplicationContext()).getReadableDatabase();
				cursor = db.query("premium", new String[]{" * "},
						"id = ?",
						new String[]{(inTrash ? "x" : "") + memberId}, null, null, null);
				try {
					// Premium values are appended after the three member groups, so they follow
					// the member fields in fieldValues. With no premium row, nothing is appended.
					for (int j = 0; j < index[3].length; j++) {
						index[3][j] = cursor.getColumnIndex(columns[3][j]);
					}
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						for (int j = 0; j < index[3].length; j++) {
							values.add(cursor.getString(index[3][j]));
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				db.close();

				String[] fieldValues = values.toArray(new String[0]);

				// 第1のリストのレイアウトを設定する
				contentLayout1.removeAllViews();
				contentLayout2.removeAllViews();
				// A zero entry is inflated but never added, so it leaves no row. Any other value v
				// shows fieldValues[v - 1] after an ideographic space; the text is empty when the
				// value is null, and stays empty when v lies beyond the array.
				for (int i : set1Values) {

					View child1 = getLayoutInflater().inflate(R.layout.list_resume1, contentLayout1, false);
					if (i == 0)
						child1.setVisibility(View.INVISIBLE);
					else {
						String dataText = "";
						try {
							dataText = "　" + (fieldValues[i - 1] == null ? "" : fieldValues[i - 1]);
						} catch (IndexOutOfBoundsException ignored) {
						}

						TextView tv = child1.findViewById(R.id.tv_text);
						tv.setText(dataText);
						contentLayout1.addView(child1);
					}
				}

				// 第2のリストのレイアウトを設定する
				for (int i = 0; i < set2Values.length; i++) {

					// The second list follows the same rule, also showing titles.get(v - 1) in
					// brackets and giving the text lineValues[i] + 1 lines.
					View child2 = getLayoutInflater().inflate(R.layout.list_resume2, contentLayout2, false);
					if (set2Values[i] == 0)
						child2.setVisibility(View.INVISIBLE);
					else {

						String titleText = "[ " + titles.get(set2Values[i] - 1) + " ]";
						String dataText = "";
						try {
							dataText = "　" + (fieldValues[set2Values[i] - 1] == null ? "" : fieldValues[set2Values[i] - 1]);
						} catch (IndexOutOfBoundsException ignored) {
						}

						TextView tvTitle = child2.findViewById(R.id.tv_title);
						tvTitle.setText(titleText);

						TextView tvData = child2.findViewById(R.id.tv_text);
						tvData.setText(dataText);
						tvData.setLines(lineValues[i] + 1);
						contentLayout2.addView(child2);
					}
				}
			}
		}
	}
}
