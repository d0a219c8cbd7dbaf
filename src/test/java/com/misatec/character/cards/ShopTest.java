package com.misatec.character.cards;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

import app.character.BookDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28 (premium shop) and 29 (web page). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** A finger's tap: the shop's onTouch lets the view's own click run. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Device.settle();
    }

    /** Row line of block in the shop's current list (list_config_premium > list > list_item_type_b). */
    private static View row(PremiumActivity shop, int block, int line) {
        ViewGroup list = shop.contentLayout.getChildAt(block).findViewById(R.id.list);
        return list.getChildAt(line).findViewById(R.id.layout_selectable);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_text)).getText().toString();
    }

    /**
     * A paying user's store: the verified purchase list BillingHelper hands the shop's listener.
     * Handed in the test's own call; in the app nothing verifies (security.Security has no key).
     */
    private static void storeOwns(PremiumActivity shop, String... skus) throws JSONException {
        List<Purchase> owned = new ArrayList<>();
        for (String sku : skus) owned.add(new Purchase("{\"productId\":\"" + sku + "\"}", "test"));
        shop.onPurchasesUpdated(owned);
        Device.settle();
    }

    private static void type(EditActivity edit, String text) {
        edit.editText.setText(text);
        edit.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Device.settle();
        tap(edit.confirmButton);
    }

    @Test
    public void newUserSeesNoPriceAndCannotBuy() {
        PlayStoreDevice.install(Device.app());
        MainActivity main = Device.start(MainActivity.class);
        tap(main.findViewById(R.id.btn_shop));
        PremiumActivity shop = (PremiumActivity) Device.startNext();
        assertFalse(shop.getIntent().getBooleanExtra("user", true));
        assertTrue(shop.subscribeLayout.isShown());
        assertEquals(4, shop.billingClient_commodity_response);
        assertFalse(shop.subscribeButton.isEnabled());

        tap(shop.findViewById(R.id.btn1));
        tap(row(shop, 0, 0));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        assertFalse(shop.configNextButton.isEnabled());
        assertEquals("Buy", shop.configNextButton.getText().toString());

        // Even run directly, buying is refused while the store gave no price.
        shop.configNextButton.performClick();
        Device.settle();
        assertEquals(shop.getString(R.string.premium_text12), ShadowToast.getTextOfLatestToast());
        assertNull(shop.listPref);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void ownedTiersAreConfigured() throws JSONException {
        PlayStoreDevice.install(Device.app());
        MainActivity main = Device.start(MainActivity.class);
        main.insertBilling("e3r563");
        main.updateBilling("e3r563", 2);
        main.insertBilling("35442d");
        main.updateBilling("35442d", 1);
        tap(main.findViewById(R.id.btn_shop));
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class,
                shadowOf(Device.app()).getNextStartedActivity()).setup();
        Device.settle();
        PremiumActivity shop = controller.get();
        assertTrue(shop.getIntent().getBooleanExtra("user", false));
        storeOwns(shop, "setting_4_001", "setting_4_002", "my_book_001");

        // Tier 2's tab: the dialog's choice is stored under its preference key.
        tap(shop.contentLayout.getChildAt(0).findViewById(R.id.layout_selectable));
        tap(row(shop, 1, 0));
        CheckDialogActivity dialog = (CheckDialogActivity) Device.startNext();
        tap(dialog.radioViews[2]);
        tap(dialog.okButton);
        controller.pause();
        Device.returnResult(shop, dialog);
        controller.resume();
        assertEquals(2, shop.prefs.getInt("premium_tab_2", 0));
        assertEquals(shop.getString(R.string.tab3), text(row(shop, 1, 0)));

        // Tier 2's second column gets a label.
        tap(row(shop, 1, 2));
        EditActivity edit = (EditActivity) Device.startNext();
        type(edit, "Hobby");
        controller.pause();
        Device.returnResult(shop, edit);
        controller.resume();
        assertEquals("Hobby", shop.prefs.getString("premium_name_5", null));
        assertEquals("Hobby", text(row(shop, 1, 2)));

        // Back to the menu, then the first work gets a name.
        shop.onBackPressed();
        Device.settle();
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        tap(row(shop, 0, 0));
        edit = (EditActivity) Device.startNext();
        type(edit, "Saga");
        controller.pause();
        Device.returnResult(shop, edit);
        controller.resume();
        assertEquals("Saga", shop.prefs.getString("work_title_1", null));
        assertEquals("Saga", text(row(shop, 0, 0)));
    }

    @Test
    public void webPageOpensFromTheMenu() {
        MainActivity main = Device.start(MainActivity.class);
        tap(main.findViewById(R.id.btn_other));
        tap(((ViewGroup) main.findViewById(R.id.list_menu)).getChildAt(1));
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(main.getString(R.string.main_web_url)), intent.getData());
    }

    @Test
    public void unverifiedPurchaseAndTrialFollowTheirGates() {
        PlayStoreDevice.install(Device.app()).addPurchase("inapp",
                "{\"productId\":\"my_book_001\",\"purchaseToken\":\"t\"}", "unsigned");
        PremiumActivity shop = Device.start(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", false));
        // The store's purchase does not verify, and no trial was stamped.
        assertEquals(0, shop.worksCount);
        assertTrue(shop.subscribeLayout.isShown());

        // A trial stamped now gives one work only on the 5th of the month.
        shop.insertBillingTime("feg554", System.currentTimeMillis() - 1000);
        shop = Device.start(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", false));
        boolean fifth = MonthDay.now().getDayOfMonth() == 5;
        assertEquals(fifth ? 1 : 0, shop.worksCount);
        assertEquals(fifth, shop.trialFlag);
    }

    @Test
    public void extraWorkRowFollowsItsGate() throws JSONException {
        PlayStoreDevice.install(Device.app());
        PremiumActivity shop = Device.start(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", true));
        shop.insertBilling("ei5492");
        shop.insertBillingTime("g363da", System.currentTimeMillis());
        try (SQLiteDatabase db = new BookDbHelper(shop).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("book_num", "4");
            values.put("cid", "1");
            db.insert("book", null, values);
        }
        storeOwns(shop, "my_book_001", "my_book_002", "my_book_003", "my_book_004", "my_book_005");

        // Last asked less than 30 days ago: no add button after the five works.
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        assertEquals(5, shop.contentLayout.getChildCount());

        shop.onBackPressed();
        shop.updateBillingTime("g363da", 0);
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        View add = shop.contentLayout.getChildAt(5);
        assertTrue(add instanceof MyTextButton);
        tap(add);
        assertEquals(1, shop.getBillingInt("ei5492"));
        assertEquals(6, shop.contentLayout.getChildCount());
    }
}
