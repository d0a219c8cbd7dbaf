/*
 * Displays one character's stored fields split over three swipeable tabs, plus a slide-up menu and
 * action buttons that open other screens. onCreate checks the stored column settings and the
 * intent extras. When it gives up, it leaves redirected set, so onResume finishes the instance
 * without touching any views. Otherwise it builds the name header, the menu items and a ViewPager2
 * whose adapter rebuilds each tab's rows from member data, labels, visibility flags and
 * extra-column placement. The touch, key and animation callbacks share touchedView, inputLocked
 * and pendingMenuIndex, so a menu choice is acted on only after the close animation ends, and
 * child screens unlock input when onResume runs on return.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Arrays;

import app.character.BottomPageListener;
import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import app.character.HeightTask;
/**
 * Shows one character across three pager tabs and hosts a slide-up menu. Input is gated two ways:
 * setBusy blocks window touches while an animation or a child screen is pending, and touchedView
 * lets only one view own a touch gesture at a time.
 */
public class CharacterReadActivity extends CharacterActivity implements View.OnScrollChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener, Animation.AnimationListener {

    /**
     * Stays hidden until onEnterAnimationComplete starts the content animation, or until onResume
     * reveals it when entryAnimationDone is already set.
     */
    public ViewPager2 viewPager;
    /**
     * Holds a ReadPagerAdapter, which always reports three pages, one per entry of arrayIds.
     */
    public RecyclerView.Adapter<ReadPagerAdapter.ReadViewHolder> pagerAdapter;

    /**
     * onTouch feeds it events from menu items and page scrolls, and from the name scroll for long
     * presses. Its only callback with an effect is onLongPress.
     */
    public GestureDetector gestureDetector;

    /**
     * Holds one inflated item per entry of menuTitles, in the same order, so a child's position
     * matches the switch index in onAnimationEnd.
     */
    public LinearLayout menuList;
    /**
     * Whether it is shown is the "menu is open" test used by onBackPressed, onKeyDown,
     * handleLongPress and btnMenuItem.
     */
    public MyScrollView menuScroll;

    /**
     * On ACTION_DOWN this view stops its parent from intercepting the touch, and it releases that
     * on ACTION_UP.
     */
    public MyFrameLayout upperSpace;

    /**
     * btnMenuItem maps a tapped item back to its index by text. If two titles had equal text,
     * indexOf would return the first one.
     */
    public String[] menuTitles;
    /**
     * onAnimationEnd tells these two apart by identity, and each is nulled once its end has been
     * handled.
     */
    public Animation menuInAnimation, menuOutAnimation;
    /**
     * Gets focus whenever the menu opens, so the D-pad starts from the top item.
     */
    public View menuFirstItem;

    /**
     * The order is float, image or linked work, then search. onEnterAnimationComplete relies on
     * indexes 0 and 1, and all three are hidden for cemetery characters.
     */
    public MyImageButton[] actionButtons;

    /**
     * When redirected is set, onResume only finishes and no layout is built. navigatingAway makes
     * onResume relaunch this screen on return and finish the old one. awaitingReturn makes
     * onResume unlock input on return.
     */
    public boolean logAll, showHidden, graveyard, menuAtBottom,  awaitingReturn, noHome, redirected, navigatingAway, isCemetery, entryAnimationDone, inputLocked;
    /**
     * -1 means "none" for workNumber, widgetId and pendingMenuIndex. tabIndex is kept in 0 to 2 by
     * onKeyDown. In onTouch, a menu release exactly at scrollThreshold takes neither adjustment
     * branch.
     */
    public int workNumber, widgetId, tabIndex, pendingMenuIndex, scrollThreshold;
    /**
     * Taken from the "cId" extra, or resolved from the "name" extra for widget taps, and then
     * passed to every child screen.
     */
    public String characterId;
    /**
     * The view that owns the current gesture, or null when none does. The R key also sets it to
     * nameScroll to imitate a long press on the name.
     */
    public View touchedView;

    /**
     * Passed to the HeightTask that onCreate posts.
     */
    public static final int ZERO_INDEX = 0;
    /**
     * Indexed by pager position, so tab 0 uses base, tab 1 relationShip and tab 2 other.
     */
    public final int[] arrayIds = new int[]{R.array.base, R.array.relationShip, R.array.other};
    /**
     * Preference keys for the per-tab visibility lists, parallel to configValues.
     */
    public final String[] configKeys = {"config1", "config2", "config3"};
    /**
     * Preference keys for custom labels that replace tab 2's labels at indexes 11 to 13.
     */
    public final String[] otherKeys = {"other1", "other2", "other3"};
    /**
     * Filled in onCreate, with R.string.trues as the default when a key is not stored.
     */
    public final String[] configValues = {"", "", ""};
    /**
     * An entry left as "" keeps the built-in label at that index.
     */
    public final String[] otherValues = {"", "", ""};

    /**
     * One stored label per extra column, in extra-column order.
     */
    public String[] premiumValues;
    /**
     * Exactly five entries once onCreate has filled it, each naming the tab where one group of
     * three extra columns is shown.
     */
    public ArrayList<Integer> settingIndexes;

    /**
     * The name header. It accepts long presses and is enabled only while the pager is not
     * mid-swipe.
     */
    public MyHorizontalScrollView nameScroll;

