/*
 * Lists bundled and device tracks for the user to pick from. Each change in the filter box saves
 * the text, closes the current cursor, disables the old adapter, cancels the running query and
 * starts a new one. The base class then calls onCursorReady, which installs a new adapter and
 * watcher. Tapping a row returns that track's intent as the activity result and closes the screen.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MusicListActivity extends AbstractMusicCursorActivity {

    public static final String NASHVILLE_BOOGIE = "Nashville Boogie";

    public static final String DESTINATION_GOA = "Destination Goa";

    private EditText filterBox;
    private ProgressBar progressCircle;
    private ListView musicList;
    private MusicAdapter adapter;
    private Context context;
    private Handler delayedUpdateHandler;
    private TextView noMusicTextView;
    private TextWatcher filterWatcher;

    private boolean queryOngoing;

    @Override
    public void onCreate(Bundle saveInstanceState){
        // Views are looked up before super.onCreate, which may start the query that later fills
        // them.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.music_list);
        context = this;
        filterBox = (EditText) findViewById(R.id.filterBox);
        progressCircle = (ProgressBar) findViewById(R.id.progressBar);
        // The saved term is restored before any watcher is attached, so setting it starts no extra
        // query.
        filterBox.setText(loadSearchTerm());

        noMusicTextView = (TextView) findViewById(R.id.noMusicText);
        noMusicTextView.setVisibility(View.GONE);

        musicList = (ListView) findViewById(R.id.musicList);

        super.onCreate(saveInstanceState);
    }

    /**
     * Runs after every finished query and installs a fresh adapter over the new cursor. The filter
     * box's watcher is replaced, so the box keeps one.
     */
    private void updateTrackList() {
        noMusicTextView.setVisibility(View.GONE);
        adapter = new MusicAdapter(MusicListActivity.this);
        musicList.setAdapter(adapter);

        filterBox.removeTextChangedListener(filterWatcher);
        filterWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Fires on every keystroke, so typing a word runs one query per character, each
            // cancelling the one before.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Closing the cursor and disabling the adapter keeps getView from reading a closed
                // cursor while the old list is still on screen.
                if (musicCursor != null && !musicCursor.isClosed()) {
                    musicCursor.close();
                }
                ((MusicAdapter) musicList.getAdapter()).disable();
                initPhoneMusicGridTask.cancel(true);

                // A cancelled or finished task cannot run again, so a new instance is needed.
                initPhoneMusicGridTask = new InitPhoneMusicGridTask();
                String searchText = String.valueOf(s);
                // Saved before the task starts because the task reads the stored term to choose
                // the bundled rows.
                saveSearchTerm(searchText);
                initPhoneMusicGridTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
            }
        };
        filterBox.addTextChangedListener(filterWatcher);

        musicList.setOnItemClickListener(musicGridListener);
        // The adapter reports count, so an empty or closed result shows the no-music text.
        if (musicList.getCount() == 0) {
            noMusicTextView.setVisibility(View.VISIBLE);
        }
        progressCircle.setVisibility(View.GONE);
    }

    private AdapterView.OnItemClickListener musicGridListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {
            // Positions map straight to cursor rows, bundled rows included, since adapter items
            // are their own positions.
            Intent intent = getTrackInformation(position, v.getContext());
            setResult(Activity.RESULT_OK, intent);

            finish();
        }

    };

    private void saveSearchTerm(String s) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceKey.SEARCH_TERM, s);
        // apply updates the in-memory values at once and writes to disk later, so a task started
        // right after sees the new term.
        editor.apply();
    }

    protected void onCursorReady() {
        musicList.setTextFilterEnabled(true);
        updateTrackList();
    }

    /**
     * Treats the text as milliseconds and shows minutes with zero-padded seconds: "189000" is 189
     * s, giving 3:09. Non-numeric text throws NumberFormatException, which the catch in getView
     * logs.
     */
    private String parseDuration(String duration) {
        long millis = Long.parseLong(duration);
        int secs = (int) (millis / 1000);
        int mins = secs / 60;
        secs = secs % 60;
        return String.format("%d:%02d", mins, secs);
    }

    /**
     * Holds no rows of its own; it reads the activity's cursor and count by position.
     */
    public class MusicAdapter extends BaseAdapter {

        private Context musicContext;
        private boolean disabled;

        public MusicAdapter(Context c){
            musicContext = c;
        }

        public int getCount(){
            return count;
        }

        public Object getItem(int position){
            return position;
        }

        public long getItemId(int position){
            return position;
        }

        /**
         * After this the adapter never touches the cursor again; the next finished query installs
         * a new adapter.
         */
        public void disable() {
            disabled = true;
        }

        public View getView (int position, View trackView, ViewGroup parent) {

            LinearLayout trackLayout = (LinearLayout)trackView;
            if (trackView == null) {
                LayoutInflater inflater = getLayoutInflater();
                trackLayout = (LinearLayout)inflater.inflate(R.layout.track_list_item, null);
            }

            // Rows drawn after disable keep their old text, or stay blank when newly inflated.
            if (disabled) {
                return trackLayout;
            }
            try {
                if (trackView == null) {
                    if (!musicCursor.isClosed()) {
                        setTrackInformation(trackLayout, position);
                    }
                } else {
                    setTrackInformation(((LinearLayout) trackView), position);
                }

                if (!musicCursor.isClosed()
                        && musicCursor.getCount() == position) {
                    musicCursor.close();
                }

            } catch(Exception e) {
                Log.d("Music list", e.getMessage());
            }
            return trackLayout;
        }

        /**
         * Each of the three lookups moves the shared cursor to position, so all of them read the
         * same row.
         */
        private void setTrackInformation(LinearLayout trackLayout, int position) {
            String artist = getArtist(position);
            String trackName = getTrackInformation(MediaStore.Audio.Media.DISPLAY_NAME, position);
            String duration = parseDuration(getTrackInformation(MediaStore.Audio.Media.DURATION, position));

            TextView trackNameTextView = ((TextView) trackLayout.findViewById(R.id.track_list_item_track_name));
            TextView artistTextView = ((TextView) trackLayout.findViewById(R.id.track_list_item_artist));
            TextView durationTextView = ((TextView)trackLayout.findViewById(R.id.track_list_item_duration));

            trackNameTextView.setText(trackName);
            artistTextView.setText(artist);
            durationTextView.setText(duration);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The query runs whatever the outcome, with the stored search term. Without the permission
        // it lists only the bundled rows.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // This runs the task created in onCreate, which has not been executed when
                // permission was missing.
                initPhoneMusicGridTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadSearchTerm());

            } else {
                initPhoneMusicGridTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadSearchTerm());
            }
        }
    }
}
