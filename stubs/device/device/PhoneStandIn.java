/*
 * Stand-in for the parts of a phone that Robolectric, the host here, does not have:
 * - the media store's audio table: a content provider for MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
 *   that keeps its rows in SQLite and answers a query as given (projection, selection, selection
 *   arguments, sort order);
 * - the decoding of audio: ShadowMediaPlayer is given each track's media info, as a device knows it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import fi.pelrinor.android.musicalchairsplayer.AbstractMusicCursorActivity;

public class PhoneStandIn extends ContentProvider {

    private SQLiteDatabase database;

    /**
     * Registers the media store and fills it from the data file, a track a line: data, display
     * name, duration in ms, artist (empty for none) and title, separated by '|'. Every track, the
     * two bundled ones too, gets its media info.
     */
    public static void install(Context context, String dataFile) throws IOException {
        Robolectric.setupContentProvider(PhoneStandIn.class, MediaStore.AUTHORITY);
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] field = line.split("\\|", -1);
            ContentValues row = new ContentValues();
            row.put(Media.DATA, field[0]);
            row.put(Media.DISPLAY_NAME, field[1]);
            row.put(Media.DURATION, Long.parseLong(field[2]));
            row.put(Media.ARTIST, field[3].isEmpty() ? null : field[3]);
            row.put(Media.TITLE_KEY, field[4].toLowerCase());
            context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
            decodes(context, field);
        }
        decodes(context, AbstractMusicCursorActivity.NASHVILLE_BOOGIE_ROW);
        decodes(context, AbstractMusicCursorActivity.DESTINATION_GOA_ROW);
    }

    private static void decodes(Context context, String[] track) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(track[0])),
                new ShadowMediaPlayer.MediaInfo(Integer.parseInt(track[2]), 0));
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE audio (" + Media.DATA + " TEXT, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.DURATION + " INTEGER, " + Media.ARTIST + " TEXT, " + Media.TITLE_KEY + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every uri reads the one audio table, unlike the system media store, which serves
        // different tables for different uris.
        return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("audio", null, values));
    }

    // Required by ContentProvider; the app neither changes nor deletes tracks.
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed and 0 is returned, unlike the system media store, which deletes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing changes and 0 is returned, unlike the system media store, which updates the
        // matching rows.
        return 0;
    }
}
