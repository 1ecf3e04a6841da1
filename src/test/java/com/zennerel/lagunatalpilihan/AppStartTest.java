/*
 * Each test starts a StandInServer and a Device on the same port, opens a screen through the full
 * lifecycle and waits until its list has rows before checking anything. Colours are checked by
 * comparing the controls' tint filters with the expected white values. Blinking is checked by
 * advancing the main looper's clock in 500 ms steps. Playback is driven by taps and menu clicks,
 * then awaited through the AudioService that Device returns. Shuffle and repeat modes are stored
 * across screens and tests, so every test leaves them off.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (AndromoApplication through AppSetup.init) and what both screens share from
 * AndromoActivity and the small helpers: title, control colours, blinking time while paused, the
 * Go to current track item, Up navigation and state kept across recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The theme's toolbar is dark (colorPrimary #283593): white text, dimmer when inactive. */
    private static final int ACTIVE = 0xDFFFFFFF;
    /**
     * ThemeUtils.getSecondaryTextColor on a dark background turns ACTIVE's alpha into 0xB3, which
     * gives this value.
     */
    private static final int INACTIVE = 0xB3FFFFFF;

    private StandInServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Server and Device use the same port; tearDown stops the server after every test.
        server = StandInServer.start(8089);
        device = new Device(8089);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // create, start, resume and visible bring the activity to a shown, running state; the list
        // must then show rows within 10 s, so no test inspects an empty screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls).create().start().resume().visible();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(device.await(() -> list.getChildCount() > 0, 10000));
        return controller;
    }

    private static ImageView control(Activity activity, int id) {
        return (ImageView) activity.findViewById(id);
    }

    /**
     * Filters are compared by equality, so the expected tint is built with the SRC_IN mode the
     * controls are expected to use.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * R.id.track_title is searched only inside the music_controls bar.
     */
    private static TextView nowPlaying(Activity activity) {
        return (TextView) activity.findViewById(R.id.music_controls).findViewById(R.id.track_title);
    }

    @Test
    public void startHandsTheAppContextToConnectionChecker() {
        assertTrue(device.app instanceof AndromoApplication);
        // The checks answer from this app's connectivity, so AppSetup.init ran with its context.
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Setting the shadow's active network changes ConnectionChecker's answers, which shows
        // that it reads this app's ConnectivityManager; a null network means offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectionChecker.isOnline());
        assertTrue(ConnectionChecker.isOnWifi());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectionChecker.isOnline());
        assertFalse(ConnectionChecker.isOnWifi());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectionChecker.isOnline());
    }

    @Test
    public void screensOpenWithTitleAndControlColours() {
        checkTitleAndColours(open(Audio219227.class).get(), R.string.Audio219227_activity_title);
        checkTitleAndColours(open(Audio219443.class).get(), R.string.Audio219443_activity_title);
    }

    private void checkTitleAndColours(Activity activity, int titleRes) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(titleRes), toolbar.getTitle().toString());
        // The controls bar must share the toolbar's background colour, while all four playback
        // buttons and the title use the primary text colour.
        int background = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(background, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(tint(ACTIVE), control(activity, id).getColorFilter());
        }
        assertEquals(ACTIVE, nowPlaying(activity).getCurrentTextColor());
        // Shuffle and repeat start inactive, which requires both modes to be off when the check
        // begins.
        assertEquals(tint(INACTIVE), control(activity, R.id.indicator_shuffle).getColorFilter());
        assertEquals(tint(INACTIVE), control(activity, R.id.indicator_repeat).getColorFilter());
        // Switched on, they take the active tint; switched off (repeat cycles one, all, off) they
        // go back. The modes are stored for both screens, so each screen ends with them off.
        control(activity, R.id.indicator_shuffle).performClick();
        control(activity, R.id.indicator_repeat).performClick();
        assertEquals(tint(ACTIVE), control(activity, R.id.indicator_shuffle).getColorFilter());
        assertEquals(tint(ACTIVE), control(activity, R.id.indicator_repeat).getColorFilter());
        control(activity, R.id.indicator_shuffle).performClick();
        control(activity, R.id.indicator_repeat).performClick();
        // The third repeat click completes the one, all, off cycle; without it the second screen
        // would start with repeat on and fail its inactive check.
        control(activity, R.id.indicator_repeat).performClick();
        assertEquals(tint(INACTIVE), control(activity, R.id.indicator_shuffle).getColorFilter());
        assertEquals(tint(INACTIVE), control(activity, R.id.indicator_repeat).getColorFilter());
    }

    /** Taps the first row and waits until the service plays it. */
    private AudioService playFirstRow(Activity activity) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The running AudioService's own state is polled, not the screen's buttons.
        AudioService service = device.service(AudioService.class);
        assertTrue(device.await(service::isPlaying, 10000));
        return service;
    }

    @Test
    public void pausedPlaybackBlinksTheCurrentTime() {
        Activity activity = open(Audio219227.class).get();
        AudioService service = playFirstRow(activity);
        View time = activity.findViewById(R.id.time_current);
        control(activity, R.id.pause).performClick();
        assertTrue(device.await(service::isPaused, 5000));
        // Each 500 ms of looper time toggles the time view: hidden, then shown, then hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Playing again stops the blinking with the time shown.
        control(activity, R.id.play).performClick();
        assertTrue(device.await(service::isPlaying, 5000));
        // Shown at once after play and still shown 600 ms later, more than one blink interval, so
        // blinking has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        // A fresh screen has played nothing, so Go to current track has no target and only shows
        // the no_current_track toast; the toast record is reset so the next screen's check reads
        // its own toast.
        for (Class<? extends Activity> cls : new Class[] {Audio219227.class, Audio219443.class}) {
            Activity activity = open(cls).get();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void upShowsOnlyWhereAParentIsReachable() {
        // Each screen names the other as its parent (activity_000_classes).
        AppCompatActivity activity = open(Audio219227.class).get();
        // Up is shown because Audio219443 resolves as the parent; clicking home starts it and
        // finishes this screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio219443.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Without the other screen no parent is reachable: no Up arrow, and home does nothing.
        shadowOf(device.app.getPackageManager()).removeActivity(new ComponentName(device.app, Audio219227.class));
        activity = open(Audio219443.class).get();
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        // The first row of Audio219227 is "Track One", as the title check below shows.
        ActivityController<Audio219227> controller = open(Audio219227.class);
        AudioService service = playFirstRow(controller.get());
        control(controller.get(), R.id.indicator_shuffle).performClick();
        control(controller.get(), R.id.pause).performClick();
        assertTrue(device.await(service::isPaused, 5000));
        String title = nowPlaying(controller.get()).getText().toString();
        assertEquals("Track One", title);

        // Rotated while paused: same track, position and modes; the time blinks on.
        controller.recreate();
        // Runs pending work so the new screen has caught up with the service before it is checked.
        device.pump();
        Activity after = controller.get();
        assertEquals(title, nowPlaying(after).getText().toString());
        assertEquals(View.VISIBLE, after.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.pause).getVisibility());
        // The seek bar is rebuilt from the service's position and duration, which do not move
        // while paused.
        assertEquals(service.getCurrentPosition(), ((SeekBar) after.findViewById(R.id.seekbar)).getProgress());
        assertEquals(service.getDuration(), ((SeekBar) after.findViewById(R.id.seekbar)).getMax());
        // Shuffle stays active because the mode is stored, not held by the screen.
        assertEquals(tint(ACTIVE), control(after, R.id.indicator_shuffle).getColorFilter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, after.findViewById(R.id.time_current).getVisibility());

        // Stopped, the title is blanked; the screen keeps that text (a new screen shows "No track").
        assertTrue(shadowOf(after).clickMenuItem(R.id.stop));
        assertTrue(device.await(service::isStopped, 5000));
        assertEquals("", nowPlaying(after).getText().toString());
        controller.recreate();
        device.pump();
        assertEquals("", nowPlaying(controller.get()).getText().toString());
    }
}
