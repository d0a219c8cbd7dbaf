/*
 * Robolectric tests that drive PremiumActivity: reaching the shop from MainActivity, configuring
 * owned tiers through CheckDialogActivity and EditActivity, the gates on unverified purchases, the
 * trial and the extra-work row, and the menu's web link. Most tests install PlayStoreDevice first
 * so the billing client can bind, then open screens with Device.open and follow each started
 * screen with next. Rows are located by child index in contentLayout and then in its list.
 * storeOwns hands purchase lists straight to onPurchasesUpdated and settles before the test
 * asserts on what the shop built from them.
 */
package com.misatec.character.cards;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.tap;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Rows.addToCast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium shop and its web page. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** Row line of block in the shop's current list (list_config_premium > list > list_item_type_b). */
    private static View row(PremiumActivity shop, int block, int line) {
        // block is a child index of contentLayout and line an index inside its list, so row(shop,
        // 1, 2) is the third row of the second block.
        ViewGroup list = shop.contentLayout.getChildAt(block).findViewById(R.id.list);
        return list.getChildAt(line).findViewById(R.id.layout_selectable);
    }

    /**
     * A paying user's store: the verified purchase list BillingHelper hands the shop's listener.
     * Handed in the test's own call; in the app nothing verifies (security.Security has no key).
     */
    private static void storeOwns(PremiumActivity shop, String... skus) throws JSONException {
        List<Purchase> owned = new ArrayList<>();
        // Each purchase's JSON carries only productId, which is all the shop reads to mark a sku
        // owned here.
        for (String sku : skus) owned.add(new Purchase("{\"productId\":\"" + sku + "\"}", "test"));
        shop.onPurchasesUpdated(owned);
        Device.settle();
    }

    /**
     * Types into the edit field, settles, then taps confirm, so confirm acts on the typed value.
     */
    private static void type(EditActivity edit, String text) {
        Device.type(edit.editText, text);
        Device.settle();
        tap(edit.confirmButton);
    }

    @Test
    public void newUserSeesNoPriceAndCannotBuy() {
        PlayStoreDevice.install(Device.app());
        ActivityController<MainActivity> main = open(MainActivity.class);
        tap(main.get().findViewById(R.id.btn_shop));
        PremiumActivity shop = (PremiumActivity) next(main).get();
        // The default passed is true, so a false result proves the main screen put the extra as
        // false.
        assertFalse(shop.getIntent().getBooleanExtra("user", true));
        assertTrue(shop.subscribeLayout.isShown());
        // With the commodity response at 4 and no price, the subscribe button stays disabled.
        assertEquals(4, shop.billingClient_commodity_response);
        assertFalse(shop.subscribeButton.isEnabled());

        tap(shop.findViewById(R.id.btn1));
        tap(row(shop, 0, 0));
        // For a new user, tapping a tier row starts no screen.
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
        ActivityController<MainActivity> mainScreen = open(MainActivity.class);
        MainActivity main = mainScreen.get();
        // Each row is inserted before it is updated, leaving e3r563 at 2 and 35442d at 1.
        main.insertBilling("e3r563");
        main.updateBilling("e3r563", 2);
        main.insertBilling("35442d");
        main.updateBilling("35442d", 1);
        tap(main.findViewById(R.id.btn_shop));
        ActivityController<PremiumActivity> controller = next(mainScreen);
        PremiumActivity shop = controller.get();
        // The default passed is false, so true proves this path put user as true.
        assertTrue(shop.getIntent().getBooleanExtra("user", false));
        storeOwns(shop, "setting_4_001", "setting_4_002", "my_book_001");

        // Tier 2's tab: the dialog's choice is stored under its preference key.
        tap(shop.contentLayout.getChildAt(0).findViewById(R.id.layout_selectable));
        tap(row(shop, 1, 0));
        CheckDialogActivity dialog = (CheckDialogActivity) next(controller).get();
        // The chosen index 2 is what is stored, while the row shows the tab3 label.
        tap(dialog.radioViews[2]);
        tap(dialog.okButton);
        back(controller, dialog);
        assertEquals(2, shop.prefs.getInt("premium_tab_2", 0));
        assertEquals(shop.getString(R.string.tab3), text(row(shop, 1, 0), R.id.tv_text));

        // Tier 2's second column gets a label.
        tap(row(shop, 1, 2));
        EditActivity edit = (EditActivity) next(controller).get();
        type(edit, "Hobby");
        back(controller, edit);
        // Row 2 of block 1 is stored under premium_name_5, the numbering the shop uses for that
        // column.
        assertEquals("Hobby", shop.prefs.getString("premium_name_5", null));
        assertEquals("Hobby", text(row(shop, 1, 2), R.id.tv_text));

        // Back to the menu, then the first work gets a name.
        shop.onBackPressed();
        Device.settle();
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        tap(row(shop, 0, 0));
        edit = (EditActivity) next(controller).get();
        type(edit, "Saga");
        back(controller, edit);
        // The first work, row 0, is stored under work_title_1.
        assertEquals("Saga", shop.prefs.getString("work_title_1", null));
        assertEquals("Saga", text(row(shop, 0, 0), R.id.tv_text));
    }

    @Test
    public void webPageOpensFromTheMenu() {
        // No PlayStoreDevice here: opening the web link needs no billing service.
        MainActivity main = open(MainActivity.class).get();
        tap(main.findViewById(R.id.btn_other));
        // The second entry of list_menu is the web page item.
        tap(((ViewGroup) main.findViewById(R.id.list_menu)).getChildAt(1));
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(main.getString(R.string.main_web_url)), intent.getData());
    }

    @Test
    public void unverifiedPurchaseAndTrialFollowTheirGates() {
        PlayStoreDevice.install(Device.app()).addPurchase("inapp",
                "{\"productId\":\"my_book_001\",\"purchaseToken\":\"t\"}", "unsigned");
        PremiumActivity shop = open(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", false)).get();
        // The store's purchase does not verify, and no trial was stamped.
        assertEquals(0, shop.worksCount);
        assertTrue(shop.subscribeLayout.isShown());

        // A trial stamped now gives one work only on the 5th of the month.
        shop.insertBillingTime("feg554", System.currentTimeMillis() - 1000);
        // The shop is reopened so it reads the new stamp while it is created.
        shop = open(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", false)).get();
        // The result depends on today's date, so the expected count and flag follow the day the
        // test runs.
        boolean fifth = MonthDay.now().getDayOfMonth() == 5;
        assertEquals(fifth ? 1 : 0, shop.worksCount);
        assertEquals(fifth, shop.trialFlag);
    }

    @Test
    public void extraWorkRowFollowsItsGate() throws JSONException {
        PlayStoreDevice.install(Device.app());
        PremiumActivity shop = open(PremiumActivity.class,
                new Intent(Device.app(), PremiumActivity.class).putExtra("user", true)).get();
        // ei5492 gets a row, g363da is stamped now (asked recently), and member "1" is cast into
        // work 4 before five works are owned.
        shop.insertBilling("ei5492");
        shop.insertBillingTime("g363da", System.currentTimeMillis());
        addToCast(4, "1");
        storeOwns(shop, "my_book_001", "my_book_002", "my_book_003", "my_book_004", "my_book_005");

        // Last asked less than 30 days ago: no add button after the five works.
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        // Five children means the five works and no add button.
        assertEquals(5, shop.contentLayout.getChildCount());

        shop.onBackPressed();
        // Moving g363da's time to 0 puts the last ask far more than 30 days back, so the add
        // button appears at index 5.
        shop.updateBillingTime("g363da", 0);
        tap(shop.contentLayout.getChildAt(1).findViewById(R.id.layout_selectable));
        View add = shop.contentLayout.getChildAt(5);
        assertTrue(add instanceof MyTextButton);
        tap(add);
        // Tapping add sets ei5492 to 1 and a sixth child appears.
        assertEquals(1, shop.getBillingInt("ei5492"));
        assertEquals(6, shop.contentLayout.getChildCount());
    }
}
