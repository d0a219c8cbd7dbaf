/*
 * Shows what the user owns among five settings tiers, five work tiers and the subscription items,
 * and sells the next tier or a subscription. onCreate locks touches and creates the BillingHelper,
 * which reports owned purchases to onPurchasesUpdated. That callback rebuilds the ownership flags
 * and derives numberLimit and worksCount. On the first report it slides out the loading text, and
 * onAnimationEnd then draws either the two-item menu or the subscribe screen. The list screens
 * request prices whose answer reaches onSkuDetailsResponse. buyListItem and btnSubscribe snapshot
 * the limits with saveSkuData, so the next onPurchasesUpdated can tell whether a purchase raised
 * them. One lock flag, mirrored on the window, and transitionFlug, released in onResume, keep all
 * entry points from running while a flow or another screen is pending.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;

import app.billing.BillingHelper;
import app.billing.SkuDetailsTask;

import billing.ResponseResult;
import billing.SkuDetailsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 集金画面処理
 */
public class PremiumActivity extends CharacterActivity implements Animation.AnimationListener, BillingHelper.BillingListener, SkuDetailsListener, View.OnTouchListener {

    /** プレミアム1が焦点表示される用 layout */
    public MyFrameLayout[] rowLayouts;

    /** LinearLayout */
    public LinearLayout contentLayout, subscribeLayout;
    /** 端末読み込み時に表示させるテキスト */
    public TextView loadingText;
    /** 購読ボタン */
    public MyTextButton subscribeButton, configNextButton, workNextButton;
    /** ScrollView */
    public MyScrollView contentScroll;

    /**
     * Opened in onCreate under "CHARACTER_PREF". It is read for the theme, for each settings
     * tier's stored selection index, and for the text shown in every list row.
     */
    public SharedPreferences prefs;
    /** 読み込み先 xml の名前一覧 */
    public String[] prefsName, listPref, mainTitle;
    /** 選択されたキー authority id の端末内保存位置一覧 */
    public int[] checkedId;
    /** 選択された作品の番号 */
    public int selectedNum;
    /**
     * Extra work rows beyond the first five, read from "ei5492" once all five works are owned.
     */
    public int workCounter;
    /** 作品登録(work)の購入上限 */
    public int worksCount;
    /** 設定画面(setting)の購入上限 */
    public int numberLimit;

    /**
     * The view that began the current touch gesture, set on ACTION_DOWN and cleared on ACTION_UP
     * or ACTION_CANCEL in onTouch. While it is set, touches on any other view are swallowed.
     */
    public View selectedView;

    /**
     * Five tiers each; the loops and the limits 0 to 5 depend on this size.
     */
    public final boolean[] buyFlag = new boolean[5];
    /**
     * Index i turns true when the i-th works id is reported. Like buyFlag, this class only ever
     * sets entries to true, so an item reported once stays owned for the life of the activity.
     */
    public final boolean[] workFlag = new boolean[5];
    /**
     * Indexed directly by the stored selection values in showSettingsList, so those values must
     * stay within 0 to 2.
     */
    public final int[] tabNames = {R.string.tab1, R.string.tab2, R.string.tab3};
    /**
     * Set from the reported subscription items. yearFlag wins: onPurchasesUpdated clears the other
     * two when it is true.
     */
    public boolean monthFlag, plusFlag, yearFlag;
    /**
     * True when the time-limited single-work grant applies. showWorkList then hides the works buy
     * button and keeps the following row grey.
     */
    public boolean trialFlag;
    /**
     * Set before leaving for another screen or a purchase flow. onResume clears it and lifts the
     * touch lock.
     */
    public boolean transitionFlug;
    /**
     * False until saveSkuData runs. It decides whether onPurchasesUpdated plays the loading
     * animation or compares the limits against the snapshot.
     */
    public boolean purchaseStarted;
    public boolean lock;
    /**
     * The Purchase object for whichever of the monthly or trial item came last in the report.
     * btnSubscribe passes it along when switching to yearly.
     */
    public Purchase plusPacket;
    public BillingHelper billingClient;

    /**
     * Set by saveSkuData before a purchase flow and read in onPurchasesUpdated.
     */
    public int afterMode;
    public int afterNumberLimit;
    public int afterWorksCount;

    public int billingClient_commodity_response = -1;

    /**
     * Values stored in afterMode. MODE_MARKED means a settings tier was bought, MODE_GOOGLE a
     * works tier, and MODE_CHARACTER a subscription.
     */
    private static final int MODE_CHARACTER = 0;
    private static final int MODE_MARKED = 1;
    private static final int MODE_GOOGLE = 2;

    public static final int after_mode_character = 0;

    /**
     * sku_pro and sku_caul are the first ids of the settings and works sets. onSkuDetailsResponse
     * tells which list a price answer belongs to by comparing the first returned id with them.
     */
    private static final String sku_pro = "setting_4_001";
    private static final String sku_caul = "my_book_001";
    private static final String sku_monthly = "release_key";
    private static final String sku_yearly = "release_key_yearly";
    private static final String sku_plus = "trial_pack";

