/*
 * Robolectric tests, drawing with native graphics, cover how shared images are imported, assigned
 * to a character's slots, paged in the viewer and shown on a home-screen widget. A test first
 * calls ready, which writes the preference and billing row that a first start leaves. It then
 * seeds characters and images through Rows and drives the activities with Device.open, next and
 * back. share registers each PNG on the shadow content resolver under a fresh content Uri, counted
 * by shares. count, widgets and savedImage then read the image and widget databases directly, and
 * the tests assert on those rows together with what the screens show.
 */
package com.misatec.character.cards;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Random;

import app.character.ImageDbHelper;
import app.character.WidgetDbHelper;

import static com.misatec.character.cards.Device.back;
import static com.misatec.character.cards.Device.next;
import static com.misatec.character.cards.Device.open;
import static com.misatec.character.cards.Device.tap;
import static com.misatec.character.cards.Device.text;
import static com.misatec.character.cards.Rows.addBilling;
import static com.misatec.character.cards.Rows.addImage;
import static com.misatec.character.cards.Rows.addMember;
import static com.misatec.character.cards.Rows.addWidget;
import static com.misatec.character.cards.Rows.png;
import static com.misatec.character.cards.Rows.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing an image, a character's images, the image viewer and the widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWidgetTest {

    /** Another app shares an image, the user makes it an extra image and saves it. */
    @Test
    public void importImage() {
        // Without this state the import screen hands over to RecoverActivity, as importRefusals
        // shows.
        ready();
        addMember("Alice");
        Intent share = share(png(60, 80, Color.RED));
        // The manifest must route the shared PNG to the import screen, as another app's share
        // would be.
        assertEquals(CharacterImageActivity.class.getName(),
                Device.app().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ActivityController<CharacterImageActivity> importScreen = open(CharacterImageActivity.class,
                share.setClass(Device.app(), CharacterImageActivity.class));
        CharacterImageActivity screen = importScreen.get();

        // btn_change opens CheckDialogActivity to choose what the image becomes, and the dialog is
        // expected in mode 51.
        screen.findViewById(R.id.btn_change).performClick();
        CheckDialogActivity dialog = (CheckDialogActivity) next(importScreen).get();
        assertEquals(51, dialog.getIntent().getIntExtra("dialogMode", 0));
        // Radio 2 is the choice that ends up saved with tag 6, an extra image.
        dialog.radioViews[2].performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        back(importScreen, dialog);
        screen.findViewById(R.id.btn_save).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(str(R.string.image_capture_text8), ShadowToast.getTextOfLatestToast());
        // Exactly one row: tag 6, owned by no character (set1 null) and not marked for overwrite
        // (flag null).
        assertEquals(1, count("tag = '6' AND set1 IS NULL AND flag IS NULL"));
        Bitmap saved = savedImage("tag = '6'");
        // an extra image is only fitted: a tall one to the preview's height
        assertEquals(screen.viewHeight, saved.getHeight());
        assertEquals(screen.viewHeight * 3 / 4, saved.getWidth());
    }

    /** The user makes one pooled image the character's bust and another an extra image. */
    @Test
    public void charactersImages() {
        ready();
        String cid = addMember("Alice");
        // Both images go into the pool with no owner: a 40 by 40 bust (tag 0) and an 80 by 40
        // extra image (tag 6).
        addImage(0, null, png(40, 40, Color.RED));
        addImage(6, null, png(80, 40, Color.BLUE));
        ActivityController<CharacterImageListActivity> list = open(CharacterImageListActivity.class,
                new Intent(Device.app(), CharacterImageListActivity.class).putExtra("cId", cid));
        // A foreground on the bust slot marks it as empty.
        assertNotNull(list.get().mIvArray[0].getForeground()); // no bust yet

        // Each assign takes the pooled image of that slot's type and gives it to the character.
        assign(list, R.id.layout_image_bust);
        assign(list, R.id.layout_image_free1);

        // After assigning, each image row carries the character's id in set1.
        assertEquals(1, count("tag = '0' AND set1 = '" + cid + "'"));
        assertEquals(1, count("tag = '6' AND set1 = '" + cid + "'"));
        assertNull(list.get().mIvArray[0].getForeground());
        Bitmap free = ((BitmapDrawable) list.get().mIvArray[1].getDrawable()).getBitmap();
        // The slot shows the 80 by 40 image at its own 2:1 ratio.
        assertEquals(2 * free.getHeight(), free.getWidth());
    }

    /** A card image is scaled to exactly the preview's width, whatever its own width. */
    @Test
    public void cardImageIsScaledToThePreviewWidth() {
        ready();
        // This first import only measures the preview's width.
        int viewWidth = open(CharacterImageActivity.class, importIntent(png(60, 80, Color.RED))).get().viewWidth;
        int width = 1;
        while ((int) ((double) width * ((double) viewWidth / (double) width)) == viewWidth) width++;
        ActivityController<CharacterImageActivity> importScreen = open(CharacterImageActivity.class,
                importIntent(png(width, width, Color.RED)));
        importScreen.get().findViewById(R.id.btn_change).performClick();
        CheckDialogActivity dialog = (CheckDialogActivity) next(importScreen).get();
        // Radio 3 selects the card image, which is scaled to the preview's width.
        dialog.radioViews[3].performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        back(importScreen, dialog);
        // The screen must stay open after the dialog closes, with the scaled bitmap in place.
        assertFalse(importScreen.get().isFinishing());
        // Despite the rounding trap found above, the card bitmap ends up exactly as wide as the
        // preview.
        assertEquals(viewWidth, importScreen.get().bitmap.getWidth());
    }

    /** Opens a slot of the image list, registers the image shown and hands the result back. */
    static void assign(ActivityController<CharacterImageListActivity> list, int slot) {
        // The slot's layout starts ImageRegisterActivity for that slot.
        list.get().findViewById(slot).performClick();
        ImageRegisterActivity register = (ImageRegisterActivity) next(list).get();
        // Saving in the register screen assigns the image shown.
        chooseInMenu(register, R.id.btn_save);
        // back returns the register screen's result to the list, which then shows the slot filled.
        back(list, register);
    }

    /** Taps the image to open ImageRegisterActivity's menu, then taps one of its buttons. */
    static void chooseInMenu(ImageRegisterActivity register, int button) {
        (register.imageLayout.isShown() ? register.imageLayout : register.fullImageLayout).performClick();
        // Lets posted work run so that the menu is shown before its button is tapped.
        Device.settle();
        register.menuList.findViewById(button).performClick();
        // Lets the button's effects, such as database writes and widget updates, finish before the
        // caller checks them.
        Device.settle();
    }

    /** The viewer pages the bust and the extra images; next opens the image list. */
    @Test
    public void imageViewer() {
        ready();
        String cid = addMember("Alice");
        addImage(0, cid, png(40, 40, Color.RED));
        addImage(6, cid, png(80, 40, Color.BLUE));
        addImage(6, cid, png(40, 80, Color.GREEN));
        ImageViewerActivity viewer = open(ImageViewerActivity.class,
                new Intent(Device.app(), ImageViewerActivity.class).putExtra("cId", cid)).get();

        // One page for the bust and one for each of the two extra images.
        assertEquals(3, viewer.viewPager.getAdapter().getItemCount());
        assertEquals(40, viewer.bitmaps[0].getWidth());
        // The 40 by 80 green image was added last and comes first among the extras, so page 1 is
        // 40 wide, not 80.
        assertEquals(40, viewer.bitmaps[1].getWidth()); // newest extra image first
        // A D key press moves the pager from page 0 to page 1.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        assertEquals(1, viewer.viewPager.getCurrentItem());

        // btnNext is called directly, with no view; it starts the image list for the same
        // character and finishes the viewer.
        viewer.btnNext(null);
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterImageListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cid, next.getStringExtra("cId"));
        assertTrue(viewer.isFinishing());
    }

    /**
     * A new widget is tapped, the user picks a card, the widget shows its bust and name,
     * tapping it opens that character, and deleting it clears its row.
     */
    @Test
    public void homeScreenWidget() {
        ready();
        String cid = addMember("Alice");
        addImage(0, cid, png(40, 40, Color.RED));
        // Installs the PlayStoreDevice setup for the app, as LaunchApp does before starting it.
        PlayStoreDevice.install(Device.app());
        // Marks the terms as accepted so the widget's flow proceeds.
        prefs().edit().putBoolean("terms", true).commit();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(Device.app()));
        // createWidget binds a new widget of the provider with layout widget_1, still without a
        // card.
        int wid = host.createWidget(CharacterWidgetProvider.class, R.layout.widget_1);

        // Tapping the empty widget starts RecoverActivity, which next picks up.
        host.getViewFor(wid).findViewById(R.id.misatec_layout_005_1).performClick();
        ActivityController<?> recover = next(); // RecoverActivity with wId
        // RecoverActivity in turn starts the card list for this widget.
        WidgetListActivity list = (WidgetListActivity) next(recover).get();
        // The first page is Alice, who has a bust, so the pick is accepted and the list finishes.
        tap(list.pageViews[0]);
        Device.settle();

        assertTrue(list.isFinishing());
        // The views are fetched again to see what the provider drew after the pick.
        View view = host.getViewFor(wid);
        assertEquals("Alice", text(view, R.id.misatec_textView_005_1));
        assertNotNull(((ImageView) view.findViewById(R.id.misatec_imageView_005_1)).getDrawable());

        view.findViewById(R.id.misatec_layout_005_1).performClick();
        next(); // RecoverActivity with wId
        // RecoverActivity forwards the tap to Alice's read screen, passing her name.
        Intent read = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CharacterReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("Alice", read.getStringExtra("name"));

        // Sends the deletion broadcast for this widget to the provider, as the launcher would.
        Device.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(Device.app(), CharacterWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        Device.settle();
        // No widget row is left that names a character or a widget id.
        assertEquals(0, widgets("cid IS NOT NULL OR wid IS NOT NULL"));
    }

    /**
     * Import refusals as the code makes them: before the first start it hands over to
     * RecoverActivity; without a character there is no slot for a bust; an image over 2,000,000
     * bytes is not stored and the button only closes.
     */
    @Test
    @Config(qualifiers = "w1600dp-h2400dp")
    public void importRefusals() {
        // Neither ready nor any other setup has run yet, so the import screen does not start and
        // hands over instead.
        CharacterImageActivity early = open(CharacterImageActivity.class, importIntent(png(60, 80, Color.RED))).get();
        assertEquals(RecoverActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(early.isFinishing());

        ready();
        // With no character there is no slot for a bust to go to, so the save button is hidden.
        CharacterImageActivity noSlot = open(CharacterImageActivity.class, importIntent(png(60, 80, Color.RED))).get();
        assertEquals(View.INVISIBLE, noSlot.saveButton.getVisibility());

        addMember("Alice");
        // Random opaque pixels, from a fixed seed so every run is the same, hardly compress: a
        // 1300 by 1300 PNG of them stays well above 2,000,000 bytes.
        int[] pixels = new int[1300 * 1300];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt();
        CharacterImageActivity big = open(CharacterImageActivity.class,
                importIntent(png(Bitmap.createBitmap(pixels, 1300, 1300, Bitmap.Config.ARGB_8888)))).get();
        // The first press stores nothing; it shows image_capture_text7 and turns the button into
        // Close.
        big.saveButton.performClick();
        assertEquals(str(R.string.image_capture_text7), big.messageText.getText().toString());
        assertEquals(str(R.string.btn_close), big.saveButton.getText().toString());
        assertEquals(0, count(null));
        assertFalse(big.isFinishing());
        // Only the second press closes the screen.
        big.saveButton.performClick();
        assertTrue(big.isFinishing());
    }

    /**
     * The share intent is sent straight to the import screen, without resolving it through the
     * manifest.
     */
    static Intent importIntent(byte[] data) {
        return share(data).setClass(Device.app(), CharacterImageActivity.class);
    }

    /** An image marked for overwrite in ImageRegisterActivity is replaced by the next import of its type. */
    @Test
    public void markedImageIsOverwrittenByNextImport() {
        ready();
        String cid = addMember("Alice");
        // A pooled bust; row holds its _id so the same row can be found after the import.
        long row = addImage(0, null, png(40, 40, Color.RED));
        // ImageRegisterActivity opens on the bust slot, showing the pooled image.
        ImageRegisterActivity register = open(ImageRegisterActivity.class, slot(cid, 0)).get();
        // Cancel in the menu marks the shown image for overwrite: its flag becomes 'true' and the
        // overwrite text appears.
        chooseInMenu(register, R.id.btn_cancel);
        assertEquals(View.VISIBLE, register.overWriteText.getVisibility());
        assertEquals(1, count("flag = 'true'"));

        // A blue import of the same bust type is saved with the dialog's default choice.
        CharacterImageActivity screen = open(CharacterImageActivity.class, importIntent(png(60, 80, Color.BLUE))).get();
        screen.saveButton.performClick();

        // Still a single row: the import replaced the marked image instead of adding one.
        assertEquals(1, count(null));
        // The same _id remains, with its overwrite mark cleared.
        assertEquals(1, count("_id = " + row + " AND flag IS NULL"));
        // The stored pixels are now the import's blue.
        assertEquals(Color.BLUE, savedImage(null).getPixel(0, 0));
    }

    /** The extras CharacterImageListActivity puts for the bust (tag 0) or card (tag 5) slot. */
    static Intent slot(String cid, int tag) {
        // workNum -1 and the tag choose which slot the register screen manages for the character.
        return new Intent(Device.app(), ImageRegisterActivity.class)
                .putExtra("workNum", -1).putExtra("cId", cid).putExtra("tag", tag);
    }

    /** Releasing a character's bust updates the character's widget, which then drops the character. */
    @Test
    public void releasingABustUpdatesItsWidget() {
        ready();
        String cid = addMember("Alice");
        addImage(0, cid, png(40, 40, Color.RED));
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(Device.app()));
        // The widget uses layout widget_3, and addWidget links it to Alice in the widget table.
        int wid = host.createWidget(CharacterWidgetProvider.class, R.layout.widget_3);
        addWidget(wid, cid, "Alice", "-1");

        ImageRegisterActivity register = open(ImageRegisterActivity.class, slot(cid, 0)).get();
        // Alice already has a bust, so the screen opens in editing mode.
        assertTrue(register.isEditing);
        // Saving while editing releases the bust back to the pool.
        chooseInMenu(register, R.id.btn_save);

        // The bust stays stored, but no character owns it (set1 null).
        assertEquals(1, count("tag = '0' AND set1 IS NULL"));
        // The widget row no longer names the character.
        assertEquals(0, widgets("cid IS NOT NULL"));
        // The widget is redrawn without the name view.
        assertNull(host.getViewFor(wid).findViewById(R.id.misatec_textView_005_1));
    }

    /**
     * An image too large to load (over a cursor window) is removed with toast_mes6: by the image
     * list for the character's extra images, by ImageRegisterActivity for the pool of its own tag.
     */
    @Test
    public void imageTooLargeToLoadIsRemoved() {
        ready();
        String cid = addMember("Alice");
        addImage(0, null, png(40, 40, Color.RED));
        // 2,500,000 zero bytes, too large for a cursor window, are stored in the pool as an extra
        // image.
        addImage(6, null, new byte[2_500_000]);
        ImageRegisterActivity register = open(ImageRegisterActivity.class,
                slot(cid, 6).putExtra("num", 0)).get();
        // The screen shows toast_mes6, removes the tag 6 rows and closes, leaving the bust pool
        // untouched.
        assertTrue(register.isFinishing());
        assertEquals(str(R.string.toast_mes6), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("tag = '6'"));
        assertEquals(1, count("tag = '0'"));

        // This time the oversized image belongs to the character, so it is the image list that has
        // to load it.
        addImage(6, cid, new byte[2_500_000]);
        // Just opening the image list removes it.
        open(CharacterImageListActivity.class,
                new Intent(Device.app(), CharacterImageListActivity.class).putExtra("cId", cid));
        assertEquals(0, count("tag = '6'"));
    }

    /**
     * The widget's card list refuses a card already on a widget and one without a bust; picking a
     * work without cards in WidgetWorkPickerActivity shows an empty list that still takes input.
     */
    @Test
    public void widgetListRefusalsAndWorkFilter() {
        // One owned book slot, so the card list can be filtered by a work.
        ready(1);
        String alice = addMember("Alice");
        addImage(0, alice, png(40, 40, Color.RED));
        // Widget 3 already shows Alice.
        addWidget(3, alice, "Alice", "-1");
        // Bob has no bust, so he cannot go on a widget.
        addMember("Bob");
        ActivityController<WidgetListActivity> controller = open(WidgetListActivity.class,
                new Intent(Device.app(), WidgetListActivity.class).putExtra("wId", 7).putExtra("workCount", 1));
        WidgetListActivity list = controller.get();
        // Alice is refused because a widget already shows her (widget_list_text2).
        tap(list.pageViews[0]);
        assertEquals(str(R.string.widget_list_text2), ShadowToast.getTextOfLatestToast());
        // Bob is refused because he has no bust (widget_list_text1).
        tap(list.pageViews[1]);
        assertEquals(str(R.string.widget_list_text1), ShadowToast.getTextOfLatestToast());
        // Neither refusal added a widget row.
        assertEquals(1, widgets(null));

        list.findViewById(R.id.btn_float).performClick();
        WidgetWorkPickerActivity works = (WidgetWorkPickerActivity) next(controller).get();
        ((ViewGroup) works.findViewById(R.id.layout_wrap)).getChildAt(1).performClick();
        back(controller, works);
        // The picker's result makes the list start again, filtered to that work.
        WidgetListActivity work = (WidgetListActivity) next(controller).get();

        // The work picked is work 0; its list is empty and shows widget_list_text3.
        assertEquals(0, work.workNum);
        assertEquals(str(R.string.widget_list_text3), text(work, R.id.message));
        // The list is not left in a transition, so it still takes taps.
        assertFalse(work.inTransition);
    }

    // ---- the app's state as a test sets it up ----

    /** The state after the app's first start: migrations done, billing rows present, no slots. */
    static void ready() {
        ready(0);
    }

    /** The same, with the given number of owned book slots (a paying user's row). */
    static void ready(int bookSlots) {
        // This preference marks the first start's migrations as done; without it the import screen
        // hands over to RecoverActivity.
        prefs().edit().putBoolean("check_v181", true).commit();
        // Writes the billing row with the given number of owned book slots.
        addBilling("35442d", bookSlots);
    }

    static String str(int id) {
        return Device.app().getString(id);
    }

    /** An ACTION_SEND of a PNG that another app serves under a content Uri. */
    static Intent share(byte[] data) {
        // Raising shares first gives each call its own Uri, so a later image never replaces one
        // registered earlier.
        Uri uri = Uri.parse("content://com.example.gallery/images/" + (++shares));
        // The supplier builds a new stream on each open, so the screen can read the Uri more than
        // once.
        shadowOf(Device.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
    }

    static long widgets(String where) {
        // Try-with-resources closes the database after each count; a null where counts every row.
        try (SQLiteDatabase db = new WidgetDbHelper(Device.app()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "widget", where);
        }
    }

    /**
     * Counts shared Uris for the whole run; it is never reset.
     */
    static int shares;

    static long count(String where) {
        // Counts rows of the image table; a null where counts them all.
        try (SQLiteDatabase db = new ImageDbHelper(Device.app()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "image", where);
        }
    }

    static Bitmap savedImage(String where) {
        try (SQLiteDatabase db = new ImageDbHelper(Device.app()).getReadableDatabase();
             Cursor c = db.query("image", new String[]{"data"}, where, null, null, null, "_id DESC")) {
            c.moveToFirst();
            byte[] data = c.getBlob(0);
            // Decodes the stored blob back into a bitmap for size and pixel checks.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }
}
