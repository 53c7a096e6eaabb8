/*
 * Opens the settings screen over the player and works its two dialogs through the list items. Each
 * dialog is opened by tapping a position in the preference list and fetched as the latest dialog.
 * Its buttons are pressed and the looper idled, and the test then checks what the preference store
 * holds and what the summaries read. The stored values are in milliseconds, while the dialog
 * controls and summaries use whole seconds.
 */
package fi.pelrinor.android.musicalchairsplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SeekBar;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TrackPlayerActivity player;
    private SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        Host.setUp(true);
        player = TrackPlayerActivityTest.start();
        // The button adds the settings fragment in android.R.id.content on the framework back
        // stack, where it is looked up below.
        player.findViewById(R.id.settingsButton).performClick();
        Host.idle();
        settings = (SettingsFragment) player.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private CharSequence summary(String key) {
        return settings.findPreference(key).getSummary();
    }

    /** Taps the preference at position in the settings list and returns the dialog it opens. */
    private AlertDialog open(int position) {
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posts, so the store and the summary are up to date before they are
        // read.
        Host.idle();
    }

    @Test
    public void summariesShowTheStoredTimesAndBackReturnsToThePlayer() {
        // With an empty store the summaries show the defaults: 10000 and 30000 ms as 10 and 30
        // seconds, 5000 as 5.
        assertEquals("Pause randomly between 10 and 30 seconds", summary("playTimePreference"));
        assertEquals("Resume after 5 seconds", summary("pauseTimePreference"));

        player.onBackPressed();
        // Back pops the fragment instead of closing the player.
        assertNull(player.getFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(player.isFinishing());
    }

    @Test
    public void playTimeDialogStoresBothEndsOnOkAndKeepsThemOnCancel() {
        AlertDialog dialog = open(0);
        RangeSeekBar<Long> range = (RangeSeekBar<Long>) dialog.findViewById(R.id.playTimeRangeSeekBar);
        range.setSelectedMinValue(3L);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel writes nothing, so the key is still absent rather than set to a default.
        assertFalse(Host.prefs().contains(PreferenceKey.MIN_PLAY_TIME));

        dialog = open(0);
        range = (RangeSeekBar<Long>) dialog.findViewById(R.id.playTimeRangeSeekBar);
        range.setSelectedMinValue(3L);
        range.setSelectedMaxValue(12L);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The bar works in seconds and the store in milliseconds: 3 and 12 are stored as 3000 and
        // 12000.
        assertEquals(3000, Host.prefs().getLong(PreferenceKey.MIN_PLAY_TIME, 0));
        assertEquals(12000, Host.prefs().getLong(PreferenceKey.MAX_PLAY_TIME, 0));
        assertEquals("Pause randomly between 3 and 12 seconds", summary("playTimePreference"));

        dialog = open(0);
        range = (RangeSeekBar<Long>) dialog.findViewById(R.id.playTimeRangeSeekBar);
        // A reopened dialog starts from the stored ends, not from the defaults.
        assertEquals(asList(3L, 12L), asList(range.getSelectedMinValue(), range.getSelectedMaxValue()));
    }

    @Test
    public void pauseTimeDialogStoresOnOkWithZeroAsOneSecondAndKeepsOnCancel() {
        AlertDialog dialog = open(1);
        ((SeekBar) dialog.findViewById(R.id.pauseTimeSeekBar)).setProgress(9);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Host.prefs().contains(PreferenceKey.PAUSE_TIME));

        dialog = open(1);
        ((SeekBar) dialog.findViewById(R.id.pauseTimeSeekBar)).setProgress(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1000, Host.prefs().getLong(PreferenceKey.PAUSE_TIME, 0));
        assertEquals("Resume after 1 seconds", summary("pauseTimePreference"));
    }
}
