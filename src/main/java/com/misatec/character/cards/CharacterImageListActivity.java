/*
 * Shows one character's images (a bust image, a card image and up to three free images) and opens
 * ImageRegisterActivity to edit whichever one is tapped. onCreate builds the views and derives
 * pixel sizes from the screen, and onResume calls loadImageList, which reads each image through
 * inherited helpers or a direct query on the "image" table. Every launcher locks input through
 * setInputLocked and sets mIsLaunched, and onResume or loadImageList unlocks it again. onTouch and
 * the click handlers share touchedView so that only one view at a time is handled.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayInputStream;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import app.character.ImageDbHelper;

public class CharacterImageListActivity extends CharacterActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Slot index used when asking whether a bust or card image exists.
	 */
	public final static int DEFAULT_INDEX = 0;

	public String cId;
	/**
	 * Order matters: the bust is at 0 and free slots 0 to 2 are at 1 to 3, as loadImageList
	 * expects.
	 */
	public MyImageView[] mIvArray;
	public ImageView mCardIv;
	/**
	 * Pixel sizes computed once in onCreate; contentWidth is the shorter window side minus a
	 * margin on each side.
	 */
	public int bustSize, thumbWidth, thumbHeight, margin, workNum, contentWidth;
	/**
	 * mIsInitiated makes the first onResume load the images, needUpdate forces a reload on the
	 * next onResume, and mIsLaunched marks that an editor was opened and input must be unlocked on
	 * return.
	 */
	public boolean mIsInitiated, needUpdate, isLocked, mIsLaunched;
	/**
	 * View whose touch gesture is in progress; touches on other views are consumed until it is
	 * cleared.
	 */
	public View touchedView;

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * activity reaches STARTED.
	 */
	public ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 3));

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays locked until loadImageList or onResume unlocks it.
		setInputLocked(true);
		SharedPreferences prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
		theme = prefs.getInt("themeColor", 0);

		Intent intent = this.getIntent();
		cId = intent.getStringExtra("cId");
		workNum = intent.getIntExtra("workNum", -1);
		// -1 means no work number was passed, so the theme from preferences is kept.
		if (workNum > -1){
			theme = getBookSet2(workNum, cId); 
		}
		applyTheme(1);
		setContentView(R.layout.layout_image_list);
		MyFrameLayout layoutBust = findViewById(R.id.layout_image_bust);
		MyFrameLayout layoutFree1 = findViewById(R.id.layout_image_free1);
		MyFrameLayout layoutFree2 = findViewById(R.id.layout_image_free2);
		MyFrameLayout layoutFree3 = findViewById(R.id.layout_image_free3);
		MyImageView bust = findViewById(R.id.image_bust);
		MyImageView free1 = findViewById(R.id.image_free1);
		MyImageView free2 = findViewById(R.id.image_free2);
		MyImageView free3 = findViewById(R.id.image_free3);
		TextView tvTitle1 = findViewById(R.id.tv_title1);
		TextView tvTitle2 = findViewById(R.id.tv_title2);
		TextView tvTitle3 = findViewById(R.id.tv_title3);

		mIvArray = new MyImageView[]{bust, free1, free2, free3};
		MyFrameLayout[] layoutArray = new MyFrameLayout[]{layoutBust, layoutFree1, layoutFree2, layoutFree3};
		// Routes the frames' touches through onTouch so simultaneous touches on several images are
		// blocked.
		for (int i = 0; i < 4; i++) {
			layoutArray[i].setOnTouchListener(this);
		}
		FrameLayout layoutCard = findViewById(R.id.layout_card);
		View cardView = getLayoutInflater().inflate(R.layout.list_card, layoutCard, false);
		mCardIv = cardView.findViewById(R.id.image_card);
		cardView.setOnTouchListener(this);
		cardView.setOnClickListener(this);
		layoutCard.addView(cardView);

		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setTitle(R.string.image_list_title);
		}

		String[] titleArray = getResources().getStringArray(R.array.image_title);
		tvTitle1.setText(titleArray[1]);
		tvTitle2.setText(titleArray[0]);
		tvTitle3.setText(titleArray[2]);
		setViewBackground(theme, findViewById(R.id.layout_wrap), 0);
		applyTextStyle(tvTitle1, 0);
		applyTextStyle(tvTitle2, 0);
		applyTextStyle(tvTitle3, 0);
		mIsInitiated = true;

		margin = (int) getResources().getDimension(R.dimen.margin_activity);
		int[] windowSize = getScreenSize();
		int windowHeight = windowSize[0];
		int windowWidth = windowSize[1];
		// For example, a 1080-wide portrait window with a 48 px margin gives contentWidth 984 and
		// bustSize 864.
		contentWidth = Math.min(windowHeight, windowWidth) - margin * 2;
		bustSize = (int) (Math.min(windowHeight, windowWidth) * 0.8);
		// Thumbnails keep the screen's aspect ratio with the long side at 20% of the window's long
		// side, e.g. a 1080x2160 portrait window gives thumbHeight 432 and thumbWidth 1080 * 432 /
		// 2160 = 216.
		if (windowHeight > windowWidth){
			thumbHeight = (int) (windowHeight * 0.2);
			thumbWidth = windowWidth * thumbHeight / windowHeight;
		}else{
			thumbWidth = (int) (windowWidth * 0.2);
			thumbHeight = windowHeight * thumbWidth / windowWidth;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume after onCreate always loads. Later resumes reload only when needUpdate
		// is set, and they clear mIsLaunched because loadImageList unlocks input itself.
		if (mIsInitiated && contentWidth != 0) {
			mIsInitiated = false;
			loadImageList();
		} else {
			if (needUpdate) {
				needUpdate = false;
				mIsLaunched = false;
				loadImageList();
			}
		}
		// Coming back from a launched editor without a reload still needs input unlocked.
		if (mIsLaunched){
			mIsLaunched = false;
			setInputLocked(false);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		boolean result;
		// Returning true consumes the event, so locked input or a second view touched during
		// another gesture gets no click. Returning false lets normal click handling run.
		if ((touchedView == null || touchedView == v) && !isLocked) {
			result = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchedView = v;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchedView == null) {
					touchedView = v;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && touchedView != null) {
				touchedView = null;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (touchedView != null) {
					touchedView = null;
				}
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		// Tapping the card opens the editor for tag 5 with "mode" set to false.
		if (touchedView == null && !isLocked) {
			if (v != null) {
				setInputLocked(true);
				mIsLaunched = true;
				Intent intent = new Intent(CharacterImageListActivity.this, ImageRegisterActivity.class);
				intent.putExtra("mode", false);
				intent.putExtra("workNum", workNum);
				intent.putExtra("cId", cId);
				intent.putExtra("tag", 5);
				detailLauncher.launch(intent);
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
			}
		}
	}

	public final void loadImageList(){
		boolean hasBust = hasMoreImages(0, cId, DEFAULT_INDEX);
		if (hasBust) {
			mIvArray[0].setImageBitmap(loadImage(0, cId));
			mIvArray[0].setForeground(null);
		}else{
			// With no bust image, a transparent bitmap of bustSize keeps the layout size, and a
			// text drawable is shown over it.
			mIvArray[0].setImageBitmap(Bitmap.createBitmap(bustSize, bustSize, Bitmap.Config.ARGB_8888));
			mIvArray[0].setForeground(getDrawable(R.drawable.text_img_image));
			if (theme == 10) {
				mIvArray[0].setForegroundTintList(getColorStateList(R.color.btn_img_old_theme));
			}
		}
		// The empty bust is dimmed to 0.54 alpha, except for themes 9 and up.
		mIvArray[0].setAlpha(hasBust ? 1.0f : ((theme >= 9) ? 1.0f : 0.54f));

		// The card image uses tag 5. When it exists, it replaces the date block, so that block is
		// hidden.
		if (hasMoreImages(5, cId, DEFAULT_INDEX)) {
			Bitmap img = loadImage(5, cId);
			androidx.core.graphics.drawable.RoundedBitmapDrawable rDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), img);
			rDrawable.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));
			mCardIv.setImageDrawable(rDrawable);
			findViewById(R.id.layout_date).setVisibility(View.INVISIBLE);

		} else {
			// With no card image, the minimum width keeps the empty card as wide as the content.
			mCardIv.setMinimumWidth(contentWidth);
			mCardIv.setImageDrawable(null);
			findViewById(R.id.layout_date).setVisibility(View.VISIBLE);

		}
		TextView name = findViewById(R.id.name);
		TextView date = findViewById(R.id.date);
		name.setText(getMemberName(cId));
		date.setText(getMemberLastUpdate(cId));
		name.setMaxWidth(contentWidth - margin * 2);
		date.setWidth(contentWidth - margin * 2);
		applyTextStyle(name, 0);
		applyTextStyle(date, 1);

		FrameLayout marker1 = findViewById(R.id.marker1);
		FrameLayout marker2 = findViewById(R.id.marker2);
		// Markers are tinted only when a work number was given and the character has an entry for
		// it.
		if (workNum > -1) {
			if (hasBookEntry(cId, workNum)) {
				loadColors(workNum);
				setLayoutTint(getBookSet1(workNum, cId), marker1);
				setLayoutTint(getBookSet1(workNum, cId), marker2);
			}
		}

		// One transparent bitmap is shared by every slot without a free image.
		Bitmap defaultImg = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 3; i++) {
			ImageView iv = mIvArray[i + 1];
			Bitmap img = defaultImg;
			if (hasMoreImages(6, cId, i)) {
				img = null;
				SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
				String[] selectionArgs = {cId};
				byte[] blob = null;
				boolean readFailed = false;
				// newest free images first, skipping the ones of the earlier slots
				try (Cursor cursor = db.query("image", new String[]{"_id", "data"}, "tag = 6 AND set1 = ? ",
						selectionArgs, null, null, "_id DESC", i + "," + (i + 1))) {
					// The limit string "i,i+1" is offset i, so slot 2 skips the two newest rows
					// and reads only the first returned row.
					int columnIndex = cursor.getColumnIndex("data");
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						blob = cursor.getBlob(columnIndex);
					} else {
						// No row for this slot gives an empty blob, which falls through to the
						// 10x10 placeholder.
						blob = new byte[0];
					}
				} catch (IllegalStateException | SQLiteBlobTooBigException e) {
					// the stored free images can't be read, so they are removed
					try (SQLiteDatabase deleteDb = new ImageDbHelper(getApplicationContext()).getReadableDatabase()) {
						deleteDb.delete("image", "tag = 6 AND set1 = ? ", selectionArgs);
					}
					Toast.makeText(this, R.string.toast_mes6, Toast.LENGTH_LONG).show();
					// readFailed leaves img null, so this slot also ends up with the 10x10
					// placeholder.
					readFailed = true;
				}
				// Closed on both the success and failure paths.
				db.close();
				if (!readFailed) {
					if (blob.length != 0) {
						Bitmap source = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
						int sourceHeight = source.getHeight();
						int sourceWidth = source.getWidth();
						double height = sourceHeight;
						// Scales to thumbHeight and keeps the aspect ratio; for example, an
						// 800x1200 source with thumbHeight 432 gives scale 0.36 and an output of
						// 288x432.
						double scale = thumbHeight / height;
						img = Bitmap.createScaledBitmap(source, (int) (sourceWidth * scale), (int) (height * scale), true);
					}
				}
				// A tiny blank bitmap still replaces whatever image the view showed before.
				if (img == null) {
					img = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				}
			}
			iv.setImageBitmap(img);
		}
		// Loading is synchronous on this thread, so input becomes usable only after every image is
		// set.
		setInputLocked(false);
	}

	@SuppressWarnings("deprecation")
	public void btnImageBust(View v){
		if (touchedView == null && !isLocked) {
			setInputLocked(true);
			mIsLaunched = true;
			Intent intent = new Intent(CharacterImageListActivity.this, ImageRegisterActivity.class);
			intent.putExtra("workNum", workNum);
			intent.putExtra("cId", cId);
			intent.putExtra("tag", 0);
			detailLauncher.launch(intent);
			overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
		}
	}

	@Override
	public void finish(){
		// Closing plays the same transition pair that launching does.
		super.finish();
		overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
	}

	/**
	 * The free buttons pass slots 0 to 2, which match the query offsets used in loadImageList.
	 */
	public void btnImageFree1(View view){
		launchImageDetail(0);
	}

	public void btnImageFree2(View view){
		launchImageDetail(1);
	}

	public void btnImageFree3(View view){
		launchImageDetail(2);
	}

	@SuppressWarnings("deprecation")
	public final void launchImageDetail(int index){
		if (touchedView == null && !isLocked) {
			setInputLocked(true);
			mIsLaunched = true;
			Intent intent = new Intent(CharacterImageListActivity.this, ImageRegisterActivity.class);
			intent.putExtra("workNum", workNum);
			intent.putExtra("cId", cId);
			intent.putExtra("tag", 6);
			intent.putExtra("num", index);
			detailLauncher.launch(intent);
			overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
		}
	}

	@SuppressWarnings("deprecation")
	public final void setInputLocked(boolean isLocked){
		Window window = getWindow();
		if (isLocked){
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}else{
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		this.isLocked = isLocked;
	}
}