    /**
     * Results of the screens started through this launcher go to ActivityResultDispatcher's
     * default branch; onResume unlocks input on return (awaitingReturn).
     */
    public ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 12));

    /**
     * Reads the preferences and extras first and may stop before inflating anything. Input stays
     * locked until the entry animation ends or onResume unlocks it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 最上位の画面になったら動かせるようになる
        setBusy(true);

        SharedPreferences pref = getSharedPreferences("CHARACTER_PREF", MODE_PRIVATE);
        // This is only the starting theme. A cemetery character forces 0, and a given work number
        // replaces it with the work's theme.
        theme = pref.getInt("themeColor", 0);
        logAll = pref.getBoolean("logAll", false);
        // When true, rows with an empty value are still shown, with a dimmed title.
        showHidden = pref.getBoolean("visible", true);
        // When true, and the character is not in the cemetery, the menu gains a fourth item that
        // opens EditActivity for deletion.
        graveyard = pref.getBoolean("graveyard", false);

        // 項目・順情報の有効性を確認
        for (int i = 0; i < 3; i++) {
            // Each config value is a comma list with one true/false per built-in column of that
            // tab. A list shorter than columnCounts[i] is removed from prefs and this launch is
            // abandoned; onResume then finishes it.
            configValues[i] = pref.getString(configKeys[i], getString(R.string.trues));
            // For example, if columnCounts[i] is 10 and the stored list has 9 entries, the key is
            // removed, so a later launch reads the default. The break leaves the values of later
            // tabs unread, which does no harm because redirected skips all view building.
            if (configValues[i].split(",").length < columnCounts[i]) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(configKeys[i]);
                editor.apply();
                redirected = true;
                break;
            }
        }

        if (!redirected) {
            // Read before the tabs are built, since onBindViewHolder applies them to tab 2's
            // labels.
            for (int i = 0; i < otherKeys.length; i++) otherValues[i] = pref.getString(otherKeys[i], "");

            premiumValues = getResources().getStringArray(R.array.premium);
            // premiumValues starts as the list of pref keys and is overwritten in place with the
            // stored label, or "" when none is stored. An empty label hides that extra column.
            for (int i = 0; i < premiumValues.length; i++) premiumValues[i] = pref.getString(premiumValues[i], "");

            // A stored value outside 0 to 2 matches no tab, so that group's columns are never
            // shown.
            settingIndexes = new ArrayList<>();
            // Reads five group settings, each a tab index 0 to 2, so settings_prefs needs at least
            // five entries. Group g covers extra columns 3g to 3g+2 (see onBindViewHolder).
            for (int i = 0; i < 5; i++) {
                String key = getResources().getStringArray(R.array.settings_prefs)[i];
                // Defaults to 0, which places the group on tab 0.
                int value = pref.getInt(key, 0);
                settingIndexes.add(value);
            }

            Intent intent = getIntent();

            // Stays -1 when the extra is absent. With no work, the work theme, the marker tint,
            // the W key and the linked-work button are all skipped.
            workNumber = intent.getIntExtra("workNum", -1);

            // This stays true through the early returns below, so onResume finishes such a launch,
            // for example with no "cId" and no "name" extra, or when the recover prompt is shown.
            // Only reaching the end of this block clears it.
            redirected = true;
            characterId = intent.getStringExtra("cId");
            isCemetery = intent.getBooleanExtra("cemetery", false);
            noHome = intent.getBooleanExtra("noHome", false);
            widgetId = intent.getIntExtra("wId", -1);
            // Used as the first page and passed on to child screens. The default is tab 0.
            tabIndex = intent.getIntExtra("tab", 0);

            // 移動時のアニメーションを省略
            entryAnimationDone = intent.getBooleanExtra("noAnimation", false);
            if (characterId == null) {
                // ウィジェットのタップ
                if (intent.hasExtra("name")) {
                    // The caller's "cId" is absent here, so the id comes only from the name
                    // lookup.
                    characterId = getMemberIdByName(intent.getStringExtra("name"));
                    // Widget taps arrive with a name only. They are marked noHome so finish()
                    // drops the task.
                    noHome = true;
                } else {
                    return;
                }
            }

            // リカバー
            if (widgetId > -1 && showRecoverIfNeeded()) {
                // Clearing widgetId keeps onResume from broadcasting a widget update for this
                // abandoned launch.
                widgetId = -1;
                return;
            }

            if (isCemetery) {
                // Theme 0 is also what the background and the row text colour checks see for
                // cemetery characters.
                theme = 0;
                setTheme(R.style.MyTheme1_Light_Gray);
            } else {
                // The theme is taken from the work only when a work number is given; otherwise the
                // stored themeColor stays.
                if (workNumber > -1) theme = getBookSet2(workNumber, characterId);
                applyTheme(1);
            }
            // リダイレクト不要の場合
            redirected = false;
        }

        // No layout exists for a redirected instance, so onResume's redirected branch reads only
        // fields and never views.
        if (redirected) return;
        /************************************************************************/
        setContentView(R.layout.layout_read);

        // These lookups need R.layout.layout_read set first, and every later step uses them.
        menuList = findViewById(R.id.list_menu);
        menuScroll = findViewById(R.id.scroll_menu);
        nameScroll = findViewById(R.id.scroll_name);
        viewPager = findViewById(R.id.view_pager);
        upperSpace = findViewById(R.id.upper_space);

        TextView nameTextView = findViewById(R.id.tv_name);
        // A hidden copy of the name that keeps the full text, unlike the shown name for cemetery
        // characters.
        TextView nameTextHide = findViewById(R.id.hide_name);

        actionButtons = new MyImageButton[]{findViewById(R.id.btn_float), findViewById(R.id.btn_image_link_work), findViewById(R.id.btn_search)};
        // All three buttons share onTouch, which stops pager swipes while one is pressed and keeps
        // them out of the gesture detector.
        for (MyImageButton btn : this.actionButtons) btn.setOnTouchListener(this);

        // The menu scroll gets both touch and scroll listeners, since a release or a fling back to
        // the top closes the menu.
        menuScroll.setOnTouchListener(this);
        menuScroll.setOnScrollChangeListener(this);
        nameScroll.setOnTouchListener(this);
        upperSpace.setOnTouchListener(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Widget launches, which set noHome, get a different title.
            int title_id = noHome ? R.string.read_title2 : R.string.read_title1;
            actionBar.setElevation(0);
            actionBar.setTitle(title_id);
        }

        String characterName = getMemberName(characterId);
        // Cemetery names drop the "del：" prefix for display, while the hidden view keeps the full
        // name.
        String trimmedName = characterName.replace("del：", "");
        nameTextView.setText(!isCemetery ? characterName : trimmedName);
        nameTextHide.setText(characterName);

        /** 背景の設定 */
        setViewBackground(theme, findViewById(R.id.layout_wrap), 1);

        applyTextStyle(nameTextView, 0);

        // The marker tint needs a work number and is skipped for cemetery characters, whose theme
        // is fixed at 0.
        if (!isCemetery && workNumber > -1) {
            /** 「処理済マーカー」の色を設定 */
            FrameLayout markerLayout = findViewById(R.id.layout_marker);
            loadColors(workNumber);
            setLayoutTint(getBookSet1(workNumber, characterId), markerLayout);
        }

        ArrayList<String> titleList = new ArrayList<>();
        // The first menu title depends on logAll, and the same flag is passed to ScrollingScreen
        // when the item is chosen.
        titleList.add(logAll ? getString(R.string.log_title2) : getString(R.string.log_title1));
        if (!isCemetery) {
            titleList.add(getString(R.string.choice_title1));
            titleList.add(getString(R.string.choice_title2));
            if (graveyard) titleList.add(getString(R.string.edit_title9));
        }

        // The order is log, choice1, choice2, then edit (graveyard only). The position here is the
        // index onAnimationEnd switches on, so reordering changes which screen each item opens. In
        // a cemetery only index 0 exists.
        menuTitles = new String[titleList.size()];
        titleList.toArray(menuTitles);

        for (String menuText : menuTitles) {
            // Inflated against menuList for layout parameters, then the menu_item view is added to
            // the list.
            View layout = getLayoutInflater().inflate(R.layout.list_menu, menuList, false);

            TextView itemName = layout.findViewById(R.id.item_name);
            itemName.setText(menuText);

            applyTextStyle(itemName, 0);

            MyFrameLayout menuItem = layout.findViewById(R.id.menu_item);
            // Menu items share onTouch, so they take part in gesture ownership, and long presses
            // on them reach onLongPress.
            menuItem.setOnTouchListener(this);

            // 右キー時に項目選択を無視
            menuItem.setNextFocusRightId(menuItem.getId());
            menuList.addView(menuItem);
        }

        // There is always a child at 0, because the log title is added in every mode.
        menuFirstItem = menuList.getChildAt(0);
        // Up from the first item stays on it, so focus cannot leave the top of the menu.
        menuFirstItem.setNextFocusUpId(menuFirstItem.getId());

        // -1 means no menu choice is pending when the close animation ends.
        pendingMenuIndex = -1;

        // Cemetery characters get no float, image or search buttons, which matches the cemetery
        // checks in the open methods.
        if (isCemetery) for (MyImageButton button : actionButtons) button.setVisibility(View.GONE);

        /******************************viewPager******************************/
        pagerAdapter = new ReadPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The transformer holds the buttons and the name scroll and enables them only while the
        // page offset is a whole number.
        viewPager.setPageTransformer(new ReadPageTransformer(actionButtons, nameScroll));
        // Keeps the neighbouring page bound, so the transformer has a real page to fade in during
        // a swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.registerOnPageChangeCallback(new BottomPageListener(this));
        // Opens at the requested tab without a scroll animation.
        viewPager.setCurrentItem(tabIndex, false);

        /**********************************************************************/
        // ジェスチャーを有効化
        gestureDetector = new GestureDetector(this, this);

        // スクロール可否よりメニューの高さを先に取得
        menuScroll.post(new HeightTask(this, ZERO_INDEX));
    }

    /**
     * The first-time reveal runs after the window's enter transition instead of in onCreate, so
     * the two animations do not overlap.
     */
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // 初回のみ名前と内容を表示するアニメーションを実行
        if (!entryAnimationDone) {
            entryAnimationDone = true;
            Animation nameAnimation = AnimationUtils.loadAnimation(this, R.anim.name_in);
            nameScroll.startAnimation(nameAnimation);
            nameScroll.setVisibility(View.VISIBLE);

            Animation contentAnimation = AnimationUtils.loadAnimation(this, R.anim.content_in);
            // The content starts 100 ms after the name animation.
            contentAnimation.setStartOffset(100);
            // When this ends, onAnimationEnd takes its else branch and releases the lock taken in
            // onCreate.
            contentAnimation.setAnimationListener(this);
            viewPager.startAnimation(contentAnimation);
            viewPager.setVisibility(View.VISIBLE);

            // Focus is checked after both views become visible.
            View currentFocus = getCurrentFocus();
            // If focus landed on actionButtons[1] during the entry animation, it moves to
            // actionButtons[0].
            if (currentFocus != null && currentFocus == actionButtons[1]) actionButtons[0].requestFocus();
        }
    }

    /**
     * Each bind rebuilds the rows of one tab from scratch: its data, its labels, the visibility
     * list and the extra-column placement.
     */
    public class ReadPagerAdapter extends RecyclerView.Adapter<ReadPagerAdapter.ReadViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull ReadViewHolder holder, int position) {

            LinearLayout container = holder.contentLayout;
            // Holders are reused across positions, so rows from an earlier bind must be removed
            // first.
            container.removeAllViews();

            // Whether the record is deleted comes from the name prefix, separate from the cemetery
            // extra.
            boolean isDeleted = getMemberName(characterId).startsWith("del：");
            // Its length decides the row count. Entries past columnCounts[position] are extra
            // columns.
            String[] memberArray = loadMemberData(position, characterId, isDeleted);
            // getStringArray is called on every bind, and the tab 2 overrides are written into the
            // array it returns.
            String[] labelArray = getResources().getStringArray(arrayIds[position]);

            // On tab 2, labels 11 to 13 are replaced by the user's own labels from otherValues
            // when those are set.
            if (position == 2) {
                // The tab 2 label array must have at least 14 entries for indexes 11 to 13.
                for (int i = 0; i < otherValues.length; i++)
                    if (!otherValues[i].equals("")) labelArray[11 + i] = otherValues[i];
            }

            // 各項目の表示設定を取得
            String[] configArray = configValues[position].split(",");

            // Every row is inflated and filled, but only rows passing the visibility checks are
            // added to the container.
            for (int i = 0; i < memberArray.length; i++) {
                boolean doAdd;
                boolean doVisible;
                // Indexes below columnCounts[position] are built-in columns; the rest map onto
                // premiumValues. For example, with 10 built-in columns, index 12 uses
                // premiumValues[2].
                String name = i < columnCounts[position] ? labelArray[i] : premiumValues[i - columnCounts[position]];

                // A label longer than length_column1 gets the list_read2 layout.
                int layout = name.length() > getResources().getInteger(R.integer.length_column1) ? R.layout.list_read2 : R.layout.list_read1;
                View layoutView = getLayoutInflater().inflate(layout, container, false);
                TextView titleTextView = layoutView.findViewById(R.id.content_title);
                titleTextView.setText(name);

                // The shown title is the label plus the colon resource. The bare label goes to
                // content_title.
                String displayTitle = name + getString(R.string.colon);
                TextView itemTitle = layoutView.findViewById(R.id.display_title);
                itemTitle.setText(displayTitle);
                TextView itemContent = layoutView.findViewById(R.id.content_text);

                String contentText;
                // Only tab 1 reformats its values; other tabs show the stored text as it is.
                if (position == 1) {
                    // relationShip tab values are comma lists, shown one trimmed entry per line,
                    // so "a, b" becomes "a\nb". split drops trailing empty entries.
                    String[] split = memberArray[i].split(",");
                    StringBuilder builder = new StringBuilder();
                    for (int it = 0; it < split.length; it++) {
                        String s = split[it].trim();
                        builder.append(s);
                        if (it != split.length - 1) builder.append("\n");
                    }
                    contentText = builder.toString();

                } else {
                    contentText = memberArray[i];
                }
                itemContent.setText(contentText);

                // Theme value 10 overrides both title and value colours with Green_500.
                if (theme == 10) {
                    itemTitle.setTextColor(getResources().getColor(R.color.Green_500, null));
                    itemContent.setTextColor(getResources().getColor(R.color.Green_500, null));
                }

                // Each row records its column index i as text in column_num.
                String numbers = Integer.toString(i);
                TextView columnNum = layoutView.findViewById(R.id.column_num);
                columnNum.setText(numbers);

                // configArray has at least columnCounts[position] entries, because onCreate drops
                // shorter lists before this screen is built.
                if (i < columnCounts[position]) {
                    doVisible = Boolean.parseBoolean(configArray[i].trim());
                } else {
                    // Extra column k = i - columnCounts[position] needs a stored label and belongs
                    // to group k / 3 (k = 4 uses settingIndexes[1]). It shows only on the tab that
                    // group points to.
                    doAdd = !premiumValues[i - columnCounts[position]].equals("");

                    // 配置先のタブと一致する場合のみ表示する
                    boolean doUse = position == settingIndexes.get((i - columnCounts[position]) / 3);
                    doVisible = doAdd && doUse;
                }

                // A visible row with content is always added. A visible row with an empty value is
                // added, with its title at half alpha, only when showHidden is set.
                if (doVisible) {
                    // 要素を追加する
                    if (memberArray[i].equals("")) {
                        if (showHidden) {
                            itemTitle.setAlpha(0.5f);
                            container.addView(layoutView);
                        }
                    } else {
                        container.addView(layoutView);
                    }
                }
            }
        }

        /**
         * Holds the LinearLayout that onBindViewHolder fills with rows.
         */
        public class ReadViewHolder extends RecyclerView.ViewHolder {
            public final LinearLayout contentLayout;

            public ReadViewHolder(@NonNull View view) {
                super(view);
                contentLayout = view.findViewById(R.id.layout_content);
            }
        }

        @NonNull
        @Override
        public ReadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each page is inflated without attaching, as RecyclerView requires.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewpager2_read, parent, false);

            MyScrollView scroll = view.findViewById(R.id.scroll_content);
            // Page scrolls share the activity's onTouch, so a long press on tab content opens the
            // menu.
            scroll.setOnTouchListener(CharacterReadActivity.this);
            // The page background follows theme, so a page created after theme is set in onCreate
            // matches the rest of the screen.
            setViewBackground(theme, scroll, 1);
            return new ReadViewHolder(view);
        }

        /**
         * The page count is fixed at three.
         */
        @Override
        public int getItemCount() {
            // Fixed at three tabs, matching arrayIds, configKeys and the 0 to 2 wrap in onKeyDown.
            return 3;
        }
    }

    /**
     * Static, so it keeps only the views handed in at construction rather than the activity.
     */
    public static class ReadPageTransformer implements ViewPager2.PageTransformer {

        public final MyHorizontalScrollView nameScroll;
        public final MyImageButton[] buttons;

        public ReadPageTransformer (MyImageButton[] actionButtons, MyHorizontalScrollView scroll) {
            // 初期化時の参照
            buttons = actionButtons;
            nameScroll = scroll;
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            // A page at offset 0 or to the left is drawn normally. A page to the right is held in
            // place under it (the translation cancels the slide, Z is -1) while it fades and
            // shrinks: at 0.5, alpha is 0.5 and scale 0.875; at 1, alpha is 0 and scale 0.75.
            int pageWidth = page.getWidth();
            // A page more than one width off to the left is hidden.
            if (position < -1) {
                page.setAlpha(0);
            } else if (position <= 0) {
                // The fully visible or left-moving page has every transform reset, because pages
                // are reused and may still carry values from a right-side position.
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setTranslationZ(0);
                page.setScaleX(1);
                page.setScaleY(1);
            } else if (position <= 1) {
                // 降順の明度(1~0)を返す
                page.setAlpha(1 - position);
                // Offsetting by -position * width keeps the incoming page fixed while the pager
                // moves it, so it appears from underneath.
                page.setTranslationX(-position * pageWidth);
                page.setTranslationZ(-1f);
                // 拡縮
                float scale = 0.75f + (1 - Math.abs(position)) * 0.25f;
                page.setScaleX(scale);
                page.setScaleY(scale);
            } else {
                page.setAlpha(0);
            }
            // Buttons and the name are enabled only while the offset is a whole number, i.e. not
            // mid-swipe. Each page's call overwrites the one before.
            for (MyImageButton button : buttons) button.setEnabled(position % 1 == 0);
            // A value such as 0.3 disables the name, and 1.0 or 0.0 enables it.
            nameScroll.setEnabled(position % 1 == 0);
        }
    }

    /**************************************************************************************************/
    @Override
    public void onScrollChange(@NonNull View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Acts only when no finger is down, so a fling that reaches the bottom of the menu and
        // then comes back to the top closes it.
        if (touchedView == null) {
            // The first half of the close test: the menu must reach its bottom before a return to
            // the top counts.
            if (!v.canScrollVertically(1) && !menuAtBottom) menuAtBottom = true;
            if (!v.canScrollVertically(-1) && menuAtBottom) {
                setMenuOpen(false);
            }
        }
    }

    /**
     * Returns true to swallow an event while another view owns the gesture or input is locked.
     * Otherwise it returns false, so the view's own handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, @NonNull MotionEvent event) {
        // 関係ない場所を同時に操作しないようにする
        if (touchedView != null && touchedView != view)
            return true;
        // 処理中も無視する
        if (inputLocked)
            return true;

        // DOWN claims ownership, and UP or CANCEL releases it. Every branch below keeps
        // touchedView consistent with that.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // スクロール中・上部での動作
            if (view == upperSpace) view.getParent().requestDisallowInterceptTouchEvent(true);

            // 一部ボタンはスワイプと両立させない
            for (MyImageButton button : actionButtons) if (view == button) viewPager.setUserInputEnabled(false);
            // This view owns the gesture until UP or CANCEL; touches on other views are swallowed
            // in the meantime.
            touchedView = view;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A MOVE with no DOWN seen here still claims ownership.
            if (touchedView == null) touchedView = view;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 有効化
            for (MyImageButton button : actionButtons) if (view == button) viewPager.setUserInputEnabled(true);
            // メニューを離した位置に応じて閉じるか位置を調整する
            if (touchedView == menuScroll) {
                // scrollY is read before closing, since closing leads to a later scroll reset.
                int scrollY = menuScroll.getScrollY();
                // Releasing at the very top closes the menu. touchedView is cleared first because
                // setMenuOpen ignores calls while a view owns the touch.
                if (!menuScroll.canScrollVertically(-1)) {
                    menuAtBottom = false;
                    touchedView = null;
                    setMenuOpen(false);
                    return true;

                } else if (scrollY < scrollThreshold) {
                    // Posted so the HeightTask runs after this touch event has been fully handled.
                    menuScroll.post(new HeightTask(this, 1));

                } else if (scrollY > scrollThreshold) {
                    // Runs only if the menu can still scroll down. A release at the bottom posts
                    // nothing.
                    if (menuScroll.canScrollVertically(1)) menuScroll.post(new HeightTask(this, 2));
                }
            }
            // Gives interception back to the parent, undoing the DOWN request for upperSpace.
            if (view == upperSpace) view.getParent().requestDisallowInterceptTouchEvent(false);

            // Cleared after the menu checks, because they compare touchedView with menuScroll.
            if (touchedView != null) touchedView = null;

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture frees ownership but skips the menu release logic.
            if (touchedView != null) touchedView = null;
        }

        // ジェスチャー処理のためにfalseを返す
        for (MyImageButton button : actionButtons) if (view == button) return false;

        // The menu scroll and upper space never feed the detector, so they cannot trigger a long
        // press.
        if (view != menuScroll && view != upperSpace) gestureDetector.onTouchEvent(event);
        // Always false, so the view's own touch handling still runs.
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Both the menu shadow animations and the entry content animation report here.
     * pendingMenuIndex decides whether a menu choice is run or input is only unlocked.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        // A choice made in btnMenuItem runs only after the close animation ends. Input stays
        // locked here; the launcher result, onResume or the relaunch unlocks it.
        if (pendingMenuIndex > -1) {
            // The menu is hidden without the scrollTo(0, 0) of the plain close path. Opening
            // scrolls it to the bottom again anyway.
            menuOutAnimation = null;
            menuScroll.setVisibility(View.INVISIBLE);

            Intent intent;
            // Cases match the menuTitles order built in onCreate: log, choice1, choice2, edit.
            switch (pendingMenuIndex) {
                case 0: {
                    awaitingReturn = true;
                    // Started with startActivity, not the launcher, so only onResume's
                    // awaitingReturn branch unlocks input on return.
                    intent = new Intent(this, ScrollingScreen.class);
                    intent.putExtra("workNum", workNumber);
                    intent.putExtra("cemetery", isCemetery);
                    intent.putExtra("cId", characterId);
                    intent.putExtra("mode", tabIndex);
                    intent.putExtra("logAll", logAll);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    break;
                }
                case 1: {
                    // On return, onResume relaunches this activity with the same extras and
                    // finishes this instance.
                    navigatingAway = true;
                    // No awaitingReturn is set here, since this screen is replaced on return
                    // rather than unlocked.
                    intent = new Intent(this, SettingChoiceActivity.class);
                    intent.putExtra("tab", tabIndex);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    break;
                }
                case 2: {
                    awaitingReturn = true;
                    intent = new Intent(this, SettingChoiceActivity.class);
                    intent.putExtra("tab", tabIndex);
                    // Same screen as case 1 with autoComplete set. This instance is kept and only
                    // unlocked on return.
                    intent.putExtra("autoComplete", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    break;
                }
                case 3: {
                    awaitingReturn = true;
                    // カードを删除する場合
                    intent = new Intent(this, EditActivity.class);
                    intent.putExtra("del", getMemberName(characterId));
                    intent.putExtra("workNum", workNumber);
                    intent.putExtra("cId", characterId);
                    // Goes through resultLauncher, so its result reaches ActivityResultDispatcher
                    // and onResume unlocks.
                    resultLauncher.launch(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.retention);
                    break;
                }
                default:
                    // An index past 3 opens nothing and only unlocks.
                    setBusy(false);
                    break;
            }
            // Reset so that later animation ends take the plain branch.
            pendingMenuIndex = -1;
        } else {
            // The entry content animation also ends here; only the menu close resets the scroll
            // and hides the menu.
            if (animation == menuInAnimation) {
                // Clearing the reference means a later end of the same object matches neither
                // branch and only unlocks.
                menuInAnimation = null;
            } else if (animation == menuOutAnimation) {
                menuOutAnimation = null;
                menuScroll.scrollTo(0, 0);
                menuScroll.setVisibility(View.INVISIBLE);
            }
            setBusy(false);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the saved flag is true, onResume shows the views directly and
        // onEnterAnimationComplete skips its animation.
        entryAnimationDone = savedInstanceState.getBoolean("startFlag");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Kept across recreation so a restored screen skips the entry animation and onResume shows
        // it directly.
        outState.putBoolean("startFlag", entryAnimationDone);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The return values of these detector callbacks have no effect, because onTouch ignores the
     * result of gestureDetector.onTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent down, @NonNull MotionEvent up, float distanceX, float distanceY) {
        return true;
    }

    /**
     * touchedView still holds the pressed view at this point, which is how handleLongPress tells
     * the name from other views.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        // A long press on any view fed to the detector lands here. The name scroll opens EditActivity,
        // and anything else opens the menu.
        handleLongPress();
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return true;
    }

    /**
     * Each instance ends in one of three ways: redirected instances finish, navigatingAway
     * instances relaunch and finish, and all others reveal views or unlock input and stay.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (redirected) {
            // A redirected instance only finishes; if it holds a character and a widget id, it
            // first asks CharacterWidgetProvider to update that widget.
            if (characterId != null && widgetId > -1) {
                // An explicit APPWIDGET_UPDATE broadcast to the provider, limited to this one
                // widget id.
                Intent intent = new Intent(this, CharacterWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                sendBroadcast(intent);
            }
        } else {
            if (navigatingAway) {
                // The relaunch carries no "cemetery" or "noAnimation" extra, so the new instance
                // is not in cemetery mode and plays the entry animation again.
                Intent intent = new Intent(this, CharacterReadActivity.class);
                intent.putExtra("workNum", workNumber);
                intent.putExtra("cId", characterId);
                intent.putExtra("noHome", noHome);
                intent.putExtra("tab", tabIndex);
                // wId is added only when set, so the new instance keeps the widget behaviour of
                // finish() and onResume.
                if (widgetId > -1) intent.putExtra("wId", widgetId);
                startActivity(intent);
            } else {
                // This is set when the entry animation already ran or was skipped, so the views
                // are shown and input is unlocked here instead of in onAnimationEnd.
                if (entryAnimationDone) {
                    nameScroll.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    setBusy(false);
                }
                // Cleared before unlocking, so a later resume without a child screen does not
                // unlock a lock taken for another reason.
                if (awaitingReturn) {
                    awaitingReturn = false;
                    setBusy(false);
                }
                return;
            }
        }
        // Reached only by redirected or navigatingAway instances, and both take the plain
        // super.finish path in finish().
        finish();
    }

    /**
     * Ignored while locked or while a view owns a touch. Opening and closing both lock input; only
     * the menu_shadow animation carries the listener, so its end in onAnimationEnd unlocks.
     */
    public final void setMenuOpen(boolean wantOpen) {
        // The guard comes before setBusy, so a refused call leaves the lock state unchanged.
        if (inputLocked || touchedView != null) return;
        setBusy(true);
        int animId;
        if (wantOpen) {
            menuScroll.setVisibility(View.VISIBLE);
            menuInAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_enter);
            menuInAnimation.setAnimationListener(this);
            findViewById(R.id.menu_shadow).startAnimation(menuInAnimation);
            // Opens scrolled to the bottom. ScrollView clamps the target to its largest scroll
            // position.
            menuScroll.scrollTo(0, menuScroll.getBottom());
            animId = R.anim.menu_in;
        } else {
            menuAtBottom = false;
            menuOutAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_exit);
            menuOutAnimation.setAnimationListener(this);
            findViewById(R.id.menu_shadow).startAnimation(menuOutAnimation);
            animId = R.anim.menu_out;
        }

        Animation animation = AnimationUtils.loadAnimation(this, animId);
        // The panel animation has no listener, so its end changes nothing. Unlocking follows the
        // shadow animation.
        findViewById(R.id.menu_panel).startAnimation(animation);

        // While the menu is open, the pager cannot be swiped and the name and buttons cannot take
        // focus, which keeps D-pad focus in the menu.
        viewPager.setUserInputEnabled(!wantOpen);
        // Focus is taken away from the header and buttons while the menu is open and given back on
        // close.
        nameScroll.setFocusable(!wantOpen);
        for (MyImageButton button : actionButtons) button.setFocusable(!wantOpen);
        // 操作性担保のため最上段の項目をデフォルトで選択
        if (wantOpen && !menuFirstItem.isFocused()) menuFirstItem.requestFocus();
    }

    /**
     * Picks an action by tab. For example, tab 2 with a work opens the linked work, tab 1 opens
     * link selection, and tab 0, or tab 2 without a work, opens images.
     */
    public void btnImageLinkWork(View view) {
        if ((workNumber > -1) && (tabIndex == 2)) {
            openLinkedWork();
        } else if (tabIndex == 1) {
            openLinkSelect();
        } else {
            openImages();
        }
    }

    /************************************************************************************************/
    public void btnMenuItem(View view) {
        // Ignored unless the menu is on screen. The index is recorded after the close starts and
        // is read when the close animation ends.
        if (inputLocked || touchedView != null || !menuScroll.isShown()) return;
        // The close is started first, and the index below is stored in the same call, well before
        // the close animation can end and read it.
        setMenuOpen(false);
        TextView item = view.findViewById(R.id.item_name);
        if (item != null) {
            String menuTitle = item.getText().toString();
            for (String str : menuTitles) {
                if (menuTitle.equals(str)) {
                    // indexOf returns the first title with equal text.
                    pendingMenuIndex = Arrays.asList(menuTitles).indexOf(str);
                    return;
                }
            }
        }
    }

    /**
     * Click handlers named in layout XML. Each calls a method that applies its own lock and
     * touch-owner checks.
     */
    public void btnFloat(View view) {
        openWriteScreen();
    }

    public void btnMenuClose(View view) {
        setMenuOpen(false);
    }

    public void btnSearch(View view) {
        openSearch();
    }

    /**
     * The flag blocks window touches only; inputLocked mirrors it for the key, back and menu
     * paths.
     */
    public final void setBusy(boolean value) {
        // アニメーション動作中は一部の動作を制限する
        Window window = getWindow();
        // FLAG_NOT_TOUCHABLE makes the window ignore touches. Key events still arrive, so the key
        // paths check inputLocked themselves.
        if (value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        inputLocked = value;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while locked. This also covers the time between a menu choice and its
        // screen opening.
        if (inputLocked) return;
        // With the menu open, back closes it instead of leaving.
        if (menuScroll.isShown()) {
            setMenuOpen(false);
        } else {
            // Locks input before leaving so nothing reacts during the exit transition.
            setBusy(true);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shortcuts work only while the menu is hidden, and the key is always passed on to super.
        // D and A wrap around tabs 0 to 2.
        if (!menuScroll.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_D) {
                tabIndex++;
                if (tabIndex > 2) tabIndex = 0;
                // D and A animate the swipe, unlike the initial setCurrentItem in onCreate.
                viewPager.setCurrentItem(tabIndex, true);
            } else if (keyCode == KeyEvent.KEYCODE_A) {
                tabIndex--;
                if (tabIndex < 0) tabIndex = 2;
                viewPager.setCurrentItem(tabIndex, true);
            } else if (keyCode == KeyEvent.KEYCODE_L) {
                if (tabIndex == 1) openLinkSelect();
            } else if (keyCode == KeyEvent.KEYCODE_W) {
                // W needs a work number but ignores the tab, unlike btnImageLinkWork.
                if (workNumber > -1) openLinkedWork();
            } else if (keyCode == KeyEvent.KEYCODE_E) {
                openWriteScreen();
            } else if (keyCode == KeyEvent.KEYCODE_S) {
                openSearch();
            } else if (keyCode == KeyEvent.KEYCODE_M) {
                setMenuOpen(true);
            } else if (keyCode == KeyEvent.KEYCODE_I) {
                openImages();
            } else if (keyCode == KeyEvent.KEYCODE_R) {
                // Marks the name as touched so handleLongPress treats R as a long press on the
                // name.
                touchedView = nameScroll;
                handleLongPress();
            }
        }
        // Returning super's result keeps default key handling, such as D-pad focus movement.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The name path always clears touchedView first, so the R key shortcut does not leave the name
     * marked as owner.
     */
    public final void handleLongPress() {
        if (menuScroll.isShown()) return;

        if (touchedView == nameScroll) {
            touchedView = null;
            // Cemetery characters cannot be edited from the name, and their touch ownership is
            // already cleared.
            if (isCemetery) return;
            awaitingReturn = true;
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra("workNum", workNumber);
            intent.putExtra("cId", characterId);
            intent.putExtra("name", getMemberName(characterId));
            // Launched through resultLauncher with awaitingReturn set, but without setBusy, unlike
            // the open methods below.
            resultLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.retention);

        } else {
            // touchedView must be cleared first, or setMenuOpen does nothing.
            touchedView = null;
            setMenuOpen(true);
        }
    }

    @Override
    public void finish() {
        // Redirected and relaunching instances finish quietly, without the slide-out transition.
        if (navigatingAway || redirected) {
            super.finish();
        } else {
            // A widget launch with noHome removes the whole task instead of returning to the
            // screen below.
            if (noHome && widgetId > -1) {
                // Only launches that are both noHome and carry a widget id remove the task. A
                // widget tap resolved from a name without a "wId" extra takes the normal path.
                finishAndRemoveTask();
            } else {
                super.finish();
                // Plays a slide-out to the right as this screen leaves.
                overridePendingTransition(R.anim.retention, R.anim.right_out);
            }
        }
    }

    /**
     * Unlike the other open methods, this one sets neither setBusy nor awaitingReturn, so input
     * stays unlocked while the image screen opens.
     */
    public final void openImages() {
        if (touchedView != null || inputLocked) return;
        Intent intent;
        // hasMoreImages decides whether the viewer or the image list opens. Both get the same
        // extras.
        if (hasMoreImages(0, characterId, 0)) {
            intent = new Intent(this, ImageViewerActivity.class);
        } else {
            intent = new Intent(this, CharacterImageListActivity.class);
        }
        intent.putExtra("workNum", workNumber);
        intent.putExtra("cId", characterId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public final void openLinkSelect() {
        // Works only on the relationShip tab (1).
        if (touchedView != null || inputLocked || tabIndex != 1) return;
        // Input is locked before launching and unlocked by onResume once awaitingReturn is seen on
        // return.
        setBusy(true);
        awaitingReturn = true;
        Intent intent = new Intent(this, LinkSelectActivity.class);
        intent.putExtra("workNum", workNumber);
        intent.putExtra("cId", characterId);
        resultLauncher.launch(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public final void openWriteScreen() {
        // Not available for cemetery characters.
        if (touchedView != null || inputLocked || isCemetery) return;
        // The same lock and return pattern as openLinkSelect, and this is also the action of the
        // float button and the E key.
        setBusy(true);
        awaitingReturn = true;
        Intent intent = new Intent(this, WriteActivity.class);
        intent.putExtra("workNum", workNumber);
        intent.putExtra("cId", characterId);
        intent.putExtra("tab", tabIndex);
        resultLauncher.launch(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public final void openSearch() {
        // Cemetery characters cannot search, which matches the search button being hidden in
        // onCreate.
        if (touchedView != null || inputLocked || isCemetery) return;

        setBusy(true);
        awaitingReturn = true;
        Intent intent = new Intent(this, SearchInputActivity.class);
        intent.putExtra("cId", characterId);
        intent.putExtra("tab", tabIndex);
        intent.putExtra("workNum", workNumber);
        resultLauncher.launch(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    public final void openLinkedWork() {
        // Not available for cemetery characters: the screen comes back without the cemetery flag.
        if (touchedView != null || inputLocked || isCemetery) return;
        // Sets navigatingAway without locking input, so on return onResume relaunches this screen
        // and finishes the current one.
        navigatingAway = true;
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("workNum", workNumber);
        intent.putExtra("cId", characterId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

}
