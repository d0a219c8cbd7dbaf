/*
 * Acts as a loading screen that works out how many book and setting slots the user has unlocked
 * once the billing connection reports purchases, runs one-time data migrations guarded by
 * preference flags, and stores the slot counts with inherited billing helpers. onCreate reads the
 * previously stored counts and seeds missing records, and onResume opens the BillingHelper whose
 * onPurchasesUpdated callback does the main work. The fade-out of the loading text then calls
 * navigateNext. navigateNext picks the next screen, or shows a message whose two buttons call
 * setRecoverDate and run navigation again.
 */
package com.misatec.character.cards;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.billing.BillingHelper;
import app.character.CharacterActivity;
import app.character.ImageDbHelper;
import app.character.MemberDbHelper;
import app.character.PremiumDbHelper;
import app.character.WidgetDbHelper;
import app.character.WidgetInfo;

/**
 * Serves as its own animation and billing listener, so the callbacks share the fields filled in by
 * onCreate and onPurchasesUpdated.
 */
public class RecoverActivity extends CharacterActivity implements Animation.AnimationListener, BillingHelper.BillingListener{
    /**
     * Slot counts from 0 to 5, derived from purchases; navigateNext can later raise bookSlots from
     * 0 to 1.
     */
    public int settingSlots;
    public int bookSlots;
    public int workNum;
    /**
     * Counts stored before this run, read in onCreate and compared with the new counts to decide
     * whether widgets must be detached.
     */
    public int savedBookSlots;
    public int savedSettingSlots;
    /**
     * Stays -1 when the intent carries no wId extra.
     */
    public int widgetId;
    public String widgetName;
    public BillingHelper billingManager;
    public SharedPreferences prefs;
    public boolean termsAccepted;
    /**
     * Set on the first navigateNext call so navigation happens once; setRecoverDate clears it to
     * allow a rerun.
     */
    public boolean navigating;
    /**
     * Read from the check_v181 flag, which the last migration step writes, so the whole migration
     * block is skipped once that step has run.
     */
    public boolean migrationDone;
    public boolean hasReleaseKey;
    public boolean hasTrialPack;
    public TextView loadingText;
    /**
     * Ownership is indexed by product number minus one, so "_001" maps to index 0.
     */
    public final boolean[] settingOwned = new boolean[5];
    public final boolean[] bookOwned = new boolean[5];

    @Override
    public void onPurchasesUpdated(final List<Purchase> purchaseList) {
        // Scanning stops at the first release key or trial pack, so flags for purchases listed
        // after it stay unset.
        for(Purchase p : purchaseList){
            final String pId = p.c.optString("productId");
            switch (pId) {
                case "setting_4_001" -> settingOwned[0] = true;
                case "setting_4_002" -> settingOwned[1] = true;
                case "setting_4_003" -> settingOwned[2] = true;
                case "setting_4_004" -> settingOwned[3] = true;
                case "setting_4_005" -> settingOwned[4] = true;
                case "release_key", "release_key_yearly" -> hasReleaseKey = true;
                case "trial_pack" -> hasTrialPack = true;
                case "my_book_001" -> bookOwned[0] = true;
                case "my_book_002" -> bookOwned[1] = true;
                case "my_book_003" -> bookOwned[2] = true;
                case "my_book_004" -> bookOwned[3] = true;
                case "my_book_005" -> bookOwned[4] = true;
            }

            if(hasReleaseKey || hasTrialPack){
                break;
            }
        }

        // Both counts start at 5, which is kept in the premium case and when all five products are
        // owned.
        settingSlots = 5;
        bookSlots = 5;

        //Premium slot
        if(hasReleaseKey || hasTrialPack){
            settingSlots = 5;
        }else{
            // Each count is the index of the first unowned product, so only ownership contiguous
            // from the first product counts: owning 001, 002 and 004 gives 2, because index 2 is
            // the first false.
            for(int i=0; i<5; i++){
                if(!settingOwned[i]){
                    settingSlots = i;
                    break;
                }
            }

            for(int i=0; i<5; i++){
                if(!bookOwned[i]){
                    bookSlots = i;
                    break;
                }
            }
        }

        //Migration
        if(!migrationDone){
            // Each migration runs once; its flag is written only after its database work, so an
            // exception part-way leaves the flag unset and the step runs again on a later start.
            if(!prefs.getBoolean("check_v100", false)){
                final ImageDbHelper imageDbHelper = new ImageDbHelper(getApplicationContext());

                SQLiteDatabase db = imageDbHelper.getReadableDatabase();

                // Rows tagged "true" are retagged by image shape: a 300x200 bitmap becomes "2",
                // and a 200x300 or square one becomes "1".
                Cursor cursor = db.query("image", new String[]{"_id", "data"}, "tag = ?", new String[]{"true"}, null, null, null, null);

                try{

                    int idIndex = cursor.getColumnIndex("_id");
                    int imageIndex = cursor.getColumnIndex("data");

                    while(cursor.moveToNext()){
                        int imageId = cursor.getInt(idIndex);
                        byte[] byteArray = cursor.getBlob(imageIndex);

                        Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));

                        // Blobs that do not decode keep their "true" tag.
                        if(bmp != null){
                            ContentValues values = new ContentValues();
                            values.put("tag", bmp.getHeight() < bmp.getWidth() ? "2" : "1");

                            db.update("image", values, "_id = " + imageId, null);
                        }
                    }

                }finally{
                    cursor.close();
                }

                // After the shape pass, every row still tagged "false" is set to "0".
                String[] selectionArgs = new String[]{"false"};
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                db.update("image", values, "tag = ?", selectionArgs);

                db.close();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("check_v100", true);
                editor.apply();
            }

