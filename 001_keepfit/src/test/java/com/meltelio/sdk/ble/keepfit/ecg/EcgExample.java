/*
 * Renders an ECG report to a PNG as a worked example. A grid styled with three colours sits under
 * two trace views, and a synthetic eight-second signal is passed to EcgUtil.drawReport. Once the
 * first view has samples, each view is drawn until its queue is empty, and its last frame is
 * composited over the grid. The output path comes from the ecg.example.out system property.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.meltelio.sdk.ble.keepfit.aidl.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ECG library example: an EcgGrid under two EcgViews, a synthetic ECG drawn as a report,
 * rendered to a PNG file whose path is printed. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgExample {
    /**
     * The bitmap width in px, and the height of one view row; the grid covers both rows.
     */
    private static final int WIDTH = 1000, ROW = 200;

    @Test
    public void renderReport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EcgGrid grid = new EcgGrid(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.grid_color_small, "#ffccdd")
                .addAttribute(R.attr.grid_color_middle, "#d4616e")
                .addAttribute(R.attr.grid_color_large, "#990000").build());
        // No window lays these views out in a test, so each gets an exact size by hand before
        // anything is drawn.
        layOut(grid, 2 * ROW);
        EcgView[] views = new EcgView[2];
        for (int i = 0; i < views.length; i++) {
            views[i] = new EcgView(context, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.line_color, "#1a237e")
                    .addAttribute(R.attr.line_width, "2px").build());
            layOut(views[i], ROW);
        }

        // eight seconds at 256 samples a second: a beat every 0.8 s on a wandering baseline
        int[] ecg = new int[8 * 256];
        for (int i = 0; i < ecg.length; i++) {
            // beat is the position within the repeating 0.8 s cycle; for example, t = 1.0 s gives
            // beat = 0.2.
            double t = i / 256.0, beat = t % 0.8;
            // Four Gaussian bumps make up one beat: a tall narrow peak at 0.40 s, a dip right
            // after it at 0.43 s, a wider hump at 0.62 s and a small one at 0.24 s. A smaller
            // divisor gives a narrower bump.
            double wave = 900 * Math.exp(-Math.pow((beat - 0.40) / 0.012, 2))
                    - 180 * Math.exp(-Math.pow((beat - 0.43) / 0.015, 2))
                    + 150 * Math.exp(-Math.pow((beat - 0.62) / 0.05, 2))
                    + 80 * Math.exp(-Math.pow((beat - 0.24) / 0.03, 2));
            // 2048 centres the trace. The 0.2 Hz sine adds a drift of ±300 that repeats every 5 s,
            // which makes the baseline wander.
            ecg[i] = (int) (2048 + wave + 300 * Math.sin(2 * Math.PI * 0.2 * t));
        }
        EcgUtil.getInstance().drawReport(ecg, views, grid);
        // Waits for drawReport's results by idling the main looper every 50 ms, for at most 100
        // rounds (5 s), until the first view has samples queued.
        for (int i = 0; i < 100 && views[0].ECGdatadeque.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        // The grid is drawn across the whole height first, so the transparent row bitmaps can be
        // laid over it.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, 2 * ROW, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        grid.draw(canvas);
        for (int i = 0; i < views.length; i++) {
            Bitmap row = Bitmap.createBitmap(WIDTH, ROW, Bitmap.Config.ARGB_8888);
            // each frame takes the view's next samples; the last one holds the whole trace
            while (!views[i].ECGdatadeque.isEmpty()) {
                row.eraseColor(Color.TRANSPARENT);
                views[i].draw(new Canvas(row));
            }
            // Stopping the view's thread once its queue is drained keeps it from outliving the
            // test.
            views[i].stopThread();
            canvas.drawBitmap(row, 0, i * ROW, null);
        }
        // The system property can redirect the output, and the path is made absolute so that the
        // printed location can be found.
        File png = new File(System.getProperty("ecg.example.out", "target/ecg-example.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ECG example written to " + png);
    }

    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, height);
    }
}
