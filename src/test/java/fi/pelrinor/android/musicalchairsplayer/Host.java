package fi.pelrinor.android.musicalchairsplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.concurrent.Executor;

import device.PhoneStandIn;

/**
 * The host's part around the app, for the tests and the start: the phone's stand-in, the storage
 * permission dialog, and the queries' background work run as soon as it is started.
 */
final class Host {

    static Application setUp(boolean storagePermission) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (storagePermission) {
            // Granted before any activity starts, so its first permission check passes and no
            // request is made.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        PhoneStandIn.install(app, "stubs/phone-tracks.txt");
        // Background work now finishes inside executeOnExecutor itself; only the posted result
        // waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        return app;
    }

    static SharedPreferences prefs() {
        // The activities read settings that the tests write here, for example the play and pause
        // times.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
    }

    /** Answers the app's storage permission request as the user would in the system dialog. */
    static void answerPermission(Activity activity, boolean allow) {
        if (allow) {
            // Granted before the callback, so checks that the app makes while handling it already
            // see the permission; a refusal grants nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(AbstractMusicCursorActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the results of the query that the callback starts.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