            if(!prefs.getBoolean("check_v125", false)){
                final WidgetDbHelper widgetDbHelper = new WidgetDbHelper(getApplicationContext());

                // Widget rows with no cid are deleted, and try-with-resources closes the database
                // afterwards.
                try (SQLiteDatabase db = widgetDbHelper.getReadableDatabase()) {
                    String selection = "cid IS NULL";
                    db.delete("widget", selection, null);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("check_v125", true);
                editor.apply();
            }

            if(!prefs.getBoolean("check_v136", false)){
                final String[] prefColorNames = getResources().getStringArray(R.array.color_pref_name);
                final String[] prefDefColors = getResources().getStringArray(R.array.default_colors);

                String[] prefColors = new String[prefColorNames.length];

                // Colours are read with the resource defaults, so colours the user never set are
                // copied too.
                for(int i=0; i< prefColorNames.length; i++){
                    prefColors[i] = prefs.getString(prefColorNames[i], prefDefColors[i]);
                }

                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("check_v136", true);

                // Each colour is copied to one key per book slot, prefixed by the slot index: with
                // bookSlots 2 and a name "bg", the keys "0bg" and "1bg" get the value. The result
                // depends on the slot count computed earlier in this same callback.
                for(int i=0; i<bookSlots; i++){
                    for(int j=0; j<prefColorNames.length; j++){
                        editor.putString(i + prefColorNames[j], prefColors[j]);
                    }
                }

                for(String key : prefColorNames){
                    editor.remove(key);
                }

                editor.remove("image_escape");
                editor.apply();
            }

            if(!prefs.getBoolean("check_v137", false)){
                final PremiumDbHelper premiumDbHelper = new PremiumDbHelper(getApplicationContext());

                SQLiteDatabase db = premiumDbHelper.getReadableDatabase();

                // Premium ids that start with "x" lose that first character, so "x12" becomes
                // "12".
                Cursor cursor = db.query("premium", new String[]{"_id", "id"}, "id LIKE ?", new String[]{"x%"}, null, null, null, null);

                try{
                    int idIndex = cursor.getColumnIndex("_id");
                    int pIdIndex = cursor.getColumnIndex("id");

                    while(cursor.moveToNext()){
                        String id = cursor.getString(idIndex);
                        String pId = cursor.getString(pIdIndex);

                        ContentValues values = new ContentValues();
                        values.put("id", pId.substring(1));
                        db.update("premium", values, "_id = ?", new String[]{id});
                    }
                }finally{
                    cursor.close();
                }

                db.close();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("check_v137", true);
                editor.apply();
            }

            if(!prefs.getBoolean("check_v181", false)){
                final StringBuilder deletedMembers = new StringBuilder();

                final MemberDbHelper memberDbHelper = new MemberDbHelper(getApplicationContext());

                SQLiteDatabase db = memberDbHelper.getReadableDatabase();

                { //Block limits the scope of `cursor` to collecting the ids
                    // Collects the _id of each member whose name matches the pattern, newest
                    // first, as a comma-separated string such as "7,3,".
                    Cursor cursor = db.query("member", new String[]{"_id"}, "name LIKE ?", new String[]{"%del\uff1a%"}, null, null, "_id DESC", null);

                    try{
                        int idIndex = cursor.getColumnIndex("_id");

                        while(cursor.moveToNext()){
                            String id = cursor.getString(idIndex);
                            deletedMembers.append(id).append(",");
                        }
                    }finally{
                        cursor.close();
                    }
                }

                db.close();

                final String s = deletedMembers.toString();
                //noinspection ExtractMethodRecommender
                final String[] ids = s.split(",");

                for (String id : ids) {
                    // Premium rows whose id equals a collected member id get the "x" prefix that
                    // the check_v137 step removes. A helper and database are opened and closed for
                    // each id.
                    final PremiumDbHelper premiumDbHelper = new PremiumDbHelper(getApplicationContext());
                    try (SQLiteDatabase db1 = premiumDbHelper.getReadableDatabase()) {
                        ContentValues values = new ContentValues();
                        values.put("id", "x" + id);
                        db1.update("premium", values, "id = ?", new String[]{id});
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("check_v181", true);
                editor.apply();
            }
        }

        // If either count dropped, every widget linked to books 0 to 4 is detached before the new
        // counts are stored. If a count rose, the counts are only stored. Example: stored 3 book
        // slots against a new count of 1 takes the first branch.
        if(savedBookSlots > bookSlots || savedSettingSlots > settingSlots){
            //Detach every widget from its book
            SQLiteDatabase db = new WidgetDbHelper(getApplicationContext()).getReadableDatabase();

            for(int i=0; i<5; i++){
                try{
                    ContentValues values = new ContentValues();
                    values.putNull("book");
                    db.update("widget", values, "book = ?", new String[]{String.valueOf(i)});
                }catch(Throwable e){
                    // The database is closed before the rethrow, so a failed update does not leave
                    // it open.
                    db.close();
                    throw e;
                }
            }

            db.close();
            updateBilling("35442d", bookSlots);
            updateBilling("e3r563", settingSlots);
        }else if(savedBookSlots < bookSlots || savedSettingSlots < settingSlots){
            updateBilling("35442d", bookSlots);
            updateBilling("e3r563", settingSlots);
        }else{
            //Do nothing
        }

        // Navigation waits for the fade-out, which starts after a 1500 ms offset; without the
        // loading text the task is closed instead.
        if(loadingText != null){
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out);

            fadeOut.setStartOffset(1500);
            fadeOut.setAnimationListener(this);
            loadingText.startAnimation(fadeOut);
        }else{
            finishAndRemoveTask();
        }
    }

