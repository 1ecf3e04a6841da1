/*
 * A real AudioService from Device is driven with the same explicit intents the screens send, and
 * one receiver records every broadcast it makes, in order. Time moves only when idle advances the
 * main looper, so completions, position updates and error skips happen at chosen points. send and
 * idle both pump afterwards, so queued work is done before the assertions run.
 */
package com.zennerel.lagunatalpilihan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by its action intents, as the screens drive it, and the broadcasts it
 * sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Asset tracks; MISSING names an asset that does not exist, so opening it fails.
     */
    private static final AudioItem ONE = new AudioItem("track1.wav", "Track One", "", TrackType.ASSET);
    private static final AudioItem TWO = new AudioItem("track2.wav", "Track Two", "", TrackType.ASSET);
    private static final AudioItem MISSING = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);

    private StandInServer server;
    private Device device;
    private AudioService service;
    /**
     * Every broadcast, in arrival order; tests clear it to count only what follows.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(8089);
        device = new Device(8089);
        service = device.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.ACTION_STATE_CHANGED);
        filter.addAction(AudioService.ACTION_POSITION_CHANGED);
        filter.addAction(AudioService.ACTION_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.ACTION_TRACK_CHANGED);
        filter.addAction(AudioService.ACTION_ERROR);
        // An intent's categories must all be in the filter, and the service's broadcasts carry
        // CATEGORY_DEFAULT, so without this line nothing would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void commandsAndBroadcasts() {
        // Built from the Audio219227 resource arrays; index 4 is the "Live Radio" entry and the
        // one before it is "Remote Track", as the assertions below show.
        Playlist list = new Playlist.Builder(device.app).fromResources(device.app, R.array.Audio219227_track_files,
                R.array.Audio219227_track_titles, R.array.Audio219227_track_descriptions, R.array.Audio219227_track_types).build();
        service.setPlaylist(list);
        Intent play = command(service.getPlayAction());
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 4);
        // An arbitrary player type, which must come back unchanged in the Playing state broadcast.
        play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 7);
        send(play);
        // A play sends the track change, the now-playing text, two state changes and a first
        // position, in that order; the second state change is the Playing one.
        assertEquals(Arrays.asList(AudioService.ACTION_TRACK_CHANGED, AudioService.ACTION_NOW_PLAYING_TEXT_CHANGED,
                AudioService.ACTION_STATE_CHANGED, AudioService.ACTION_STATE_CHANGED, AudioService.ACTION_POSITION_CHANGED), actions());
        assertEquals("Live Radio", sent.get(1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        Intent playing = sent.get(3);
        assertTrue(playing.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("Playing", playing.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(7, playing.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals("Live Radio", ((AudioItem) playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);
        // The playback state is also stored on the playlist.
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

        idle(2500);
        // After 2500 ms of playing, the newest position broadcast reports 2000, not 2500.
        assertEquals(2000, lastOf(AudioService.ACTION_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        send(command(service.getPauseAction()));
        assertEquals("Paused", lastOf(AudioService.ACTION_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        send(command(service.getPlayAction()));
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position instead of restarting.
        assertTrue(service.getCurrentPosition() >= 2500);

        send(command(service.getPreviousAction()));
        assertEquals("Remote Track", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(command(service.getNextAction()));
        assertEquals("Live Radio", service.getNowPlayingText());
        // At the end with repeat OFF, next leaves the track playing.
        send(command(service.getNextAction()));
        assertEquals("Live Radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(command(service.getStopAction()));
        // A stopped service reports position -1.
        assertEquals("Stopped", lastOf(AudioService.ACTION_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(-1, service.getCurrentPosition());
    }

    /** Completion: OFF goes on to the next track and stops after the last; ALL_TRACKS wraps; ONE_TRACK repeats. */
    @Test
    public void completionAdvancesByRepeatMode() {
        Playlist list = new Playlist("test", "test", new ArrayList<>(Arrays.asList(ONE, TWO)));
        service.setPlaylist(list);
        play(0);
        // Each idle span has to outlast the current track for its completion to fire; with repeat
        // OFF, finishing TWO, the last track, stops playback and leaves the index at 1.
        idle(550);
        assertEquals(TWO, service.getCurrentItem());
        assertTrue(service.isPlaying());
        idle(650);
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        idle(650);
        assertEquals(ONE, service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        sent.clear();
        // With ONE_TRACK, each completion within the 1550 ms replays ONE and sends a new
        // TRACK_CHANGED; three are counted.
        idle(1550);
        assertEquals(ONE, service.getCurrentItem());
        assertEquals(3, count(AudioService.ACTION_TRACK_CHANGED));
        assertTrue(service.isPlaying());
    }

    /**
     * A track that fails (a missing asset, or the player's error while playing) sends Stopped, then
     * ERROR with its message; the next track is tried after a while, unless every track failed in a
     * row or a command came first.
     */
    @Test
    public void failedTracks() {
        AudioItem broken = new AudioItem("http://localhost:8089/files/broken.wav", "Broken", "", TrackType.REMOTE_FILE);
        // Robolectric player data for the broken track: 5000 ms long, no preparation delay,
        // failing 1000 ms into playback with MEDIA_ERROR_UNKNOWN.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.uri), info);
        Playlist list = new Playlist("test", "test", new ArrayList<>(Arrays.asList(MISSING, broken, ONE)));
        service.setPlaylist(list);
        play(0);
        assertEquals(AudioService.ACTION_ERROR, sent.get(sent.size() - 1).getAction());
        assertEquals("Stopped", sent.get(sent.size() - 2).getStringExtra(AudioService.EXTRA_STATE));
        assertTrue(lastOf(AudioService.ACTION_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).startsWith("Cannot play Missing"));
        // errorCount counts failures in a row; it is back at 0 once a track plays.
        assertEquals(1, service.errorCount);
        // The skip to the next track waits ERROR_SKIP_DELAY_MS after the failure.
        idle(AudioService.ERROR_SKIP_DELAY_MS);
        assertEquals(broken, service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);
        idle(1000);
        // The message carries the player's what and extra codes.
        assertEquals("Cannot play Broken (error 1, -1004)", lastOf(AudioService.ACTION_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
        idle(AudioService.ERROR_SKIP_DELAY_MS);
        assertEquals(ONE, service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A stop while the skip is pending cancels it.
        play(0);
        send(command(service.getStopAction()));
        idle(AudioService.ERROR_SKIP_DELAY_MS * 2);
        assertTrue(service.isStopped());
        // The current item stays at the failed MISSING, because the skip never happened.
        assertEquals(MISSING, service.getCurrentItem());

        // With every track failing it gives up after one round, even with repeat ALL_TRACKS.
        list = new Playlist("bad", "bad", new ArrayList<>(Arrays.asList(MISSING, MISSING)));
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Reset because the earlier failures left the counter above zero.
        service.errorCount = 0;
        sent.clear();
        play(0);
        // Four skip delays leave room for a second round, yet only two errors come, one per track:
        // the service stops once every track has failed in a row.
        idle(AudioService.ERROR_SKIP_DELAY_MS * 4);
        assertEquals(2, count(AudioService.ACTION_ERROR));
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
    }

    private Intent command(String action) {
        // Explicit intent naming AudioService, as startService needs.
        return new Intent(action, null, device.app, AudioService.class);
    }

    private void play(int index) {
        Intent intent = command(service.getPlayAction());
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        send(intent);
    }

    private void send(Intent intent) {
        // pump runs the work the command queued, so its results can be checked at once.
        device.app.startService(intent);
        device.pump();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.pump();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : sent) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent lastOf(String action) {
        // Searches from the end for the newest broadcast of the action; if there is none, the test
        // fails.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }
}
