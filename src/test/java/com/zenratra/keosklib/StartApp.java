/*
 * Runs the app's launcher start under Robolectric with native graphics and waits until a dialog
 * shows or the launcher activity finishes. It then writes the visible texts on the resulting
 * screen to standard output and renders that screen into a PNG. It makes no assertions, so the
 * printed output and the image are its result.
 */
package com.zenratra.keosklib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): does the host's part and no more. It starts the stand-in server, launches the
 * launcher activity with the launcher intent, lets the main looper and the background tasks run
 * until the startup settles, prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Taken from the package manager, so the activity gets the same MAIN/LAUNCHER intent a
        // home screen would send.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity startup = Robolectric.buildActivity(CoverManagerStartup.class, launcher).setup().get();

        // Advances the main looper by 200 ms, so work posted with a delay after onStart runs
        // before the wait begins.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Await.until("the startup to settle", new Await.Condition() {
            public boolean holds() {
                // Either a dialog or a finishing launcher counts as settled, since after either
                // one the startup shows nothing new on its own.
                return ShadowDialog.getLatestDialog() != null || startup.isFinishing();
            }
        });

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog lives in its own window, so when one is showing its decor view is captured
        // instead of the activity's.
        View screen = dialog != null ? dialog.getWindow().getDecorView() : startup.getWindow().getDecorView();
        System.out.println("== The screen shows:");
        printTexts(screen);
        if (startup.isFinishing()) {
            System.out.println("(the launcher has finished)");
        }
        saveScreen(screen, new File("target/start.png"));
    }

    private static void printTexts(View view) {
        // Views that are not visible are skipped together with their whole subtree, so only texts
        // a user could see are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, including buttons without a label, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreen(View view, File file) throws Exception {
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so nothing is saved in that case.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 is ignored; the finally block closes the
            // file even if compressing throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("(saved " + file.getPath() + ")");
    }
}
