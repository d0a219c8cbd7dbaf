/*
 * Activity-level helpers for screen measurement, lookups in several SQLite databases (member,
 * book, image, premium, billing, log and widget) and theme-dependent styling of views. Each
 * database method builds its own helper, opens a database, runs one query, insert, update or
 * delete, and closes it before returning, so no connection outlives a call. Two fields carry
 * shared state: the theme code drives applyTheme and the per-view styling methods, and colors must
 * be filled by loadColors before setLayoutTint reads it. Lookups that find no row return a fixed
 * fallback ("", 0, -1 or a blank bitmap) instead of null.
 */
package app.character;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.misatec.character.cards.MyImageButton;
import com.misatec.character.cards.RecoverActivity;
import com.misatec.character.cards.R;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.time.MonthDay;
import java.util.Date;

public class CharacterActivity extends ComponentActivity{

    /**
     * Theme code read by the styling methods: 10 gets the extra green text and tint treatment, 9
     * and above use full alphas, and below 9 allows the light-mode backgrounds; getThemeCode and
     * getThemeIndex convert between this code and an index from 0 to 4.
     */
    public int theme;
    /**
     * Color strings filled by loadColors, one per color preference key, and parsed by
     * setLayoutTint; null until loadColors has run.
     */
    public String[] colors;

    public final String[] bookKeys = new String[]{"my_book_001", "my_book_002", "my_book_003", "my_book_004",
            "my_book_005"};
    public final String[] settingKeys = new String[]{"setting_4_001", "setting_4_002", "setting_4_003",
            "setting_4_004", "setting_4_005"};

    /**
     * Number of member columns read for tabs 0, 1 and 2 in loadMemberData; a tab number outside 0
     * to 2 fails with ArrayIndexOutOfBoundsException there.
     */
    public final int[] columnCounts = new int[]{16, 13, 14};

