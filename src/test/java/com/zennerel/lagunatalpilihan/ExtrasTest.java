/*
 * Tests SetRingtoneService, AspectRatioImageView, MaxTextureSizeLinearLayout, Glide's
 * configuration and AndromoPreferencesFragment under Robolectric. Each test gets a fresh Device on
 * port 8089, which runs the services the app starts. setAsSound starts SetRingtoneService, polls
 * the broadcasts for the service's reply, and clears them so the next call sees only its own
 * answer. A StandInServer is started only for the remote-file case, on the same port the AudioItem
 * URLs and Device's media registrations use.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.prefill.PreFillType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService, the two custom views, the Glide module and the preferences fragment, each
 * reached as the app reaches it: the service through startService with the screens' extras, the
 * views through their attributes, Glide through the manifest, the fragment on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // Fixed at 8089 because the AudioItem URLs below are written with that port.
        device = new Device(8089);
    }

    /** Starts the service as the screens do and waits for its answer. */
    private Intent setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(device.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "music");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        device.app.startService(intent);
        Intent[] answer = new Intent[1];
        // The loop keeps overwriting the slot, so the last matching broadcast becomes the answer.
        device.await(() -> {
            for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
                if (sent.getAction().startsWith("com.zennerel.lagunatalpilihan.SetRingtoneService.")) {
                    answer[0] = sent;
                }
            }
            return answer[0] != null;
        }, 10000);
        // Cleared so the next setAsSound does not find this reply again.
        shadowOf(device.app).clearBroadcastIntents();
        return answer[0];
    }

    @Test
    public void bundledTrackBecomesTheRingtone() throws Exception {
        // The device has storage; Robolectric's FakeMediaProvider plays MediaStore.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An ASSET item is read from the folder passed as EXTRA_AUDIO_FOLDER, here
        // music/track2.wav.
        Intent answer = setAsSound(new AudioItem("track2.wav", "Track Two", "", TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        // The service's message is the assertion text, so a failure shows why the sound was not
        // set.
        assertEquals(answer.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), SetRingtoneService.ACTION_RINGTONE_SET, answer.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = device.app.getAssets().open("music/track2.wav");
             InputStream copy = device.app.getContentResolver().openInputStream(ringtone)) {
            // The new ringtone's content must equal the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
        // The first insert is this ringtone's row, stored under the ringtones directory and
        // flagged as a ringtone.
        ContentValues values = insertedValues(0);
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Track Two", values.getAsString(MediaStore.MediaColumns.TITLE));

        // A remote file is fetched from its host into the notifications folder.
        StandInServer server = StandInServer.start(8089);
        try {
            // The server serves stubs/www, so the service can fetch this remote file.
            answer = setAsSound(new AudioItem("http://localhost:8089/files/remote.wav", "Remote Track", "",
                    TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop();
        }
        assertEquals(answer.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), SetRingtoneService.ACTION_RINGTONE_SET, answer.getAction());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
        // Setting the notification sound leaves the default ringtone unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
        try (InputStream copy = device.app.getContentResolver().openInputStream(notification)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/remote.wav")), copy.readAllBytes());
        }
        // The second insert, the notification's row, goes under the notifications directory.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, insertedValues(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    private ContentValues insertedValues(int index) {
        return shadowOf(device.app.getContentResolver()).getInsertStatements().get(index).getContentValues();
    }

    @Test
    public void liveStreamOrMissingStorageIsRefused() {
        String alarm = device.app.getString(R.string.alarm_sound);
        // With storage removed the request fails, and the message names the alarm sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent answer = setAsSound(new AudioItem("track1.wav", "Track One", "", TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ACTION_ERROR, answer.getAction());
        assertEquals(device.app.getString(R.string.unable_to_set_no_external_storage, alarm),
                answer.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // Storage is available again, yet a LIVE_STREAM item is still refused with its own
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answer = setAsSound(new AudioItem("http://localhost:8089/stream", "Live Radio", "", TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ACTION_ERROR, answer.getAction());
        assertEquals(device.app.getString(R.string.unable_to_set_live_stream, alarm),
                answer.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // Neither refusal set an alarm sound or inserted a MediaStore row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
        assertTrue(shadowOf(device.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    private AspectRatioImageView measure(String fix, int width, int height, String... ratio) {
        // fixDimension picks which side follows the drawable's ratio; the ratio attributes are
        // optional and name the ancestor with id recycler.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixDimension, fix);
        if (ratio.length > 0) {
            attrs.addAttribute(R.attr.ratioView, "@id/recycler").addAttribute(R.attr.widthRatio, ratio[0]);
        }
        AspectRatioImageView view = new AspectRatioImageView(device.app, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // The drawable's intrinsic 200 × 100 size sets a 2:1 ratio.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // Inside an ancestor 400 x 400 that the ratio attributes may name.
        FrameLayout ancestor = new FrameLayout(device.app);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        // Width is exact, height only capped (AT_MOST), so the view chooses its height up to the
        // limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // Width fixed at 300, so the height follows the 2:1 ratio: 300 × 100 / 200 = 150.
        AspectRatioImageView view = measure("width", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Both: the image fits inside 300 x 100, so 200 x 100.
        view = measure("both", 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // Half the ancestor's width (200) caps the space of 300 x 1000.
        view = measure("both", 300, 1000, "0.5");
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // On a screen where no ancestor has that id, the walk stops at the window: no cap.
        ViewGroup ancestor = (ViewGroup) view.getParent();
        ancestor.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
    }

    /** A hardware-accelerated canvas with the given limits. */
    private static Canvas hardwareCanvas(int maxWidth, int maxHeight) {
        // Overrides only what the layout reads: hardware acceleration and the maximum bitmap
        // sizes.
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return maxWidth;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return maxHeight;
            }
        };
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOnce() {
        // The limits are static and outlive a test, so they are reset to 0 first.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        FrameLayout parent = new FrameLayout(device.app);
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(device.app, null);
        parent.addView(layout, new FrameLayout.LayoutParams(10, 10));
        parent.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 10, 10);
        // The first hardware-accelerated draw records the canvas's limits, 4096 × 2048.
        parent.draw(hardwareCanvas(4096, 2048));
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        // After recording, the layout is set to skip drawing.
        assertTrue(layout.willNotDraw());
        // Larger limits on a later draw leave the recorded values unchanged.
        parent.draw(hardwareCanvas(8192, 8192));
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
    }

    @Test
    public void glideStartsWithTheManifestsModule() {
        // GlideConfiguration asks for ARGB_8888, so a pre-fill without a config of its own fills
        // the pool with ARGB_8888 bitmaps (Glide's own default is RGB_565).
        Glide glide = Glide.get(device.app);
        glide.preFillBitmapPool(new PreFillType.Builder(32));
        // Pre-filling runs as posted main-thread work, so the pool is filled only once pump idles
        // the looper.
        device.pump();
        BitmapPool pool = glide.getBitmapPool();
        assertNull(pool.get(32, 32, Bitmap.Config.RGB_565));
        assertNotNull(pool.get(32, 32, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void preferencesFragmentAttachesToAScreen() {
        Audio219227 activity = Robolectric.buildActivity(Audio219227.class).create().start().resume().visible().get();
        Fragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its view exists before the checks.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        device.pump();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView());
    }
}
