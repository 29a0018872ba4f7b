/*
 * Runs one Robolectric launch of the app, either as a JUnit test or from main. It prints the
 * visible texts of whatever screen results and draws that screen into target/screen.png. When
 * launchMain returns null, the latest dialog is captured instead. Native graphics mode is set so
 * that drawing produces real pixels.
 */
package org.telrirex.windbroadcasting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the back-end stand-in and the app under Robolectric, from SohApplication
 * and SplashActivity to MainActivity; prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

    public static void main(String[] args) {
        // Runs this class through JUnitCore, so no outside test runner is needed; the process
        // exits with 0 only when the test passed.
        org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity main = AppRun.launchMain();
        View screen;
        if (main != null) {
            screen = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName());
        } else {
            Dialog dialog = ShadowDialog.getLatestDialog();
            screen = dialog.getWindow().getDecorView();
            System.out.println("Screen: the splash's message");
        }
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(screen, texts);
        for (String text : texts) System.out.println("  " + text);

        // The bitmap takes the view's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must
        // already exist, or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // The backend is stopped once the picture is written.
        AppRun.stopBackend();
    }
}
