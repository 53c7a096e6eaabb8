/*
 * Builds a settings screen from the preferences XML resource on a dark-gray background and writes
 * summaries for the play-time and pause-time entries from values kept in a named private
 * SharedPreferences file. The summaries are first set when the view is created. They are refreshed
 * on later changes only while the fragment is resumed, because it registers itself as a change
 * listener in onResume and unregisters in onPause. The create factory puts a page number into the
 * fragment arguments.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String ARG_PAGE = "ARG_PAGE";

	/**
	 * Passing the page number through the arguments bundle lets it survive when the system
	 * re-creates the fragment.
	 */
	public static SettingsFragment create(int pageNum) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNum);

		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
	
		return fragment;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister call in onPause, so summaries update only while the screen is
		// visible and the listener is not left attached after the fragment stops.
		getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
	}

	@Override
	public void onPause() {
		super.onPause();
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}

	private CheckBoxPreference pedal;
	private ListPreference soundTypeList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
	public SharedPreferences getSharedPreferences()
	{
		// Summaries read from this named file, so preference values must be written to the same
		// file to show up here.
		return getActivity().getSharedPreferences( "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
	}
	private int parseNumber(String value) {
		return Integer.parseInt(value);
	}
	@Override
	public View onCreateView(
	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Summaries are set here because findPreference needs the preferences that
		// addPreferencesFromResource created in onCreate.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundResource(R.color.dark_gray);
		setMinMaxPlayTimeSummary();
		setPauseTimeSummary();
		
		return view;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts every change and lets the preference store the new value.
		return true;
	}
	@Override
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
		// Only these three time keys affect a summary; changes to any other key are ignored.
		if (key.equals("minimumPlayTime") || key.equals("maximumPlayTime")) {
			setMinMaxPlayTimeSummary();
		} 
		else if (key.equals("pauseTime"))
		{
			setPauseTimeSummary();
		}
	}

	private void setPauseTimeSummary() {
		Long value;

		SharedPreferences prefs = getSharedPreferences();
		// Stored values are milliseconds, and TrackPlayerActivity's default is used when the key
		// is absent.
		value = TrackPlayerActivity.fromMillisToSecondsLong(prefs.getLong("pauseTime", TrackPlayerActivity.DEFAULT_PAUSE_TIME));

		Preference p = findPreference("pauseTimePreference");
		p.setSummary("Resume after " + value + " seconds");
	}
	private void setMinMaxPlayTimeSummary() {
		Long minText, maxText;

		SharedPreferences prefs = getSharedPreferences();
		minText = TrackPlayerActivity.fromMillisToSecondsLong(prefs.getLong("minimumPlayTime", TrackPlayerActivity.DEFAULT_MINIMUM_PLAY_TIME));
		maxText = TrackPlayerActivity.fromMillisToSecondsLong(prefs.getLong("maximumPlayTime", TrackPlayerActivity.DEFAULT_MAXIMUM_PLAY_TIME));

		// This key must exist in the preferences XML, because findPreference returns null
		// otherwise and setSummary would throw.
		Preference p = findPreference("playTimePreference");
		p.setSummary("Pause randomly between " + minText + " and " + maxText + " seconds");
		
	}

}
