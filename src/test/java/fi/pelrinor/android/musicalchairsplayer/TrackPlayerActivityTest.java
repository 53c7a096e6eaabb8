package fi.pelrinor.android.musicalchairsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import fi.pelrinor.android.musicalchairsplayer.ui.SquarePieChart;
import fi.pelrinor.android.musicalchairsplayer.ui.SquareRelativeLayout;
import fi.pelrinor.android.musicalchairsplayer.ui.TotalTimeContainer;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayerActivityTest {

    static TrackPlayerActivity start() {
        TrackPlayerActivity player = Robolectric.buildActivity(TrackPlayerActivity.class).setup().get();
        // Delivers the query result, so a track is already shown when the player is returned.
        Host.idle();
        return player;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idleFor(int seconds) {
        // Advances the looper's clock and runs every task that comes due meanwhile, including ones
        // posted by those tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startAsksForThePermissionAndShowsTheFirstTrack() throws Exception {
        Host.setUp(false);
        TrackPlayerActivity player = start();
        // Without the permission the start asks for it instead of querying.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);

        Host.answerPermission(player, true);
        // With no stored position the first row, a bundled track, is shown.
        assertEquals("Nashville Boogie", text(player, R.id.trackName));
        assertEquals("Musical Chairs Player", text(player, R.id.artistName));
    }

    @Test
    public void chosenTrackIsShownPlayedAndRestoredAtTheNextStart() throws Exception {
        Host.setUp(true);
        TrackPlayerActivity player = start();
        player.findViewById(R.id.chooseTrackButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(MusicListActivity.class, request.intent).setup().get();
        Host.idle();
        ListView rows = (ListView) list.findViewById(R.id.musicList);
        // Row 2 is the first phone row, after the two bundled tracks.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);

        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals("/storage/emulated/0/Music/Mr. Brightside.mp3", chosen.getStringExtra("trackFileName"));
        assertEquals(2, chosen.getIntExtra(PreferenceKey.CURSOR_POSITION, -1));
        // Hands the list's result to the player as onActivityResult would receive it.
        shadowOf(player).receiveResult(request.intent, shadowOf(list).getResultCode(), chosen);
        assertEquals("Mr. Brightside", text(player, R.id.trackName));
        assertEquals("Garage Band", text(player, R.id.artistName));
        player.findViewById(R.id.playStopButton).performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        // A new activity shows the chosen track again from the stored cursor position.
        assertEquals("Mr. Brightside", text(start(), R.id.trackName));
    }

    @Test
    public void playPausesAndResumesUntilStop() throws Exception {
        Host.setUp(true);
        // Equal ends make every play time exactly 2000 ms, since nextInt(1) always gives 0, so
        // each round is 2 s of sound and 3 s of pause.
        Host.prefs().edit().putLong(PreferenceKey.MIN_PLAY_TIME, 2000)
                .putLong(PreferenceKey.MAX_PLAY_TIME, 2000).putLong(PreferenceKey.PAUSE_TIME, 3000).apply();
        TrackPlayerActivity player = start();
        TextView playStop = (TextView) player.findViewById(R.id.playStopButton);
        TextView totalTime = (TextView) player.getWindow().getDecorView().findViewWithTag("timeTextView");

        playStop.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        idleFor(2);
        assertFalse(player.mediaPlayer.isPlaying());
        idleFor(3);
        assertTrue(player.mediaPlayer.isPlaying());
        // 30 rounds of 2 s make a minute of music.
        idleFor(145);
        assertEquals("1min", totalTime.getText().toString());

        // Stopping right at a resume adds no time, and the cleared callbacks keep the next 600 s
        // silent and the total unchanged.
        playStop.performClick();
        assertEquals("Play", playStop.getText().toString());
        idleFor(600);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals("1min", totalTime.getText().toString());
    }

    @Test
    public void randomPlayTimeStaysBetweenTheStoredMinimumAndMaximum() throws Exception {
        Host.setUp(true);
        TrackPlayerActivity player = start();
        Host.prefs().edit().putLong(PreferenceKey.MIN_PLAY_TIME, 2000).putLong(PreferenceKey.MAX_PLAY_TIME, 2003).apply();
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 200; i++) {
            // A value outside 2000 to 2003 would index outside the array and fail the test.
            seen[(int) (player.randomPlayTime() - 2000)] = true;
        }
        // Both ends must come up; missing one in 200 draws has a chance of (3/4)^200.
        assertTrue(seen[0] && seen[3]);
    }

    @Test
    public void roundAreaStaysSquare() throws Exception {
        Host.setUp(true);
        View button = start().findViewById(R.id.playStopButton);
        SquareRelativeLayout area = (SquareRelativeLayout) button.getParent();
        SquarePieChart chart = (SquarePieChart) area.getChildAt(0);
        // A positive width rules out a square that is only 0 by 0.
        assertTrue(area.getWidth() > 0);
        assertEquals(area.getWidth(), area.getHeight());
        assertEquals(chart.getWidth(), chart.getHeight());
    }

    @Test
    public void totalTimeIsShownInWholeMinutes() {
        // Minutes are truncated: 59999 ms is still 0 min.
        assertEquals("0min", TotalTimeContainer.getTimeText(59999));
        assertEquals("59min", TotalTimeContainer.getTimeText(3599999));
        // 3723000 ms is 1 h 2 min 3 s; the seconds are dropped.
        assertEquals("1h 2min", TotalTimeContainer.getTimeText(3723000));
    }
}
