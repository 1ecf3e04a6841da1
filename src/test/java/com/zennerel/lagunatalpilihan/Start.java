/*
 * Opens one launcher screen, picked by the screen property, in Robolectric with a StandInServer on
 * port 8089, then records what it shows. The activity is driven through create, start, resume and
 * visible. Device polls until the recycler adapter has at least one item, and then another 500 ms
 * pass. The laid-out decor view is drawn into an ARGB_8888 bitmap saved as a PNG, and the title,
 * each laid-out row's texts and the now-playing text are printed. The server is stopped in
 * finally, so a failing step still frees the port.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as Android would. The Application starts first, then
 * the launcher screen named by -Dscreen (Audio219227 or Audio219443) goes through create, start
 * and resume, with the stand-in server up; a screenshot goes to target/SCREEN.png and what the
 * screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Defaults to Audio219227 when -Dscreen is not given; any other value must be the simple
        // name of an Activity in this package.
        String screen = System.getProperty("screen", "Audio219227");
        StandInServer server = StandInServer.start(8089);
        try {
            Device device = new Device(8089);
            // With -Dscreen=Audio219443 this loads com.zennerel.lagunatalpilihan.Audio219443; an
            // unknown name makes forName throw, and a class that is not an Activity makes
            // asSubclass throw ClassCastException.
            Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).create().start().resume().visible().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The result is not asserted, so a screen whose list never fills within 10000 ms is
            // still drawn and printed.
            device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
            // The condition never holds, so this wait runs its full 500 ms before the snapshot.
            device.await(() -> false, 500);
            View decor = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size, which visible() above provides; a zero width or
            // height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Relative to the working directory; if the target folder does not exist,
            // FileOutputStream throws FileNotFoundException.
            File png = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + activity.getTitle());
            // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
            // item.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first. A TextView gives its own text, a ViewGroup joins its
     * children's non-empty texts with " | ", and any other view gives "". A row holding TextViews
     * "A" and "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = texts(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
