/*
 * Draws each home-screen widget instance for a linked character and wipes stored widget data when
 * instances are removed. For every widget id, onUpdate builds a WidgetInfo and checks the image
 * table for a row with set1 equal to the linked cid and tag 0. It picks layoutIds[0] when there is
 * no link or no such row, and layoutIds[1] otherwise. Only when the chosen layout is widget_3 are
 * the character's first image and its name filled in. Every instance, whatever its layout, gets a
 * click that opens RecoverActivity with its widget id.
 */
package com.misatec.character.cards;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;

import app.character.ImageDbHelper;
import app.character.WidgetInfo;

public class CharacterWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each removed instance has its saved data cleared, using one WidgetInfo per id.
        for (int appWidgetId : appWidgetIds) {
            WidgetInfo wInfo = new WidgetInfo(context, appWidgetId);
            wInfo.clearWidget();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetInfo wInfo = new WidgetInfo(context, appWidgetId);
            int layoutId;
            // With no linked character id, no database lookup is needed and layoutIds[0] is used.
            if (wInfo.cid == null) {
                layoutId = wInfo.layoutIds[0];
            } else {
                ImageDbHelper dbHelper = new ImageDbHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.query("image", new String[]{"_id"},
                        "set1 = ? AND tag = 0",
                        new String[]{wInfo.cid},
                        null, null, null, null);
                boolean isInvalidChar;
                try {
                    // Only whether a matching row exists matters here; the cursor is closed in
                    // finally so it is released even if counting throws.
                    isInvalidChar = cursor.getCount() == 0;
                } finally {
                    cursor.close();
                }
                db.close();
                // A link whose character has no tag-0 image row falls back to layoutIds[0], and
                // its stored widget data is cleared.
                if (isInvalidChar) {
                    layoutId = wInfo.layoutIds[0];
                    wInfo.clearWidget();
                } else {
                    layoutId = wInfo.layoutIds[1];
                }
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            String name = wInfo.name;
            if (layoutId == R.layout.widget_3) {
                ImageDbHelper dbHelper = new ImageDbHelper(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The image is fetched in a second query on the same condition, and only the first
                // matching row's blob is taken.
                Cursor cursor = db.query("image", new String[]{"data"},
                        "set1 = ? AND tag = 0",
                        new String[]{wInfo.cid},
                        null, null, null, null);
                byte[] bytes;
                try {
                    int columnIndex = cursor.getColumnIndex("data");
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        bytes = cursor.getBlob(columnIndex);
                    } else {
                        // An empty array marks that no row matched and leads to the blank bitmap
                        // below.
                        bytes = new byte[0];
                    }
                } finally {
                    cursor.close();
                }
                db.close();
                Bitmap bitmap;
                if (bytes.length != 0) {
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                    // Scales the image so that its longer side is 144dp. At density 2.0, maxSidePx is 288,
                    // so a 600x400 image gets a ratio of 0.48 and becomes 288x192.
                    int maxSidePx = (int) (context.getResources().getDisplayMetrics().density * 144.0f);
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    // Scaling also enlarges small images: at density 2.0 a 100x50 image gets ratio
                    // 2.88 and becomes 288x144.
                    double ratio = maxSidePx / (double) Math.max(width, height);
                    int scaledWidth = (int) (width * ratio);
                    int scaledHeight = (int) (height * ratio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                } else {
                    // Without image data, a blank 10x10 ARGB_8888 bitmap is shown; such a bitmap
                    // starts fully transparent.
                    bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.misatec_imageView_005_1, bitmap);
                }
                views.setTextViewText(R.id.misatec_textView_005_1, name);
            }
            Intent intent = new Intent(context, RecoverActivity.class);
            // The widget id travels as the extra wId so the opened activity knows which instance
            // was tapped.
            intent.putExtra("wId", appWidgetId);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Passing appWidgetId as the request code keeps one distinct PendingIntent per
                // widget; intents that differ only in extras would otherwise map to the same
                // PendingIntent. From Android 12 a mutability flag is required, so FLAG_IMMUTABLE
                // is used there.
                pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                // On older versions FLAG_UPDATE_CURRENT makes an existing PendingIntent with this
                // request code take the new extras.
                pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.misatec_layout_005_1, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