    @Override
    public void onSetupFinished() {
        //Do nothing
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        //Do nothing
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The end of the fade-out is what starts navigation.
        navigateNext();
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        //Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("CHARACTER_PREF", Context.MODE_PRIVATE);

        termsAccepted = prefs.getBoolean("terms", false);
        migrationDone = prefs.getBoolean("check_v181", false);

        savedBookSlots = getBillingInt("35442d");
        savedSettingSlots = getBillingInt("e3r563");
        int returnCount = getBillingInt("ei5492");
        long restoreMode = getBillingLong("g363da");
        long restoreTimer = getBillingLong("feg554");

        // A getter result of -1 marks a missing record. The record is inserted and the local count
        // is treated as 0, so a first run with purchases goes through the "count rose" branch and
        // stores the new counts.
        if(savedBookSlots == -1){
            insertBilling("35442d");
            savedBookSlots = 0;
        }

        if(savedSettingSlots == -1){
            insertBilling("e3r563");
            savedSettingSlots = 0;
        }

        if(returnCount == -1){
            insertBilling("ei5492");
        }

        if(restoreMode == -1L){
            // The g363da time is seeded with the current time and feg554 with 0.
            insertBillingTime("g363da", System.currentTimeMillis());
        }

        if(restoreTimer == -1L){
            insertBillingTime("feg554", 0);
        }

        setContentView(R.layout.layout_recover);
        loadingText = findViewById(R.id.loading_text);

        widgetId = getIntent().getIntExtra("wId", -1);

        // navigateNext chooses the widget list over the reader when widgetName is still null.
        if(widgetId > -1){
            WidgetInfo wInfo = new WidgetInfo(getApplicationContext(), widgetId);

            workNum = wInfo.bookNum;
            widgetName = wInfo.name;
        }

        // applyTextStyle is called here with style 1; the message text later gets style 0.
        applyTextStyle(loadingText, 1);
    }

