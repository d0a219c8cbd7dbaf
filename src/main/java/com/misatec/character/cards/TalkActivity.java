/*
 * Shows a random two-line exchange between characters of one work: one member asks a question and
 * another answers from a profile field. onCreate takes the work number from the intent, applies
 * the theme stored for the current orientation, loads the work's member ids into cids and posts
 * the first btnFloat call. btnFloat shuffles the relation columns to find an asker whose relation
 * entry names a partner in the same work, then fills two talk units and animates them in. Touch
 * stays locked through lockTouch while a talk is built and animating, and while a character page
 * is opened and left.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import app.character.BookDbHelper;
import app.character.CharacterActivity;
import app.character.ColumnContract;
import app.character.ImageDbHelper;
import app.character.MemberDbHelper;

/**
 * Activity for freetalk.
 */
public class TalkActivity extends CharacterActivity implements View.OnTouchListener, Animation.AnimationListener {

    /**
     * Scroll container around talkLayout; it receives the themed background and shares onTouch
     * with the float button.
     */
    public MyScrollView scrollView;

    /**
     * Button that starts a new talk through btnFloat; it is hidden when no pair can be found.
     */
    public MyImageButton floatButton;

    /**
     * Holds the two inflated talk units, or the empty-state message.
     */
    public LinearLayout talkLayout;

    /**
     * Work index from the intent extra, -1 when the extra is missing. It indexes the theme,
     * preference-name and title resource arrays and is bound as book_num in the book queries.
     */
    public int workNum;

    /**
     * Shown in the action bar: the value stored under the work's preference name, falling back to
     * the work_titles resource entry.
     */
    public String workTitle;

    /**
     * Member ids that have a book row with a NULL flag for this work; askers are drawn only from
     * this list.
     */
    public ArrayList<String> cids;

    /**
     * Id of the member who asks, shown in the first talk unit.
     */
    public String currentCid;

    /**
     * Id of the member who answers, shown in the second unit; it comes from a relation entry of
     * currentCid.
     */
    public String partnerCid;

    /**
     * Alias part of the chosen relation entry; it replaces * in the question text.
     */
    public String partnerAlias;

    /**
     * Index into ColumnContract.relationColumns of the relation being searched, and of the one
     * that produced the pair once a pair is found.
     */
    public int relationIndex;

    /**
     * Side length in pixels for character images: a third of getScreenDimension(false), so a width
     * of 1080 gives 360.
     */
    public int imageSize;

    /**
     * Set when the intent has no work number; onCreate then skips the layout and onResume finishes
     * the activity.
     */
    public boolean invalidWork;

    /**
     * View that owns the current gesture, or null between gestures; onTouch uses it to drop
     * touches on a second view.
     */
    public View touchedView;

    /**
     * Mirrors the lock set by lockTouch; while true, onTouch consumes every event and both button
     * handlers do nothing.
     */
    public boolean busy;

    /**
     * Set when a character page is opened, so that onResume releases the touch lock that
     * btnBalloon took.
     */
    public boolean pendingReturn;

