/*
 * Lets the user edit the pause time on a seek bar inside a dialog. The constructor reads the
 * stored long under "pauseTime", the same key as PreferenceKey.PAUSE_TIME, through
 * fromMillisToSecondsLong. Moving the bar updates the field, OK writes it back through
 * fromSecondsToMillis, and Cancel reloads the stored value so edits are dropped.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PauseTimePreference extends DialogPreference {

    private Long pauseTime;

    private Long minPlayTime;

    private Long maxPlayTime;

    private TextView textView;

    private SeekBar pauseTimeSeekBar;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        textView = (TextView) view.findViewById(R.id.pauseTimeTextView);
        pauseTimeSeekBar = (SeekBar) view.findViewById(R.id.pauseTimeSeekBar);

        // The field is shown before the listener is attached, so it reaches the bar without the
        // clamp below.
        pauseTimeSeekBar.setProgress(pauseTime.intValue());
        textView.setText("" + pauseTime);
        pauseTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is raised to 1, so the bar can never select a zero pause.
                pauseTime =  Math.max(1, (long) progress);
                textView.setText(String.valueOf(pauseTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    public PauseTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences prefs = context.getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);

        pauseTime = TrackPlayerActivity.fromMillisToSecondsLong(
            prefs.getLong("pauseTime", TrackPlayerActivity.DEFAULT_PAUSE_TIME));
        setDialogLayoutResource(R.layout.pausetime_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Cancel keeps the stored value unchanged, and the next opening shows it again.
        if (!positiveResult) {
            pauseTime = TrackPlayerActivity.fromMillisToSecondsLong(getContext().getSharedPreferences(
                    "musicalChairsPlayerPreferences", Context.MODE_PRIVATE).getLong("pauseTime", TrackPlayerActivity.DEFAULT_PAUSE_TIME));
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        // Concatenated to text because fromSecondsToMillis takes a string, then stored as a long.
        editor.putLong("pauseTime", TrackPlayerActivity.fromSecondsToMillis(pauseTime + ""));
        editor.apply();

        super.onDialogClosed(true);
    }
}