    /**
     * 画面の最大・最小サイズを取得する
     * @return fullSize=true 大きい方、false 小さい方の値
     */
    public int getScreenDimension(boolean fullSize) {

        // On API 30 and later this measures the current window's bounds, which in split-screen can
        // be smaller than the display. Earlier releases read the display's real size. For a 1080
        // by 2340 window, true gives 2340 and false gives 1080, whatever the orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect size = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .getCurrentWindowMetrics().getBounds();

            int heightPixels = size.height();
            int widthPixels = size.width();

            if (fullSize) {
                return Math.max(widthPixels, heightPixels);
            } else {
                return Math.min(widthPixels, heightPixels);
            }

        } else {
            // getRealSize includes areas such as system bars, so this can exceed the usable app
            // area.
            Point point = new Point();
            this.getWindowManager().getDefaultDisplay().getRealSize(point);

            int w = point.x;
            int h = point.y;

            if (fullSize) {
                return Math.max(w, h);
            } else {
                return Math.min(w, h);
            }
        }

    }

    /**
     * 画面のサイズを配列で取得 height=0 width=1
     */
    public int[] getScreenSize() {

        // Unlike getScreenDimension the values are not sorted, so height and width swap when the
        // device rotates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect size = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .getCurrentWindowMetrics().getBounds();

            return new int[] {size.height(), size.width()};

        } else {
            Point point = new Point();
            this.getWindowManager().getDefaultDisplay().getRealSize(point);

            int w = point.x;
            int h = point.y;
            return new int[] {h, w};
        }

    }

    // 栞の設定確認
    public int getBookSet1(int bookNum, String cid) {

        String str;
        // Only the first matching row is read, and rows with a non-null flag are ignored. A
        // missing row, a null set1 or a non-numeric value all return 0, so 0 cannot tell "unset"
        // from a stored "0".
        BookDbHelper hlpr = new BookDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String selClmn = "set1";
        String whrClmn = "book_num = ? AND cid = ? AND flag ISNULL";

        try (Cursor cursor = db.query("book", new String[]{selClmn}, whrClmn,
                new String[]{String.valueOf(bookNum), cid}, null, null, null, null)) {

            int data = cursor.getColumnIndex(selClmn);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                str = cursor.getString(data);
            } else {
                str = null;
            }
        }

        // The cursor is closed by the try block before the database is closed, and parsing happens
        // after both are released.
        db.close();
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // 栞の設定確認
    public int getBookSet2(int bookNum, String cid) {

        // Book numbers outside 0 to 9 return 0 without touching the database; getBookSet1 has no
        // such guard.
        if(bookNum < 0 || bookNum >= 10) return 0;

        String str;
        BookDbHelper hlpr = new BookDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String selClmn = "set2";
        String whrClmn = "book_num = ? AND cid = ? AND flag ISNULL";

        try (Cursor cursor = db.query("book", new String[]{selClmn}, whrClmn,
                new String[]{String.valueOf(bookNum), cid}, null, null, null, null)) {

            int data = cursor.getColumnIndex(selClmn);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                str = cursor.getString(data);
            } else {
                str = null;
            }
        }

        db.close();
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 記事データを配列に取り出す
     *
     * @param tabNum 記事を取りだすタブ番号
     * @param cid    記事ID
     * @return 記事の配列
     */
    public String[] loadMemberData(int tabNum, String cid, boolean opn) {

        // Result layout is the tab's member columns first, then 15 premium columns. For tab 1 that
        // is 13 + 15 = 28 entries, with member values at 0 to 12 and premium values at 13 to 27.
        String[] str = new String[columnCounts[tabNum] + 15];
        MemberDbHelper hlpr = new MemberDbHelper(this.getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String selClmn = " * ";
        String whrClmn = "_id = ?";

        String[] clmnName;
        // Tab 1 and tab 2 pick their own column lists and every other tab uses memberColumns. The
        // chosen list must hold at least columnCounts[tabNum] names, because the loops below index
        // it up to that count.
        switch (tabNum) {
            case 1:
                clmnName = ColumnContract.relationColumns;
                break;
            case 2:
                clmnName = ColumnContract.profileColumns;
                break;
            default:
                clmnName = ColumnContract.memberColumns;
                break;
        }

        int[] clmnIdx = new int[columnCounts[tabNum]];

        try (Cursor cursor = db.query("member", new String[]{selClmn}, whrClmn,
                new String[]{cid}, null, null, null)) {

            for (int i=0; i< clmnIdx.length; i++) {
                clmnIdx[i] = cursor.getColumnIndex(clmnName[i]);
            }

            // moveToFirst on an empty cursor just returns false; the count check keeps getString
            // from being called with no row, leaving those slots null until the final pass.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                for (int i=0; i< clmnIdx.length; i++) {
                    str[i] = cursor.getString(clmnIdx[i]);
                }
            }
        }

        db.close();

        db = new PremiumDbHelper(getApplicationContext()).getReadableDatabase();

        selClmn = " * ";
        whrClmn = "id = ?";

        // With opn set, the premium row is looked up under the id with an "x" prefix, so the same
        // member can have two separate premium rows.
        if(opn) {
            cid = "x" + cid;
        }

        int[] prmClmnIdx = new int[15];

        try (Cursor cursor = db.query("premium", new String[]{selClmn}, whrClmn,
                new String[]{cid}, null, null, null)) {


            for (int i=0; i< 15; i++) {
                prmClmnIdx[i] = cursor.getColumnIndex(ColumnContract.premiumColumns[i]);
            }

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                for (int i=0; i< 15; i++) {
                    // Premium values are written after the member block, offset by the tab's
                    // column count, so the two blocks never overlap.
                    str[columnCounts[tabNum] + i] = cursor.getString(prmClmnIdx[i]);
                }
            }
        }

        db.close();

        // Missing rows and NULL columns both end up as "", so callers never see null entries.
        for (int i=0; i<str.length; i++) {
            if(str[i] == null) str[i] = "";
        }
        return str;
    }

    /**
     * 存在するデータのidを取得
     *
     * @param limit limitの上限
     * @param offset offset
     * @return data = id1 + id2 + id3 + ... + idn
     */
    public String getMemberIdPage(int limit, int offset, boolean deleted) {

        // Each id is followed by a comma, so callers splitting the text get one id per match.
        StringBuilder data = new StringBuilder();
        MemberDbHelper hlpr = new MemberDbHelper(this.getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String selClmn = "_id";
        // deleted true keeps only names containing "del：" (full-width colon); false keeps only
        // names without it.
        String whrClmn = "name" + (deleted ? " LIKE ?" : " NOT LIKE ?");

        // SQLite reads the LIMIT text "offset,limit" as offset then count. For example, offset 20
        // and limit 10 return the 21st to 30th ids in ascending _id order. The result ends with a
        // trailing comma, or is "" when nothing matches.
        try (Cursor cursor = db.query("member", new String[]{selClmn}, whrClmn,
                new String[]{"%del：%"}, null, null, selClmn + " ASC", offset + "," + limit)) {

            int idClmn = cursor.getColumnIndex(selClmn);

            String cursorData;
            while (cursor.moveToNext()) {
                cursorData = cursor.getString(idClmn);
                data.append(cursorData).append(",");
            }
        }
        db.close();

        return data.toString();
    }

    /**
     * タグとset1に一致する最新の画像を読み込む
     */
    public Bitmap loadImage(int pageNum, String cid) {

        // Reads the newest image for the tag and set pair: rows are ordered by _id descending and
        // only the first is used.
        ImageDbHelper hlpr = new ImageDbHelper(getApplicationContext());

        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = {"_id", "data"};

            String whrClmn = "tag = ? AND set1 = ? ";

            String str = String.valueOf(pageNum);
            String orderAndNum = "_id DESC";

            byte[] image;

            Cursor cursor = null;

            try {
                cursor = db.query("image", selClmn, whrClmn, new String[]{str, cid},
                        null, null, orderAndNum, null);

                int idx = cursor.getColumnIndex("data");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    image = cursor.getBlob(idx);
                } else {
                    image = new byte[0];
                }
            } catch (IllegalStateException | SQLiteBlobTooBigException e) {

                // A row too large for the cursor window or an unreadable column is handled by
                // deleting every image row with this tag and set, not just the newest. The user
                // then sees a toast and gets a placeholder.
                try (SQLiteDatabase dltDb = new ImageDbHelper(getApplicationContext()).getReadableDatabase()) {
                    dltDb.delete("image",
                            whrClmn, new String[]{str, cid});
                }

                Toast.makeText(this, R.string.toast_mes6, Toast.LENGTH_LONG).show();
                // Both fallbacks return a 10 by 10 ARGB_8888 bitmap whose pixels are all zero,
                // which draws as transparent.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            } finally {
                if(cursor != null) cursor.close();
            }

            if (image.length != 0) {
                // BitmapFactory returns null when the stored bytes cannot be decoded, so this path
                // can hand null to the caller.
                return BitmapFactory.decodeStream(new ByteArrayInputStream(image));
            } else {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        }
    }


    public String getCurrentDateTime() {
        // Formatted with the device locale's default date and time style, so the stored text
        // differs between locales; insertLog writes it as the log date.
        DateFormat df = DateFormat.getDateTimeInstance();
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 色データをshared preferenceから取り出す
     */
    public void loadColors(int workNum) {
        // Each call replaces the whole colors array, so the last work number loaded wins for later
        // setLayoutTint calls.
        SharedPreferences sp = getSharedPreferences(
                "CHARACTER_PREF", Context.MODE_PRIVATE);

        String[] keys = getResources().getStringArray(R.array.color_pref_name);
        String[] defColors = getResources().getStringArray(R.array.default_colors);

        colors = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Each key is prefixed with the work number, so each work keeps its own colors.
            // default_colors must have at least as many entries as color_pref_name.
            colors[i] = sp.getString(workNum + keys[i], defColors[i]);
        }
    }

    // 起動状態の保存
    public void insertBilling(String prdID) {

        // Stores a product id with status 0. Each call inserts a new row and does not replace an
        // existing one for the same id; readers take the first row the cursor returns.
        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        try(SQLiteDatabase db = hlpr.getWritableDatabase()) {

            ContentValues values = new ContentValues();
            values.put("pref1", prdID);
            values.put("pref2", 0);
            db.insert("billing", "null", values);
        }
    }

    // 起動状態の保存
    public void insertBillingTime(String prdID, long clck) {

        // Same as insertBilling, but pref2 holds a millisecond clock value instead of a status.
        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        try(SQLiteDatabase db = hlpr.getWritableDatabase()){

            ContentValues values = new ContentValues();
            values.put("pref1", prdID);
            values.put("pref2", clck);
            db.insert("billing", "null", values);
        }
    }

    // ログの挿入
    public void insertLog(String logName, String logText, int page) {

        LogDbHelper hlpr = new LogDbHelper(this.getApplicationContext());
        try(SQLiteDatabase db = hlpr.getWritableDatabase()){

            // tab is stored as text, and date comes from getCurrentDateTime at insert time.
            ContentValues values = new ContentValues();

            values.put("name", logName);
            values.put("text", logText);
            values.put("tab", String.valueOf(page));
            values.put("date", getCurrentDateTime());

            db.insert("logger", "null", values);
        }
    }

    // 栞の背景色を設定する
    public void setViewBackground(int themeCode, View bkg, int idx) {

        // Only theme codes below 9 in light mode change anything; otherwise the view keeps its
        // current background. idx 0 selects gray, any other idx yellow.
        if(themeCode < 9) {
            if (bkg != null && isLightMode()) {
                if (idx == 0) {
                    bkg.setBackgroundResource(R.color.Gray_300);
                } else {
                    bkg.setBackgroundResource(R.color.Yellow_50);
                }
            }
        }
    }

    // Frame layoutで使用 選択状態に応じて色を変化させる
    public void setLayoutTint(int i, FrameLayout lyt) {

        // Selected and unselected states get the same color, so the tint does not change with
        // selection. loadColors must have run and i must be a valid index into colors.
        // Color.parseColor throws IllegalArgumentException for a malformed string.
        if(lyt != null)    lyt.setBackgroundTintList(
                new ColorStateList( new int[][]{{android.R.attr.state_selected}, {-android.R.attr.state_selected}},
                        new int[]{Color.parseColor(colors[i]), Color.parseColor(colors[i])}));
    }

    // テーマとボタン設定を元に配色を設定
    public void applyTheme(int i) {

        // The theme code picks the palette and i picks the variant: 4 and 2 have their own styles
        // and any other value falls back to variant 1. setTheme affects only views inflated after
        // the call.
        switch (theme) {
            case 10: setTheme((i == 4) ? R.style.MyTheme4_Dark_OldPC :
                    (i == 2) ? R.style.MyTheme2_Dark_OldPC :
                            R.style.MyTheme1_Dark_OldPC);
                break;
            case 9: setTheme( (i == 4) ? R.style.MyTheme4_Dark :
                    (i == 2) ? R.style.MyTheme2_Dark :
                            R.style.MyTheme1_Dark);
                break;
            case 2: setTheme((i == 4) ? R.style.MyTheme4_Light_Pink :
                    (i == 2) ? R.style.MyTheme2_Light_Pink :
                            R.style.MyTheme1_Light_Pink);
                break;
            case 1: setTheme((i == 4) ? R.style.MyTheme4_Light_Blue :
                    (i == 2) ? R.style.MyTheme2_Light_Blue :
                            R.style.MyTheme1_Light_Blue);
                break;
            default: setTheme((i == 4) ? R.style.MyTheme4_Light_Green :
                    (i == 2) ? R.style.MyTheme2_Light_Green :
                            R.style.MyTheme1_Light_Green);
        }
    }

    public void applyEditTextColors(EditText ext) {

        if (theme == 10) {
            @SuppressLint("ResourceType") int color = getResources().getColor(R.color.Green_500, null);
            // Hint uses the same green at alpha 123 of 255, about 48 percent, so it reads as
            // fainter than the text.
            @SuppressLint("ResourceType") int hintTextColor = Color.argb(123, Color.red(color), Color.green(color), Color.blue(color));
            ext.setTextColor(getResources().getColor(R.color.Green_500, null));
            ext.setHintTextColor(hintTextColor);
        }
    }

    /**
     * 画像ボタン・通常ボタンの透過度を設定
     */
    public void setButtonAlpha(MyImageButton btn, boolean enable, boolean lightMode) {

        // Themes 9 and 10 ignore lightMode and always use 1 or 0.3.
        if(theme >= 9) {
            btn.setAlpha(enable ? 1f :  0.3f);
        } else if (lightMode) {
            // In light mode the levels are 0.54 for enabled and 0.26 for disabled.
            btn.setAlpha(enable ? 0.54f : 0.26f);
        } else {
            btn.setAlpha(enable ? 1f : 0.3f);
        }
    }

    public void applyImageTint(ImageView image) {

        if (theme == 10) {
            image.setImageTintList(getColorStateList(R.color.btn_img_old_theme));
        }
    }

    public void applyTextStyle(TextView text, int type) {

        if (theme == 10) {
            @SuppressLint("ResourceType") int color = getResources().getColor(R.color.Green_500, null);
            // Theme 10 only; type 1 also dims the whole view to 70 percent, which affects the text
            // and its icons together.
            text.setTextColor(color);
            if (type == 1) text.setAlpha(0.7f);
        }

        int alpha;
        // Icon alpha is 138 of 255 (about 54 percent) for themes below 9 and fully opaque
        // otherwise.
        if(theme < 9) alpha = 138;
        else alpha = 255;


        //  textviewのアイコンに色付け
        for(Drawable dw : text.getCompoundDrawables()) {
            if(dw != null) {
                // mutate gives this view its own drawable state, so the tint and alpha do not
                // spread to other views sharing the same drawable resource.
                dw.mutate();
                if (theme == 10) {
                    dw.setTintList(getColorStateList(R.color.btn_img_old_theme));
                }
                dw.setAlpha(alpha);
            }
        }

        //  相対指定のアイコンにも色付け
        for(Drawable dw : text.getCompoundDrawablesRelative()) {
            // Start and end drawables set relatively are not always returned by
            // getCompoundDrawables, so they are styled separately. A drawable present in both
            // arrays just receives the same settings twice.
            if(dw != null) {
                dw.mutate();
                if (theme == 10) {
                    dw.setTintList(getColorStateList(R.color.btn_img_old_theme));
                }
                dw.setAlpha(alpha);
            }
        }
    }

    public void updateBilling(String prdId, int status) {

        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        try(SQLiteDatabase db = hlpr.getReadableDatabase()) {

            ContentValues values = new ContentValues();
            values.put("pref1", prdId);
            values.put("pref2", status);
            // Changes every row whose pref1 matches; when no row exists nothing is written and no
            // row is created.
            db.update("billing", values, "pref1 = ? ",
                    new String[]{prdId});
        }
    }

    public void updateBillingTime(String prdId, long clck) {

        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        try(SQLiteDatabase db = hlpr.getReadableDatabase()){

            ContentValues values = new ContentValues();
            values.put("pref1", prdId);
            values.put("pref2", clck);
            db.update("billing", values, "pref1 = ? ",
                    new String[]{prdId});
        }
    }

    public boolean isBillingDue(String prdID) {

        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        // The first stored pref2 for the id is treated as the last time; a missing row counts as
        // 0.
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"pref2"};
        String whrClmn = "pref1 = ?";

        long lastDate;

        try (Cursor c = db.query("billing", selClmn, whrClmn,
                new String[]{prdID}, null, null, null, null)) {

            int rtnData = c.getColumnIndex("pref2");

            if(c.getCount() > 0) {
                c.moveToFirst();
                lastDate = c.getLong(rtnData);
            } else {
                lastDate = 0L;
            }
        }

        db.close();

        long curDate = System.currentTimeMillis();

        if (prdID.equals("g363da")) {

            // Due once more than 30 days (2,592,000,000 ms) have passed since the stored time. A
            // stored time T stays not due until T + 2,592,000,000.
            if(curDate > lastDate + 30L * 24L * 3600L * 1000L ) {

                // Recording the current time means the next call returns false for another 30
                // days. updateBillingTime only changes an existing row, so with no row the stored
                // value stays 0.
                this.updateBillingTime(prdID, curDate);
                return true;
            } else {
                return false;
            }

        } else if(prdID.equals("feg554")) {

            // True on the 5th of each month whenever the stored value is earlier than now; this
            // branch never writes a new time, so every call on that day returns true.
            if(MonthDay.now().getDayOfMonth() == 5 && lastDate < curDate) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isLightMode() {
        int nightModeFlags =
                this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Only an explicit "night no" counts as light; an undefined night mode returns false.
        return nightModeFlags == Configuration.UI_MODE_NIGHT_NO;
    }

    public boolean hasImageSet(String set, int page, boolean portrait) {

        String str;

        // Pages 1 and 2 use tag "1" or "2", and all other pages use "3" or "4"; portrait picks the
        // odd value.
        if(page == 1 || page == 2) str = portrait ? "1" : "2";
        else str = portrait ? "3" : "4";


        final String tagClause = "tag = ? AND ";

        // The set column depends on the page: page 2 uses set3, page 3 uses set4 and every other
        // page uses set2. For example, page 3 in portrait checks tag "3" with set4 equal to set.
        String setClause = switch (page) {
            case 2 -> tagClause + "set3";
            case 3 -> tagClause + "set4";
            default -> tagClause + "set2";
        };

        ImageDbHelper hlpr = new ImageDbHelper(this.getApplicationContext());
        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = {"_id"};
            String whrClmn = setClause + " = ?";

            try (Cursor c = db.query("image", selClmn, whrClmn,
                    new String[]{str, set}, null, null, null,
                    null)) {

                // Existence only: the rows are counted but never read.
                return c.getCount() != 0;
            }
        }
    }

    public boolean hasMoreImages(int tag, String set, int nmb) {

        ImageDbHelper hlpr = new ImageDbHelper(getApplicationContext());
        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = {"_id"};
            String whrClmn = "tag = ? AND set1 = ?";

            try (Cursor c = db.query("image", selClmn, whrClmn,
                    new String[]{String.valueOf(tag), set}, null, null, null,
                    null)) {

                // True when strictly more than nmb rows share the tag and set1; with nmb 5, six
                // rows return true and five return false.
                return c.getCount() > nmb;
            }
        }
    }

    public boolean hasBookEntry(String cid, int bookNum) {

        BookDbHelper hlpr = new BookDbHelper(getApplicationContext());
        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = {"cid"};
            // Uses the same filter as getBookSet1 and getBookSet2, so flagged rows never count as
            // entries.
            String whrClmn = "book_num = ? AND cid = ? AND flag IS NULL";

            try (Cursor c = db.query("book", selClmn, whrClmn,
                    new String[]{String.valueOf(bookNum), cid}, null, null,
                    null, null)) {

                return c.getCount() != 0;
            }
        }
    }

    public boolean hasMemberName(String name) {

        MemberDbHelper hlpr = new MemberDbHelper(getApplicationContext());
        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = new String[]{"_id"};
            String whrClmn = "name = ?";

            try (Cursor c = db.query("member", selClmn, whrClmn,
                    new String[]{name}, null, null, null, null)) {

                // Exact, case-sensitive match on the stored name, with no LIKE wildcards.
                return (c.getCount() != 0);
            }
        }
    }

    public boolean showRecoverIfNeeded() {

        SharedPreferences sp = getSharedPreferences("CHARACTER_PREF",
                Context.MODE_PRIVATE);

        // Until this flag is true, every call opens RecoverActivity in recover mode and returns true. This
        // method never sets the flag.
        boolean chk = sp.getBoolean("check_v181", false);
        if(!chk) {
            Intent intent = new Intent(this, RecoverActivity.class);
            intent.putExtra("recover", true);
            startActivity(intent);

            return true;
        }

        return false;
    }

    public boolean hasWidget(String cid) {

        WidgetDbHelper hlpr = new WidgetDbHelper(this.getApplicationContext());
        try (SQLiteDatabase db = hlpr.getReadableDatabase()) {

            String[] selClmn = {"cid"};
            String whrClmn = "cid = ?";

            try (Cursor c = db.query("widget", selClmn, whrClmn,
                    new String[]{cid}, null, null, null, null)) {

                // True when any widget row holds this cid.
                return (c.getCount() != 0);

            }
        }
    }

    public String getMemberName(String cid) {

        String data;
        // A null id returns "" before any database is opened, the same value as an id with no row.
        if(cid == null) return "";

        MemberDbHelper hlpr = new MemberDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"name"};
        String whrClm = "_id = ?";

        // _id is the primary key, so at most one row is expected.
        try (Cursor cursor = db.query("member", selClmn, whrClm, new String[]{cid},
                null, null, null, null)) {

            int nameClmn = cursor.getColumnIndex("name");

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = cursor.getString(nameClmn);
            } else {
                data = "";
            }
        }
        db.close();

        return data;
    }

    public String getMemberLastUpdate(String cid) {

        String data;
        if(cid == null) return "";

        MemberDbHelper dbHelper = new MemberDbHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selClmns = {"last_update"};
        String whrClmn = "_id= ?";

        try (Cursor cursor = db.query("member", selClmns, whrClmn,
                new String[]{cid}, null, null, null, null)) {

            int lastClmn = cursor.getColumnIndex("last_update");

            // A stored NULL last_update comes back as null rather than "".
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                data = cursor.getString(lastClmn);
            } else {
                data = "";
            }
        }
        db.close();

        return data;
    }

    public String getMemberIdByName(String name) {

        String data;
        if(name == null) return "";

        MemberDbHelper hlpr = new MemberDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"_id"};
        String whrClm = "name = ?";

        // With no ORDER BY, when several members share the name the returned id is whichever row
        // SQLite yields first.
        try (Cursor cursor = db.query("member", selClmn, whrClm, new String[]{name},
                null, null, null, null)) {

            int idClmn = cursor.getColumnIndex("_id");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = cursor.getString(idClmn);
            } else {
                data = "";
            }
        }

        db.close();

        return data;
    }

    public int getWidgetId(String name) {

        String res;

        // -1 covers a null name, no matching row, or a non-numeric wid.
        if(name == null) return -1;

        WidgetDbHelper hlpr = new WidgetDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"wid"};
        String whrClm = "name = ?";

        try (Cursor cursor = db.query("widget", selClmn, whrClm, new String[]{name},
                null, null, null, null)) {

            int wdgClmn = cursor.getColumnIndex("wid");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getString(wdgClmn);
            } else {
                res = null;
            }
        }

        db.close();
        // The widget database is closed before parsing, so the early returns leave nothing open.
        if(res == null) return -1;

        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getThemeCode(int i) {

        // Maps an index from 0 to 4 to a theme code; getThemeIndex inverts it. For example, index
        // 3 gives code 9 and code 9 gives index 3. Any unknown value maps to 0 in both directions.
        return switch (i) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 9;
            case 4 -> 10;
            default -> 0;
        };
    }

    public int getThemeIndex() {
        return switch (theme) {
            case 1 -> 1;
            case 2 -> 2;
            case 9 -> 3;
            case 10 -> 4;
            default -> 0;
        };
    }

    public int countMembers(int mode) {

        MemberDbHelper hlpr = new MemberDbHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String selClmn = "_id";
        // Mode 12 (the trash) counts names containing the "del：" marker; every other mode counts
        // names without it.
        String whrClmn = "name" + (mode == 12 ? " LIKE ?" : " NOT LIKE ?");

        int count;
        try (Cursor cursor = db.query("member", new String[]{selClmn}, whrClmn,
                new String[]{"%del：%"}, null, null, null,
                null)) {
            count = cursor.getCount();
        }
        db.close();

        return count;
    }

    public int countBooks(int page) {

        BookDbHelper ndHlpr = new BookDbHelper(getApplicationContext());
        SQLiteDatabase bookDb = ndHlpr.getReadableDatabase();

        String selClmn = "_id";
        // Counts the rows of one book number that have no flag, matching the filter of getBookSet1
        // and hasBookEntry.
        String whrCls = "flag IS NULL AND book_num = ?";

        int count;
        try (Cursor cursor = bookDb.query("book", new String[]{selClmn}, whrCls,
                new String[]{Integer.toString(page)}, null, null,
                null, null)) {

            count = cursor.getCount();
        }
        bookDb.close();

        return count;
    }


    /**
     * Reads the stored status as an int; the time values written by insertBillingTime need
     * getBillingLong instead.
     */
    public int getBillingInt(String prdID) {

        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"pref2"};
        String whrClmn = "pref1 = ?";

        int status;

        try (Cursor cursor = db.query("billing", selClmn, whrClmn,
                new String[]{prdID}, null, null, null, null)) {
            int rtnData = cursor.getColumnIndex("pref2");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getInt(rtnData);
            } else {
                // -1 marks a product id with no row, apart from the 0 that insertBilling stores.
                status = -1;
            }
        }

        db.close();

        return status;
    }

    public long getBillingLong(String prdID) {

        BillingDatabaseHelper hlpr = new BillingDatabaseHelper(getApplicationContext());
        SQLiteDatabase db = hlpr.getReadableDatabase();

        String[] selClmn = {"pref2"};
        String whrClmn = "pref1 = ?";

        long status;

        try (Cursor cursor = db.query("billing", selClmn, whrClmn,
                new String[]{prdID}, null, null, null, null)) {
            int rtnData = cursor.getColumnIndex("pref2");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getLong(rtnData);
            } else {
                // -1L likewise marks a missing row; a real clock value is never negative.
                status = -1L;
            }
        }

        db.close();

        return status;
    }
}
