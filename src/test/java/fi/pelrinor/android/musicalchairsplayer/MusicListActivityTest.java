package fi.pelrinor.android.musicalchairsplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {

    private static final String BOOGIE = "Nashville Boogie / Musical Chairs Player / 2:08";
    private static final String GOA = "Destination Goa / Musical Chairs Player / 3:09";
    private static final String POLKA = "Sunrise Polka / Polka Friends / 3:05";
    /**
     * A length of 62:05 shows that minutes above 59 are not turned into hours.
     */
    private static final String WALTZ = "Waltz in Rain / Unknown artist / 62:05";

    private static MusicListActivity open() {
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        // Runs the posted query results so the list is filled before it is read.
        Host.idle();
        return list;
    }

    /** The rows as the user reads them: name / artist / length. */
    private static List<String> rows(MusicListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.musicList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, as it is shown.
            View row = view.getAdapter().getView(i, null, view);
            rows.add(TrackPlayerActivityTest.text(row, R.id.track_list_item_track_name) + " / "
                    + TrackPlayerActivityTest.text(row, R.id.track_list_item_artist) + " / "
                    + TrackPlayerActivityTest.text(row, R.id.track_list_item_duration));
        }
        return rows;
    }

    private static List<String> search(MusicListActivity list, String text) {
        ((EditText) list.findViewById(R.id.filterBox)).setText(text);
        // Setting the text fires the box's watcher, which starts a new query; idling delivers its
        // rows.
        Host.idle();
        return rows(list);
    }

    @Test
    public void listsTheBundledTracksThenThePhonesLongerThanTenSeconds() throws Exception {
        Host.setUp(true);
        // The two bundled rows come first, then the phone's rows from the data file in the query's
        // order.
        assertEquals(asList(BOOGIE, GOA, "Mr. Brightside / Garage Band / 3:42", POLKA, WALTZ), rows(open()));
    }

    @Test
    public void searchNarrowsTheListAndComesBackAtTheNextStart() throws Exception {
        Host.setUp(true);
        MusicListActivity list = open();
        // Matches ignore case and look at artists as well as names: "chairs" finds both bundled
        // tracks by their artist and "friends" finds the polka.
        assertEquals(asList(GOA), search(list, "goa"));
        assertEquals(asList(BOOGIE), search(list, "boogie"));
        assertEquals(asList(BOOGIE, GOA), search(list, "chairs"));
        assertEquals(asList(POLKA), search(list, "friends"));
        assertEquals(asList(), search(list, "nowhere"));
        // An empty result shows the no-music text instead of rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noMusicText).getVisibility());
        search(list, "rain");
        // One watcher on the box, so a keystroke starts one query however many have finished.
        assertEquals(1, shadowOf((EditText) list.findViewById(R.id.filterBox)).getWatchers().size());

        // A fresh activity reads the stored term back into the box and filters with it at once.
        list = open();
        assertEquals("rain", ((TextView) list.findViewById(R.id.filterBox)).getText().toString());
        assertEquals(asList(WALTZ), rows(list));
    }

    @Test
    public void phoneTracksAreListedOnceThePermissionIsGranted() throws Exception {
        Host.setUp(false);
        // Stored before the start, so the first query already filters by "in".
        Host.prefs().edit().putString(PreferenceKey.SEARCH_TERM, "in").apply();
        MusicListActivity list = open();
        Host.answerPermission(list, false);
        // Without the permission only bundled rows are searched, and of those only "Destination
        // Goa" contains "in".
        assertEquals(asList(GOA), rows(list));

        list = open();
        Host.answerPermission(list, true);
        // With the permission "Waltz in Rain" matches too; the other phone rows do not contain
        // "in".
        assertEquals(asList(GOA, WALTZ), rows(list));
    }

    @Test
    public void namesAndBundledMatchesFollowTheirRules() throws Exception {
        Host.setUp(true);
        MusicListActivity list = open();
        assertEquals("Title", list.removeTrackNumber("07 - Title"));
        assertEquals("Title", list.removeTrackNumber("07 Title"));
        // A name that is only digits stays as it is, since no title follows the number.
        assertEquals("2046", list.removeTrackNumber("2046"));
        // Only the last extension is dropped; null gives an empty name.
        assertEquals("Song.v2", list.removeFileExtension("Song.v2.mp3"));
        assertEquals("", list.removeFileExtension(null));
        // Counts matching bundled tracks: "CHAIRS" matches both through the artist, "goa" one
        // through its name.
        assertEquals(2, list.getMatchesWithStaticSongs("CHAIRS", "Musical Chairs Player"));
        assertEquals(1, list.getMatchesWithStaticSongs("goa", "Musical Chairs Player"));
        assertEquals(0, list.getMatchesWithStaticSongs("nowhere", "Musical Chairs Player"));
    }
}
