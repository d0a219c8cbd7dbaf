/*
 * Shows a horizontal pager whose first page is a title page and whose next workCount pages each
 * show one work, by its stored image or its title. onCreate works out the number of works from
 * billing values, loads each work's title from preferences, sets up the pager with adapter, page
 * transformer and spacing, and jumps to the page given by the intent. Page p above 0 stands for
 * work p - 1 in the adapter, the image query and openSelected. Opening a page, by button or Enter
 * key, starts the next screen once and closes this one. With no works the layout is never set and
 * onResume finishes the activity.
 */
package com.misatec.character.cards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayInputStream;

import app.character.CharacterActivity;
import app.character.ImageDbHelper;
import app.character.TabPageListener;

public class WorkPagerActivity extends CharacterActivity {
    /**
     * Page 0 is the title page; works start at page 1.
     */
    private final static int TITLE_PAGE = 0;
    /**
     * Number of works; the pager has one more page than this.
     */
    public int workCount;
    public int screenWidth;
    public int screenHeight;
    public String[] workTitles;
    public boolean portrait;
    public boolean noWorks;
    /**
     * Set by the first openSelected so later taps or keys start nothing.
     */
    public boolean launched;
    public TextView indicatorText;
    public TextView outlineText;
    public ViewPager2 pager;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        workCount = getBillingInt("35442d");
        // Only a count of exactly 5 gets the second billing value added.
        if (workCount == 5) {
            int workBoost = getBillingInt("ei5492");
            workCount += workBoost;
        }
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (workCount == 0) {noWorks = true;}
        else {
            workTitles = getResources().getStringArray(R.array.work_pref_names);
            // Each work_pref_names entry is the preference key for that work's title, with the
            // work_titles entry at the same index as default; both arrays need at least workCount
            // entries.
            for (int i = 0; i < workCount; i++) { // タイトルセット
                workTitles[i] = prefs.getString(workTitles[i],
                    getResources().getStringArray(R.array.work_titles)[i]);
            }
        }
        if (!noWorks) {
            setContentView(R.layout.layout_works);
            Intent intent = getIntent();
            int pos = 0;
            // The extra is a work number; without "flag_other_work" it is shifted past the title
            // page, so current 2 opens page 3, while with the flag it is used as a page index as
            // is.
            if (intent.hasExtra("current")) {
                int currentWork = intent.getIntExtra("current", 0);
                if (intent.hasExtra("flag_other_work")) {
                    pos = currentWork;
                }
                else {
                    pos = currentWork + 1;
                }
            }
            indicatorText = findViewById(R.id.misatec_textView_004_2);
            outlineText = findViewById(R.id.misatec_textView_004_3);
            pager = findViewById(R.id.view_pager);
            // Marks the title page as current in the indicator row.
            updateIndicators(TITLE_PAGE);
            int[] size = getScreenSize();
            // The first entry of getScreenSize is used as height and the second as width.
            screenHeight = size[0];
            screenWidth = size[1];
            // Example: a width of 1080 gives 120 px of spacing on each side of a page and a
            // transformer offset of 210 px.
            int spacing = screenWidth / 9;
            pager.setAdapter(new WorkPagerAdapter());
            pager.setPageTransformer(new OffsetPageTransformer((int) (spacing * 1.75), portrait));
            pager.addItemDecoration(new SpacingDecoration(spacing));
            // One page on each side is kept built, so neighbours are already bound when they slide
            // in.
            pager.setOffscreenPageLimit(1); // preload
            pager.registerOnPageChangeCallback(new TabPageListener(this));
            // A start page past the last work falls back to the title page.
            if (pos >= workCount + 1) {pos = 0;}
            pager.setCurrentItem(pos, false);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_A) { // A key: previous page
            int pos = pager.getCurrentItem() - 1;
            // A stops at page 0, and D below stops at the last page, workCount.
            if (pos > -1) {
                pager.setCurrentItem(pos);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_D) { // D key: next page
            int pos = pager.getCurrentItem() + 1;
            if (pos < workCount + 1) { // 0 ≤ current < workCount + 1
                pager.setCurrentItem(pos);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_ENTER) { // enter key
            openSelected();
        }
        // The key is passed on to the base handler in every case.
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onResume() {
        super.onResume();
        // onCreate set no layout, so the activity closes as soon as it resumes.
        if (noWorks) {
            finish();
        }
    }

    /**
     * Binds page 0 as the title page and page p as work p - 1.
     */
    public class WorkPagerAdapter extends RecyclerView.Adapter<WorkPagerAdapter.WorkViewHolder> {
        public class WorkViewHolder extends RecyclerView.ViewHolder {
            public final ImageView image;
            public final TextView title;
            public final TextView balloon;

            public WorkViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.iv_image);
                title = itemView.findViewById(R.id.tv_title);
                balloon = itemView.findViewById(R.id.tv_balloon);
            }
        }

        @NonNull
        @Override public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewpager2_works, parent, false);
            return new WorkViewHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull WorkViewHolder holder, int position) {
            ImageView imageView = holder.image;
            TextView titleTextView = holder.title;
            TextView balloonTextView = holder.balloon;
            Bitmap bitmap = null;
            // A recycled holder still shows its last page's texts until they are cleared.
            titleTextView.setText(null);
            // The balloon starts hidden and is made INVISIBLE below only when an image is found.
            balloonTextView.setVisibility(View.GONE);
            if (position == TITLE_PAGE) { // タイトル
                titleTextView.setText(R.string.main_title);
            }
            else {
                int pos = position - 1;
                // Each bind opens and closes its own database and cursor.
                SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
                int tag = portrait? 1: 2;
                // Picks the newest image, by highest _id with limit "0,1" meaning offset 0 and one
                // row, stored for this work and orientation: tag 1 for portrait, 2 for landscape.
                Cursor cursor = db.query("image", new String[]{"data"}, "tag = ? AND set3 = ? ",
                    new String[]{String.valueOf(tag), String.valueOf(pos)}, null, null, "_id DESC", "0,1");
                byte[] blob;
                try {
                    int index = cursor.getColumnIndex("data");
                    if (cursor.getCount() > 0) { // データあり
                        cursor.moveToFirst();
                        blob = cursor.getBlob(index);
                    }
                    else {blob = new byte[0];}
                } finally { if (cursor != null) {cursor.close();} }
                db.close();
                // decodeStream returns null for data it can't decode, which also leads to the text
                // title.
                try {bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));}
                catch (IllegalArgumentException e) { /* 例外処理 */ }
                if (bitmap != null) {
                    balloonTextView.setText(workTitles[pos]);
                    // With an image the title goes into the balloon, INVISIBLE so it keeps its
                    // space until the transformer reveals it in portrait.
                    balloonTextView.setVisibility(View.INVISIBLE);
                }
                else {titleTextView.setText(workTitles[pos]);}
            }
            Bitmap alt;
            if (bitmap != null) {alt = bitmap;}
            else { // 透明の背景
                // Without an image, a transparent bitmap the size of the screen is shown in its
                // place.
                alt = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(alt);
                Paint paint = new Paint();
                paint.setColor(getColor(android.R.color.transparent));
                canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
            }
            imageView.setImageBitmap(alt);
        }

        /**
         * One page for the title plus one per work.
         */
        @Override public int getItemCount() {return workCount + 1;}
    }

    // transition
    public static class OffsetPageTransformer implements ViewPager2.PageTransformer {
        public final int offset;
        public final boolean portrait;

        public OffsetPageTransformer(int offset, boolean portrait) {
            this.offset = offset;
            this.portrait = portrait;
        }

        @Override public void transformPage(View page, float position) {
            // Exactly -1 or 1 means a neighbour at rest, whose image is not clickable.
            if (position == 1 || position == -1) {
                page.findViewById(R.id.iv_image).setClickable(false);
            }
            else if (position == 0) {
                page.findViewById(R.id.iv_image).setClickable(true);
                if (portrait) {
                    if (page.findViewById(R.id.tv_balloon).getVisibility()
                        == View.INVISIBLE) {
                        page.findViewById(R.id.tv_balloon).setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (portrait) {
                if (page.findViewById(R.id.tv_balloon).isShown()) {
                    page.findViewById(R.id.tv_balloon).setVisibility(View.INVISIBLE);
                }
            }
            // Example: with offset 210, the right neighbour at position 1 moves 210 px left, so it
            // peeks in beside the centre page.
            page.setTranslationX(-offset * position); // translationX = -offset * position
        }
    }

    // px
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        public final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds spacing px on both sides of every page.
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    public final void openSelected() {
        if (launched) {return;} // 二重起動防止
        launched = true;
        Intent intent;
        int pos = pager.getCurrentItem();
        if (pos == TITLE_PAGE) {
            // The title page opens MainActivity with the premium extra set.
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("premium", true);
        }
        else {
            intent = new Intent(this, CardListActivity.class);
            // Page p opens the card list for work p - 1.
            intent.putExtra("workNum", pos - 1);
        }
        startActivity(intent);
        // This screen closes after starting the next one.
        finish();
    }

    public final void updateIndicators(int current) {
        StringBuilder indicators = new StringBuilder();
        StringBuilder outline = new StringBuilder();
        for (int i = 0; i < workCount + 1; i++) {
            String work = "□"; // Unicode white square U+25A1
            String fill = "■"; // Unicode black square U+25A0
            // Work pages get circles and the title page a diamond.
            if (TITLE_PAGE < i) { // not 0
                work = "○"; // Unicode white circle U+25CB
                fill = "●"; // Unicode black circle U+25CF
            }
            else if (i == TITLE_PAGE) {
                work = "◇"; // Unicode white diamond U+25C7
                fill = "◆"; // Unicode black diamond U+25C6
            }
            // Example: workCount 2 and current 1 give "◇●○" here and "◇○○" in the outline.
            indicators.append(i == current? fill: work);
            outline.append(work);
        }
        indicatorText.setText(indicators.toString());
        outlineText.setText(outline.toString());
    }

    /**
     * Button handler with the same effect as the Enter key.
     */
    public void btn1(View v) {
        openSelected();
    }
}
