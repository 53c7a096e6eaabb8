/*
 * Runs the app once and reports what its first screen shows. The launcher activity is looked up
 * through the package manager, so the manifest decides what starts. The window is then walked for
 * its visible texts and drawn into a bitmap.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, outside the default test run
 * (mvn -B test -Dtest=AppStart). It fills the phone's stand-in, starts the manifest's launcher
 * activity with the launcher intent, allows the storage permission when the app asks, prints what
 * the screen shows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Host.setUp(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the window has
        // been laid out and has a size for the bitmap.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Host.answerPermission(activity, true);

        View window = activity.getWindow().getDecorView();
        print(window);
        // ARGB_8888 keeps every pixel's colour and alpha; the PNG quality of 100 is ignored
        // because PNG is lossless.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, which is the project root when Maven runs
        // the test.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view) {
        // Buttons are TextViews, so their labels are printed too; hidden views and their children
        // are left out.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