    /**
     * Lets only one of the float button and the scroll view take a gesture at a time. An event on
     * a view other than touchedView, or any event while busy, is consumed and so dropped.
     * Otherwise the view is recorded on DOWN (or on MOVE if none was recorded) and cleared on UP
     * or CANCEL, and false is returned so the view handles the event normally.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean consumed = false;

        // && binds tighter than ||, so busy alone is enough to consume the event.
        if (touchedView != null && touchedView != v
                || busy) {
            consumed = true;
        } else {
            if(event.getAction()==MotionEvent.ACTION_DOWN) {

                touchedView = v;

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (touchedView == null) {
                    // A gesture can arrive here without a DOWN, so MOVE also claims ownership when
                    // no view holds it.
                    touchedView = v;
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
        }
        return consumed;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Resources r = getResources();

        boolean isPortrait = r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int width = getScreenDimension(false);

        imageSize = width / 3;

        workNum = getIntent().getIntExtra("workNum", -1);

        if (workNum < 0) {

            invalidWork = true;

        } else {

            // The theme string is stored per work under themeNames[workNum] as comma-separated
            // fields. workNum must be a valid index into every resource array read here.
            final SharedPreferences preference = getSharedPreferences(
                    "CHARACTER_PREF", MODE_PRIVATE);

            final String[] themeNames = r.getStringArray(R.array.book_themes);

            final String themeSetting = preference.getString(themeNames[workNum]
                    , "0,0,false,false");

            final String[] settings;

            if (themeSetting == null) {
                // This fallback is the same four-field default, giving theme 0 in both
                // orientations.
                settings = "0,0,false,false".split(",");
            } else {
                settings = themeSetting.split(",");
            }

            final String[] prefNames = r.getStringArray(R.array.work_pref_names);

            final String[] workTitles = r.getStringArray(R.array.work_titles);

            workTitle = preference.getString(prefNames[workNum], workTitles[workNum]);

            // Only the first two fields are read: for example "3,5,false,false" gives theme 3 in
            // portrait and 5 in landscape.
            theme = isPortrait ? Integer.parseInt(settings[0]) : Integer.parseInt(settings[1]);

            applyTheme(1);
        }

        if (!invalidWork) {

            // Views are built only for a valid work; an invalid work is closed in onResume.
            setContentView(R.layout.layout_talk);

            floatButton = findViewById(R.id.btn_float);

            talkLayout = findViewById(R.id.layout_talk);

            scrollView = findViewById(R.id.scroll);

            // Both views share onTouch, so a second finger on the other view is ignored.
            floatButton.setOnTouchListener(this);

            scrollView.setOnTouchListener(this);

            final ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.talk_title1)
                        + " [ " + workTitle + " ]");
            }

            setViewBackground(theme, scrollView, 0);

            loadColors(workNum);

            // load cids of the work
            ArrayList<String> cids = new ArrayList<>();

            final SQLiteDatabase bookDatabase = new BookDbHelper(getApplicationContext()).getReadableDatabase();

            final String table = "book";

            String[] columns = {
                    "cid",
            };

            // Rows with a non-null flag are left out; workNum is bound as text.
            String selection = "flag IS NULL AND"
                    + " " + "book_num" + " = ?";

            String[] selectionArgs = {
                    String.valueOf(workNum),
            };

            Cursor c = bookDatabase.query(
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null
            );

            // The cursor is closed even if reading fails; the database is closed afterwards.
            try {
                int cIndex = c.getColumnIndex("cid");

                while (c.moveToNext()) {
                    String cid = c.getString(cIndex);
                    cids.add(cid);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            bookDatabase.close();

            this.cids = cids;

            // The first talk is posted, so it runs on the UI thread after onCreate returns. The
            // null argument is harmless because btnFloat never reads its view.
            talkLayout.post(new Runnable() {

                @Override
                public void run() {
                    btnFloat(null);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An invalid work has no layout, so the activity closes as soon as it resumes.
        if (invalidWork) {
            finish();
        } else {
            // Returning from CharacterReadActivity: this releases the lock taken before it was
            // started.
            if (pendingReturn) {
                pendingReturn = false;
                lockTouch(false);
            }
        }
    }

    /**
     * Opens the character page for the speaker whose balloon was tapped. The name comes from the
     * tv_name view found through the tapped view's parent and is mapped back to an id with
     * getMemberIdByName; an empty id means no match, and then nothing happens.
     */
    public void btnBalloon(View view) {

        if (!busy) {

            TextView tvName = ((View)view.getParent()).findViewById(R.id.tv_name);

            if (tvName != null) {

                String name = tvName.getText().toString();

                final String cId = getMemberIdByName(name);

                if (!cId.isEmpty()) {

                    // Touch stays locked through the transition; pendingReturn makes onResume
                    // unlock it.
                    lockTouch(true);

                    pendingReturn = true;

                    // Tab 1 when the asker's balloon was tapped, tab 2 for the answerer.
                    int tab = cId.equals(currentCid) ? 1 : 2;

                    final Intent intent = new Intent(this,
                            CharacterReadActivity.class);
                    intent.putExtra("workNum", workNum);
                    intent.putExtra("cId", cId);
                    intent.putExtra("tab", tab);

                    startActivity(intent);

                    overridePendingTransition(R.anim.right_in, R.anim.retention);
                }
            }
        }
    }

