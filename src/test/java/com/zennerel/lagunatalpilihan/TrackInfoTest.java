/*
 * Robolectric tests of the track-info flow on both Audio219227 and Audio219443, each run against a
 * StandInServer on port 8089 that setUp starts and tearDown stops. A test opens a screen and waits
 * for its rows, long-presses the row with a given title, and clicks Track info in the context
 * menu. It then waits for the support AlertDialog whose scroll view holds the sections that
 * assertSections checks. rotate replays an orientation change, and lookup reads each screen's
 * trackInfoTask so a test can see whether a lookup runs or was cancelled. Tests that stop the
 * server start a new one before the next loop pass.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info on both screens: long-press a row, choose Track info in its context menu, the progress
 * dialog shows while the lookup runs, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected multi-line sections are joined with the JVM's separator, so they match only dialog
     * text built with the same separator.
     */
    private static final String BR = System.getProperty("line.separator");

    private StandInServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The same port is used by the stream URL in liveStreamInfo and the silent ServerSocket
        // below; a port still bound makes start throw.
        server = StandInServer.start(8089);
        device = new Device(8089);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A file's info dialog: title and description only; a rotation restores it in the new screen. */
    @Test
    public void fileTrackInfo() {
        for (Class<? extends Activity> screen : screens()) {
            // Rebinding controller after rotate matters: the old one holds a destroyed activity.
            ActivityController<? extends Activity> controller = open(screen);
            chooseTrackInfo(controller.get(), "Track One");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // null for the stream section: a file row must show no stream status at all.
            assertSections(awaitInfoDialog(), "Track One", null, "A short A tone (bundled)");

            controller = rotate(controller);
            Dialog after = ShadowDialog.getLatestDialog();
            // The dialog must belong to the new activity, not the destroyed one; the screen's name
            // is the failure message.
            assertTrue(screen.getSimpleName(), after.isShowing() && after.getOwnerActivity() == controller.get());
            assertSections(shownInfoView(), "Track One", null, "A short A tone (bundled)");
            controller.pause().stop().destroy();

            // A remote file goes through its own lookup to the same dialog. A new screen: Robolectric's
            // showDialog prepares a dialog only when it builds it.
            controller = open(screen);
            chooseTrackInfo(controller.get(), "Remote Track");
            // The two screens describe their Remote Track row differently, so the expected text is
            // picked by screen class.
            assertSections(awaitInfoDialog(), "Remote Track", null, screen == Audio219227.class
                    ? "A low E tone, downloaded from the server" : "The tracks the server's playlist lists");
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamInfo() throws Exception {
        ActivityController<? extends Activity> first = open(Audio219227.class);
        ActivityController<? extends Activity> second = open(Audio219443.class);
        // Set before either lookup, so both screens read this song title as the status page's last
        // field, shown after a blank line under the row title.
        server.setSongTitle("Artist - Live Song");
        // One listener on the stream (it plays for some seconds): the status page reports 1
        // listener and a peak of 1.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8089/stream").openConnection();
        try {
            // getInputStream sends the request, and a first byte arrives only after the handler
            // has counted the listener. The status page then reads 1,1,1,32,1,128 and the song.
            assertTrue(listener.getInputStream().read() >= 0);
            for (ActivityController<? extends Activity> controller : Arrays.asList(first, second)) {
                chooseTrackInfo(controller.get(), "Live Radio");
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                assertSections(awaitInfoDialog(), "Live Radio" + BR + BR + "Artist - Live Song",
                        "Stream is online" + BR + "Listeners: 1 (1 unique)" + BR + "Peak listeners: 1" + BR
                                + "Max listeners: 32" + BR + "Bitrate: 128 kbps",
                        "The live stream of the server");
                // Closed so that only the second screen's dialogs are showing during its check.
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            // Closes the stream connection; the server's handler then ends on a write error or at
            // stop and lowers its listener count.
            listener.disconnect();
        }
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }

    /** Server down: the lookup fails, the dialog still shows the track's own details. */
    @Test
    public void liveStreamInfoWithServerDown() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            ActivityController<? extends Activity> controller = open(screen);
            // Stopped after the rows have loaded, so the list is filled but the status lookup
            // cannot connect.
            server.stop();
            chooseTrackInfo(controller.get(), "Live Radio");
            // Only the row's own title and description remain; the stream section must be hidden.
            assertSections(awaitInfoDialog(), "Live Radio", null, "The live stream of the server");
            controller.pause().stop().destroy();
            // A new server replaces the stopped one for the next screen and for tearDown.
            server = StandInServer.start(8089);
        }
    }

    /**
     * A status page that never answers keeps the lookup running: a rotation cancels the old
     * screen's lookup and the new screen shows the progress dialog and looks up again; cancelling
     * that dialog cancels its lookup, and no info dialog follows.
     */
    @Test
    public void progressSurvivesRotationAndCancels() throws Exception {
        for (Class<? extends Activity> screen : screens()) {
            ActivityController<? extends Activity> controller = open(screen);
            server.stop();
            // Binds the port without ever accepting: connections wait in the backlog of 50 and the
            // HTTP request never gets an answer, so the lookup keeps running.
            try (ServerSocket silent = new ServerSocket(8089, 50, InetAddress.getByName("127.0.0.1"))) {
                chooseTrackInfo(controller.get(), "Live Radio");
                // Read right after the menu click, with no looper turn, so the task must already
                // be stored in the field.
                TrackInfoTask before = lookup(controller.get());
                assertNotNull(before);
                controller = rotate(controller);
                // The rotation alone must cancel the old activity's lookup.
                assertTrue(before.isCancelled());
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(screen.getSimpleName(), progress instanceof ProgressDialog && progress.isShowing()
                        && progress.getOwnerActivity() == controller.get());
                TrackInfoTask task = lookup(controller.get());
                // Still running while the old task is cancelled, so the new activity started a
                // lookup of its own.
                assertTrue(task != null && !task.isCancelled());

                // cancel, unlike dismiss, also runs a cancel listener if the dialog has one; pump
                // then runs the work it posted.
                progress.cancel();
                device.pump();
                assertTrue(task.isCancelled());
                assertFalse(progress.isShowing());
                // Waits the full 500 ms, then the progress dialog must still be the latest: no
                // info dialog followed the cancelled lookup.
                device.await(() -> false, 500);
                assertEquals(screen.getSimpleName(), progress, ShadowDialog.getLatestDialog());
            }
            controller.pause().stop().destroy();
            server = StandInServer.start(8089);
        }
    }

    /**
     * Any activity that is not an Audio219227 is cast to Audio219443, so a third screen class
     * would throw ClassCastException here.
     */
    private static TrackInfoTask lookup(Activity activity) {
        return activity instanceof Audio219227
                ? ((Audio219227) activity).trackInfoTask : ((Audio219443) activity).trackInfoTask;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens() {
        // Java cannot create an array of a generic class type, so a raw array is returned and the
        // unchecked warning suppressed.
        return new Class[] {Audio219227.class, Audio219443.class};
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        // visible() attaches the window, so rows get laid out and chooseTrackInfo can find them by
        // position.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start().resume().visible();
        awaitRows(controller.get());
        return controller;
    }

    /**
     * A rotation as Android does it: the state is saved, the screen destroyed and a new one built
     * from that state. Robolectric's showDialog keeps its dialogs out of the saved state, so the
     * framework's part is played here: the dialog that was showing is dismissed with the old screen
     * and shown again by the new one, which builds it in onCreateDialog and fills it in
     * onPrepareDialog from its restored state.
     */
    private ActivityController<? extends Activity> rotate(ActivityController<? extends Activity> old) {
        // The id only tells which dialog was shown last, not that it still shows; that is checked
        // below before it is shown again.
        Integer id = shadowOf(old.get()).getLastShownDialogId();
        Dialog shown = id != null ? shadowOf(old.get()).getDialogById(id) : null;
        Bundle state = new Bundle();
        // Android's order: pause, stop, save state, destroy. The destroyed activity stays
        // reachable through old.get() for its class.
        old.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(old.get().getClass()).create(state).start().restoreInstanceState(state);
        if (shown != null && shown.isShowing()) {
            // Dismissed first, so only the new activity's dialog is showing and it becomes the
            // latest.
            shown.dismiss();
            controller.get().showDialog(id);
        }
        // Resumed only after the dialog is shown, as Android restores managed dialogs before
        // onResume; pump then runs what the restore posted.
        controller.resume().visible();
        device.pump();
        return controller;
    }

    private void awaitRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Needs more than three items, so the rows looked up by title are expected to be loaded.
        assertTrue(device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3, 10000));
    }

    /** Long-presses the row titled so, then picks Track info in the context menu that opens. */
    private void chooseTrackInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Searches from the last item back, so the last row with that title wins. With no match
        // the position ends at -1, findViewByPosition gives null and assertNotNull fails.
        int position = adapter.getItemCount() - 1;
        while (position >= 0 && !title.equals(adapter.getItem(position).title)) {
            position--;
        }
        list.scrollToPosition(position);
        // Advances the main looper 100 ms so the scroll and layout run before the row is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(title, row);
        // performLongClick is true only when something handled the long click, here by opening the
        // context menu.
        assertTrue(row.performLongClick());
        device.pump();
        // The context menu is a platform AlertDialog; the cast fails if some other dialog is the
        // latest one.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int index = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by the item's toString; the loop does not stop, so with duplicates the last
            // index is kept.
            if ("Track info".equals(items.getItem(i).toString())) {
                index = i;
            }
        }
        assertTrue("no Track info item", index >= 0);
        shadowOf(menu).clickOnItem(index);
        // showDialog runs at once: the progress dialog is up before the looper turns.
    }

    private View awaitInfoDialog() {
        // Polls for up to 10000 ms, then reads the view again, since await returns only whether
        // the condition held.
        assertTrue("no info dialog", device.await(() -> shownInfoView() != null, 10000));
        return shownInfoView();
    }

    /** The content of the track-info dialog (support AlertDialog) when it is the latest one showing. */
    private static View shownInfoView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog and the context menu are platform AlertDialogs, so neither passes
        // this test and both give null.
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
            return dialog.findViewById(R.id.scrollview);
        }
        return null;
    }

    /** Title, stream status (null: section hidden) and description; tag sections are hidden. */
    private static void assertSections(View info, String title, String shoutcast, String description) {
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertSection(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        assertSection(info, R.id.description_heading, R.id.description_line, R.id.description_text, description);
        assertSection(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, null);
        assertSection(info, R.id.album_heading, R.id.album_line, R.id.album_text, null);
        assertSection(info, R.id.year_heading, R.id.year_line, R.id.year_text, null);
    }

    private static void assertSection(View info, int heading, int line, int textId, String text) {
        // null means the heading, the line and the text view must all be GONE; otherwise all three
        // must be VISIBLE and the text must match exactly.
        int visibility = text != null ? View.VISIBLE : View.GONE;
        assertEquals(visibility, info.findViewById(heading).getVisibility());
        assertEquals(visibility, info.findViewById(line).getVisibility());
        TextView textView = info.findViewById(textId);
        assertEquals(visibility, textView.getVisibility());
        if (text != null) {
            assertEquals(text, textView.getText().toString());
        }
    }
}
