/*
 * Key names for the shared preference file; PAUSE_TIME matches the literal key PauseTimePreference
 * reads and writes.
 */
package fi.pelrinor.android.musicalchairsplayer;

public class PreferenceKey {
    public static final String CURSOR_POSITION = "cursorPosition";
    public static final String SEARCH_TERM = "searchString";
    public static final String PAUSE_TIME = "pauseTime";
    public static final String MAX_PLAY_TIME = "maximumPlayTime";
    public static final String MIN_PLAY_TIME = "minimumPlayTime";
}