    /**
     * Builds a new talk. Relation columns are tried in shuffled order; for each column that some
     * member fills, the work's members holding it are shuffled and their entries scanned for a
     * partner in the same work with a non-empty alias. The first match sets currentCid, partnerCid
     * and partnerAlias and fills the two units. If no relation yields a match, an empty message is
     * shown instead.
     */
    public void btnFloat(View view) {

        if (!busy) {

            // The lock holds for the whole build. onAnimationEnd releases it after the last
            // balloon, or the no-pair branch releases it directly.
            lockTouch(true);

            boolean pairFound = false;

            ArrayList<Integer> relationOrder = new ArrayList<>();

            // The indices run from 0 to 12, so ColumnContract.relationColumns must hold at least
            // 13 entries.
            for (int i = 0; i < 13; i++) {

                relationOrder.add(i);
            }

            Collections.shuffle(relationOrder);

            for (Integer tmpInt : relationOrder) {

                final int i = tmpInt;

                // check whether any member has this relation
                SQLiteDatabase db = new MemberDbHelper(getApplicationContext()).getReadableDatabase();

                // The projection is empty because only the row count is used.
                String[] columns = {
                };

                // The LIKE pattern needs at least one character on each side of a #, so only
                // values shaped like name#alias match. Members whose name contains "del：" are
                // excluded.
                String selection = ColumnContract.relationColumns[i] + " LIKE ? AND "
                        + "name" + " NOT LIKE ?";

                String[] selectionArgs = {
                        "%_#_%",
                        "%del：%"
                };

                Cursor c = db.query(
                        "member",
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null
                );

                boolean hasRelation;

                try {
                    hasRelation = (c.getCount() != 0);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                db.close();

                if (hasRelation) {
                    relationIndex = i;
                }

                if (hasRelation) {

                    // The copy keeps retainAll below from changing cids.
                    ArrayList<String> candidates = new ArrayList<>(cids);

                    ArrayList<String> cidsRelations = new ArrayList<>();

                    SQLiteDatabase relationDatabase = new MemberDbHelper(getApplicationContext()).getReadableDatabase();

                    String table = "member";

                    String[] projection = {
                            "_id",
                    };

                    // This is the same filter as the count query, now collecting the matching
                    // member ids.
                    String sel1 = ColumnContract.relationColumns[relationIndex] + " LIKE ? AND "
                            + "name" + " NOT LIKE ?";

                    String[] selArgs1 = {
                            "%_#_%",
                            "%del：%"
                    };

                    Cursor relationCursor = relationDatabase.query(
                            table,
                            projection,
                            sel1,
                            selArgs1,
                            null,
                            null,
                            null,
                            null
                    );

                    try {
                        int cIndex = relationCursor.getColumnIndex("_id");
                        while (relationCursor.moveToNext()) {
                            String cid = relationCursor.getString(cIndex);
                            cidsRelations.add(cid);
                        }
                    } finally {
                        if (relationCursor != null) {
                            relationCursor.close();
                        }
                    }

                    relationDatabase.close();

                    // Only members of this work that hold the relation are kept. The shuffle makes
                    // the asker random.
                    candidates.retainAll(cidsRelations);

                    Collections.shuffle(candidates);

                    for (int num = 0; num < candidates.size(); num++) {

                        // Each candidate is a possible asker; its own relation value is read and
                        // parsed for a partner.
                        String cByRelation = candidates.get(num);

                        final SQLiteDatabase db2 = new MemberDbHelper(getApplicationContext()).getReadableDatabase();

                        final String table2 = "member";

                        final String[] columns2 = {
                                ColumnContract.relationColumns[relationIndex]
                        };

                        final String selection2 = "_id = ?";

                        final String[] selectionArgs2 = {
                                cByRelation
                        };

                        final Cursor c2 = db2.query(
                                table2,
                                columns2,
                                selection2,
                                selectionArgs2,
                                null,
                                null,
                                null,
                                null
                        );

                        final String rEntries;

                        try {
                            int rIndex = c2.getColumnIndex(ColumnContract.relationColumns[relationIndex]);
                            if (c2.getCount() > 0) {
                                c2.moveToFirst();

                                String str = c2.getString(rIndex);

                                // A missing row or a NULL value becomes an empty string, which
                                // yields no alias and is skipped.
                                rEntries = str != null ? str : "";

                            } else {
                                rEntries = "";
                            }
                        } finally {
                            if (c2 != null) {
                                c2.close();
                            }
                        }
                        db2.close();

                        String name, alias = "";

                        // entries are "name#alias", separated by commas
                        if (rEntries.contains(",")) {

                            // Several entries, for example "A#x,B#y,C": C has no # and is dropped,
                            // and the other two are tried in random order.
                            String[] strings = rEntries.split(",");

                            ArrayList<String> aliases = new ArrayList<>();

                            for (String string : strings) {
                                if (string.contains("#")) {
                                    aliases.add(string);
                                }
                            }

                            Collections.shuffle(aliases);

                            for (String str : aliases) {

                                // Splitting "A#x" gives name A and alias x. "A#" splits to a
                                // single part, so its alias is empty.
                                strings = str.split("#");
                                name = strings[0].trim();
                                if (strings.length > 1) {
                                    alias = strings[1].trim();
                                } else {
                                    alias = "";
                                }

                                // An entry is accepted only when the named member has a book entry
                                // in this work and the alias is non-empty.
                                if (hasBookEntry(getMemberIdByName(name), workNum) && alias.length() > 0) {

                                    // candidates.get(num) is the member whose relation value is
                                    // being read, so it becomes the asker.
                                    currentCid = candidates.get(num);
                                    partnerAlias = alias;
                                    partnerCid = getMemberIdByName(name);

                                    pairFound = true;
                                    break;
                                }

                            }

                            // This carries the match out of the candidate loop; the relation loop
                            // checks pairFound again.
                            if (pairFound) {
                                break;
                            }

                        } else {
                            // A value without commas is parsed the same way; one without # gets an
                            // empty alias and is rejected.
                            String[] strings = rEntries.split("#");
                            name = strings[0].trim();

                            if (strings.length > 1) {
                                alias = strings[1].trim();
                            } else {
                                alias = "";
                            }

                            if (hasBookEntry(getMemberIdByName(name), workNum) && alias.length() > 0) {

                                currentCid = candidates.get(num);
                                partnerAlias = alias;
                                partnerCid = getMemberIdByName(name);

                                pairFound = true;
                                break;
                            }
                        }

                    }

                }

                if (pairFound) {
                    break;
                }

            }

            if (pairFound) {

                // Clears the previous talk or message before the two fresh units are added.
                talkLayout.removeAllViews();

                // inflate twice
                View v1 = getLayoutInflater().inflate(R.layout.unit_talk, talkLayout, false);

                // The first unit shows the asker (currentCid) and the second shows the answerer
                // (partnerCid).
                talkLayout.addView(v1);

                View v2 = getLayoutInflater().inflate(R.layout.unit_talk, talkLayout, false);

                talkLayout.addView(v2);

                final ImageView ivChara1 = v1.findViewById(R.id.iv_chara);

                final ImageView ivChara2 = v2.findViewById(R.id.iv_chara);

                final FrameLayout layoutName1 = (FrameLayout) v1
                        .findViewById(R.id.layout_name);

                final FrameLayout layoutName2 = (FrameLayout) v2
                        .findViewById(R.id.layout_name);

                final MyLinearLayout layoutBalloon1 = (MyLinearLayout) v1
                        .findViewById(R.id.layout_balloon);

                final MyLinearLayout layoutBalloon2 = (MyLinearLayout) v2
                        .findViewById(R.id.layout_balloon);

                final TextView tvName1 = v1.findViewById(R.id.tv_name);

                final TextView tvName2 = v2.findViewById(R.id.tv_name);

                final TextView tvTalk1 = v1.findViewById(R.id.tv_talk);

                final TextView tvTalk2 = v2.findViewById(R.id.tv_talk);

                // apply text style
                applyTextStyle(tvName1, 0);
                applyTextStyle(tvName2, 0);
                applyTextStyle(tvTalk1, 0);
                applyTextStyle(tvTalk2, 0);

                // get names
                tvName1.setText(getMemberName(currentCid));
                tvName2.setText(getMemberName(partnerCid));

                String strAsk = "";
                String strAnswer = "";
                String subject;
                int num;

                final Cursor c3;

                int[] answerColumnIndexes = {
                        3,
                        4,
                        6
                };

                String selection3 = "_id = ?";

                String[] selectionArgs3 = {
                        partnerCid
                };

                final String[] askArray = getResources().getStringArray(R.array.ask);
                final String[] answerArray = getResources().getStringArray(R.array.answer);

                // Math.random() is in [0,1), so randomAsk is always a valid index into askArray.
                // It also indexes answerColumnIndexes, so askArray must not have more than three
                // entries, and answerArray must line up with askArray index for index.
                double ceilingAsk = Math.random() * askArray.length;
                int randomAsk = (int) ceilingAsk;

                strAsk = askArray[randomAsk];
                subject = "";
                if (randomAsk < 2) {
                    // For asks 0 and 1 the subject is the second part of the asker's name pair;
                    // for example set3 "A,B" gives B.
                    subject = loadNamePair(currentCid)[1];
                }

                // set each text
                strAsk = strAsk.replace("*", partnerAlias);
                // * takes the alias the asker uses for the partner, and # takes the subject, which
                // stays empty for ask 2.
                strAsk = strAsk.replace("#", subject);
                tvTalk1.setText(strAsk);

                final SQLiteDatabase db3 = new MemberDbHelper(getApplicationContext()).getReadableDatabase();

                final String table3 = "member";

                // answerColumnIndexes maps asks 0, 1 and 2 to profile columns 3, 4 and 6 of the
                // partner.
                final String[] profileColumns = ColumnContract.profileColumns;
                final String[] answerColumn = {
                        profileColumns[answerColumnIndexes[randomAsk]]
                };

                c3 = db3.query(
                        table3,
                        answerColumn,
                        selection3,
                        selectionArgs3,
                        null,
                        null,
                        null,
                        null
                );

                final String answerValues;

                try {
                    int cIndex31 = c3.getColumnIndex(profileColumns[answerColumnIndexes[randomAsk]]);
                    if (c3.getCount() > 0) {
                        c3.moveToFirst();

                        String s3 = c3.getString(cIndex31);

                        answerValues = s3 != null ? s3 : "";
                    } else {
                        answerValues = "";
                    }
                } finally {
                    if (c3 != null) {
                        c3.close();
                    }
                }

                db3.close();

                // The profile value is a comma list and one item is picked at random. An empty
                // value splits into one empty item, so num is then 0.
                String[] array_answer = answerValues.split(",");

                double ceiling = Math.random() * array_answer.length;
                num = (int) ceiling;
                array_answer[num] = array_answer[num].trim();

                // An empty item gets a fallback answer: talk_text1 for asks 0 and 1, the dots
                // string for ask 2. Otherwise the answer template at the ask's index is used.
                if (array_answer[num].equals("")) {
                    strAnswer = (randomAsk != 2) ? getString(R.string.talk_text1) : getString(R.string.dots);
                } else {
                    strAnswer = answerArray[randomAsk];
                }

                // The same replacements are applied to the fallback texts, where the item is
                // empty.
                strAnswer = strAnswer.replace("*", array_answer[num]);
                subject = "";
                if (randomAsk < 2) {
                    // The answer's subject is the first part of the partner's name pair, while the
                    // question used the second part of the asker's.
                    subject = loadNamePair(partnerCid)[0];
                }
                strAnswer = strAnswer.replace("#", subject);
                tvTalk2.setText(strAnswer);

                // The bitmap is loaded before the check. When hasMoreImages is false it is not
                // shown, and a tinted placeholder of at least imageSize is used.
                final Bitmap bitmap1 = loadImageBitmap(currentCid, imageSize);

                if (!hasMoreImages(0, currentCid, 0)) {
                    ivChara1.setMinimumHeight(imageSize);
                    ivChara1.setMinimumWidth(imageSize);
                    ivChara1.setImageResource(R.drawable.text_img_image);
                    // Placeholder opacity is 1 for theme numbers 9 and above and 0.54 below.
                    ivChara1.setAlpha(theme>=9 ? 1 : 0.54f);
                    applyImageTint(ivChara1);
                } else {
                    final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap1);
                    drawable.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));
                    ivChara1.setImageDrawable(drawable);
                    ivChara1.setAlpha(1f);
                }

                final Bitmap bitmap2 = loadImageBitmap(partnerCid, imageSize);

                if (hasMoreImages(0, partnerCid, 0)) {
                    final RoundedBitmapDrawable drawable2 = RoundedBitmapDrawableFactory.create(getResources(), bitmap2);
                    drawable2.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));
                    ivChara2.setImageDrawable(drawable2);
                    ivChara2.setAlpha(1f);
                } else {
                    ivChara2.setMinimumHeight(imageSize);
                    ivChara2.setMinimumWidth(imageSize);
                    ivChara2.setImageResource(R.drawable.text_img_image);
                    ivChara2.setAlpha(theme>=9 ? 1 : 0.54f);
                    applyImageTint(ivChara2);
                }

                // All six animations use R.anim.talk with staggered offsets: asker name and image
                // at 0, asker balloon at 500 ms, partner name and image at 1100 ms, partner
                // balloon at 1600 ms.
                final Animation nameAnim1 = AnimationUtils.loadAnimation(this, R.anim.talk);

                final Animation nameAnim2 = AnimationUtils.loadAnimation(this, R.anim.talk);
                nameAnim2.setStartOffset(1100);

                final Animation imageAnim1 = AnimationUtils.loadAnimation(this, R.anim.talk);

                final Animation balloonAnim1 = AnimationUtils.loadAnimation(this, R.anim.talk);
                balloonAnim1.setStartOffset(500);

                final Animation imageAnim2 = AnimationUtils.loadAnimation(this, R.anim.talk);
                imageAnim2.setStartOffset(1100);

                final Animation balloonAnim2 = AnimationUtils.loadAnimation(this, R.anim.talk);
                balloonAnim2.setStartOffset(1600);
                // Only the last animation has the listener, so touch unlocks once the whole
                // exchange has appeared.
                balloonAnim2.setAnimationListener(this);

                layoutName1.startAnimation(nameAnim1);
                // setAnimation attaches without starting; with the default start time, the
                // animation begins on the first frame the view is drawn.
                layoutName2.setAnimation(nameAnim2);
                layoutBalloon1.setAnimation(balloonAnim1);
                layoutBalloon2.setAnimation(balloonAnim2);
                ivChara1.startAnimation(imageAnim1);
                ivChara2.startAnimation(imageAnim2);

                layoutName1.setVisibility(View.VISIBLE);
                layoutName2.setVisibility(View.VISIBLE);
                layoutBalloon1.setVisibility(View.VISIBLE);
                layoutBalloon2.setVisibility(View.VISIBLE);
                ivChara1.setVisibility(View.VISIBLE);
                ivChara2.setVisibility(View.VISIBLE);

            } else {

                // No usable pair exists in the work: a message is shown, the float button is
                // hidden and touch is unlocked, since no animation will run.
                final View view2 = getLayoutInflater().inflate(R.layout.unit_list_empty, talkLayout, false);

                final TextView tvMessage = view2.findViewById(R.id.message);
                tvMessage.setText(R.string.talk_text2);
                applyTextStyle(tvMessage, 0);

                talkLayout.addView(view2);

                floatButton.setVisibility(View.INVISIBLE);

                lockTouch(false);
            }
        }
    }


    @Override
    public void finish() {

        super.finish();

        // The closing transition applies to every finish, including the one onResume triggers for
        // an invalid work.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // This is called only for balloonAnim2, the last animation of a talk, and releases the
        // lock taken in btnFloat.
        lockTouch(false);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * FLAG_NOT_TOUCHABLE stops the window from receiving touches. busy mirrors the state so
     * onTouch, btnFloat and btnBalloon also refuse to act while locked.
     */
    public final void lockTouch(boolean lock) {

        final Window window = getWindow();

        if (lock) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        busy = lock;
    }

    /**
     * Returns the two names stored in set3 of this work's book row for cid, split at the first
     * comma. "A,B" gives [A, B], "A,B,C" gives [A, B,C] and "A," gives [A, ""]. A value without a
     * comma is returned twice, and a missing row or NULL gives two empty strings.
     */
    public final String[] loadNamePair(String cid) {

        final String nameSet;

        final SQLiteDatabase bookDatabase = new BookDbHelper(getApplicationContext()).getReadableDatabase();

        final String table = "book";

        String[] columns = {
                "set3"
        };

        String selection = "flag IS NULL AND"
                + " " + "book_num" + " = ? AND"
                + " " + "cid" + " = ?";

        String[] selectionArgs = {
                String.valueOf(workNum),
                cid
        };

        Cursor c = bookDatabase.query(
                table,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );

        try {
            int cIndex = c.getColumnIndex("set3");
            if (c.getCount() > 0) {
                c.moveToFirst();
                nameSet = c.getString(cIndex);
            } else {
                nameSet = null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        bookDatabase.close();

        if (nameSet == null) {
            return new String[]{"", ""};
        } else {
            final String[] strings = nameSet.split(",", 2);
            if (strings.length <= 1) {
                return new String[]{nameSet, nameSet};
            }
            return strings;
        }
    }

    /**
     * Reads the first tag-0 image row whose set1 equals id, scales it to width size and crops
     * taller results to a size square. For example, 800x1200 at size 360 scales by 0.45 to 360x540
     * and is cut to 360x360. 1200x800 becomes 360x240 and is returned uncropped. With no row, a
     * blank size-by-size ARGB_8888 bitmap is returned.
     */
    public final Bitmap loadImageBitmap(String id, int size) {

        final byte[] bytes;

        final SQLiteDatabase imageDatabase = new ImageDbHelper(getApplicationContext()).getReadableDatabase();

        final String table = "image";

        String[] columns = {
                "data",
        };

        String selection = "tag = 0 AND"
                + " " + "set1" + " = ? ";

        String[] selectionArgs = {
                id
        };

        Cursor c = imageDatabase.query(
                table,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
        );

        try {
            int dIndex = c.getColumnIndex("data");
            if (c.getCount() > 0) {
                c.moveToFirst();
                bytes = c.getBlob(dIndex);
            } else {
                // A zero-length array marks the absent image for the check below.
                bytes = new byte[0];
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        imageDatabase.close();

        final Bitmap bitmap;

        if (bytes.length != 0) {

            InputStream is = new ByteArrayInputStream(bytes);
            Bitmap decoded = BitmapFactory.decodeStream(is);

            int height = decoded.getHeight();
            int width = decoded.getWidth();
            double ratio = (double) size / (double) width;

            // Both sides use the same ratio, so the aspect ratio is kept; the int casts truncate.
            bitmap = Bitmap.createScaledBitmap(decoded, (int) (width * ratio), (int) (height * ratio), true);
            if (bitmap.getHeight() > size) {
                // The crop starts at the top-left corner, so the top part of a tall image is kept.
                return Bitmap.createBitmap(bitmap, 0, 0, size, size, null, true);
            }
        } else {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }
}
