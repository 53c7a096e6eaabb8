/*
 * Shows one track from the music cursor and plays it in rounds: Play builds a looping MediaPlayer
 * and runs resume, which starts the sound and posts pause after a random play time. Pause stops
 * the sound, adds that round to the shown total and posts resume after the pause time. The two
 * runnables keep posting each other on one handler until stop clears every pending callback. The
 * track comes from the stored cursor position once the query is ready, or from the list activity's
 * result, and showTrack drops the old player so the next Play opens the new file.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

import fi.pelrinor.android.musicalchairsplayer.ui.TotalTimeContainer;

/**
 * Plays the chosen track and pauses it after a random play time; after the pause time it plays on,
 * until Stop. All times are in milliseconds.
 */
public class TrackPlayerActivity extends AbstractMusicCursorActivity {

    /**
     * Used when the stored setting is missing: a 5 s pause, and play times between 10 s and 30 s.
     */
    public static final long DEFAULT_PAUSE_TIME = 5000;
    public static final long DEFAULT_MINIMUM_PLAY_TIME = 10000;
    public static final long DEFAULT_MAXIMUM_PLAY_TIME = 30000;

    private static final int CHOOSE_TRACK_REQUEST = 1;

    private TextView trackNameTextView;
    private TextView artistTextView;
    private Button playStopButton;
    private TotalTimeContainer totalTimeContainer;

    private String trackFileName;
    /**
     * Null until the first Play and again after releasePlayer; the tests read this field to check
     * isPlaying.
     */
    MediaPlayer mediaPlayer;
    private boolean playing;
    /**
     * Milliseconds of sound since the last Play, summed over the rounds; playStartTime is the
     * uptime at the latest resume.
     */
    private long playedTime;
    private long playStartTime;
    private final Random random = new Random();

    /**
     * Integer division truncates: 5999 ms gives 5.
     */
    public static Long fromMillisToSecondsLong(long millis) {
        return millis / 1000;
    }

    /**
     * "12" gives 12000; text that is not a whole number throws NumberFormatException.
     */
    public static long fromSecondsToMillis(String seconds) {
        return Long.parseLong(seconds) * 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before super.onCreate, which may start the query whose result uses them.
        setContentView(R.layout.track_player);
        trackNameTextView = (TextView) findViewById(R.id.trackName);
        artistTextView = (TextView) findViewById(R.id.artistName);
        playStopButton = (Button) findViewById(R.id.playStopButton);
        totalTimeContainer = new TotalTimeContainer((LinearLayout) findViewById(R.id.totalTimeLayout), 0);
        // Pause, resume and stop all use this one handler, so stop's clearing of it ends the loop.
        delayedUpdateHandler = new Handler();

        findViewById(R.id.chooseTrackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(TrackPlayerActivity.this, MusicListActivity.class),
                        CHOOSE_TRACK_REQUEST);
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, SettingsFragment.create(0))
                        .addToBackStack(null)
                        .commit();
            }
        });
        playStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (playing) {
                    stop();
                } else {
                    play();
                }
            }
        });

        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the track at the stored cursor position, or the first one when none is stored.
     */
    protected void onCursorReady() {
        // Defaults to 0, the first row, when nothing has been chosen; a stored position not below
        // count shows nothing, so trackFileName stays null and Play does nothing.
        int position = getSharedPreferences().getInt(PreferenceKey.CURSOR_POSITION, 0);
        if (position < count) {
            showTrack(getTrackInformation(position, this));
        }
    }

    private void showTrack(Intent track) {
        // Stops the loop and drops the player built for the previous file, so the next play()
        // opens the new one.
        stop();
        releasePlayer();
        trackFileName = track.getStringExtra("trackFileName");
        trackNameTextView.setText(track.getStringExtra("trackDisplayName"));
        artistTextView.setText(track.getStringExtra("artistDisplayName"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled choice, leaves the shown track as it is.
        if (requestCode == CHOOSE_TRACK_REQUEST && resultCode == RESULT_OK) {
            // Stored so that the query of the next start restores this track.
            getSharedPreferences().edit().putInt(PreferenceKey.CURSOR_POSITION,
                    data.getIntExtra(PreferenceKey.CURSOR_POSITION, 0)).apply();
            showTrack(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The query runs whatever the answer; without the permission it lists only the bundled rows.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            initPhoneMusicGridTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadSearchTerm());
        }
    }

    private void play() {
        if (trackFileName == null) {
            return;
        }
        // Reused across Stop and Play of the same track; only a new track or a failed prepare sets
        // it back to null.
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse(trackFileName));
                // A track that ends starts again.
                mediaPlayer.setLooping(true);
                // Prepared synchronously, so start() in resume can run at once.
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.w("Track player", "Cannot play " + trackFileName, e);
                // Dropped so a later Play tries again with a fresh player; playing stays false.
                releasePlayer();
                return;
            }
        }
        playing = true;
        // Each Play counts the total from zero again.
        playedTime = 0;
        totalTimeContainer.updateTimeText(0);
        playStopButton.setText(R.string.stop);
        // Run directly rather than posted, so the sound starts at once and the first pause is
        // timed from here.
        resume.run();
    }

    /**
     * Each wait reads the stored times when it starts, so a saved setting counts from the next wait.
     */
    private final Runnable pause = new Runnable() {
        public void run() {
            mediaPlayer.pause();
            addPlayedTime();
            // The round just played is counted before the wait, so the total moves only at a pause
            // or a stop.
            delayedUpdateHandler.postDelayed(resume,
                    getSharedPreferences().getLong(PreferenceKey.PAUSE_TIME, DEFAULT_PAUSE_TIME));
        }
    };

    private final Runnable resume = new Runnable() {
        public void run() {
            mediaPlayer.start();
            playStartTime = SystemClock.uptimeMillis();
            // With the defaults the next pause comes 10 to 30 s after this start.
            delayedUpdateHandler.postDelayed(pause, randomPlayTime());
        }
    };

    /**
     * A play time between the stored minimum and maximum, both included.
     */
    long randomPlayTime() {
        SharedPreferences prefs = getSharedPreferences();
        long minimum = prefs.getLong(PreferenceKey.MIN_PLAY_TIME, DEFAULT_MINIMUM_PLAY_TIME);
        long maximum = prefs.getLong(PreferenceKey.MAX_PLAY_TIME, DEFAULT_MAXIMUM_PLAY_TIME);
        // The bound is the span plus one so the maximum itself can come out: 10000 and 30000 give
        // nextInt(20001), and 0 to 20000 is added to 10000. The maximum must not be below the
        // minimum, or nextInt rejects its bound.
        return minimum + random.nextInt((int) (maximum - minimum) + 1);
    }

    private void addPlayedTime() {
        // A resume at uptime 100000 and a pause at 112000 add 12000 ms; uptimeMillis is also the
        // clock the handler's delays use.
        playedTime += SystemClock.uptimeMillis() - playStartTime;
        totalTimeContainer.updateTimeText(playedTime);
    }

    private void stop() {
        // Null removes every pending pause and resume, which ends the loop.
        delayedUpdateHandler.removeCallbacksAndMessages(null);
        // In a pause phase the round was already added by pause, so only a running player adds its
        // current round; this keeps a round from being counted twice.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            addPlayedTime();
        }
        playing = false;
        playStopButton.setText(R.string.play);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The settings screen is on the framework fragment back stack, which the support library's
        // onBackPressed leaves alone.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pending callbacks before the release, so no runnable reaches a released
        // player.
        stop();
        releasePlayer();
        super.onDestroy();
    }
}
