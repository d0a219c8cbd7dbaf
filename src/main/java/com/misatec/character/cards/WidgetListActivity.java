/*
 * Shows the app's cards a page at a time so one can be chosen for the app widget named by the
 * "wId" extra. Cards come from the book database for the selected work, or from getMemberIdPage
 * for all members, windowed by offset and pageSize. renderPage fills one of two LinearLayouts
 * while the other still shows the old page. The animation stored in pendingAnimation ends the
 * transition by clearing the old layout and unlocking touch. Navigation comes from the nav
 * buttons, flings on a card and the A and D keys, all through navigate. Choosing a card stores a
 * row in the widget database, broadcasts an update to CharacterWidgetProvider and finishes.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.BookDbHelper;
import app.character.CharacterActivity;
import app.character.WidgetDbHelper;

/**
 * Displays a list of cards which can be added to a widget.
 *
 * @see #onCreate(Bundle)
 */
public class WidgetListActivity extends CharacterActivity implements
        View.OnClickListener, Animation.AnimationListener, GestureDetector.OnGestureListener,
        View.OnTouchListener {

    /**
     * Passed to ActivityResultDispatcher when the launcher is built.
     */
    public static final int DEFAULT_FLAG = 0;
    /**
     * Last toast shown by addWidgetCard, cancelled before the next one.
     */
    public Toast toast;
    /**
     * The single animation whose end completes the running transition; onAnimationEnd matches it
     * by identity and ignores all others.
     */
    public Animation pendingAnimation;
    public SharedPreferences prefs;
    public GestureDetector gestureDetector;
    /**
     * The two layouts take turns: one keeps the outgoing page while the other gets the new cards,
     * chosen through listSwapped.
     */
    public LinearLayout listLayout1;
    public LinearLayout listLayout2;
    /**
     * Shown in onAnimationEnd once more than one page exists, hidden by renderPage when one page
     * remains.
     */
    public LinearLayout navLayout;
    public MyScrollView listScroll;
    public TextView currentCounter;
    public TextView maxCounter;
    /**
     * Enabled states are set by renderPage from the current page, and navigate refuses a disabled
     * one.
     */
    public MyImageButton[] navButtons;
    /**
     * Card chosen for addWidgetCard, set by onClick or by onDown from touchedView; onClick clears
     * it on the click that follows a gesture tap.
     */
    public View clickedView;
    /**
     * View that owns the current touch, set on DOWN or a first MOVE and cleared on UP or CANCEL in
     * onTouch.
     */
    public View touchedView;
    public int widgetId;
    public int workNum;
    public int workCount;
    public int totalCount;
    /**
     * Index of the first card on the shown page, moved by navigate and reset to the last page's
     * start by a type 4 render.
     */
    public int offset;
    public int pageCount;
    /**
     * Cards per page, measured in the post from onCreate; it also sizes pageViews and the query
     * limit.
     */
    public int pageSize;
    /**
     * Space in pixels from R.dimen.margin_activity, used for card sizing and for pageSize.
     */
    public int margin;
    public int cardWidth;
    /**
     * Set only just before the widget row is inserted.
     */
    public String selectedCardId;
    public boolean isLandscape;
    /**
     * True while the window ignores touch; only setInTransition writes it.
     */
    public boolean inTransition;
    /**
     * Set by btnFloat so onResume releases the lock after the picker returns.
     */
    public boolean returningFromWork;
    /**
     * When true, onResume starts a fresh copy of this screen and finish ends only this instance.
     */
    public boolean restartOnResume;
    /**
     * Flipped by page moves; it decides which layout is old and which receives the next page.
     */
    public boolean listSwapped;
    /**
     * Read once in onCreate and passed to setButtonAlpha.
     */
    public boolean lightMode;
    /**
     * Cards of the shown page by slot, length pageSize; null slots hold no card.
     */
    public View[] pageViews;

    /**
     * Launcher used to start {@link WidgetWorkPickerActivity}.
     *
     * @see #btnFloat(View)
     */
    public ActivityResultLauncher<Intent> workLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultDispatcher(this, DEFAULT_FLAG));

    @Override
    public void onAnimationEnd(Animation animation) {
        // Each card gets its own animation, but only the one stored in pendingAnimation ends the
        // transition and unlocks touch.
        if (animation == pendingAnimation) {
            pendingAnimation = null;
            // renderPage has already flipped listSwapped, so this picks the layout that still
            // holds the previous page's cards.
            LinearLayout oldLayout = listSwapped ? listLayout2 : listLayout1;
            // The old cards have finished their exit animations, so the layout is emptied now;
            // pageViews already points at the new cards.
            oldLayout.removeAllViews();
            // The nav bar appears the first time more than one page exists; renderPage hides it
            // again when only one page is left.
            if (pageCount > 1 && !navLayout.isShown()) {
                TextView maxCount = findViewById(R.id.tv_counter_hide);
                // tv_counter_hide is given the page count again before the bar is shown.
                maxCount.setText(String.valueOf(pageCount));
                navLayout.setVisibility(View.VISIBLE);
                Animation navAnimation = AnimationUtils.loadAnimation(
                        this, R.anim.nav_in);
                navLayout.startAnimation(navAnimation);
            }
            // For a render, this and the empty-page branch are where the lock taken by navigate or
            // onCreate is released.
            setInTransition(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Ignore.
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Ignore.
    }

    // Renders a page of the list, uses list transition animations.
    public final void renderPage(int type) {

        // nextEnabled enables Next and Last, backEnabled enables First and Back; with a single page both stay false.
        boolean nextEnabled = false;
        boolean backEnabled = false;
        int currentPage = 1;
        // With a single page the counters show 1 of 1 and every nav button stays disabled; offset
        // is left as it is.
        if (totalCount <= pageSize) {
            pageCount = 1;
        } else {
            // Rounds up. For example, 25 cards at 10 per page give 2 + 1 = 3 pages, and 30 cards
            // give exactly 3.
            pageCount = totalCount / pageSize + (totalCount % pageSize != 0 ? 1 : 0);
            // Starts from the last page, which type 4 keeps; other types replace it from offset
            // below.
            currentPage = pageCount;
            if (type != 4) {
                // Page number from offset. For example, offset 20 with 10 per page is page 3. Type
                // 4 always shows the last page.
                currentPage = offset / pageSize + 1;
            }

            if (type == 4) {
                ((TextView) findViewById(R.id.tv_counter_hide)).setText(String.valueOf(pageCount));
                // For type 4 the offset moves to the start of the last page, e.g. (3 - 1) * 10 =
                // 20.
                offset = (pageCount - 1) * pageSize;
            }

            // Page 1 only allows forward moves, the last page only backward ones, and a middle
            // page both.
            if (currentPage == 1) {
                nextEnabled = true;
            } else if (currentPage == pageCount) {
                backEnabled = true;
            } else {
                nextEnabled = true;
                backEnabled = true;
            }
        }
        // Indexes follow navButtons: 0 First, 1 Back, 2 Next, 3 Last.
        navButtons[0].setEnabled(backEnabled);
        navButtons[1].setEnabled(backEnabled);
        navButtons[2].setEnabled(nextEnabled);
        navButtons[3].setEnabled(nextEnabled);
        for (MyImageButton navButton : navButtons) {
            // Enabled state is shown through alpha, using lightMode read in onCreate.
            setButtonAlpha(navButton, navButton.isEnabled(), lightMode);
        }
        maxCounter.setText(String.valueOf(pageCount));
        currentCounter.setText(String.valueOf(currentPage));
        if (pageCount == 1 && navLayout.isShown()) {
            navLayout.setVisibility(View.INVISIBLE);
        }
        // Only the First, Back, Next and Last moves alternate the two list layouts. Types 0, 4 and
        // 5 fill the same layout again.
        if (type == 3 || type == 2) {
            listSwapped = !listSwapped;
        }
        (listSwapped ? listLayout2 : listLayout1).setVisibility(View.VISIBLE);
        // This layout receives the new page. The one made visible above keeps the old cards until
        // onAnimationEnd clears them.
        LinearLayout newLayout = listSwapped ? listLayout1 : listLayout2;
        // For types 0, 4 and 5 this is the layout that held the current cards, so they are removed
        // here without an exit animation.
        newLayout.removeAllViews();
        final String[] list;
        SQLiteDatabase db;
        String cidColumn;
        String selection;
        String[] selectionArgs;
        String limit;
        if (workNum > -1) { // With selected work:
            // A new helper and database are opened for each render and closed once the cursor is
            // done.
            db = new BookDbHelper(getApplicationContext())
                    .getReadableDatabase();
            cidColumn = "cid";
            String[] columns = new String[]{cidColumn};
            // Store all the card numbers of the same book number.
            selection = "flag IS NULL AND book_num = ?";
            selectionArgs = new String[]{Integer.toString(workNum)};
            StringBuilder bookCards = new StringBuilder();
            final StringBuilder sortAndLimit = new StringBuilder();
            // SQLite reads "offset,count". For example, "20,10" skips 20 rows and returns the next
            // 10.
            sortAndLimit.append(offset).append(",").append(pageSize);
            limit = sortAndLimit.toString();
            // try-with-resources closes the cursor before db.close runs.
            try (final Cursor c = db.query(
                    "book",
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "_id ASC", // Sort order.
                    limit)) {
                final int cIndex = c.getColumnIndex(cidColumn);
                while (c.moveToNext()) {
                    // Leaves a trailing comma, which split drops; no rows gives an empty string.
                    bookCards.append(c.getString(cIndex)).append(",");
                }
            }
            db.close();
            // split on an empty string yields a single empty element, which the empty check below
            // catches through list[0].
            list = bookCards.toString().split(",");
        } else { // All:
            // The member id page is split on commas the same way as the book result.
            list = getMemberIdPage(
                    pageSize, offset, false).split(",");
        }

        // If the list is empty:
        if (list.length == 0 || list[0].length() == 0) {
            View emptyMember = getLayoutInflater().inflate(
                    R.layout.unit_list_empty,
                    newLayout,
                    false
            );
            TextView textView = emptyMember.findViewById(R.id.message);
            textView.setText(R.string.widget_list_text3);
            applyTextStyle(textView, 0);
            newLayout.addView(emptyMember);
            // No card animation is started on this branch, so the lock is released directly.
            setInTransition(false);
        } else { // Display cards:
            // i is the card's slot on the page and indexes pageViews and the stagger delays.
            int i = 0;
            for (String cId : list) {
                View newView = getLayoutInflater().inflate(
                        R.layout.list_card,
                        newLayout,
                        false
                );
                boolean deleted = false;
                String name = getMemberName(cId);
                // Deleted members keep their name behind this prefix; it is removed and a
                // bracketed title is put in front.
                if (name.startsWith("del：")) {
                    deleted = true;
                    name = name.replace("del：", "");
                    name = "[ " + getString(R.string.main2_title3) + " ] " + name;
                }
                // Search for the same item.
                boolean checked = workNum > -1 && hasBookEntry(cId, workNum);
                // ---------------------------------------------------
                // Data insertion
                // ---------------------------------------------------
                TextView tv_cId = newView.findViewById(R.id.cId);
                tv_cId.setText(cId);
                TextView tv_name = newView.findViewById(R.id.name);
                tv_name.setText(name);
                TextView tv_date = newView.findViewById(R.id.date);
                // The text from getMemberLastUpdate is shown as the date line.
                tv_date.setText(getMemberLastUpdate(cId));
                applyTextStyle(tv_date, 1);
                applyTextStyle(tv_name, 0);
                // Markers are tinted only for cards that belong to the selected work and are not
                // deleted.
                if (checked && !deleted) {
                    FrameLayout marker1 = newView.findViewById(R.id.marker1);
                    FrameLayout marker2 = newView.findViewById(R.id.marker2);
                    // Both markers get the tint returned by getBookSet1 for this work and card.
                    setLayoutTint(getBookSet1(workNum, cId), marker1);
                    setLayoutTint(getBookSet1(workNum, cId), marker2);
                }
                // ---------------------------------------------------

                // Make the card clickable and set its size.
                if (i < pageSize) {
                    newView.setOnClickListener(this);
                    newView.setOnTouchListener(this);
                }
                // cardWidth is the screen width minus a margin on each side, set in onCreate.
                newView.setMinimumWidth(cardWidth);
                // Name and date get the card width less a margin on each side, e.g. 1016 - 64 =
                // 952 px with a 32 px margin.
                tv_name.setMaxWidth(cardWidth - (margin * 2));
                tv_date.setWidth(cardWidth - (margin * 2));
                // Add an element to the layout.
                newLayout.addView(newView);
                // Executes animation, unless restoring:
                if (type != 5) {
                    int enterAnim = R.anim.list_next_in;
                    if (isLandscape) {
                        enterAnim = R.anim.list_next_in_land; // Landscape
                    }
                    int animationTime = 0;
                    if (type == 0) { // Initialization
                        // Cards enter one after another, 100 ms apart. For example, card 2 starts
                        // at 950 ms on the first render, or at 300 ms on a page change.
                        animationTime = 750 + (i * 100);
                    } else if (type == 3 || type == 2) { // Transition
                        animationTime = (i * 100) + 100;
                        if (type == 3) { // First, Back
                            enterAnim = R.anim.list_back_in;
                            if (isLandscape) {
                                enterAnim = R.anim.list_back_in_land;
                            }
                        }
                    } else if (type == 4) { // Last page
                        animationTime = 750;
                        // On the last-page render only the final card slides in; the others use
                        // the retention animation.
                        if (i == list.length - 1) {
                            if (isLandscape)
                                enterAnim = R.anim.list_next_in_land;
                            else
                                enterAnim = R.anim.list_next_in;
                        } else {
                            enterAnim = R.anim.retention; // Retain
                        }
                    }

                    Animation animationIn = AnimationUtils.loadAnimation(this, enterAnim);
                    // The delay staggers cards so they enter one after another.
                    animationIn.setStartOffset(animationTime);

                    // Animation for removing elements from the old page:
                    if (type == 2 || type == 3) {
                        int exitAnim = R.anim.list_next_out;
                        if (isLandscape) {
                            exitAnim = R.anim.list_next_out_land; // Landscape
                        }
                        if (type == 3) { // First, Back
                            exitAnim = R.anim.list_back_out;
                            if (isLandscape)
                                exitAnim = R.anim.list_back_out_land;
                        }
                        Animation animationOut = AnimationUtils.loadAnimation(this, exitAnim);
                        // Old cards leave 100 ms apart starting at once, e.g. the third at 200 ms.
                        animationOut.setStartOffset(i * 100L);
                        // pageViews[i] is the card that sat at index i on the old page; it is null
                        // if the old page was shorter.
                        if (pageViews[i] != null) {
                            pageViews[i].startAnimation(animationOut);
                        }
                    }
                    // To call the {@code onAnimationEnd} function.
                    // Finally, add to the Animation listener:
                    if ((type == 3 || type == 0 || type == 4) && i == list.length - 1
                            || type == 2 && i == list.length - 1 && list.length == pageSize) {
                        animationIn.setAnimationListener(this);
                        pendingAnimation = animationIn;
                    }
                    newView.startAnimation(animationIn);
                    // Delete remaining items on the old page that are not added to the new page:
                    if (type == 2 && i == list.length - 1 && list.length != pageSize) {
                        // Slots i + 1 to pageSize - 1 are walked, e.g. j = 4 to 9 for a 4-card
                        // page of 10, each 100 ms later than the one before.
                        for (int j = i + 1; j < pageSize; j++) {
                            int animTime = j * 100;

                            int exitAnim = R.anim.list_next_out;
                            if (isLandscape) {
                                exitAnim = R.anim.list_next_out_land; // Landscape
                            }
                            Animation animationOut = AnimationUtils.loadAnimation(this, exitAnim);
                            animationOut.setStartOffset(animTime);
                            // Reset the animation listener when
                            // the last item of the old page is retrieved.
                            if (j == pageSize - 1) {
                                animationOut.setAnimationListener(this);
                                pendingAnimation = animationOut;
                            }
                            pageViews[j].startAnimation(animationOut); // Set the animation.
                            // The slot is cleared so later page changes and onTouch no longer
                            // treat the removed card as shown.
                            pageViews[j] = null; // Clear card data.

                        }
                    }
                }
                // Recorded so the next page change can animate this card out and onTouch can pass
                // its gestures on.
                pageViews[i] = newView;
                i++;
            }
            View focusedView = this.getCurrentFocus();
            // Old cards are about to be removed, so focus held by the scroll view moves to the
            // first new card.
            if (focusedView != null && focusedView == this.listScroll) {
                newLayout.getChildAt(0).requestFocus();
            }
        }
    }

    /**
     * Called when the float button is clicked.
     *
     * @param view The float button that was clicked.
     */
    public void btnFloat(View view) {
        // Touch stays locked until onResume sees returningFromWork, after the launched screen
        // closes.
        if (!inTransition) {
            setInTransition(true);
            returningFromWork = true;
            Intent workData = new Intent(this, WidgetWorkPickerActivity.class);
            // The picker gets the work count that was passed to this screen.
            workData.putExtra("workCount", workCount);
            // Post data to {@link WidgetWorkPickerActivity} by intent.
            workLauncher.launch(workData);
            overridePendingTransition(
                    R.anim.activity_enter, R.anim.activity_exit
            );
        }
    }

    /**
     * Adds a widget card and terminates the current Activity.
     */
    public final void addWidgetCard() {
        // clickedView is set by onClick or onDown.
        if (!inTransition && clickedView != null) {
            // clickedView is a card built from list_card; a view without a cId child stops here.
            TextView cIdView = clickedView.findViewById(R.id.cId);
            if (cIdView == null) {
                return;
            }
            String cId = cIdView.getText().toString(); // ID of the clicked item
            if (cId.length() == 0) {
                return;
            }
            // The previous toast is cancelled so repeated taps don't stack messages.
            if (toast != null) {
                toast.cancel();
            }

            int message;
            // A card already on a widget, or one for which hasMoreImages is false, only gets a
            // toast.
            if (hasWidget(cId)) {
                message = R.string.widget_list_text2;
            } else if (hasMoreImages(0, cId, 0)) {
                // When the images exist:

                // 1.The view is locked from touch input:
                setInTransition(true);

                // 2.Add card setting:
                selectedCardId = cId;
                SQLiteDatabase db = new WidgetDbHelper(getApplicationContext())
                        .getWritableDatabase();
                // Register in the database:
                try {
                    ContentValues cv = new ContentValues();
                    // widgetId is stored as text in the "wid" column.
                    cv.put("wid", String.valueOf(widgetId));
                    cv.put("cid", selectedCardId);
                    cv.put("name", getMemberName(selectedCardId));
                    // The "book" column gets workNum, -1 when all members were listed.
                    cv.put("book", workNum);
                    db.insert("widget", "null", cv);
                } finally {
                    db.close();
                }

                // 3.Issue a broadcast to update the widget:
                Intent update = new Intent(this, CharacterWidgetProvider.class);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The update broadcast targets only this activity's widget id.
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                sendBroadcast(update);

                // 4.Exit the app:
                finish(); // Terminate the activity.
                // Returns before the toast code, so a successful add shows no message.
                return;
            } else {
                message = R.string.widget_list_text1;
            }
            // If adding card conditions are not met:
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A touch that went through onDown and onSingleTapUp has already set clickedView, so the
        // click that follows only clears it instead of adding the card twice.
        if (clickedView == null) {
            clickedView = view; // Define which view is currently clicked.
            addWidgetCard(); // Execute adding a card.
        } else {
            clickedView = null; // Releasing it prevents double-clicking.
        }
    }

    /**
     * The onCreate method of the activity. Initializes the necessary
     * variables and UI elements for display.
     *
     * @param savedInstanceState The Bundle object that contains the activity's
     *                           previously saved state.  Value may be null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lock taken right after super.onCreate lasts until the first render finishes:
        // onAnimationEnd for the last card's entry, or at once for an empty list.
        super.onCreate(savedInstanceState);

        // Disable touch input while transitioning between activities:
        setInTransition(true);
        // Check device orientation:
        isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // ---------------------------------------------------------
        prefs = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        // ---------------------------------------------------------
        setContentView(R.layout.layout_widget_list);
        // ---------------------------------------------------------
        final Intent intent = getIntent();
        // wId defaults to 0 when missing; the value is written to the widget table and used as the
        // broadcast target.
        widgetId = intent.getIntExtra("wId", 0);
        // workCount is only passed on, to the work picker and on restart.
        workCount = intent.getIntExtra("workCount", 0);
        // -1 means no work is selected and every member is listed.
        workNum = intent.getIntExtra("workNum", -1);
        // ---------------------------------------------------------
        loadColors(workNum);
        // ---------------------------------------------------------
        listLayout1 = findViewById(R.id.layout_list1);
        listLayout2 = findViewById(R.id.layout_list2);
        navLayout = findViewById(R.id.layout_nav);
        listScroll = findViewById(R.id.scroll_list);
        // ---------------------------------------------------------
        currentCounter = findViewById(R.id.tv_counter_current);
        maxCounter = findViewById(R.id.tv_counter_max);
        final MyImageButton firstButton = findViewById(R.id.btn_first);
        final MyImageButton backButton = findViewById(R.id.btn_back);
        final MyImageButton nextButton = findViewById(R.id.btn_next);
        final MyImageButton lastButton = findViewById(R.id.btn_last);
        final MyImageButton floatButton = findViewById(R.id.btn_float);
        // ---------------------------------------------------------
        navButtons = new MyImageButton[]{firstButton, backButton, nextButton, lastButton};
        for (MyImageButton button : navButtons) {
            // Blocked touches are consumed in onTouch, so a nav button's click never fires while
            // another view is held or a transition runs.
            button.setOnTouchListener(this);
        }
        floatButton.setOnTouchListener(this);
        listScroll.setOnTouchListener(this);
        // ---------------------------------------------------------
        String title = getString(R.string.widget_list_title1);
        // workNum is used as an index into both arrays, so it must be within their length.
        if (workNum != -1) {
            final String[] workPrefNames = getResources()
                    .getStringArray(R.array.work_pref_names);
            final String[] defaultTitles = getResources()
                    .getStringArray(R.array.work_titles);
            // A title saved in preferences for this work takes precedence over the default title.
            title = prefs.getString(
                    workPrefNames[workNum],
                    defaultTitles[workNum]
            );
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        // ---------------------------------------------------------
        // Apply the app theme and colors:
        setViewBackground(theme, findViewById(R.id.layout_wrap), 0);
        // ---------------------------------------------------------
        for (MyImageButton navButton : navButtons) {
            applyImageTint(navButton);
        }
        applyTextStyle(currentCounter, 0);
        applyTextStyle(findViewById(R.id.tv_counter_slash), 0);
        applyTextStyle(maxCounter, 0);
        // ---------------------------------------------------------
        totalCount = workNum > -1
                ? countBooks(workNum) : countMembers(9);
        // This activity is the gesture listener; only events on cards are fed to it from onTouch.
        gestureDetector = new GestureDetector(this, this);
        margin = (int) getResources().getDimension(R.dimen.margin_activity);
        // For example, a value of 1080 from getScreenDimension with a 32 px margin gives cards
        // 1016 px wide.
        cardWidth = getScreenDimension(false) - margin * 2;
        lightMode = isLightMode();
        // Render page 1, sized like the sibling lists: the list height over the first item's height.
        listLayout1.post(() -> {
            // Integer division gives whole cards. For example, a 1600 px scroll view, 32 px margin
            // and 168 px first child give 1568 / 200 = 7. listLayout1 must already hold a child
            // here, since its height is read.
            pageSize = (listScroll.getHeight() - margin) / (listLayout1.getChildAt(0).getHeight() + margin);
            pageViews = new View[pageSize];
            // listSwapped is false, so this first render fills listLayout2 while listLayout1 stays
            // visible; onAnimationEnd then empties listLayout1, including the child that was
            // measured.
            renderPage(0);
        });
    }

    /**
     * Called when the user touches down on the screen.
     *
     * @param motionEvent The down motion event.
     * @return {@code true} to consume the event.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // onTouch sets touchedView before handing the event to the gesture detector, so the card
        // under the finger is known here.
        clickedView = touchedView; // Remember the touched card.
        return true;
    }

    /**
     * Called after the user's finger flicks along the
     * screen directly after the user lifts their finger.
     *
     * @param motionEvent1 The first down motion event that started the fling.
     * @param motionEvent2 The move motion event that triggered the current onFling.
     * @param velocityX    The velocity on the finger in pixels/second along the x axis.
     * @param velocityY    The velocity on the finger in pixels/second along the y axis.
     * @return {@code true} because the gesture has been reacted to and consumed.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        MyImageButton navigationButton;
        // Flings slower than 1000 px/s either way are consumed without navigating.
        if (velocityX < -1000) { // Fling to the left
            // A left fling goes to the next page, a right fling to the previous one.
            navigationButton = navButtons[2];
        } else if (velocityX > 1000) { // Fling to the right
            navigationButton = navButtons[1];
        } else {
            return true;
        }
        // navigate ignores the fling if the target button is disabled or a transition is running.
        navigate(navigationButton);
        return true;
    }

    /**
     * Detects keyboard input on PC.
     *
     * @param keyCode The value of the pressed key.
     * @param event   Keyboard event object.
     * @return The result of the superclass handler.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        MyImageButton navigationButton;
        // A goes back and Ctrl+A goes to the first page. D goes forward and Ctrl+D goes to the
        // last page. navigate ignores disabled buttons.
        if (keyCode == KeyEvent.KEYCODE_A) {
            navigationButton = event.isCtrlPressed() ? navButtons[0] : navButtons[1]; // back
            navigate(navigationButton);
        } else if (keyCode == KeyEvent.KEYCODE_D) {
            navigationButton = event.isCtrlPressed() ? navButtons[3] : navButtons[2]; // next
            navigate(navigationButton);
        }
        // The key is always passed on, handled or not.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The onLongPress method.
     *
     * @param motionEvent MotionEvent object.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // Ignore.
    }

    /**
     * The onScroll method.
     *
     * @param motionEvent1 MotionEvent object.
     * @param motionEvent2 Another MotionEvent object, indicating the
     *                     position in which the event occurred.
     * @param distanceX    Delta movement along the x-axis, in pixels.
     * @param distanceY    Delta movement along the y-axis, in pixels.
     * @return Does not consume the {@code onScroll} event, returns false.
     */
    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        // Ignore.
        return false;
    }

    /**
     * The onShowPress method.
     *
     * @param motionEvent MotionEvent object.
     */
    @Override
    public void onShowPress(MotionEvent motionEvent) {
        // Ignore.
    }

    /**
     * The onSingleTapUp method.
     *
     * @param motionEvent MotionEvent object.
     * @return Does not consume the {@code onSingleTapUp} event, returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Tapping a card adds it the same way a click does.
        addWidgetCard();
        return false;
    }

    /**
     * The onResume method of the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Relaunches with the same three extras. finish then takes the plain path because
        // restartOnResume is set.
        if (restartOnResume) {
            Intent intent = new Intent(this, WidgetListActivity.class);
            intent.putExtra("wId", widgetId);
            intent.putExtra("workCount", workCount);
            intent.putExtra("workNum", workNum);
            startActivity(intent);
            finish();
        } else {
            // Touch is unlocked only if btnFloat locked it; otherwise the lock state is left
            // alone.
            if (returningFromWork) {
                returningFromWork = false;
                setInTransition(false);
            }
        }
    }

    /**
     * Called when a touch event is dispatched to a view.
     *
     * @param view  The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about the event.
     * @return {@code true} if the listener has consumed the
     * event, {@code false} otherwise.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Prohibit track gestures from being recognized when the animation is playing:
        if ((touchedView == null || touchedView == view) && !inTransition) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchedView = view; // Specify the touched element.
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchedView == null) {
                    touchedView = view; // Specify the touched element.
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && touchedView != null) {
                touchedView = null; // Freeing touched element.
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && touchedView != null) {
                touchedView = null; // Freeing touched element.
            }
            // Detect track gestures only when the touchable UI's are touched:
            for (View pageView : pageViews) {
                // Only views recorded in pageViews, the current cards, reach the gesture detector;
                // nav buttons and the scroll view do not.
                if (view == pageView) {
                    // Detect touch gestures:
                    gestureDetector.onTouchEvent(event);
                }
            }
        } else {
            return true; // Consume the event.
        }
        // Returning false lets the view run its own handling, so a card's click still reaches
        // onClick.
        return false; // Do not consume the event.
    }

    /**
     * Navigates between pages.
     *
     * @param button The button that was pressed.
     */
    public final void navigate(final View button) {
        if (!inTransition) {
            for (ImageButton navButton : navButtons) {
                // A disabled button returns before the lock is taken.
                if (navButton == button && !navButton.isEnabled()) {
                    return;
                }
            }
            setInTransition(true);
            if (button == navButtons[0]) { // First
                offset = 0;
            } else if (button == navButtons[1]) { // Back
                // Back and Next move by one page, e.g. offset 20 becomes 10 or 30 with 10 per
                // page.
                offset -= pageSize;
            } else if (button == navButtons[2]) { // Next
                offset += pageSize;
            } else if (button == navButtons[3]) { // Last
                // Start of the last page. For example, 25 cards at 10 per page give (2 - 0) * 10 =
                // 20, and 30 cards give (3 - 1) * 10 = 20.
                offset = (totalCount / pageSize
                        - (totalCount % pageSize == 0 ? 1 : 0)) * pageSize;
            } else {
                return;
            }
            // Next and Last use the forward animation, First and Back the backward one.
            if (button == navButtons[2] || button == navButtons[3]) { // Next, Last
                renderPage(2);
            } else { // First, Back
                renderPage(3);
            }
        }
    }

    /**
     * Sets transition state.
     *
     * @param lock True to lock the window, false otherwise.
     */
    public final void setInTransition(boolean lock) {
        final Window window = getWindow();
        if (lock) {
            // The window ignores touches while locked. inTransition also gates navigate, onTouch,
            // btnFloat and addWidgetCard, which covers key input too.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        // The field follows the flag change, so both agree once this returns.
        inTransition = lock;
    }

    /**
     * The back button of the navigation bar.
     *
     * @param view The button that was pressed.
     */
    public void btnBack(View view) {
        // Each of the four handlers passes its view straight on; navigate decides the move by
        // comparing the view with navButtons, not by which handler ran.
        navigate(view);
    }

    /**
     * The first button of the navigation bar.
     *
     * @param view The button that was pressed.
     */
    public void btnFirst(View view) {
        navigate(view);
    }

    /**
     * The last button of the navigation bar.
     *
     * @param view The button that was pressed.
     */
    public void btnLast(View view) {
        navigate(view);
    }

    /**
     * The next button of the navigation bar.
     *
     * @param view The button that was pressed.
     */
    public void btnNext(View view) {
        navigate(view);
    }

    /**
     * Finish the activity.
     */
    @Override
    public void finish() {
        // A normal exit also removes the task. When restarting, only this instance finishes, so
        // the copy started in onResume stays.
        if (!restartOnResume) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }
}