    @Override
    public void onDestroy() {

        if (billingManager != null){
            billingManager.endConnection();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once per instance; its callbacks, onPurchasesUpdated included, come back to this
        // activity.
        if (billingManager == null){
            billingManager = new BillingHelper(this, this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the loading text is visible.
        if(loadingText.isShown()){
            return;
        }

        super.onBackPressed();
    }

    public final void navigateNext(){
        if(navigating){
            return;
        }

        navigating = true;

        // When the feg554 key is due and there are no book slots, one slot is granted and stored
        // if the stored time T is later than one day ago, which holds while the current time is
        // under T plus 86400000 ms.
        if(isBillingDue("feg554")){
            if(bookSlots == 0 && getBillingLong("feg554") > System.currentTimeMillis() - 86400000){
                bookSlots = 1;
                updateBilling("35442d", bookSlots);
            }
        }

        final Intent intent;

        // Checks run in this order: unaccepted terms first, then a widget launch, then the book
        // slot count.
        if(!termsAccepted){
            intent = new Intent(this, TermsActivity.class);
        }else if(widgetId > -1){
            if(widgetName == null){
                intent = new Intent(this, WidgetListActivity.class);
                intent.putExtra("wId", widgetId);
                intent.putExtra("workCount", bookSlots);
            }else{
                intent = new Intent(this, CharacterReadActivity.class);
                intent.putExtra("wId", widgetId);
                intent.putExtra("workNum", workNum);
                intent.putExtra("name", widgetName);
            }
        }else if(bookSlots <= 0){
            // With no slots and the key due, the message is shown and the method returns early,
            // leaving navigating set until a button calls setRecoverDate.
            if(isBillingDue("feg554")){
                findViewById(R.id.message).setVisibility(View.VISIBLE);

                TextView tv1 = findViewById(R.id.message_text1);
                // Each "*" in the message text is replaced with the app name.
                tv1.setText(getString(R.string.recover_text1).replace("*", getString(R.string.app_name)));

                loadingText.setVisibility(View.GONE);

                applyTextStyle(tv1, 0);

                return;
            }

            boolean hasOtherBooks = false;
            final String[] myBooks = getResources().getStringArray(R.array.other_books);

            // Any stored preference whose key is listed in other_books sends the user to the pager
            // instead of the main screen.
            for(String book : myBooks){
                if(prefs.contains(book)){
                    hasOtherBooks = true;
                    break;
                }
            }

            if(hasOtherBooks){
                intent = new Intent(this, WorkPagerActivity.class);
            }else{
                intent = new Intent(this, MainActivity.class);
            }
        }else{
            intent = new Intent(this, WorkPagerActivity.class);
        }

        startActivity(intent);

        finish();
        // The custom transition is applied right after finish, replacing the default exit
        // animation.
        overridePendingTransition(R.anim.activity_enter, R.anim.retention);
    }

    public final void setRecoverDate(boolean willGiveUp){
        final long restoreTimer = System.currentTimeMillis();

        // true stores the current time and false stores the current time plus one day (86400000
        // ms); navigation then runs again with the guard cleared.
        updateBillingTime("feg554", willGiveUp ? restoreTimer : restoreTimer + 86400000);

        navigating = false;
        navigateNext();
    }

    /**
     * btn1 passes true and btn2 passes false to setRecoverDate; nothing in this class calls them,
     * hence the unused suppression.
     */
    @SuppressWarnings("unused")
    public void btn1(View v){
        setRecoverDate(true);
    }

    @SuppressWarnings("unused")
    public void btn2(View v){
        setRecoverDate(false);
    }
}
