/*
 * Runs the app as a launcher would and leaves a printed and drawn picture of the screen it ends
 * on. The Robolectric data directory is filled from target/device before the start and copied back
 * at the end, so each run starts where the last one left off. A loop first follows any activity
 * the app has started, and only when none is waiting does it perform the next tap from the tap
 * property; it stops when nothing new opens, the taps run out, or an intent leaves the app. The
 * final activity's decor view is then printed through printTexts and drawn to a PNG.
 */
package com.misatec.character.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the device's part of starting the app. It installs the
 * Play Store stand-in, resolves the MAIN/LAUNCHER activity from the manifest, starts it, lets the
 * main looper run, brings each activity the app asks for to the front (Device.next: the previous
 * one paused and stopped, the new one's enter animation ended), taps the views named in -Dtap
 * (ids, comma separated, one per screen), prints the texts on screen and writes target/screen.png.
 * The app's data stays in target/device between runs, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = Device.app();
        Path device = Path.of("target", "device");
        // Restores the data of earlier runs before the app first reads it; on the first run the
        // folder is missing and copy does nothing.
        copy(device, app.getDataDir().toPath());
        PlayStoreDevice.install(app);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Looks up the MAIN and LAUNCHER activity that the manifest declares for this package.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // NEW_TASK matches how a launcher starts an app.
        intent.setClassName(app, info.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An unset property gives [""], and the empty entry stops tapping; -Dtap=a,b gives two
        // taps, one per screen.
        String[] taps = System.getProperty("tap", "").split(",");
        ActivityController<? extends Activity> screen =
                Device.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Each pass ends by bringing the started activity to the front, so screen always holds the
        // activity in front.
        for (int tap = 0; ; screen = Device.next(screen)) {
            // peek leaves the intent queued for Device.next to take.
            intent = shadowOf(app).peekNextStartedActivity();
            if (intent == null && tap < taps.length && !taps[tap].isEmpty()) {
                // The view id is looked up by its resource name, so taps can be given as plain id
                // names.
                int id = app.getResources().getIdentifier(taps[tap++], "id", app.getPackageName());
                screen.get().findViewById(id).performClick();
                Device.settle();
                intent = shadowOf(app).peekNextStartedActivity();
            }
            // Nothing new opened and no tap is left, so the current screen is the one to report.
            if (intent == null) break;
            // An intent without a component targets another app, which cannot be followed here.
            if (intent.getComponent() == null) {
                System.out.println("Opens outside the app: " + intent);
                break;
            }
        }
        Activity activity = screen.get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the whole window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saves the app's data for the next run.
        copy(app.getDataDir().toPath(), device);
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        // A source folder that does not exist leaves the target untouched.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits each folder before its contents, so folders are created before the
            // files copied into them.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The same relative path under the target keeps the folder layout.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
