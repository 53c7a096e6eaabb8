/*
 * Lets the user edit the shortest and longest play time together on one range bar with two thumbs.
 * The constructor loads both from the shared store through fromMillisToSecondsLong, and binding
 * the dialog copies them onto the bar. OK writes the bar's selection back through
 * fromSecondsToMillis under MIN_PLAY_TIME and MAX_PLAY_TIME and keeps it in the fields. Cancel
 * leaves the fields alone, so reopening shows the last saved or loaded values.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class PlayTimePreference extends DialogPreference {

    private Long minPlayTime;

    private Long maxPlayTime;

    private Long pauseTime;

    private RangeSeekBar<Long> playTimeRangeSeekBar;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        playTimeRangeSeekBar = (RangeSeekBar<Long>) view.findViewById(R.id.playTimeRangeSeekBar);
        // The bar's range is fixed at 1 to 60 in the converted unit on every binding, whatever the
        // stored values are.
        playTimeRangeSeekBar.setRangeValues(1L, 60L);
        playTimeRangeSeekBar.setSelectedMinValue(minPlayTime);
        playTimeRangeSeekBar.setSelectedMaxValue(maxPlayTime);
    }

    public PlayTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences prefs = context.getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
        minPlayTime = TrackPlayerActivity.fromMillisToSecondsLong(
                prefs.getLong(PreferenceKey.MIN_PLAY_TIME, TrackPlayerActivity.DEFAULT_MINIMUM_PLAY_TIME));
        maxPlayTime = TrackPlayerActivity.fromMillisToSecondsLong(
                prefs.getLong(PreferenceKey.MAX_PLAY_TIME, TrackPlayerActivity.DEFAULT_MAXIMUM_PLAY_TIME));
        pauseTime = TrackPlayerActivity.fromMillisToSecondsLong(
                prefs.getLong(PreferenceKey.PAUSE_TIME, TrackPlayerActivity.DEFAULT_PAUSE_TIME));

        setDialogLayoutResource(R.layout.playtime_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Nothing is written on cancel, and the fields still hold what the dialog opened with.
        if (!positiveResult) {
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        // Kept for the next opening of the dialog on this screen.
        minPlayTime = playTimeRangeSeekBar.getSelectedMinValue();
        maxPlayTime = playTimeRangeSeekBar.getSelectedMaxValue();

        // Concatenated to text because fromSecondsToMillis takes a string; the result is stored as
        // a long.
        editor.putLong(PreferenceKey.MIN_PLAY_TIME,
                TrackPlayerActivity.fromSecondsToMillis(
                        playTimeRangeSeekBar.getSelectedMinValue() + ""));

        editor.putLong(PreferenceKey.MAX_PLAY_TIME,
                TrackPlayerActivity.fromSecondsToMillis(
                        playTimeRangeSeekBar.getSelectedMaxValue() + ""));

        editor.apply();

        super.onDialogClosed(true);
    }
}
