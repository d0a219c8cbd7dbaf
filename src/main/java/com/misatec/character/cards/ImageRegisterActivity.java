/*
 * Shows images waiting in the "image" table, lets the user page through them, and on confirmation
 * ties the shown row to a content id from the intent. onCreate reads the intent and picks
 * registerType, tag, contentId and isEditing. onResume then calls refreshPage, which counts
 * pending rows, loads the current bitmap and updates the navigation. A bottom menu is opened and
 * closed by toggleMenu. The chosen menuAction is carried out in onAnimationEnd: it either writes
 * the id into one of the set1 to set4 columns or toggles the row's flag. The busy and touchedView
 * fields keep taps from overlapping during page loads, gestures and animations.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import app.character.CharacterActivity;
import app.character.ImageDbHelper;
import app.character.ScrollTask;

/**
 * 쌓인 이미지를 보거나 저장, 등록하는 곳.
 */
public class ImageRegisterActivity extends CharacterActivity
        implements View.OnScrollChangeListener, Animation.AnimationListener,
        CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * Value of the "tag" column used in every query; in the cId path it comes from the intent,
     * otherwise it is 1 or 2 (bgId, cvId) or 3 or 4 (titleId) by orientation.
     */
    public int tag;
    public int registerType; // 등록일때 쓰는 타입. 0 = cId, 1 = bgId, 2 = cvId, 3 = titleId
    /**
     * Zero-based position in the pending list; when editing, loadBitmap adds rowOffset to it.
     */
    public int pageIndex;
    /**
     * Number of rows with this tag and all four set columns null, recounted on each refreshPage.
     */
    public int imageCount;
    public int rowOffset; // 멤버 이미지 등록때 쓰임
    /**
     * _id of the row last read by loadBitmap; setFlag, saveText and isNotFlagged all act on it,
     * and it keeps its old value when no row is found.
     */
    public int imageRowId;
    /**
     * Index into bookThemes; outside the cId path only 0 to 9 is accepted, otherwise invalidIntent
     * is set.
     */
    public int workNumber;
    public boolean portrait;
    public boolean isEditing;
    /**
     * When true, onResume finishes the activity instead of loading a page.
     */
    public boolean invalidIntent;
    public boolean lightMode;
    public MyImageButton backButton;
    public MyImageButton nextButton;
    public ImageView imageView;
    public ImageView fullImageView;
    public MyFrameLayout imageLayout;
    public MyFrameLayout fullImageLayout;
    public SharedPreferences prefs;
    public MyCheckBox checkBox;
    /**
     * Four comma-separated values kept under the book theme key: [0] portrait theme, [1] landscape
     * theme, [2] and [3] the checkbox state for portrait and landscape.
     */
    public String[] settings;
    /** 인텐트로 받은 대상 id */
    public String contentId;
    public TextView messageView;
    public TextView overWriteText;
    public MyScrollView menuScroll;
    public LinearLayout menuList;
    public MyTextButton cancelButton;
    public TextView counterCurrent;
    public TextView counterMax;
    public MyFrameLayout upperSpace;
    public Animation exitAnim;
    public Animation enterAnim;
    /**
     * Set once the menu has been scrolled to its bottom; reaching the top after that closes the
     * menu.
     */
    public boolean atScrollEnd;
    /**
     * Compared with the menu's scrollY when a finger lifts, to choose which ScrollTask mode to
     * post.
     */
    public int scrollThreshold;
    /**
     * Pending menu result: -1 none, 0 save, 1 toggle flag; it is read in onAnimationEnd after the
     * close animation.
     */
    public int menuAction;
    /**
     * View that owns the current touch gesture; while it is set, touches on other views are
     * consumed and toggleMenu is ignored.
     */
    public View touchedView;
    /**
     * True while a page is loading or a menu animation runs; refreshPage and setInputBlocked clear
     * it.
     */
    public boolean busy;
    public String[] bookThemes;

    /**
     * 화면 안에 있는 nav 버튼으로 앞 페이지로 이동한다.
     */
    public void btnBack(View v) {
        if (!busy) {
            busy = true;
            // Going below zero is clamped back, and busy is released here because refreshPage,
            // which would clear it, does not run.
            pageIndex -= 1;
            if (pageIndex < 0) {
                pageIndex = 0;
                busy = false;
            } else {
                refreshPage();
            }
        }
    }

    /**
     * 화면 안에 있는 nav 버튼으로 다음 페이지로 이동한다.
     */
    public void btnNext(View v) {
        if (!busy) {
            busy = true;
            pageIndex += 1;
            // With imageCount 3 and pageIndex 2, the step gives 3, which fails the test and is
            // clamped back to 2.
            if (pageIndex < imageCount) {
                refreshPage();
            } else {
                pageIndex = imageCount - 1;
                busy = false;
            }
        }
    }

    /**
     * 페이지를 새로고침 한다.
     */
    public final void refreshPage() {
        // Counts only unassigned rows, even when editing, so the counter always reflects the
        // pending list.
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.query("image", new String[]{"tag"},
                "tag = ? AND set1 IS NULL AND set2 IS NULL AND set3 IS NULL AND set4 IS NULL",
                new String[]{String.valueOf(tag)}, null, null, null, null);
        int count;
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        db.close();
        imageCount = count;

        Bitmap bitmap = null;
        try {
            // Any decode or database failure here is treated as a cancelled registration: matching
            // rows are deleted and the screen closes.
            bitmap = loadBitmap();
        } catch (IllegalArgumentException | IllegalStateException | SQLiteBlobTooBigException e) {
            // 이미지를 가져오지 못하면 등록 취소로 간주한다.
            int tag = this.tag;
            // Derives the same tag as loadBitmap, so the delete targets the same rows that could
            // not be read.
            if (registerType == 1 || registerType == 2) {
                tag = portrait ? 1 : 2;
            } else if (registerType == 3) {
                tag = portrait ? 3 : 4;
            }
            db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
            try {
                String selection;
                String[] args;
                // When editing, deletes the rows already assigned to contentId in the column for
                // this type; otherwise it deletes every unassigned row with this tag.
                if (isEditing) {
                    selection = "tag = ? AND ";
                    switch (registerType) {
                        case 1:
                            selection += "set2";
                            break;
                        case 2:
                            selection += "set3";
                            break;
                        case 3:
                            selection += "set4";
                            break;
                        default:
                            selection += "set1";
                            break;
                    }
                    selection += " = ? ";
                    args = new String[]{String.valueOf(tag), contentId};
                } else {
                    selection = "tag = ? AND set1 IS NULL AND set2 IS NULL AND set3 IS NULL AND set4 IS NULL";
                    args = new String[]{String.valueOf(tag)};
                }
                db.delete("image", selection, args);
            } finally {
                db.close();
            }
            Toast.makeText(this, R.string.toast_mes6, Toast.LENGTH_LONG).show();
            finish();
            // Returns before any view is touched, since the activity is finishing.
            return;
        }
        // The bitmap is null when no row was found or the bytes could not be decoded, and the
        // layouts are then left as they were.
        if (bitmap != null) {
            // Tag 6 and the background and cover types use the full-size layout, the others the
            // framed one; onCreate picks overWriteText by the same test.
            if (tag == 6 || registerType == 1 || registerType == 2) {
                fullImageLayout.setVisibility(View.VISIBLE);
                fullImageView.setImageBitmap(bitmap);
            } else {
                imageLayout.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        }
        // The overwrite label is shown only when the current row has flag "true".
        overWriteText.setVisibility(isNotFlagged() ? View.GONE : View.VISIBLE);

        String message;
        LinearLayout navLayout = findViewById(R.id.layout_nav);
        // Editing shows a single fixed image, so navigation is hidden.
        if (isEditing) {
            message = getString(R.string.image_register_text5);
            navLayout.setVisibility(View.GONE);
        } else {
            // With nothing pending, a different message is shown and the checkbox is hidden.
            if (imageCount == 0) {
                message = getString(R.string.image_register_text3);
                if (checkBox != null) {
                    checkBox.setVisibility(View.GONE);
                }
            } else {
                message = getString(R.string.image_register_text5);

                boolean enableBack = false;
                boolean enableNext = false;
                // With imageCount 3: pageIndex 0 enables only next, 2 only back, 1 both; with one
                // image neither is enabled.
                if (imageCount != 1) {
                    if (pageIndex == 0) {
                        enableNext = true;
                    } else if (pageIndex + 1 == imageCount) {
                        enableBack = true;
                    } else {
                        enableBack = true;
                        enableNext = true;
                    }
                }

                backButton.setEnabled(enableBack);
                nextButton.setEnabled(enableNext);
                setButtonAlpha(backButton, enableBack, lightMode);
                setButtonAlpha(nextButton, enableNext, lightMode);
            }

            counterMax.setText(String.valueOf(imageCount));
            // The counter is one-based, so pageIndex 0 shows "1".
            counterCurrent.setText(String.valueOf(pageIndex + 1));
            navLayout.setVisibility(imageCount > 1 ? View.VISIBLE : View.GONE);
        }

        messageView.setText(message);
        // Releases the lock taken by btnBack or btnNext.
        busy = false;
    }

    public void btnSave(View v) {
        // Action 0 saves once the close animation ends.
        toggleMenu(false, 0);
    }

    public void btnCancel(View v) {
        // Action 1 toggles the flag once the close animation ends.
        toggleMenu(false, 1);
    }

    public void btnMenuClose(View v) {
        toggleMenu(false, -1);
    }

    public void btnImage(View v) {
        toggleMenu(true, -1);
    }

    /**
     * 메뉴를 열거나 닫는다.
     *
     * @param open 열면 참, 닫으면 거짓
     */
    public final void toggleMenu(boolean open, int action) {
        // Ignored during a gesture or while busy; blocking input here lasts until onAnimationEnd
        // unblocks it.
        if (touchedView == null && !busy) {
            setInputBlocked(true);
            menuAction = action;
            int anim;
            if (open) {
                // The label depends on whether the current row is flagged.
                cancelButton.setText(isNotFlagged() ? R.string.btn_delete
                        : R.string.btn_delete_cancel);
                menuScroll.setVisibility(View.VISIBLE);
                enterAnim = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
                enterAnim.setAnimationListener(this);
                findViewById(R.id.menu_shadow).startAnimation(enterAnim);
                // Starts the menu scrolled down by the view's bottom coordinate.
                menuScroll.scrollTo(0, menuScroll.getBottom());
                anim = R.anim.menu_in;
            } else {
                // Reset so the next opening needs a fresh scroll to the bottom before a scroll to
                // the top can close it.
                atScrollEnd = false;
                exitAnim = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
                exitAnim.setAnimationListener(this);
                findViewById(R.id.menu_shadow).startAnimation(exitAnim);
                anim = R.anim.menu_out;
            }
            Animation menuAnim = AnimationUtils.loadAnimation(this, anim);

            findViewById(R.id.menu_panel).startAnimation(menuAnim);

            // While the menu is open, the controls underneath cannot take focus.
            backButton.setFocusable(!open);
            nextButton.setFocusable(!open);
            checkBox.setFocusable(!open);
            imageLayout.setFocusable(!open);
            fullImageLayout.setFocusable(!open);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Accepts events only from the view that owns the gesture, or from any view when none
        // does, and never while busy; returning true consumes the rest.
        if ((touchedView == null || touchedView == v) && !busy) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == upperSpace) {
                    // Stops the parent from taking over the gesture that starts on the upper
                    // space.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                touchedView = v;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) {
                    touchedView = v;
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // On lift over the menu: at the top it closes; below scrollThreshold it posts mode
                // 1; above it, if more content lies below, mode 2; exactly at the threshold
                // nothing happens.
                if (touchedView == menuScroll) {
                    int y = menuScroll.getScrollY();
                    if (!menuScroll.canScrollVertically(-1)) {
                        toggleMenu(false, -1);
                    } else if (y < scrollThreshold) {
                        menuScroll.post(new ScrollTask(this, 1));
                    } else if (y > scrollThreshold &&
                            menuScroll.canScrollVertically(1)) {
                        menuScroll.post(new ScrollTask(this, 2));
                    }
                }

                if (v == upperSpace) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (touchedView != null) {
                    // Ends ownership so the next gesture can start on any view.
                    touchedView = null;
                }
            } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                if (touchedView != null) {
                    touchedView = null;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 메뉴 스크롤뷰가 맨 위나 밑으로 스크롤 됐을 때 닫을지 결정한다.
     *
     * @param v 스크롤뷰
     * @param scrollX 얘는 안씀
     * @param scrollY 스크롤뷰의 스크롤된 위치
     * @param oldScrollX 얘는 안씀
     * @param oldScrollY 스크롤전 위치
     */
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Reacts only to scrolls that happen with no finger down.
        if (touchedView == null) {
            if (!v.canScrollVertically(1) && !atScrollEnd) {
                atScrollEnd = true;
            }

            // Closes only after the bottom has been reached once, so the initial position at the
            // top does not close it.
            if (!v.canScrollVertically(-1) && atScrollEnd) {
                toggleMenu(false, -1);
            }
        }
    }

    /**
     * 메뉴 애니메이션이 끝났을 때 처리를 한다.
     *
     * @param animation 메뉴 애니메이션
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Only exitAnim and enterAnim have this listener, and menuAction is above -1 only after a
        // close started by save or cancel.
        if (menuAction > -1) {
            exitAnim = null;
            menuScroll.setVisibility(View.INVISIBLE);
            // Save: a new registration clears any flag and writes contentId into the type's
            // column; editing writes null, which unassigns the row.
            if (menuAction == 0) {
                if (!isEditing) {
                    if (!isNotFlagged()) {
                        setFlag(false);
                    }
                    saveText(contentId);
                } else {
                    saveText(null);
                }
                Intent intent = new Intent();
                intent.putExtra("command", "change");
                setResult(RESULT_OK, intent);
                finish();
                // Returns without unblocking input, since the activity is finishing.
                return;
            } else {
                // Toggles the flag: an unflagged row becomes flagged and a flagged one is cleared.
                setFlag(isNotFlagged());
                overWriteText.setVisibility(isNotFlagged() ? View.GONE : View.VISIBLE);
            }
            menuAction = -1;
        } else if (animation == enterAnim) {
            // Opening finished; input is unblocked below.
            enterAnim = null;
        } else if (animation == exitAnim) {
            exitAnim = null;
            // Plain close: resets the scroll and hides the menu.
            menuScroll.scrollTo(0, 0);
            menuScroll.setVisibility(View.INVISIBLE);
        } else {
            // Any other animation ends without unblocking input.
            return;
        }
        setInputBlocked(false);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == checkBox) {
            // Stores the checkbox state in slot 2 in portrait or slot 3 in landscape, then writes
            // all four values back under this work's key.
            settings[portrait ? 2 : 3] = String.valueOf(isChecked);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(bookThemes[workNumber], settings[0] + "," + settings[1] + "," +
                    settings[2] + "," + settings[3]);
            editor.apply();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closing uses the same enter and exit animation resources as the menu shadow.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    /**
     * 메뉴가 열려 있으면 닫는다.
     */
    @Override
    public void onBackPressed() {
        // Back does nothing while busy; an open menu is closed instead of leaving the screen.
        if (!busy) {
            if (menuScroll.isShown()) {
                toggleMenu(false, -1);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * 터치 차단 플래그를 켜고 끈다.
     *
     * @param blocked 켜면 참
     */
    public final void setInputBlocked(boolean blocked) {
        Window window = getWindow();
        if (blocked) {
            // FLAG_NOT_TOUCHABLE stops the window from taking touches; busy mirrors the flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        busy = blocked;
    }

    /**
     * 현재 이미지가 "덮어씌운 그림" 이 아닌지 판단.
     *
     * @return flag가 없으면 참
     */
    public final boolean isNotFlagged() {
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        // The flag is stored as the text "true", so the row counts as unflagged when no row
        // matches.
        Cursor c = db.query("image", new String[]{"flag"},
                "_id = ? AND flag = ? ", new String[]{String.valueOf(imageRowId),
                        "true"}, null, null, null, null);
        boolean b;
        try {
            b = c.getCount() == 0;
        } finally {
            c.close();
        }
        db.close();
        return b;
    }

    /**
     * 화면과 메뉴를 초기화한다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation picks the tag pair and the settings slots used below.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        theme = prefs.getInt("themeColor", 0);

        Intent intent = getIntent();
        workNumber = intent.getIntExtra("workNum", -1);
        // The cId path takes its theme from getBookSet2 only when a work number was given;
        // otherwise it keeps the stored themeColor.
        if (intent.hasExtra("cId")) {
            String cId = intent.getStringExtra("cId");
            if (workNumber > -1) {
                theme = getBookSet2(workNumber, cId);
            }
            applyTheme(2);
        } else if (workNumber < 0 || workNumber >= 10) {
            invalidIntent = true;
        } else {
            bookThemes = getResources().getStringArray(R.array.book_themes);
            String key = bookThemes[workNumber];
            String value = prefs.getString(key, "0,0,false,false");
            // Falls back to "0,0,false,false"; a theme slot that is not a number marks the intent
            // invalid.
            settings = value == null ? "0,0,false,false".split(",") : value.split(",");
            try {
                theme = Integer.parseInt(settings[portrait ? 0 : 1]);
            } catch (NumberFormatException e) {
                invalidIntent = true;
            }
            applyTheme(2);
        }

        setContentView(R.layout.layout_image_register);

        backButton = findViewById(R.id.btn_back);
        nextButton = findViewById(R.id.btn_next);
        checkBox = findViewById(R.id.check);
        imageView = findViewById(R.id.image);
        fullImageView = findViewById(R.id.image_full);
        imageLayout = findViewById(R.id.layout_image);
        fullImageLayout = findViewById(R.id.layout_image_full);
        menuList = findViewById(R.id.list_menu);
        messageView = findViewById(R.id.message);
        menuScroll = findViewById(R.id.scroll_menu);
        counterCurrent = findViewById(R.id.tv_counter_current);
        counterMax = findViewById(R.id.tv_counter_max);
        upperSpace = findViewById(R.id.upper_space);

        TextView overWriteLabel = findViewById(R.id.text_over_write);
        TextView overWriteLabelFull = findViewById(R.id.text_over_write_full);
        // Only back and next navigation is used here.
        findViewById(R.id.btn_first).setVisibility(View.GONE);
        findViewById(R.id.btn_last).setVisibility(View.GONE);

        applyImageTint(backButton);
        applyImageTint(nextButton);
        applyTextStyle(messageView, 0);
        applyTextStyle(counterCurrent, 0);
        applyTextStyle(findViewById(R.id.tv_counter_slash), 0);
        applyTextStyle(counterMax, 0);

        backButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        imageLayout.setOnTouchListener(this);
        menuScroll.setOnTouchListener(this);
        menuScroll.setOnScrollChangeListener(this);
        upperSpace.setOnTouchListener(this);

        if (intent.hasExtra("cId")) {
            contentId = intent.getStringExtra("cId");
            registerType = 0;
            tag = intent.getIntExtra("tag", 0);
            int num = intent.getIntExtra("num", 0);

            SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
            // Counts tag-6 rows assigned to this id through set1 alone.
            Cursor cursor = db.query("image", new String[]{"tag"},
                    "tag = 6 AND set1 = ? AND set2 IS NULL AND set3 IS NULL AND set4 IS NULL",
                    new String[]{contentId}, null, null, null, null);
            int assignedCount;
            try {
                assignedCount = cursor.getCount();
            } finally {
                cursor.close();
            }
            db.close();
            // Caps the requested offset by that count, e.g. num 5 with 3 rows gives rowOffset 3.
            rowOffset = Math.min(num, assignedCount);

            isEditing = hasMoreImages(tag, contentId, rowOffset);
        } else if (intent.hasExtra("bgId")) {
            contentId = intent.getStringExtra("bgId");
            registerType = 1;
            // Background and cover share tags 1 and 2; titles use 3 and 4.
            tag = portrait ? 1 : 2;
            isEditing = hasImageSet(contentId, 1, portrait);
        } else if (intent.hasExtra("cvId")) {
            contentId = intent.getStringExtra("cvId");
            registerType = 2;
            tag = portrait ? 1 : 2;
            isEditing = hasImageSet(contentId, 2, portrait);
        } else if (intent.hasExtra("titleId")) {
            contentId = intent.getStringExtra("titleId");
            registerType = 3;
            tag = portrait ? 3 : 4;
            isEditing = hasImageSet(contentId, 3, portrait);

            // Without a valid work number there are no settings, and onResume closes the screen.
            if (checkBox != null && settings != null) {
                checkBox.setChecked(Boolean.parseBoolean(settings[portrait ? 2 : 3]));
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnTouchListener(this);
                checkBox.setOnCheckedChangeListener(this);
            }
        } else {
            invalidIntent = true;
            // Returns before the menu is built; onResume then finishes before refreshPage can use
            // the unset views.
            return;
        }
        // Picks the label that belongs to the layout refreshPage will show.
        overWriteText = tag == 6 || registerType == 1 || registerType == 2 ? overWriteLabelFull : overWriteLabel;

        // 이미지셋 관련 메시지 편집
        String txt;
        // The tag-0 editing case appends a second text to the message.
        if (isEditing && tag == 0) {
            txt = getString(R.string.image_register_text2) + getString(R.string.image_register_text2_1);
        } else {
            txt = getString(isEditing ?
                    R.string.image_register_text2 : R.string.image_register_text1);
        }

        // 메뉴 항목을 만든다.
        View menuContainer = getLayoutInflater()
                .inflate(R.layout.unit_menu, menuList, false);
        menuContainer.findViewById(R.id.tv_message1).setVisibility(View.GONE);
        menuContainer.findViewById(R.id.tv_message2).setVisibility(View.GONE);
        TextView messageView1 = menuContainer.findViewById(R.id.tv_message3);
        messageView1.setText(txt);
        applyTextStyle(messageView1, 0);
        MyTextButton okButton = menuContainer.findViewById(R.id.btn_save);
        okButton.setText(android.R.string.ok);
        cancelButton = menuContainer.findViewById(R.id.btn_cancel);
        if (isEditing) {
            // When editing, only saving is offered.
            cancelButton.setVisibility(View.GONE);
        }
        menuList.addView(menuContainer);
        menuAction = -1;

        lightMode = isLightMode();
        // Posted so that it runs after layout.
        menuScroll.post(new ScrollTask(this, 0));
    }

    /**
     * Intent가 올바르지 않으면 이 액티비티를 닫고, 아니면 페이지를 새로고침 한다.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the page is reloaded whenever the screen returns.
        if (invalidIntent) {
            finish();
        } else {
            refreshPage();
        }
    }

    /**
     * 현재 이미지의 flag를 설정하거나 지운다.
     *
     * @param flag 설정하면 참
     */
    public final void setFlag(boolean flag) {
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        try {
            String[] args = new String[]{String.valueOf(imageRowId)};
            ContentValues values = new ContentValues();
            if (flag) {
                // Writes the same "true" text that isNotFlagged looks for; clearing stores null.
                values.put("flag", "true");
            } else {
                values.putNull("flag");
            }
            db.update("image", values, "_id = ?", args);
        } finally {
            db.close();
        }
    }

    /**
     * 데이터베이스에서 현재 이미지의 Bitmap을 얻습니다.
     *
     * @return 결과의 이미지를 Bitmap으로 가져온다.
     */
    public final Bitmap loadBitmap() {
        int tag = this.tag;
        // The tag derivation matches the one in refreshPage and onCreate.
        if (registerType == 1 || registerType == 2) {
            tag = portrait ? 1 : 2;
        } else if (registerType == 3) {
            tag = portrait ? 3 : 4;
        }
        byte[] bitmapData;
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        String[] projection = new String[]{"_id", "data"};

        String selection;
        String[] args;
        // Editing reads rows whose type column holds contentId; otherwise it reads unassigned
        // rows.
        if (isEditing) {
            String colName;
            switch (registerType) {
                case 1:
                    colName = "set2";
                    break;
                case 2:
                    colName = "set3";
                    break;
                case 3:
                    colName = "set4";
                    break;
                default:
                    colName = "set1";
                    break;
            }
            selection = "tag = ? AND " + colName + " = ? ";
            args = new String[]{String.valueOf(tag), contentId};
        } else {
            selection = "tag = ? AND set1 IS NULL AND set2 IS NULL AND set3 IS NULL AND set4 IS NULL";
            args = new String[]{String.valueOf(tag)};
        }

        String limit;
        int index = pageIndex;
        if (isEditing) {
            // With pageIndex 0 and rowOffset 2, index is 2 and limit becomes "2,3", which in
            // SQLite means skip 2 rows, newest _id first.
            index += rowOffset;
        }
        limit = index + "," + (index + 1);

        Cursor cursor = db.query("image", projection, selection, args,
                null, null, "_id DESC", limit);

        try {
            int columnId = cursor.getColumnIndex("_id");
            int columnIdx = cursor.getColumnIndex("data");
            // Only the first returned row is read; with no rows an empty array is decoded and
            // imageRowId keeps its previous value.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bitmapData = cursor.getBlob(columnIdx);
                imageRowId = cursor.getInt(columnId);
            } else {
                bitmapData = new byte[0];
            }
        } finally {
            cursor.close();
        }
        db.close();
        // BitmapFactory returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapData));
    }

    /**
     * 현재 이미지의 set 열에 값을 쓴다.
     *
     * @param name 쓸 값
     */
    public final void saveText(String name) {
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        try {
            String[] args = new String[]{String.valueOf(imageRowId)};
            ContentValues values = new ContentValues();
            String column;
            // The column follows registerType: set1 for cId, set2 background, set3 cover, set4
            // title.
            switch (registerType) {
                case 1:
                    column = "set2";
                    break;
                case 2:
                    column = "set3";
                    break;
                case 3:
                    column = "set4";
                    break;
                default:
                    column = "set1";
                    break;
            }
            // A null name clears the column and returns the row to the unassigned pool.
            values.put(column, name);
            db.update("image", values, "_id = ?", args);
        } finally {
            db.close();
        }

        /* 위젯이 추가되어 있으면 갱신한다. */
        if (tag == 0 && hasWidget(contentId)) {
            Intent intent = new Intent(this, CharacterWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            String memberName = getMemberName(contentId);
            int appWidgetId = getWidgetId(memberName);
            int[] appWidgetIds = new int[]{appWidgetId};
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(intent);
        }
    }
}
