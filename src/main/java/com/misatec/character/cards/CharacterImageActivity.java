/*
 * Takes an image shared through ACTION_SEND, fits and crops it for one of five chosen targets, and
 * stores it as compressed bytes in the "image" table under a numeric tag. onCreate checks the
 * state and the intent, then posts a pass that derives view and crop sizes from the screen and
 * calls updateDisplay. updateDisplay decodes the shared image, picks the tag and bitmap for the
 * current selection, and shows a preview with a remaining-count hint. btnChange opens a choice
 * dialog through pickLauncher, and btnSave writes the bitmap. isBusy, along with an untouchable
 * window, holds off input during loading, dialogs and saving.
 */
package com.misatec.character.cards;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.character.ActivityResultDispatcher;
import app.character.CharacterActivity;
import app.character.ImageDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CharacterImageActivity extends CharacterActivity implements View.OnTouchListener {

    public MyTextButton saveButton;
    public FrameLayout cardLayout;
    public TextView hintText, selectText, messageText;
    /**
     * tooLarge turns the Save button into a close action after an oversized result, and
     * awaitingResult lets onResume clear the busy state when the dialog returns.
     */
    public boolean invalidInput, isBusy, isCropMode, isPortrait, rescaleOnly, awaitingResult, tooLarge;
    /**
     * imageTag is the "tag" value rows are counted and saved under, and it is set by updateDisplay
     * for each target. cropHeight and cropSideHeight come from the posted size pass in onCreate.
     */
    public int targetCount, selectedIndex, viewWidth, viewHeight, imageTag, cropHeight, cropSideHeight, margin;
    public String[] messages, titles;
    public Bitmap bitmap;
    public Intent intent;
    public View touchedView;

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so the busy state blocks input
     * before any handler runs.
     */
    public final void setBusy(boolean status) {
        Window window = getWindow();
        if (status) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        isBusy = status;
    }

    /**
     * Counts only rows for the current tag whose flag is NULL; flagged rows are not included.
     */
    public final int countSavedImages() {
        SQLiteDatabase db = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.query("image", new String[]{"tag"}, "tag = ? AND flag IS NULL ", new String[]{String.valueOf(imageTag)}, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
            db.close();
        }
    }

    /**
     * finish here also removes the task, as overridden below.
     */
    public final void showErrorAndExit() {
        Toast.makeText(this, R.string.image_capture_text9, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Registered as a field initializer so it runs before the activity starts, which
     * registerForActivityResult requires; results go to ActivityResultDispatcher with code 7.
     */
    public ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultDispatcher(this, 7));

    public final void updateDisplay() {

        selectText.setText(titles[selectedIndex]);
        messageText.setText(messages[selectedIndex]);
        // The remaining-count hint is hidden for target 2.
        hintText.setVisibility(selectedIndex == 2 ? View.INVISIBLE : View.VISIBLE);

        String type = intent.getType();
        // The image is decoded again from the shared URI on each call, so a new selection starts
        // from the source and not from the last crop.
        Uri imageUri = (type != null && type.startsWith("image/")) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;

        if (type != null && imageUri != null) {
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), imageUri);
                bitmap = ImageDecoder.decodeBitmap(source);
            } catch (IOException e) {
                showErrorAndExit();
                return;
            }

            if (bitmap != null) {
                int srcHeight = bitmap.getHeight();
                int srcWidth = bitmap.getWidth();

                String remainingText = "";

                // Scales the image to viewWidth, keeping its aspect, then keeps the top cropHeight
                // pixels. For example, 1000x2000 with viewWidth 500 becomes 500x1000 before the
                // cut. A scaled image shorter than cropHeight makes createBitmap throw, which ends
                // the activity.
                if (isCropMode) {
                    imageTag = (isPortrait) ? 3 : 4;
                    double ratio = (double) viewWidth / (double) srcWidth;
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, viewWidth, (int) ((double) srcHeight * ratio), true);
                    try {
                        bitmap = Bitmap.createBitmap(scaled, 0, 0, viewWidth, cropHeight);
                    } catch (IllegalArgumentException e) {
                        showErrorAndExit();
                        return;
                    }

                    int savedCounter = countSavedImages();
                    if (targetCount > savedCounter) saveButton.setVisibility(View.VISIBLE);
                    else saveButton.setVisibility(View.INVISIBLE);
                    remainingText = getString(R.string.image_capture_text6) + (targetCount - savedCounter);

                } else if (!rescaleOnly) {
                    if (selectedIndex == 0) {
                        imageTag = 0;
                        // The shorter side is scaled to 80% of the smaller view side, then a
                        // top-left square is kept. For a 600x800 view and a 1200x900 source, the
                        // ratio is 480/900, giving 640x480 and a 480x480 square.
                        double ratio = (double) Math.min(viewHeight, viewWidth) * 0.8 / (double) Math.min(srcHeight, srcWidth);
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) ((double) srcWidth * ratio), (int) ((double) srcHeight * ratio), true);

                        int value = Math.min(scaled.getHeight(), scaled.getWidth());
                        bitmap = Bitmap.createBitmap(scaled, 0, 0, value, value);

                    } else {
                        imageTag = 5;
                        // The width is the smaller view side minus both margins, and the top
                        // cropSideHeight rows are kept; a shorter image throws and exits.
                        int width = Math.min(viewHeight, viewWidth) - (margin * 2);
                        double ratio = (double) width / (double) srcWidth;
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, (int) ((double) srcHeight * ratio), true);
                        try {
                            bitmap = Bitmap.createBitmap(scaled, 0, 0, width, cropSideHeight);
                        } catch (IllegalArgumentException e) {
                            showErrorAndExit();
                            return;
                        }
                    }

                    // In this branch the limit comes from countMembers(0), not from
                    // targetCount.
                    int targetCounter = countMembers(0);
                    int savedCounter = countSavedImages();

                    // Save is offered only while fewer rows are saved than the limit.
                    if (targetCounter > savedCounter) saveButton.setVisibility(View.VISIBLE);
                    else saveButton.setVisibility(View.INVISIBLE);

                    remainingText = getString(R.string.image_capture_text6) + (targetCounter - savedCounter);

                } else {
                    // Only targets 4 and 2 set a tag here; other selections keep the tag from the
                    // previous call.
                    if (selectedIndex == 4) imageTag = (isPortrait) ? 1 : 2;
                    if (selectedIndex == 2) imageTag = 6;

                    double ratio;
                    // Fits the image inside the view by its longer side. For a 500x400 view and an
                    // 800x1600 source, the ratio is 400/1600, giving 200x400.
                    if (srcHeight > srcWidth) ratio = (double) viewHeight / (double) srcHeight;
                    else ratio = (double) viewWidth / (double) srcWidth;

                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((double) srcWidth * ratio), (int) ((double) srcHeight * ratio), true);

                    int savedCounter = countSavedImages();

                    // Target 2 can always be saved, while the others are capped at twice
                    // targetCount saved rows.
                    if (selectedIndex == 2 || targetCount * 2 > savedCounter) {
                        saveButton.setVisibility(View.VISIBLE);
                    } else {
                        saveButton.setVisibility(View.INVISIBLE);
                    }

                    remainingText = getString(R.string.image_capture_text6) + ((targetCount * 2) - savedCounter);
                }
                ((ImageView) findViewById(R.id.image_character)).setImageBitmap(selectedIndex == 0 ? bitmap : null);

                androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCornerRadius(getResources().getDimension(R.dimen.radius_2dp));

                ImageView imageView = findViewById(R.id.image_card);
                imageView.setImageDrawable(selectedIndex == 1 ? drawable : null);

                cardLayout.setVisibility(selectedIndex == 1 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.layout_date).setVisibility(View.INVISIBLE);

                ImageView backgroundView = findViewById(R.id.image_background);
                backgroundView.setImageBitmap(selectedIndex == 2 || selectedIndex == 4 ? bitmap : null);

                ImageView titleView = findViewById(R.id.image_title);
                titleView.setImageBitmap(selectedIndex == 3 ? bitmap : null);

                hintText.setText(remainingText);
            }
        } else {
            showErrorAndExit();
        }
        setBusy(false);
    }

    @Override
    public void finish() {
        // Every exit, including the error path and an invalid start, also removes the task from
        // the recent list.
        finishAndRemoveTask(); // Remove this app from the recent list.
    }

    public void btnChange(View v) {

        // Refused while a press is tracked or while busy; awaitingResult tells onResume to clear
        // the busy state once the dialog returns.
        if (touchedView != null || isBusy) return;
        setBusy(true);
        awaitingResult = true;
        Intent dialog = new Intent(this, CheckDialogActivity.class);
        dialog.putExtra("dialogMode", 51);
        dialog.putExtra("listColumn", titles);
        dialog.putExtra("select", selectedIndex);
        pickLauncher.launch(dialog);
    }

    public void btnSave(View v) {

        if (isBusy) return;
        // Setting busy first makes repeated taps ignored. After an oversized result, the next
        // press only closes.
        setBusy(true);
        if (tooLarge) {
            finish();
            return;
        }
        if (bitmap == null) return;

        // Is there an item of the image to be saved ?
        SQLiteDatabase reader = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
        String WHERE = "tag = ? AND flag = ? ";
        Cursor cursor = reader.query("image", // Table name
                new String[]{"_id"}, // Not for Row information but Column
                WHERE,  // Extract condition selection
                new String[]{String.valueOf(imageTag), "true"}, // Replace the "?" of the condition
                null, // Not GroupBy
                null, // No need to filter by row groups
                "_id DESC",
                "0,1"
        );

        int flaggedRowId;
        try {
            final int idColumn = cursor.getColumnIndex("_id");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                flaggedRowId = cursor.getInt(idColumn);
            } else {
                flaggedRowId = -1;
            }
        } finally {
            cursor.close();
        }
        reader.close();

        // If a flagged row exists, its data is overwritten and its flag cleared; otherwise a new
        // row is inserted with the tag.
        if (flaggedRowId >= 0) { // Found the new one.

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is used for tag 0, the square crop, and JPEG at quality 100 for every other tag.
            bitmap.compress(imageTag == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream); // JPEG:jpg,　PNG:png

            // If the image data is larger than 2MB, notify the user.
            byte[] data = stream.toByteArray();

            // Over 2,000,000 bytes nothing is written and tooLarge is set.
            if (data.length > 2000000) {
                tooLarge = true;
            } else {
                // Rewrite the data and clear the flag
                SQLiteDatabase writer = new ImageDbHelper(getApplicationContext()).getReadableDatabase();
                try {
                    String selection = "_id = ?";
                    String[] selectionArgs = {String.valueOf(flaggedRowId)};
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.putNull("flag");

                    writer.update("image", values, selection, selectionArgs);

                } finally {
                    writer.close();
                }
            }
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(imageTag == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream); // JPEG:jpg,　PNG:png

            byte[] data = stream.toByteArray();

            // If the image data is larger than 2MB, notify the user.
            if (data.length > 2000000) {
                tooLarge = true;
            } else {
                // Make a new data
                SQLiteDatabase writer = new ImageDbHelper(getApplicationContext()).getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("tag", imageTag);
                    writer.insert("image", "null", values);
                } finally {
                    writer.close();
                }
            }
        }
        // When too large, the message is shown, the check layout is hidden and Save becomes Close;
        // otherwise a toast is shown and the activity ends.
        if (tooLarge) {
            messageText.setText(R.string.image_capture_text7);
            findViewById(R.id.layout_check).setVisibility(View.INVISIBLE);
            saveButton.setText(R.string.btn_close);
            setBusy(false);

        } else {
            Toast.makeText(this, R.string.image_capture_text8, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays busy from the start until updateDisplay finishes.
        setBusy(true);
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (showRecoverIfNeeded()) {
            invalidInput = true;
        } else {
            targetCount = getBillingInt("35442d");
            // A negative count marks the input invalid, so onResume finishes.
            if (targetCount < 0) invalidInput = true;
            theme = 0;
            applyTheme(2);
        }
        if (invalidInput) return;

        setContentView(R.layout.layout_image_capture);
        saveButton = findViewById(R.id.btn_save);
        cardLayout = findViewById(R.id.layout_card);
        hintText = findViewById(R.id.misatec_textView_011_1);
        selectText = findViewById(R.id.tv_select);
        messageText = findViewById(R.id.message);
        saveButton.setOnTouchListener(this);
        findViewById(R.id.btn_change).setOnTouchListener(this);
        setViewBackground(theme, findViewById(R.id.layout_wrap), 0);

        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        invalidInput = true;
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) invalidInput = false;
        }
        if (invalidInput) return;

        String[] itemArr = getResources().getStringArray(R.array.image_title);
        titles = new String[]{itemArr[0], itemArr[1], itemArr[2], itemArr[3], itemArr[4]};

        messages = new String[]{
                getString(R.string.image_capture_text1),
                getString(R.string.image_capture_text2),
                getString(R.string.image_capture_text3),
                getString(R.string.image_capture_text4),
                getString(R.string.image_capture_text5)
        };

        ((TextView) findViewById(R.id.name)).setText(getString(R.string.app_name));
        margin = (int) getResources().getDimension(R.dimen.margin_activity);

        // Posted so the sizes are computed once layout has run. The factor 720/ratio is about
        // 2.894 (or 2.903 below SDK P), and heights are widths divided by it, rounded. With
        // getScreenSize()[1] 1080 and margin 40, cropHeight is 1000/2.894 + 0.5, which is 346.
        cardLayout.post(() -> {

                    double ratio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 248.8 : 248.0;
                    int paddingPixel = margin * 2;

                    int freeHeight = getScreenSize()[0] - paddingPixel - Math.min(400, (int) ((double) getScreenSize()[1] * (720.0 / ratio)));
                    // The free height is never below 400 pixels.
                    if (freeHeight < 400) freeHeight = 400;

                    cropHeight = (int) ((double) (getScreenSize()[1] - paddingPixel) / (720.0 / ratio) + 0.5);
                    cropSideHeight = (int) ((double) Math.min(getScreenSize()[0], getScreenSize()[1]) / (720.0 / ratio) + 0.5);

                    ImageView imageView = findViewById(R.id.image_card);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    LinearLayout lineLayout = findViewById(R.id.line_layout);
                    lineLayout.setTranslationY(margin);

                    if (isPortrait) {
                        // Crop
                        viewWidth = getScreenSize()[1] - paddingPixel;
                        viewHeight = freeHeight;

                    } else {
                        // The card is half of getScreenSize()[1] minus a margin wide. If its
                        // derived height exceeds freeHeight, the height is set to freeHeight and
                        // the width is scaled back by the same factor.
                        int width = (int) (((double) getScreenSize()[1] / 2.0) - margin);
                        int height = (int) (width / (720.0 / ratio) + 0.5);

                        if (height > freeHeight) {
                            width = (int) ((double) freeHeight * (720.0 / ratio) + 0.5);
                            height = freeHeight;
                        }

                        // Crop
                        viewWidth = width;
                        viewHeight = height;
                    }

                    ViewGroup.LayoutParams params = imageView.getLayoutParams();

                    if (isPortrait) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = (int) ((double) (getScreenSize()[1] - paddingPixel) / (720.0 / ratio) + 0.5);

                    } else {
                        params.width = (int) (((double) getScreenSize()[1] / 2.0) - margin);
                        params.height = (int) (((double) getScreenSize()[1] / 2.0 - margin) / (720.0 / ratio) + 0.5);
                    }

                    // Apply the params.
                    imageView.setLayoutParams(params);
                    imageView.setVisibility(View.VISIBLE);
                    updateDisplay();

                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // An invalid start ends here, since onCreate returned before building the layout.
        if (invalidInput) {
            finish();
        } else {
            if (awaitingResult) {
                awaitingResult = false;
                setBusy(false);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Same tracking as the other button handlers: only one view is followed at a time, and
        // while busy every event is consumed.
        if (touchedView == null || touchedView == view) {
            if (!isBusy) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchedView = view;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (touchedView == null) touchedView = view;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchedView != null) touchedView = null;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (touchedView != null) touchedView = null;
                }
                // We don't want to break any methods associated to the view.
                return false;
            }
        }
        return true;
    }
}