    /**
     * Results from EditActivity and CheckDialogActivity, both launched in openDetail, are routed
     * to an ActivityResultDispatcher built with this activity and 5.
     */
    public ActivityResultLauncher<Intent> startForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultDispatcher(this, 5));

    /** 購読判断 */
    private static final String SKU_CHECK = "release_key";
    /**
     * Keys for the stored billing values. PURCHASE_JUDGMENT is read back as a time in milliseconds
     * in onPurchasesUpdated. DATE_CHECK is written with the current time by btnSubscribe and
     * tested in showWorkList.
     */
    private static final String DATE_CHECK = "g363da";
    private static final String PURCHASE_JUDGMENT = "feg554";

    /** 購読Aかプレミアム1を選択 */
    public void btn1(View v) {
        purchaseItems(true);
    }
    /** キャラクタ作品を選択 */
    public void btn2(View v) {
        purchaseItems(false);
    }

    /**
     * The list is drawn first from the current limits. Then all five ids of the chosen set are
     * queried as one-time "inapp" products, and the answer fills configNextButton or
     * workNextButton.
     */
    public final void purchaseItems(boolean width) {
        if (lock) {
            return;
        }
        setProgressBar(true);

        ArrayList<String> skuList = new ArrayList<>();
        String itemType;

        // true opens the settings tiers and false opens the works.
        if (width) {
            showSettingsList();
            // The order of settingKeys must follow the tiers. Both the price lookup and
            // buyListItem index this array by numberLimit.
            skuList.addAll(Arrays.asList(settingKeys));
        } else {
            showWorkList();
            skuList.addAll(Arrays.asList(bookKeys));
        }

        itemType = "inapp";
        SkuDetailsTask task = new SkuDetailsTask(
                billingClient, skuList, itemType, PremiumActivity.this
        );
        // The query runs at once when the helper is already connected. Otherwise the task is
        // handed to connect.
        if (billingClient.connected) {
            task.run();
        } else {
            billingClient.connect(task);
        }
        // Touches are released as soon as the query is run or queued. The price arrives later
        // through onSkuDetailsResponse.
        setProgressBar(false);

    }

    /*** 集金処理フローから出た後の処理*/
    @Override
    public void onPurchasesUpdated(List<Purchase> p) {
        /*** フラグ更新
         * true  処理が来ていたら更新
         * false 処理がなければそのまま*/
        for (Purchase i : p) {
            // Ids not listed here are ignored. Flags are only raised, never lowered, so the result
            // is the union of everything reported so far.
            switch (i.getSku()) {
                case sku_pro:
                    buyFlag[0] = true;
                    break;
                case sku_caul:
                    workFlag[0] = true;
                    break;
                case "setting_4_002":
                    buyFlag[1] = true;
                    break;
                case "my_book_002":
                    workFlag[1] = true;
                    break;
                case "setting_4_003":
                    buyFlag[2] = true;
                    break;
                case "my_book_003":
                    workFlag[2] = true;
                    break;
                case "setting_4_004":
                    buyFlag[3] = true;
                    break;
                case "my_book_004":
                    workFlag[3] = true;
                    break;
                case "setting_4_005":
                    buyFlag[4] = true;
                    break;
                case "my_book_005":
                    workFlag[4] = true;
                    break;
                case sku_monthly:
                    monthFlag = true;
                    // Both the monthly and the trial item write plusPacket, so with both present
                    // the later one in the list is kept.
                    plusPacket = i;
                    break;
                case sku_yearly:
                    yearFlag = true;
                    break;
                case sku_plus:
                    plusFlag = true;
                    plusPacket = i;
                    break;
            }
        }

        // The yearly subscription overrides the others. Clearing monthFlag and plusFlag stops
        // btnSubscribe from offering a change to yearly when yearly is already owned.
        if (yearFlag) {
            /* 年間購読所持済み */
            monthFlag = false;
            plusFlag  = false;
        }

        /*** 集金 以外に購読処理や特典がある場合の処理*/
        numberLimit = 5;
        worksCount  = 5;
        // A subscription leaves both limits at 5 and opens every tier. Otherwise each limit is the
        // index of the first unowned tier. For example, buyFlag {true,true,false,true,false} gives
        // numberLimit 2, so the owned fourth tier stays closed behind the gap.
        if (!yearFlag && !monthFlag && !plusFlag) {
            for (int i = 0; i < 5; i++) {
                if (!buyFlag[i]) {
                    numberLimit = i;
                    break;
                }
            }
            for (int i = 0; i < 5; i++) {
                if (!workFlag[i]) {
                    worksCount = i;
                    break;
                }
            }
        }
        /* 試供品処理 */
        if (isBillingDue(PURCHASE_JUDGMENT)
            && worksCount == 0
            && getBillingLong(PURCHASE_JUDGMENT) > System.currentTimeMillis() - 24*60*60*1000)
        {
            // Applies only when no works tier is owned and the stored time is newer than now minus
            // 86,400,000 ms. For example, a time stored 10 hours ago passes, one stored 30 hours
            // ago does not. One row is opened as a trial.
            worksCount = 1;
            trialFlag = true;
        }

        /*** アニメーション時に処理終了する */
        if (!purchaseStarted) {
            // The text slides out after a 1000 ms delay. onAnimationEnd then draws the screen and
            // unlocks touches, which onCreate had locked.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
            animation.setAnimationListener(PremiumActivity.this);
            animation.setStartOffset(1000);
            loadingText.startAnimation(animation);
        }

        /*** 前回の処理と違う場合の処理*/
        if (purchaseStarted) {
            // The stored limit and the toast appear only when the relevant limit grew past the
            // snapshot. For example, afterNumberLimit 2 and a new numberLimit 3 stores 3 under
            // "e3r563". An unchanged limit, as after a cancelled flow, does nothing.
            switch (afterMode) {
                case MODE_MARKED:
                    if (afterNumberLimit < numberLimit) {
                        updateBilling("e3r563", numberLimit);
                        refreshSubscriptionView(false);
                        Toast.makeText(PremiumActivity.this, R.string.premium_text11, Toast.LENGTH_LONG).show();
                    }
                    break;
                case MODE_GOOGLE:
                    if (afterWorksCount < worksCount) {
                        updateBilling("35442d", worksCount);
                        refreshSubscriptionView(false);
                        Toast.makeText(PremiumActivity.this, R.string.premium_text11, Toast.LENGTH_LONG).show();
                    }
                    break;
                // A subscription opens every tier at once, so both limits are written together.
                case MODE_CHARACTER:
                    if (monthFlag || yearFlag) {
                        updateBilling("35442d", worksCount);
                        updateBilling("e3r563", numberLimit);
                        refreshSubscriptionView(false);
                        Toast.makeText(PremiumActivity.this, R.string.premium_text11, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        if (worksCount == 5) {
            // The extra-row count is restored only once all five works are owned. Otherwise
            // workCounter keeps its current value, which starts at 0.
            workCounter = getBillingInt("ei5492");
        }
    }

    /** リスト項目を選択 */
    public void btnSelectableLayout(View v) {
        // Dispatch goes by the tapped row's visible title. The menu rows take their titles from
        // mainTitle, which refreshSubscriptionView fills when it builds the menu.
        String title = ((TextView) v.findViewById(R.id.tv_title)).getText().toString();
        if (mainTitle[0].equals(title)) {
            purchaseItems(true);
        } else if (mainTitle[1].equals(title)) {
            purchaseItems(false);
        } else if (title.equals(getString(R.string.premium_text2_2))
                || title.equals(getString(R.string.premium_text1_2))) {
            openDetail(v, null);
        } else if (title.startsWith(getString(R.string.tab4))) {
            openDetail(v, title);
        } else {
            // A title that matches no known row closes the screen.
            finish();
        }
    }


    /** 集金ライブラリから情報を取得 */
    @Override
    public void onSkuDetailsResponse(ResponseResult result, List<SkuDetails> details) {
        // Kept even when no details arrive. buyListItem and btnSubscribe refuse to buy unless this
        // is 0, the billing library's OK code. The field starts at -1, so buying is refused until
        // a response comes in.
        billingClient_commodity_response = result.code;
        // With no details, the buttons keep whatever text and enabled state they had. The stored
        // code still decides later buy attempts.
        if (details == null || details.size() == 0) {
            return;
        }
        String commodityInfo;
        // Each branch also checks that its button was found. A list screen drawn with the limit at
        // 5 never assigns its button, so no price is shown there.
        if (details.get(0).getSku().equals(sku_pro)
                && configNextButton != null && numberLimit < 5)
        {   // プレミアム1の値段を表示
            // The price is taken by position. The list is expected to line up with the requested
            // ids, with tier numberLimit at index numberLimit. The numberLimit < 5 guard keeps the
            // index inside the five tiers.
            commodityInfo = details.get(numberLimit).getPrice();
            configNextButton.setText(commodityInfo);
            configNextButton.setEnabled(true);
            configNextButton.setAlpha(1.0f);

        } else if (details.get(0).getSku().equals(sku_caul)
                && workNextButton != null && worksCount < 5)
        {   // キャラクタ作品の値段を表示
            commodityInfo = details.get(worksCount).getPrice();
            workNextButton.setText(commodityInfo);
            workNextButton.setEnabled(true);
            workNextButton.setAlpha(1.0f);

        } else if (details.get(0).getSku().equals(sku_monthly)
                && subscribeButton != null)
        {   // 購読Aの値段を表示
            // The monthly price gets a slash and the premium_text10 suffix, for example "price / "
            // followed by that string.
            commodityInfo = details.get(0).getPrice() + " / " + getString(R.string.premium_text10);
            subscribeButton.setText(commodityInfo);
            subscribeButton.setEnabled(true);
            subscribeButton.setAlpha(1.0f);

        }
    }

    /** プレミアム画面の表示内容処理 */
    public final void refreshSubscriptionView(boolean initLayout) {
        // Only onAnimationEnd passes true, replacing the loading text with the subscribe layout
        // the first time.
        if (initLayout) {
            subscribeLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }
        // Owning any tier skips the subscribe screen and shows the two-item menu. With nothing
        // owned, the subscription price is fetched so subscribeButton can show it.
        if (worksCount != 0 || numberLimit != 0) {
            //１つ以上購読済みになった場合は一覧画面へ進む
            subscribeLayout.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            // The menu replaces whatever list was showing, and btnSelectableLayout later
            // dispatches on these two titles.
            contentLayout.removeAllViews();

            mainTitle = new String[] {
                    getString(R.string.premium_title3),
                    getString(R.string.premium_title4)};
            String[] text = new String[] {
                    getString(R.string.premium_text1_1),
                    getString(R.string.premium_text2_1)};

            View view;
            TextView title, description;
            for (int i = 0; i < mainTitle.length; i++) {
                view  = getLayoutInflater().inflate(R.layout.list_item_type_b, contentLayout, false);
                title = view.findViewById(R.id.tv_title);
                description = view.findViewById(R.id.tv_text);

                title.setText(mainTitle[i]);
                description.setText(text[i]);
                applyTextStyle(title, 0);
                applyTextStyle(description, 1);
                view.findViewById(R.id.layout_selectable).setOnTouchListener(this);

                contentLayout.addView(view);
            }

        } else {
            //未購読の場合集金画面がそのまま表示される
            //発行できる販売商品が取り出される
            ArrayList<String> commodity = new ArrayList<>();
            // SKU_CHECK holds the same id as sku_monthly, so this answer takes the monthly branch
            // of onSkuDetailsResponse and fills subscribeButton.
            commodity.add(SKU_CHECK);
            String itemType = "subs";

            SkuDetailsTask task = new SkuDetailsTask(
                    billingClient, commodity, itemType, PremiumActivity.this
            );
            if (billingClient.connected) {
                task.run();
            } else {
                billingClient.connect(task);
            }
            subscribeLayout.setVisibility(View.VISIBLE);
        }
    }


    /** 各キー処理 */
    /** プレミアム1のボタンを選択 */
    public void btnList2(View v){
        buyListItem(true);
    }

    /** キャラクタ作品のボタンを選択 */
    public void btnList4(View v){
        buyListItem(false);
    }

    /** 選択内容の処理 */
    public final void buyListItem(boolean Modeset) {
        // Buying from the lists is blocked while the subscribe screen is showing.
        if (lock || subscribeLayout.isShown()) {
            return;
        }

        // 価格取得失敗
        if (billingClient_commodity_response != 0) {
            Toast.makeText(PremiumActivity.this, R.string.premium_text12, Toast.LENGTH_LONG).show();
            // The price check failed, so the user is sent back: to the top screen from a list, or
            // out of the activity from the top.
            onBackPressed();
            return;
        }

        String purchaseCommodityId;
        if (Modeset) {
            if (numberLimit >= 5) {
                return;
            }
            setProgressBar(true);
            transitionFlug = true;
            // The snapshot must be taken before the flow starts so onPurchasesUpdated can tell
            // whether the limit grew. Only the next tier in order can be bought.
            saveSkuData(MODE_MARKED);
            // Only the next unowned tier can be bought. For example, numberLimit 2 buys
            // settingKeys[2], the third tier.
            purchaseCommodityId = settingKeys[numberLimit];
        } else {
            if (worksCount >= 5) {
                return;
            }
            setProgressBar(true);
            transitionFlug = true;
            saveSkuData(MODE_GOOGLE);
            purchaseCommodityId = bookKeys[worksCount];
        }
        // The result comes back through onPurchasesUpdated. The touch lock stays on until onResume
        // sees transitionFlug.
        billingClient.launchPurchaseFlow(purchaseCommodityId);
    }
    public final void showSettingsList() {
        subscribeLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        contentLayout.removeAllViews();

        // Only owned tiers get a slot and a touch listener. openDetail finds the tapped tier by
        // matching against this array, so unowned rows can't be opened.
        rowLayouts = new MyFrameLayout[numberLimit];
        setTitleForMode(1);

        prefsName = getResources().getStringArray(R.array.settings_prefs);
        listPref  = getResources().getStringArray(R.array.premium);
        String[] titles = getResources().getStringArray(R.array.premium_title);
        String[] hintList = getResources().getStringArray(R.array.premium_hint);
        // One stored selection per tier, read under prefsName[0..4] with a default of 0, which
        // shows the first tab name.
        checkedId = new int[5];

        for (int i = 0; i < checkedId.length; i++) {
            checkedId[i] = prefs.getInt(prefsName[i], 0);
        }

        for (int i = 0; i < 5; i++) {
            View view = getLayoutInflater().inflate(R.layout.list_config_premium, contentLayout, false);

            TextView title = view.findViewById(R.id.add_items_title);
            title.setText(titles[i]);
            applyTextStyle(title, 0);

            LinearLayout linearLayout = view.findViewById(R.id.list);

            View unit  = getLayoutInflater().inflate(R.layout.list_item_type_b, linearLayout, false);
            MyFrameLayout frameLayout = unit.findViewById(R.id.layout_selectable);
            TextView settingName = unit.findViewById(R.id.tv_title);
            TextView settingValue = unit.findViewById(R.id.tv_text);
            settingName.setText(R.string.premium_text1_2);
            // Stored values index the three-entry tabNames, so each prefs value must be 0 to 2.
            settingValue.setText(tabNames[checkedId[i]]);

            // Rows of tiers below numberLimit can be tapped. Rows of the others are disabled and
            // get no listener.
            frameLayout.setEnabled(i < numberLimit);
            if (i < numberLimit) {
                rowLayouts[i] = frameLayout;
                rowLayouts[i].setOnTouchListener(this);
            }

            applyTextStyle(settingName, 0);
            applyTextStyle(settingValue, 1);
            linearLayout.addView(unit);

            /*** プレミアム1にある説明文と購入ボタン**/
            if (i == numberLimit) {

                String dot = getString(R.string.dot);
                // Each tier owns three consecutive hint entries, 3i to 3i+2. When numberLimit is 5
                // no card matches here, so no buy button is created.
                String[] listArray = getResources().getStringArray(R.array.premium_hint);
                String desc = getString(R.string.premium_text3_1)
                        + "\n\n" + dot + listArray[3*i]
                        + "\n" + dot + listArray[3*i+1]
                        + "\n" + dot + listArray[3*i+2];

                TextView description = view.findViewById(R.id.tv_description);
                description.setText(desc);

                view.findViewById(R.id.layout_description).setVisibility(View.VISIBLE);
                configNextButton = view.findViewById(R.id.next_btn2);
                configNextButton.setVisibility(View.VISIBLE);
                configNextButton.setOnTouchListener(this);
                applyTextStyle(description, 1);
            }
            /*** 購入済みと次のプレミアム1はグレーアウトを解除**/
            if (i < numberLimit + 1) {
                view.findViewById(R.id.disable_frame).setVisibility(View.GONE);
            }

            for (int j = 0; j < 3; j++) {
                unit  = getLayoutInflater().inflate(R.layout.list_item_type_b, linearLayout, false);

                frameLayout = unit.findViewById(R.id.layout_selectable);
                settingName = unit.findViewById(R.id.tv_title);
                settingValue = unit.findViewById(R.id.tv_text);
                applyTextStyle(settingName, 0);
                applyTextStyle(settingValue, 1);
                // Tier 4 reads hints 12 to 14, so premium_hint and premium need at least 15
                // entries.
                settingName.setText(hintList[3 * i + j]);
                // Unset values show the settings_text4_1 placeholder. openDetail turns that
                // placeholder back into an empty string before passing it on.
                settingValue.setText(prefs.getString(listPref[3 * i + j], getString(R.string.settings_text4_1)));
                // 未購入のプレミアム1は無効
                frameLayout.setEnabled(i < numberLimit);
                if (i < numberLimit) {
                    frameLayout.setOnTouchListener(this);
                }
                linearLayout.addView(unit);
            }
            contentLayout.addView(view);
        }
    }

    /** 内容選択処理 */
    public final void openDetail(View view, String value) {
        // With value null the tapped row is found by identity in rowLayouts. Otherwise the title
        // is looked up in premium_hint.
        if (lock) {
            return;
        }
        setProgressBar(true);

        Intent intent;
        boolean isOk = true;
        selectedNum = 0;
        if (value == null) {
            // Matches by identity against the owned rows. If nothing matches, selectedNum stays 0.
            for (int i = 0; i < rowLayouts.length; i++) {
                if (rowLayouts[i] == view) {
                    selectedNum = i;
                    break;
                }
            }

        } else {
            String[] hintList = getResources().getStringArray(R.array.premium_hint);
            // Takes the index of the first hint equal to the title. When no hint matches,
            // selectedNum stays 0.
            for (String s : hintList) {
                if (s.equals(value)) {
                    String[] arr = hintList;
                    List<String> aL = Arrays.asList(arr);
                    // indexOf returns the first equal entry, which is the same position the loop
                    // reached.
                    int index = aL.indexOf(s);
                    selectedNum = index;
                    break;
                }
            }
        }
        transitionFlug = true;

        // The passed view must contain tv_title and tv_text. The first picks which screen opens,
        // and the second is the value handed to it.
        String str1 = ((TextView) view.findViewById(R.id.tv_title)).getText().toString();
        String str2 = ((TextView) view.findViewById(R.id.tv_text)).getText().toString();

        if (str1.equals(getString(R.string.premium_text2_2))) {
            intent = new Intent(PremiumActivity.this, EditActivity.class);
            intent.putExtra("workNum",   selectedNum);
            // The placeholder is not a real value, so the editor receives an empty name instead.
            if (str2.equals(getString(R.string.settings_text4_1))) {
                str2 = "";
            }
            intent.putExtra("workName",   str2);

        } else if (str1.equals(getString(R.string.premium_text1_2))) {
            intent = new Intent(PremiumActivity.this, CheckDialogActivity.class);
            intent.putExtra("dialogMode",         21);
            // The dialog gets the tier's current stored index so it can preselect it.
            intent.putExtra("select",     checkedId[selectedNum]);
            // The dialog screen opens without the slide-in transition used for the other screens.
            isOk = false;

        } else {
            intent = new Intent(PremiumActivity.this, EditActivity.class);
            intent.putExtra("columnTitle",  value);
            if (str2.equals(getString(R.string.settings_text4_1))) {
                str2 = "";
            }
            intent.putExtra("columnName",    str2);

        }
        // The result goes to the ActivityResultDispatcher. transitionFlug, set above, lifts the
        // lock in onResume.
        startForResult.launch(intent);
        if (isOk) {
            overridePendingTransition(R.anim.right_in, R.anim.retention);
        }
    }
    /** 購入済みリスト画面 */
    public final void showWorkList() {
        subscribeLayout.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        contentLayout.removeAllViews();

        // Sized worksCount, which is at most 5. The extra rows from workCounter always fall
        // outside it, so they are never enabled or matched by openDetail, even when they lose the
        // grey overlay.
        rowLayouts = new MyFrameLayout[worksCount];
        setTitleForMode(2);
        listPref = getResources().getStringArray(R.array.work_pref_names);
        String[] titles = getResources().getStringArray(R.array.work_titles);

        View view, unit;

        // Builds workCounter + 5 rows, so work_titles and work_pref_names need at least that many
        // entries. workCounter can reach 5 through btnWorkAdd, giving up to 10 rows.
        for (int i = 0; i < workCounter + 5; i++) {
            view = getLayoutInflater().inflate(R.layout.list_config_premium, contentLayout, false);

            TextView title = view.findViewById(R.id.add_items_title);
            title.setText(titles[i]);
            applyTextStyle(title, 0);

            LinearLayout linearLayout = view.findViewById(R.id.list);

            // The buy button goes on the first unowned row, and never during a trial. When
            // worksCount is 5 this index is workCounter + 5, one past the last row, so no buy
            // button is shown.
            if (i == worksCount + workCounter && !trialFlag) {

                String dot = getString(R.string.dot);
                String desc = getString(R.string.premium_text3_1)
                        + "\n\n" + dot + titles[i];

                TextView description = view.findViewById(R.id.tv_description);
                description.setText(desc);

                view.findViewById(R.id.layout_description).setVisibility(View.VISIBLE);
                workNextButton = view.findViewById(R.id.next_btn4);
                workNextButton.setVisibility(View.VISIBLE);
                workNextButton.setOnTouchListener(this);
                applyTextStyle(description, 1);
            }

            // Rows up to and including the next purchasable one lose the grey overlay. During a
            // trial the extra next row stays grey.
            if (i < workCounter + worksCount + 1 - (trialFlag ? 1 : 0)){
                // For example, worksCount 2 and workCounter 0 without a trial clears rows 0 to 2.
                // A trial with worksCount 1 clears only row 0.
                view.findViewById(R.id.disable_frame).setVisibility(View.GONE);
            }

            /*** リストに登録できる項目が表示される */
            unit  = getLayoutInflater().inflate(R.layout.list_item_type_b, linearLayout, false);
            MyFrameLayout frameLayout = unit.findViewById(R.id.layout_selectable);
            TextView settingName = unit.findViewById(R.id.tv_title);
            TextView settingValue = unit.findViewById(R.id.tv_text);
            applyTextStyle(settingName, 0);
            applyTextStyle(settingValue, 1);
            settingName.setText(R.string.premium_text2_2);
            // Row text comes from work_pref_names[i], with the same placeholder default used on
            // the settings list.
            String str = prefs.getString(listPref[i], getString(R.string.settings_text4_1));
		    settingValue.setText(str);

            frameLayout.setEnabled(i < worksCount);
            if (i < worksCount) {
                frameLayout.setOnTouchListener(this);
                rowLayouts[i] = frameLayout;
            }
            linearLayout.addView(unit);
            contentLayout.addView(view);
        }

        /* 新規購入を追加 */
        if (worksCount == 5 && workCounter < 5) {
            if (countBooks(worksCount + workCounter -1) > 0
                && isBillingDue(DATE_CHECK))
            {
                LinearLayout linearLayout = contentLayout;
                // It is appended directly to contentLayout, below all the cards.
                unit = getLayoutInflater().inflate(R.layout.unit_work_add_btn, linearLayout, false);
                linearLayout.addView(unit);
            }
        }
    }

    /** 追加購入ボタン処理 */
    public void btnWorkAdd(View v) {
        // The new count is stored before the list is rebuilt, so the extra row survives later
        // loads; onPurchasesUpdated reads it back when worksCount is 5.
        workCounter++;
        // No upper check is made here. The button is only offered while workCounter is below 5,
        // and every rebuild re-checks that.
        updateBilling("ei5492", workCounter);
        showWorkList();
    }

    /** 管理画面を開くボタン処理 */
    public void btnStore(View v){
        // The store page can only be opened from the subscribe screen.
        if (lock || !subscribeLayout.isShown()) {
            return;
        }

        // The lock set here is lifted by onResume after returning from the store page.
        setProgressBar(true);
        transitionFlug = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The subscription management page is addressed by the SKU_CHECK id and this app's package
        // name and opened with ACTION_VIEW.
        String storeUrl = "https://play.google.com/store/account/subscriptions?sku=" + SKU_CHECK
                + "&package=" + getPackageName();
        Uri uri = Uri.parse(storeUrl);
        intent.setData(uri);
        startActivity(intent);
    }

    /** 購入ボタンを選択 **/
    public void btnSubscribe(View v) {
        if (lock) {
            return;
        }

        // A missing or failed price answer, still -1 or non-zero, refuses the purchase.
        if (billingClient_commodity_response != 0) {
            Toast.makeText(PremiumActivity.this, R.string.premium_text12, Toast.LENGTH_LONG).show();
            onBackPressed();

        } else {
            setProgressBar(true);
            transitionFlug = true;
            // MODE_CHARACTER makes onPurchasesUpdated check monthFlag and yearFlag once the flow
            // returns.
            saveSkuData(MODE_CHARACTER);
            SkuDetailsTask task;
            // Owning the monthly or trial item turns the button into a change to yearly. The task
            // gets the yearly id, the owned id and the Purchase kept in plusPacket.
            if (monthFlag) {
                task = new SkuDetailsTask(
                        billingClient, sku_yearly, sku_monthly, plusPacket);
                if (billingClient.connected) {
                    task.run();
                } else {
                    billingClient.connect(task);
                }

            } else if (plusFlag) {
                task = new SkuDetailsTask(
                        billingClient, sku_yearly, sku_plus, plusPacket);
                if (billingClient.connected) {
                    task.run();
                } else {
                    billingClient.connect(task);
                }

            } else {
                // With no subscription owned, the plain monthly purchase flow starts.
                billingClient.launchPurchaseFlow(sku_monthly);
                // Records when the monthly flow was started. showWorkList checks the DATE_CHECK
                // flag before offering the add-row button.
                updateBillingTime(DATE_CHECK, System.currentTimeMillis());
            }
        }
    }

    /***アニメーション*/
    /** アニメーション開始時の処理 */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /** アニメーション繰り返し処理 */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /** アニメーション終了時の処理 */
    @Override
    public void onAnimationEnd(Animation animation) {
        // This ends the startup sequence begun by the loading animation in onPurchasesUpdated.
        refreshSubscriptionView(true);
        setProgressBar(false);
    }

    /** タッチ操作のロック処理 */
    public final void setProgressBar(boolean lock) {
        // FLAG_NOT_TOUCHABLE stops the whole window from taking touches. lock mirrors it so that
        // entry points reached another way also return early.
        if (lock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        this.lock = lock;
    }

    /**
     * Modes 1 and 2 use the two list titles. Mode 3 is used for the top screen when nothing is
     * owned, and 0 or any other value falls to the default title. Without an ActionBar, nothing is
     * set.
     */
    public final void setTitleForMode(int mode) {
        int resId;
        switch (mode) {
            case 1: resId = R.string.premium_title3; break;
            case 2: resId = R.string.premium_title4; break;
            case 3: resId = R.string.premium_title1; break;
            default: resId = R.string.premium_title2;
        }
        //タイトルバーにタイトル表示
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }
    /**
     * Snapshot of the limits before a purchase; onPurchasesUpdated compares against it. afterMode
     * picks which limit is checked.
     */
    public final void saveSkuData(int mode) {
        // Nothing in this class sets it back to false. After the first purchase attempt, later
        // reports always take the comparison path.
        purchaseStarted = true;
        afterMode = mode;
        afterWorksCount = worksCount;
        afterNumberLimit = numberLimit;
    }

    /*** touchイベントボタン･リスナー*/
    /** リスナーメソッド */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Only the view touched first in a gesture reacts. Events for any other view are swallowed
        // until ACTION_UP or ACTION_CANCEL clears selectedView.
        if (selectedView != null && selectedView != v) {
            return true;
        }
        // While locked, every touch is consumed so no button or row reacts.
        if (lock) {
            return true;
        }

        // 押下した際の処理
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            selectedView = v;
            // Returning false lets the view's own click handling run.
            return false;
        }
        // 指を動かして四角の外に出た場合処理の継続をしないようにする処理
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A gesture first seen as a move adopts this view, so other views stay blocked until
            // it ends.
            if (selectedView == null) {
                selectedView = v;
            }
        }
        // 指を離した場合の処理
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (selectedView != null) {
                selectedView = null;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (selectedView != null) {
                selectedView = null;
            }
        }
        // Returning false lets the view run its normal press and click handling.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches stay blocked until the first purchase query ends and onAnimationEnd releases
        // them.
        setProgressBar(true);

        // Private preferences shared with the list screens, which read row values from the same
        // file.
        prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);
        // テーマ設定を行う
        theme = prefs.getInt("themeColor", 0);
        applyTheme(1);

        setContentView(R.layout.layout_premium);

        contentLayout   = findViewById(R.id.layout_content);
        subscribeLayout = findViewById(R.id.layout_subscribe);
        subscribeButton = findViewById(R.id.btn_subscribe);
        contentScroll   = findViewById(R.id.scroll_content);
        loadingText     = findViewById(R.id.loading_text);
        LinearLayout text5LinearLayout = findViewById(R.id.layout_text5);
        LinearLayout text6LinearLayout = findViewById(R.id.layout_text6);

        /*** 共通インテントキー */
        Intent intent = getIntent();

        /*** ユーザから起動時に表示する */
        boolean boot = intent.getBooleanExtra("user", false);

        // With the "user" extra, mode 0 shows the default title. Without it, mode 3 shows
        // premium_title1.
        setTitleForMode(boot ? 0 : 3);
        applyTextStyle(loadingText, 0);

        // The explanation text and touch listeners for the subscribe screen are built only when
        // the "user" extra is false.
        if (!boot) {
            /*** プレミアム1と2に説明文があるのでそれを表示させる */
            String[] listText;
            TextView textView;
            View view;

            view = getLayoutInflater().inflate(R.layout.unit_premium_text1, text5LinearLayout, false);
            TextView titleView1 = view.findViewById(R.id.unit_premium_text1_text);
            titleView1.setText(R.string.premium_text5_1);
            text5LinearLayout.addView(view);

            listText = new String[] {
                    getString(R.string.premium_text5_1_1),
                    getString(R.string.premium_text5_1_2),
                    getString(R.string.premium_text5_1_3)};

            for (String s : listText) {
                view = getLayoutInflater().inflate(R.layout.unit_premium_text2, text5LinearLayout, false);
                TextView text1 = view.findViewById(R.id.unit_premium_text2_text1);
                applyTextStyle(text1, 1);
                TextView text2 = view.findViewById(R.id.unit_premium_text2_text2);
                text2.setText(s);
                applyTextStyle(text2, 1);
                text5LinearLayout.addView(view);
            }
            view = getLayoutInflater().inflate(R.layout.unit_premium_text1, text6LinearLayout, false);
            TextView titleView2 = view.findViewById(R.id.unit_premium_text1_text);
            titleView2.setText(R.string.premium_text6_1);
            text6LinearLayout.addView(view);
            listText = new String[] {
                    getString(R.string.premium_text6_1_1),
                    getString(R.string.premium_text6_1_2),
                    getString(R.string.premium_text6_1_3)};

            for (String s : listText) {
                view = getLayoutInflater().inflate(R.layout.unit_premium_text2, text6LinearLayout, false);
                TextView text1 = view.findViewById(R.id.unit_premium_text2_text1);
                applyTextStyle(text1, 1);
                TextView text2 = view.findViewById(R.id.unit_premium_text2_text2);
                text2.setText(s);
                applyTextStyle(text2, 1);
                text6LinearLayout.addView(view);
            }

            /* イベント リスナ セット */
            textView = findViewById(R.id.text_epilogue);
            applyTextStyle(textView, 0);
            textView = findViewById(R.id.title5);
            applyTextStyle(textView, 0);
            textView = findViewById(R.id.title6);
            applyTextStyle(textView, 0);
            applyTextStyle(titleView1, 1);
            applyTextStyle(titleView2, 1);

            // All entry buttons go through onTouch, so the lock and the one-view-per-gesture rule
            // apply to them.
            subscribeButton.setOnTouchListener(this);
            view = findViewById(R.id.scroll_subscribe);
            view.setOnTouchListener(this);

            view = findViewById(R.id.btn1);
            view.setOnTouchListener(this);
            view = findViewById(R.id.btn2);
            view.setOnTouchListener(this);
            view = findViewById(R.id.btn_store);
            view.setOnTouchListener(this);

        }
        // Created last, after every view it calls back into has been looked up.
        billingClient = new BillingHelper(this, this);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while a query, flow or transition holds the lock.
        if (lock) {
            return;
        }

        setProgressBar(true);

        // listPref is null only on the top screen, so back closes the activity. From a list it
        // returns to the top screen instead, and clearing listPref marks that.
        if (listPref == null) {
            finish();

        } else {
            int mode;
            // mode 0 when any tier is owned and mode 3 otherwise, matching what
            // refreshSubscriptionView will show.
            if (worksCount != 0 || numberLimit != 0) {
                // Mode 0 when any tier is owned and mode 3 when nothing is, matching what
                // refreshSubscriptionView will show.
                mode = 0;
            } else {
                mode = 3;
            }
            setTitleForMode(mode);

            subscribeLayout.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
            // Scrolls back to the top so the next list opened starts there.
            contentScroll.smoothScrollTo(0, 0);
            contentLayout.removeAllViews();

            listPref  = null;
            rowLayouts = null;

            // Rebuilds the menu when something is owned, or re-queries the subscription price
            // otherwise. The lock is then lifted.
            refreshSubscriptionView(false);
            setProgressBar(false);
        }
    }

    /**
     * Setup completion needs no action here; ownership arrives through onPurchasesUpdated.
     */
    @Override
    public void onSetupFinished() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // transitionFlug is set before leaving for another screen or purchase flow, so the touch
        // lock set then is released on return.
        if (transitionFlug) {
            // Cleared first so a later resume without a new transition does not unlock again.
            transitionFlug = false;
            setProgressBar(false);
        }
    }

    /** このActivityを殺す場合処理 */
    @Override
    public void onDestroy() {
        // The billing connection is ended before the activity is torn down; billingClient is null
        // if onCreate did not reach its creation.
        if (billingClient != null) {
            // The helper's connection is closed before the activity is torn down.
            billingClient.endConnection();
        }

        super.onDestroy();
    }
    /** 画面遷移アニメーション設定 */
    @Override
    public void finish() {
        super.finish();

        // The exit animation is set after super.finish() so it applies to this close.
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }
}
