/*
 * Builds one cursor of playable tracks in the background and hands it to a subclass. A task merges
 * a few bundled rows, chosen by the stored search term, with a MediaStore query. That query keeps
 * audio longer than ten seconds whose name or artist matches the search text, and the task
 * delivers the result on the main thread through onCursorReady. The cursor, its row count and the
 * lookup helpers are shared state: subclasses read rows by position through getTrackInformation
 * and getArtist, which all move the same cursor. The query starts in onCreate when storage can be
 * read, otherwise once the permission request is answered.
 */
package fi.pelrinor.android.musicalchairsplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class AbstractMusicCursorActivity extends AppCompatActivity {

    /**
     * Bundled track titles, matched case-insensitively against the search term in
     * getMatchesWithStaticSongs.
     */
    public static final String NASHVILLE_BOOGIE = "Nashville Boogie";
    public static final String DESTINATION_GOA = "Destination Goa";

    /**
     * Columns follow the task's projection order: data URI, display name, duration in milliseconds
     * and artist, so 128000 shows as 2:08 in the list.
     */
    public static final String[] NASHVILLE_BOOGIE_ROW = {
            "android.resource://fi.pelrinor.android.musicalchairsplayer/raw/2131427329", NASHVILLE_BOOGIE, "128000", "Musical Chairs Player"};

    public static final String[] DESTINATION_GOA_ROW= {
            "android.resource://fi.pelrinor.android.musicalchairsplayer/raw/2131427328", DESTINATION_GOA, "189000", "Musical Chairs Player"};

    /**
     * Row count of the last delivered cursor, or 0 if it was already closed; MusicListActivity's
     * adapter reports it as its size.
     */
    protected int count;
    /**
     * Held by the activity once delivered; closed in onDestroy or when a new search replaces it.
     */
    protected Cursor musicCursor;
    /**
     * Overwritten by each lookup, so it is only valid right after the call that set it.
     */
    protected int musicColumnIndex;
    /**
     * Set when the background query starts and cleared when its cursor is delivered.
     */
    protected boolean queryOngoing;

    /**
     * An AsyncTask can execute only once, so each new query needs a fresh instance assigned here.
     */
    protected InitPhoneMusicGridTask initPhoneMusicGridTask;

    protected Handler delayedUpdateHandler;

    /**
     * Number of bundled rows, 0 to 2, at the top of the merged cursor; media rows start at this
     * position.
     */
    protected int matchesWithStaticSongs;

    protected static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 300;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before either branch so the permission callback can execute this same instance
        // later.
        initPhoneMusicGridTask = new InitPhoneMusicGridTask();

        if (!hasExternalStoragePermission(this)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            // The stored term becomes the task's search text, so the list opens filtered as it was
            // last left.
            initPhoneMusicGridTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadSearchTerm());
        }
    }

    /**
     * The cursor and a query still running go with the screen.
     */
    @Override
    protected void onDestroy() {
        // cancel only leads to onCancelled if the task has not finished yet; a cursor that was
        // already delivered sits in musicCursor and is closed separately below.
        initPhoneMusicGridTask.cancel(true);
        if (musicCursor != null) {
            musicCursor.close();
        }
        super.onDestroy();
    }

    protected boolean hasExternalStoragePermission(Activity activity) {
        // READ_EXTERNAL_STORAGE is only checked from Jelly Bean on; earlier versions count as
        // granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Starts at 2 and keeps both when the app name contains the search text, which includes an
     * empty search; otherwise each title lacking the text takes one away. For example "goa",
     * against an app name without it, drops only Nashville Boogie and gives 1.
     */
    public int getMatchesWithStaticSongs(String searchText, String appName) {
        int matches = 2;

        if (!(appName.toLowerCase().contains(searchText.toLowerCase()))) {
            if (!(NASHVILLE_BOOGIE.toLowerCase().contains(searchText.toLowerCase()))) {
                matches--;
            }
            if (!(DESTINATION_GOA.toLowerCase().contains(searchText.toLowerCase()))) {
                matches--;
            }
        }

        return matches;
    }

    /**
     * With no term stored the search is empty and the query lists every track over ten seconds.
     */
    protected String loadSearchTerm() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString(PreferenceKey.SEARCH_TERM, "");
    }

    /**
     * Same file name as the preference dialogs open, so all of them share one store.
     */
    protected SharedPreferences getSharedPreferences() {
        return getSharedPreferences(
                "musicalChairsPlayerPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Cuts at the last dot: "song.live.mp3" gives "song.live", a name without a dot is kept whole
     * and null gives an empty string.
     */
    protected String removeFileExtension(String fileName) {
        String trackName;

        if(fileName == null)
        {
            return "";
        }

        // Get rid of file extension
        final int trackPosition = fileName.lastIndexOf('.');

        if(trackPosition != -1)
        {
            trackName = fileName.substring(0, trackPosition);
        } else {
            trackName = fileName;
        }

        return trackName;
    }

    protected String removeTrackNumber(String fileName) {
        // First strips a leading number followed by a dash, turning "03 - Song" into "Song".
        String trackName = fileName.replaceFirst("^\\d+\\s*-\\s*", "");
        // A strip that leaves nothing, as for "12 - ", is rejected; the second pattern then runs
        // on the empty remainder, fails too, and the original name comes back.
        if (trackName.length() < fileName.length() && trackName.length() > 0) {
            return trackName;
        } else {
            // Otherwise strips a leading number followed by at least one space, turning "07 Song"
            // into "Song"; "2020" matches neither and is returned unchanged.
            trackName = trackName.replaceFirst("^\\d+\\s* \\s*", "");
            if (trackName.length() < fileName.length() && trackName.length() > 0) {
                return trackName;
            }
        }
        return fileName;
    }

    @NonNull
    protected Intent getTrackInformation(int position, Context context) {
        String artist = getArtist(position);
        String trackName = getTrackInformation(MediaStore.Audio.Media.DISPLAY_NAME, position);
        Intent intent = new Intent(context, TrackPlayerActivity.class);

        musicCursor.moveToPosition(position);
        musicColumnIndex = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        // DATA is read directly rather than through getTrackInformation, so the path keeps its
        // extension and track number.
        String fileName = musicCursor.getString(musicColumnIndex);

        intent.putExtra("trackFileName", fileName);
        intent.putExtra("trackDisplayName", trackName);
        intent.putExtra("artistDisplayName", artist);
        intent.putExtra(PreferenceKey.CURSOR_POSITION, position);
        return intent;
    }

    /**
     * Resolves the column before moving to the row; an out-of-range position logs a warning and
     * yields an empty string instead of throwing.
     */
    public String getTrackInformation(String mediaDataName, int position) {
        try {
            musicColumnIndex = musicCursor.getColumnIndexOrThrow(mediaDataName);
            musicCursor.moveToPosition(position);
            String data = musicCursor.getString(musicColumnIndex);
            // Display names lose the extension first and then a leading track number, so "01 -
            // Intro.mp3" becomes "01 - Intro" and then "Intro"; other columns come back as stored.
            return mediaDataName.equals(MediaStore.Audio.Media.DISPLAY_NAME) ? removeTrackNumber(removeFileExtension(data)) : data;
        } catch (CursorIndexOutOfBoundsException e) {
            Log.w("Music list", "CursorIndexOutOfBoundsException");
        }
        return "";
    }

    @NonNull
    protected String getArtist(int position) {
        String artist = getTrackInformation(MediaStore.Audio.Media.ARTIST, position);
        // MediaStore marks a missing artist with UNKNOWN_STRING; that and null both show a fixed
        // label.
        artist = (artist == null || artist.equals(MediaStore.UNKNOWN_STRING))? "Unknown artist" : artist;
        return artist;
    }

    /**
     * The cursor stays in this field until delivery, so onCancelled can still reach it and close
     * it.
     */
    protected class InitPhoneMusicGridTask extends AsyncTask<String, Integer, Void> {
        private Cursor cursor;

        @Override
        protected Void doInBackground(String... searchParams) {

            queryOngoing = true;

            String searchText;

            // Run with no argument, the search is empty and only the duration filter applies.
            if (searchParams.length > 0) {
                searchText = searchParams[0];
            } else {
                searchText = "";
            }

            String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST
            };

            String selection = null;
            String[] selectionArgs = null;

            // search by filename and artist
            if (!searchText.isEmpty()) {
                // $0 in the replacement is the matched character, so "a_b" becomes "a\_b" before
                // the wildcards are added.
                String encodedSearch = searchText.replaceAll("[\\\\%_]", "\\\\$0");
                // The % on both sides make LIKE match anywhere, so "rock" becomes "%rock%". Typed
                // %, _ and \ are escaped with \ and match themselves.
                searchText = "%" + encodedSearch + "%";
                // DURATION is in milliseconds, so this drops tracks of ten seconds or less.
                selection = MediaStore.Audio.Media.DURATION + " > 10000";

                selection += " AND " + "( "
                        + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ? ESCAPE '\\'"
                        + " OR " + MediaStore.Audio.Media.ARTIST +" LIKE ? ESCAPE '\\'" + " )";

                // One pattern binds both placeholders, so a match on either display name or artist
                // is enough.
                selectionArgs = new String[] {searchText, searchText};
            } else {
                // just filter out short tracks
                selection = MediaStore.Audio.Media.DURATION + " > 10000";

            }

            // The bundled rows follow the stored term rather than the task argument; the filter
            // box saves its text before starting the task, so the two agree.
            String searchCriteria = loadSearchTerm();
            String appName = getResources().getString(R.string.app_name);

            matchesWithStaticSongs = getMatchesWithStaticSongs(searchCriteria, appName);

            MatrixCursor extras = new MatrixCursor(projection);

            // With one match, the check below works out which title it was.
            if (matchesWithStaticSongs == 1) {
                if (NASHVILLE_BOOGIE.toLowerCase().contains(searchCriteria.toLowerCase())) {
                    extras.addRow(NASHVILLE_BOOGIE_ROW);
                } else {
                    extras.addRow(DESTINATION_GOA_ROW);
                }
            } else if (matchesWithStaticSongs == 2) {
                extras.addRow(NASHVILLE_BOOGIE_ROW);
                extras.addRow(DESTINATION_GOA_ROW);
            }

            if (hasExternalStoragePermission(AbstractMusicCursorActivity.this)) {
                Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Sorted by TITLE_KEY; MergeCursor places every bundled row ahead of the media
                // rows.
                Cursor mediaCursor = getContentResolver().query(musicUri, projection, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
                cursor = new MergeCursor(new Cursor[]{ extras, mediaCursor});
            } else {
                // Without permission the list holds only the bundled rows, possibly none.
                cursor = extras;
            }

            SharedPreferences prefs = getSharedPreferences();

            int cursorPosition = prefs.getInt(PreferenceKey.CURSOR_POSITION, 0);

            // The saved position is applied only when it does not exceed the row count; a larger
            // one leaves the cursor where it was.
            if (cursor.getCount() >= cursorPosition) {
                cursor.moveToPosition(cursorPosition);
            }
            // AsyncTask skips onProgressUpdate for a task cancelled before this, and onProgressUpdate
            // returns for one cancelled after, so a superseded query never calls onCursorReady.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            if (isCancelled()) {
                return;
            }
            // From here the activity holds the cursor, while the task field still points at it.
            musicCursor = cursor;
            // A closed cursor counts as empty.
            queryOngoing = false;
            if (musicCursor != null && (!musicCursor.isClosed())) {
                count = musicCursor.getCount();
            } else {
                count = 0;
            }

            onCursorReady();
        }

        /**
         * A superseded or stopped query closes its own cursor.
         */
        @Override
        protected void onCancelled() {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called on the main thread after musicCursor and count are set for the newest query.
     */
    protected abstract void onCursorReady();
}
