/*
 * Moves screens through their lifecycle for Robolectric tests. open builds and resumes one screen,
 * and next(parent) brings up whatever the app last started. back then returns to that same parent
 * controller after the child has finished. Every step ends by running the main looper through
 * settle, so posted work and animations are done before a test reads views. The remaining helpers
 * act as a finger, a keyboard and view lookups over TextView and ViewPager2.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: starts screens as Android does (the previous one paused, and
 * stopped once the new one covers it; each new screen's enter animation ends), lets the main
 * looper run, hands a finished screen's result back to the screen that asked for it, and does
 * what a user's finger and keyboard do.
 */
public final class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the screen with the intent (create, start, resume), its enter animation ends. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        enterAnimationEnds(screen.get());
        return screen;
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** The next screen the app asked for comes to the front (asked for from outside a screen). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next() {
        // Takes the oldest pending start off the application's queue; with none pending the intent
        // is null and the next line throws.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        try {
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            // A class named in the intent but missing from the classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** The screen the parent asked for comes to the front; the parent is paused, and stopped if covered. */
    public static <T extends Activity> ActivityController<T> next(ActivityController<?> parent) {
        // Pausing first matches Android, which pauses the current screen before the new one
        // starts; a translucent or dialog child leaves the parent paused but not stopped.
        parent.pause();
        ActivityController<T> child = next();
        if (covers(child.get())) parent.stop();
        return child;
    }

    /**
     * The finished child closes: the parent comes to the front again and, if it asked the child
     * for a result, gets it first.
     */
    public static void back(ActivityController<?> parent, Activity child) {
        assertTrue(child.isFinishing());
        // A covering child means next stopped the parent, so it must restart now and later finish
        // its enter animation before the test reads it.
        boolean shownAgain = covers(child);
        if (shownAgain) parent.restart();
        // Delivery comes after any restart and before resume, as Android calls onActivityResult
        // before onResume; a plain start gets no result.
        if (askedForResult(child)) {
            ShadowActivity shadow = shadowOf(child);
            shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        parent.resume();
        if (shownAgain) enterAnimationEnds(parent.get());
        else settle();
    }

    /** Whether the screen was started for a result (Robolectric logs a request code per start). */
    static boolean askedForResult(Activity screen) {
        Object instrumentation = Shadow.extract(
                ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"));
        Object request = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, screen.getIntent()));
        // startActivity records a request code of -1 and startActivityForResult a non-negative
        // one, so only the latter counts.
        return ReflectionHelpers.<Integer>getField(request, "requestCode") >= 0;
    }

    /** A screen hides the one below unless its window is translucent or floating (a dialog). */
    static boolean covers(Activity screen) {
        // Each attribute resolves to a boolean whose data is 0 for false; an attribute the theme
        // leaves unset also stays 0 and so counts as covering.
        TypedValue translucent = new TypedValue(), floating = new TypedValue();
        screen.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, translucent, true);
        screen.getTheme().resolveAttribute(android.R.attr.windowIsFloating, floating, true);
        return translucent.data == 0 && floating.data == 0;
    }

    /** The window's enter transition ends, as the system reports it. */
    public static void enterAnimationEnds(Activity activity) {
        settle();
        // dispatchEnterAnimationComplete is not public API, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchEnterAnimationComplete");
        settle();
    }

    /** Runs the main looper through animations and posted tasks. */
    public static void settle() {
        // Ten rounds of 500 ms advance the paused looper 5 seconds in all, running everything due
        // on the way, including tasks posted by earlier ones.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** A finger tap (down, up) on a view that listens to touches. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (1, 1), 50 ms apart, well short of the long-press delay, so the view sees
        // a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Types the text into the field and presses the keyboard's Done. */
    public static void type(TextView field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The text of the TextView with the id inside root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id on the screen. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view a pager shows at the position. */
    public static View page(ViewPager2 pager, int position) {
        // ViewPager2's first child is its RecyclerView; a position with no bound view holder
        // yields null and the itemView access throws.
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }
}
