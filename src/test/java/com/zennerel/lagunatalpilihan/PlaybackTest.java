/*
 * Drives each playback screen through Robolectric as a user would and checks both what
 * AudioService reports and what the screen shows. The parameterized runner builds one instance per
 * row of screens(), so every test runs on Audio219227 and again on Audio219443. The other screen
 * is kept for the test that plays from a foreign list. Each test starts a StandInServer on port
 * 8089 and stops it afterwards, and it reaches the service through a Device on the same port.
 * Helpers open screens, tap rows and buttons, and advance the main looper's clock, and each one
 * ends with device.pump() before any check.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on each screen, run as a user would: tap a row, the music controls, the options
 * menu's Stop and the seek bar; and a track that cannot be played.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The {0} pattern labels each run with the first column, so a failure names the screen it ran
     * on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds a name, the screen under test and the other screen; the two rows swap
        // roles so the cross-list test covers both directions.
        return Arrays.asList(new Object[][] {
                {"Audio219227", Audio219227.class, Audio219443.class},
                {"Audio219443", Audio219443.class, Audio219227.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Only nextAndPreviousMoveOnlyTheCursorWhenAnotherListPlays uses this, to start playback from
     * a list that is not the screen's own.
     */
    private final Class<? extends Activity> other;
    private StandInServer server;
    private Device device;
    private AudioService service;

    public PlaybackTest(String name, Class<? extends Activity> screen, Class<? extends Activity> other) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void setUp() throws IOException {
        // The port must match the Device's and the one in the URL that
        // trackThatCannotPlayShowsErrorAndPlaybackGoesOn registers its exception for.
        server = StandInServer.start(8089);
        device = new Device(8089);
        service = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so the port is free for the next setUp.
        server.stop();
    }

    @Test
    public void tapRowPlaysIt() {
        Activity activity = open(screen);
        tapRow(activity, "Live Radio");
        // Playback starts asynchronously, so the test waits up to 5000 ms for isPlaying instead of
        // checking right after the tap.
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        assertEquals("Live Radio", service.getCurrentItem().title);
        assertEquals("Live Radio", text(activity, R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A max of 3600000 means the seek bar counts milliseconds and Live Radio is given one
        // hour, shown as 1:00:00.
        assertEquals(3600000, seekBar.getMax());
        assertEquals("1:00:00", text(activity, R.id.time_total));
        // 3500 ms on the looper clock must show 0:03, so the time text truncates to whole seconds
        // (rounding would give 0:04).
        idle(3500);
        assertEquals("0:03", text(activity, R.id.time_current));
        // At least 3000 rather than an exact value, since the test does not fix how often progress
        // is updated.
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPauseResumeNextPreviousStop() {
        Activity activity = open(screen);
        Playlist list = service.getPlaylist();
        tapRow(activity, "Live Radio");
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        idle(2000);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        // Read right after pausing so the resumed position can be compared with it.
        int position = service.getCurrentPosition();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        idle(2000);
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Not restarted, and the 2 s paused did not count.
        int resumed = service.getCurrentPosition();
        // More than 100 ms past the paused position would mean the 2000 ms idle while paused was
        // counted; less than it would mean a restart.
        assertTrue(resumed >= position && resumed - position < 100);
        assertEquals("Live Radio", service.getCurrentItem().title);

        // Live Radio is taken to be the last item: prev from it must play last - 1, and next
        // returns to last.
        int last = list.size() - 1;
        click(activity, R.id.prev);
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        assertSame(list.getItem(last - 1), service.getCurrentItem());
        assertEquals(list.getItem(last - 1).title, text(activity, R.id.track_title));
        click(activity, R.id.next);
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        assertSame(list.getItem(last), service.getCurrentItem());

        // Stop lives in the options menu, not on a button, so it is clicked through the shadow and
        // then pumped to reach the service.
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.pump();
        assertTrue(service.isStopped());
        // Unlike pause, stop resets the shown time to 0:00 while the play button shows again.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** With the service playing the other screen's list, prev and next only move this list's cursor. */
    @Test
    public void nextAndPreviousMoveOnlyTheCursorWhenAnotherListPlays() {
        // The other screen opens first so the service holds that screen's list when this screen
        // opens.
        Activity first = open(other);
        tapRow(first, "Live Radio");
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        AudioItem playing = service.getCurrentItem();
        Playlist serviceList = service.getPlaylist();

        Activity activity = open(screen);
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // PlaylistAdapter shows the screen's own list; its current row is the cursor.
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals(1, currentRow(rows));
        click(activity, R.id.prev);
        assertEquals(0, currentRow(rows));
        // assertSame, not equals: the service must keep the very same Playlist and item, so the
        // buttons never handed it this screen's list.
        assertSame(serviceList, service.getPlaylist());
        assertSame(playing, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /** Drags the seek bar near the end of the last track, which then completes by the repeat mode. */
    @Test
    public void dragSeekBarSeeksAndCompletionFollowsRepeatMode() {
        Activity activity = open(screen);
        Playlist list = service.getPlaylist();
        // Repeat all is set before the drag so completing the last track wraps to item 0 and keeps
        // playing.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // dragToNearEnd returns the milliseconds left, and idling 100 ms beyond that lets the
        // track complete.
        idle(dragToNearEnd(activity) + 100);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(list.getItem(0).title, text(activity, R.id.track_title));

        // With repeat off, the same drag and completion must stop the service and reset the time
        // to 0:00.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        idle(dragToNearEnd(activity) + 100);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Returns the time left. */
    private int dragToNearEnd(Activity activity) {
        tapRow(activity, "Live Radio");
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The x positions below are fractions of the track's inner width, between the left and
        // right padding.
        int left = seekBar.getPaddingLeft();
        int width = seekBar.getWidth() - left - seekBar.getPaddingRight();
        float y = seekBar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at 20%, moves to 60% and 99%, and up at 99%, so the UP event does not move the
        // thumb further.
        float[] xs = {0.2f, 0.6f, 0.99f, 0.99f};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN and the last UP; every event between them is MOVE.
            int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i < xs.length - 1) ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Events share down time t and are 10 ms apart, forming one continuous gesture.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, left + width * xs[i], y, 0));
        }
        device.pump();
        int target = seekBar.getProgress();
        // 99% of 3600000 is 3564000; the 36000 tolerance, 1% of max, absorbs pixel rounding of the
        // touch position.
        assertTrue("progress " + target, Math.abs(target - 3564000) < 36000);
        // The seek must reach the service exactly, and the current-time text must be
        // TimeFormatter's output for that progress.
        assertEquals(target, service.getCurrentPosition());
        assertEquals(TimeFormatter.format(target), text(activity, R.id.time_current));
        // Example: max 3600000 minus progress 3564000 leaves 36000 ms to play.
        return seekBar.getMax() - target;
    }

    /** The remote file fails: its error shows in the title line, then the service plays the next track. */
    @Test
    public void trackThatCannotPlayShowsErrorAndPlaybackGoesOn() {
        // Registered for the exact URL the remote track resolves to on port 8089, so
        // ShadowMediaPlayer fails that data source with "no decoder".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/files/remote.wav"),
                new IOException("no decoder"));
        Activity activity = open(screen);
        Playlist list = service.getPlaylist();
        int row = tapRow(activity, "Remote Track");
        // A failing track leaves the service stopped, not playing, until the skip delay passes.
        assertTrue(device.await(() -> service.isStopped(), 5000));
        assertEquals("Cannot play Remote Track: no decoder", text(activity, R.id.track_title));
        // Exactly 1 shows the failure was counted once.
        assertEquals(1, service.errorCount);
        // After ERROR_SKIP_DELAY_MS on the looper clock the service moves on by itself.
        idle((int) AudioService.ERROR_SKIP_DELAY_MS);
        assertTrue(device.await(() -> service.isPlaying(), 5000));
        // row + 1 must exist and play, so Remote Track is not the last row.
        assertSame(list.getItem(row + 1), service.getCurrentItem());
        assertEquals(list.getItem(row + 1).title, text(activity, R.id.track_title));
    }

    /** Opens the screen and waits for its rows (the expanded list on Audio219443). */
    private Activity open(Class<? extends Activity> cls) {
        // The activity is taken through create, start, resume and visible before its views are
        // read.
        Activity activity = Robolectric.buildActivity(cls).create().start().resume().visible().get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Waits up to 10000 ms until an adapter is set, Live Radio sits past row 0, and no row is
        // titled Server Playlist, the condition the doc above ties to the expanded list.
        assertTrue(device.await(() -> rows.getAdapter() != null && row(rows, "Live Radio") > 0
                && row(rows, "Server Playlist") < 0, 10000));
        return activity;
    }

    private int tapRow(Activity activity, String title) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The index is in adapter order, not child order, so the row is scrolled into view before
        // its holder is looked up.
        int index = row(rows, title);
        rows.scrollToPosition(index);
        device.pump();
        // findViewHolderForAdapterPosition finds only rows that are laid out, hence the scroll and
        // pump first.
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        device.pump();
        // Returned so callers can name the following item, as the error test does with row + 1.
        return index;
    }

    /**
     * Searches the adapter's items, not the views, so off-screen rows are found too; the first
     * match wins, and -1 means no title matched.
     */
    private static int row(RecyclerView rows, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cursor row is the attached child marked activated; -1 when none is.
     */
    private static int currentRow(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isActivated()) {
                return rows.getChildAdapterPosition(rows.getChildAt(i));
            }
        }
        return -1;
    }

    private void click(Activity activity, int id) {
        // performClick returns true only when a click listener is set, so the assert also proves
        // the button is wired.
        assertTrue(activity.findViewById(id).performClick());
        device.pump();
    }

    private void idle(int millis) {
        // Runs every main-looper task due within millis on the clock, so timed UI updates happen
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
