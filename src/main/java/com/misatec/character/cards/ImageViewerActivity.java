/*
 * Shows up to four images of one character in a ViewPager2 pager, one image per page. onCreate
 * fills bitmaps and imageCount before attaching the adapter, which reads both fields to size and
 * bind its pages. The main picture, when hasMoreImages reports it, takes the first slot. Up to
 * three extra images follow, read as blobs from the "image" table with tag "6", newest first. The
 * A and D keys step between pages. Enter or the next button opens CharacterImageListActivity with
 * the same cId and workNum and closes this screen, which also closes whenever it is paused.
 */
package com.misatec.character.cards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayInputStream;

import app.character.CharacterActivity;
import app.character.ImageDbHelper;

public class ImageViewerActivity extends CharacterActivity {
	public final Bitmap[] bitmaps = new Bitmap[4];
	public ViewPager2 viewPager;
	public String characterId;
	public int workNum;
	public int imageCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);  // for theme
		theme = pref.getInt("themeColor", 0);
		int[] themeStyles = new int[] {R.style.MyTheme7_Light, R.style.MyTheme7};
		// Theme values 9 and 10 pick MyTheme7 at index 1, and every other value picks the light
		// style; for example, theme 9 gives index 1.
		setTheme(themeStyles[theme == 9 || theme == 10 ? 1 : 0]);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// From API 30 the content is laid out behind the system bars.
			getWindow().setDecorFitsSystemWindows(false);
		}
		setContentView(R.layout.layout_image_viewer);
		viewPager = findViewById(R.id.view_pager);
		Intent intent = getIntent();
		characterId = intent.getStringExtra("cId");
		workNum = intent.getIntExtra("workNum", -1);
		/*-----------------------------------------------------------------------------------------
		 * 대표이미지 + 추가 이미지 (최대 3개)
		 *----------------------------------------------------------------------------------------*/
		imageCount = 0;
		// Filling the main picture first makes it page 0 whenever it exists.
		if (hasMoreImages(0, characterId, 0)) {  // main picture
			bitmaps[imageCount] = loadImage(0, characterId);  // main picture
			imageCount++;
		}
		for (int i=0; i<3; i++) {
			if (hasMoreImages(6, characterId, i)) {
				SQLiteDatabase readableDatabase = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
				byte[] blob;
				// The limit string is SQLite's "offset,count" form, so with "_id DESC" and i = 2
				// it reads "2,3": two newest rows are skipped and only the first returned row, the
				// third newest, is used.
				try (Cursor cursor = readableDatabase.query("image", new String[]{"_id", "data"}, "tag = ? AND set1 = ? ",
						new String[]{"6", characterId}, null, null, "_id DESC",
						i + "," + (i + 1))) {
					int columnIndex = cursor.getColumnIndex("data");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						blob = cursor.getBlob(columnIndex);
					} else {
						// With no matching row an empty array is kept instead of a blob.
						blob = new byte[0];
					}
				}
				// A database is opened per extra image and closed after try-with-resources has
				// closed the cursor.
				readableDatabase.close();
				// Slots are filled by imageCount, not by i, so absent images leave no gap; with no
				// main picture and extras 0 and 2 present, they land in slots 0 and 1.
				bitmaps[imageCount] = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
				imageCount++;
			}
		}
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOffscreenPageLimit(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int current;
		if (keyCode == KeyEvent.KEYCODE_A) {
			current = viewPager.getCurrentItem() - 1;
			// The bounds checks keep the page within 0 to imageCount - 1, so A on the first page
			// and D on the last page do nothing.
			if (current > -1) viewPager.setCurrentItem(current);  // Move to Previous
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			current = viewPager.getCurrentItem() + 1;
			if (current < imageCount) viewPager.setCurrentItem(current);  // Move to Next
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			openImageList();
		}
		// Every key, handled or not, is also passed to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// super.finish() is called directly, so the override's transition animation is not applied
		// when pausing.
		super.finish();  // disable end animation
	}

	public final void openImageList() {
		Intent intent = new Intent(this, CharacterImageListActivity.class);
		intent.putExtra("cId", characterId);
		intent.putExtra("workNum", workNum);
		startActivity(intent);
		// The finish() override adds the enter/exit transition.
		finish();
	}

	public void btnClose(View view) {
		super.onBackPressed();
	}

	public void btnNext(View view) {
		openImageList();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	public class ImagePagerAdapter extends RecyclerView.Adapter {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.viewpager2_image_list, parent, false);
			return new ImageViewHolder(view);
		}

		/**
		 * The position indexes bitmaps directly; getItemCount returning imageCount keeps it below
		 * the filled slots.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((ImageViewHolder) holder).imageView.setImageBitmap(bitmaps[position]);
		}

		@Override
		public int getItemCount() {
			return imageCount;
		}

		public class ImageViewHolder extends RecyclerView.ViewHolder {
			public final MyImageView imageView;

			public ImageViewHolder(View itemView) {
				super(itemView);
				imageView = itemView.findViewById(R.id.iv_image);
			}
		}
	}
}
