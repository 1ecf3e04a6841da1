/*
 * Checks the playlists as the screens show them from a cold start: rows matched against the string
 * arrays, shuffle and repeat kept across a restart, and the server list expanded, saved to
 * Audio219443_playlist.json, reloaded while fresh and expanded again once older than a day.
 * Manager services are also started by bare intents to check their broadcasts and stored status
 * without a screen. A receiver records each broadcast as action|status in broadcasts, which
 * device.await polls, and saves() counts the saved broadcasts so a test can wait for a given
 * number. Each test gets a StandInServer on port 8089, except the cancel test, which swaps in a
 * host that holds requests open.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlists on the screens, from the app's start: the rows, shuffle and repeat, the server
 * playlist's expand, save, load and Refresh, and the two playlist managers answering intents
 * alone. The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaylistScreensTest {

    /**
     * The name the Audio219443 manager saves its copy under in the app's files directory; json()
     * and closeAndRewrite read and rewrite it.
     */
    private static final String JSON = "Audio219443_playlist.json";

    private StandInServer server;
    private Device device;
    /** "action|status" of each manager broadcast received. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(8089);
        device = new Device(8089);
    }

    @After
    public void tearDown() {
        // The cancel test stops the server itself and nulls the field, so this check skips a
        // second stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bundledPlaylistShowsARowPerArrayEntryAndNoRefresh() {
        // The bundled list shows right after open, so its rows are read without waiting.
        Activity activity = open(Audio219227.class).get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio219227_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio219227_track_descriptions);
        List<String> rows = rows(activity);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // Each row must be title|description from the same index of the two arrays, in array
            // order.
            assertEquals(titles[i] + "|" + descriptions[i], rows.get(i));
        }
        // The bundled screen's menu has no Refresh item at all.
        assertEquals(null, menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void serverPlaylistIsExpandedSavedLoadedWithinADayAndRefreshed() throws Exception {
        // Taken before the first open so the saved timestamp can be bounded on both sides.
        long start = System.currentTimeMillis();
        // Listening starts before the screen opens so no broadcast from the first expansion is
        // missed.
        listen(Audio219443_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio219443_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        ActivityController<Audio219443> first = open(Audio219443.class);
        // One save and four rows: the first open expands the server playlist and saves it once.
        assertTrue(device.await(() -> saves() == 1 && rows(first.get()).size() == 4, 10000));
        assertEquals(Arrays.asList("Track One", "Remote Track", "Track A", "Live Radio"), titles(first.get()));
        // The Refresh spinner is the item's action view, and collapsed means no refresh is
        // running.
        assertFalse(menu(first.get()).findItem(R.id.refresh).isActionViewExpanded());
        long saved = json().getJSONObject("header").getLong("timestamp");
        assertTrue(saved >= start && saved <= System.currentTimeMillis());

        // A restart within a day loads the saved copy instead of expanding again.
        closeAndRewrite(first, saved, "Saved Copy");
        // Keeping the original timestamp leaves the rewritten copy fresh, so "Saved Copy" shows
        // only if the copy is loaded instead of expanded again.
        ActivityController<Audio219443> secondScreen = open(Audio219443.class);
        Activity second = secondScreen.get();
        assertTrue(device.await(() -> titles(second).contains("Saved Copy"), 10000));

        // Refresh: the spinner runs while the manager expands, the list is replaced, it stops.
        MenuItem refresh = menu(second).findItem(R.id.refresh);
        // Selecting the item through the activity starts the refresh.
        second.onOptionsItemSelected(refresh);
        // Checked at once: the action view expands as soon as Refresh is chosen, before the
        // manager answers.
        assertTrue(refresh.isActionViewExpanded());
        // Done once the spinner collapses and "Saved Copy" is gone, replaced by freshly expanded
        // tracks.
        assertTrue(device.await(() -> !refresh.isActionViewExpanded() && !titles(second).contains("Saved Copy"), 10000));
        // Each of the four steps in the note ends with a save, so reaching 4 proves the refresh
        // was written too.
        assertTrue(device.await(() -> saves() == 4, 10000)); // expanded, stopped, loaded, refreshed
        // Remote Track back at index 1 shows the renamed entry was replaced.
        assertEquals("Remote Track", titles(second).get(1));

        // A copy older than a day is stale: expanded again and saved anew.
        closeAndRewrite(secondScreen, start - 25 * 3600 * 1000L, "Stale Copy");
        // The copy is now dated 25 hours before start, past the one-day limit; mark splits off the
        // third open's broadcasts, which must number exactly two, the first being NOT_LOADED with
        // STALE.
        int mark = broadcasts.size();
        Activity third = open(Audio219443.class).get();
        assertTrue(device.await(() -> broadcasts.size() == mark + 2, 10000));
        assertEquals(Audio219443_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED + "|STALE", broadcasts.get(mark));
        assertEquals("Remote Track", titles(third).get(1));
        // A timestamp no older than start, not the back-dated one, shows the copy was saved anew.
        assertTrue(json().getJSONObject("header").getLong("timestamp") >= start);
    }

    @Test
    public void modesToggleCycleAndSurviveARestartOnAudio219227() {
        // The same mode checks, on the screen with the bundled list.
        checkModes(Audio219227.class);
    }

    @Test
    public void modesToggleCycleAndSurviveARestartOnAudio219443() {
        // The same mode checks, on the screen with the server list.
        checkModes(Audio219443.class);
    }

    @Test
    public void bundledManagerAnswersMissingFileAndSaveWithoutPlaylist() {
        listen(Audio219227_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio219227_PlaylistManager.ACTION_PLAYLIST_ERROR);
        // With no current playlist, the later save has nothing to write.
        Audio219227_PlaylistManager.setCurrentPlaylist(null);
        // The manager answers by intent alone; a missing file must give NOT_FOUND both in the
        // broadcast and in the stored status.
        start(Audio219227_PlaylistManager.class, Audio219227_PlaylistManager.ACTION_LOAD, "missing.json");
        assertTrue(device.await(() -> broadcasts.size() == 1, 5000));
        assertEquals(Audio219227_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED + "|NOT_FOUND", broadcasts.get(0));
        // readStatus keeps the outcome after the broadcast and is read through the application.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio219227_PlaylistManager.readStatus(device.app));

        start(Audio219227_PlaylistManager.class, Audio219227_PlaylistManager.ACTION_SAVE, "nothing.json");
        assertTrue(device.await(() -> broadcasts.size() == 2, 5000));
        assertEquals(Audio219227_PlaylistManager.ACTION_PLAYLIST_ERROR + "|ERROR_SAVING", broadcasts.get(1));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio219227_PlaylistManager.readStatus(device.app));
        // A failed save leaves no file behind.
        assertFalse(new File(device.app.getFilesDir(), "nothing.json").exists());
    }

    @Test
    public void serverManagerCancelsAnExpansionUnderWay() throws Exception {
        // The host takes the playlist request and answers only when released.
        server.stop();
        // Null tells tearDown the server is already stopped.
        server = null;
        // asked drops to zero when the request arrives; until release counts down, the handler
        // holds the expansion under way.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // The handler blocks up to 10 s on release, then closes the exchange without a response.
        host.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        host.start();
        try {
            listen(Audio219443_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio219443_PlaylistManager.BROADCAST_ERROR);
            // The manager starts the expansion with an empty current playlist.
            Audio219443_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(device.app).build());
            // The four extras pass the Audio219443 arrays by resource id for files, titles,
            // descriptions and types.
            Intent expand = new Intent(Audio219443_PlaylistManager.ACTION_EXPAND, null, device.app, Audio219443_PlaylistManager.class)
                    .putExtra(Audio219443_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio219443_track_files)
                    .putExtra(Audio219443_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio219443_track_titles)
                    .putExtra(Audio219443_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio219443_track_descriptions)
                    .putExtra(Audio219443_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio219443_track_types);
            device.app.startService(expand);
            // Once the host has the request the expansion is blocked on it, so the status must
            // read EXPANDING.
            assertTrue(device.await(() -> asked.getCount() == 0, 5000));
            assertEquals(PlaylistStatus.EXPANDING, Audio219443_PlaylistManager.readStatus(device.app));

            // Cancel comes as a second intent while the first is still waiting on the host.
            start(Audio219443_PlaylistManager.class, Audio219443_PlaylistManager.ACTION_CANCEL, null);
            assertTrue(device.await(() -> broadcasts.size() == 1, 5000));
            // Exactly one broadcast, the error with CANCELLED_EXPANDING, and no EXPANDED.
            assertEquals(Audio219443_PlaylistManager.BROADCAST_ERROR + "|CANCELLED_EXPANDING", broadcasts.get(0));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio219443_PlaylistManager.readStatus(device.app));
        } finally {
            // Releases the handler whatever the outcome, then stops the host at once to free the
            // port.
            release.countDown();
            host.stop(0);
        }
    }

    /** Shuffle and repeat on one screen: the buttons, their toasts, the submenus and a restart. */
    private void checkModes(Class<? extends Activity> cls) {
        ActivityController<? extends Activity> screen = open(cls);
        assertTrue(device.await(() -> rows(screen.get()).size() > 0, 10000));
        // Shuffle turns on with one click, while repeat cycles to one song and then to all; each
        // click is judged by its toast.
        click(screen.get(), R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        click(screen.get(), R.id.indicator_repeat, R.string.repeating_current_song);
        click(screen.get(), R.id.indicator_repeat, R.string.repeating_all_songs);

        // The old screen is torn down fully so the new one must find the modes kept, not held by a
        // live activity.
        screen.pause().stop().destroy();
        Activity again = open(cls).get();
        assertTrue(device.await(() -> rows(again).size() > 0, 10000));
        Menu menu = menu(again);
        // After the restart the submenus must show shuffle on and repeat all checked.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());

        again.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        again.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        // The menu is rebuilt so the checked states reflect the two selections just made.
        again.invalidateOptionsMenu();
        device.pump();
        menu = menu(again);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From off, each button starts its cycle again: repeat to one song, shuffle to on.
        click(again, R.id.indicator_repeat, R.string.repeating_current_song);
        click(again, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
    }

    private void click(Activity activity, int button, int toast) {
        activity.findViewById(button).performClick();
        device.pump();
        // Only the latest toast is read, so each click must raise its own toast.
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // Unlike PlaybackTest's open, this waits for no rows, and callers poll for what they need.
        ActivityController<T> controller = Robolectric.buildActivity(cls).create().start().resume().visible();
        device.pump();
        return controller;
    }

    private int saves() {
        // Save broadcasts carry no status extra, so they are recorded ending in |null.
        return Collections.frequency(broadcasts, Audio219443_PlaylistManager.BROADCAST_PLAYLIST_SAVED + "|null");
    }

    private void start(Class<?> manager, String action, String fileName) {
        Intent intent = new Intent(action, null, device.app, manager);
        if (fileName != null) {
            // The key is Audio219443_PlaylistManager's, used here for both managers.
            intent.putExtra(Audio219443_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        device.app.startService(intent);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status is read as a string extra, so a broadcast without one is recorded with
                // null.
                broadcasts.add(intent.getAction() + "|" + intent.getStringExtra(Audio219443_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
    }

    private static Menu menu(Activity activity) {
        // The menu is read from the toolbar, which holds the inflated items.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** "title|description" of each row shown. */
    private static List<String> rows(Activity activity) {
        // Only attached children are read, so the 1200 dp height set in @Config lets every row
        // count.
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.track_description)).getText());
        }
        return rows;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity)) {
            // The | is escaped because split takes a regular expression.
            titles.add(row.split("\\|")[0]);
        }
        return titles;
    }

    private JSONObject json() throws Exception {
        // Parses the whole saved copy as UTF-8 and throws if the file is missing or not JSON.
        return new JSONObject(new String(Files.readAllBytes(new File(device.app.getFilesDir(), JSON).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Closes the screen, waits for the copy its onStop saves, then gives the copy that timestamp
     * and renames its second track.
     */
    private void closeAndRewrite(ActivityController<?> screen, long timestamp, String title) throws Exception {
        // The count before closing lets the wait below catch the save that stopping the screen
        // sends.
        int count = saves();
        screen.pause().stop().destroy();
        assertTrue(device.await(() -> saves() > count, 10000));
        JSONObject file = json();
        file.getJSONObject("header").put("timestamp", timestamp);
        // The header timestamp sets the copy's age, and the second track, at index 1, gets the new
        // title.
        file.getJSONObject("playlist").getJSONArray("tracks").getJSONObject(1).put("title", title);
        // Written back in place so the next open reads the altered copy.
        Files.write(new File(device.app.getFilesDir(), JSON).toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
    }
}
