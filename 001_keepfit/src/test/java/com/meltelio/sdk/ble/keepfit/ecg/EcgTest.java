/*
 * Tests the ECG views under Robolectric with native graphics, so pixels can be read from real
 * bitmaps. The first test feeds samples through the EcgUtil singleton between start and stop, and
 * follows them to the callback, the view's queue and the drawing listener. The second checks how
 * drawReport divides a recording among several views and sets the grid's rate. The third reads
 * pixel colours to confirm the styled and default colours are used.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.meltelio.sdk.ble.keepfit.aidl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static <V extends View> V layOut(V view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /**
     * Every trace view in these tests is 300 by 100 px, which the pixel positions and the 300f /
     * 512f offset below rely on.
     */
    private EcgView ecgView(AttributeSet attrs) {
        return layOut(new EcgView(context, attrs), 300, 100);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void liveDrawingFillsTheViewWhileStarted() {
        EcgView view = ecgView(Robolectric.buildAttributeSet().build());
        EcgUtil util = EcgUtil.getInstance();
        List<Double> filtered = new ArrayList<>();
        // The singleton's callback is set here and cleared at the end, so later tests do not add
        // to this list.
        util.setEcgCallback(info -> filtered.add(info.baseFilterData));
        List<Integer> drawn = new ArrayList<>();
        view.setOnLoadingListener((position, value, left) -> drawn.add(position));

        util.start(view);
        int[] flat = new int[40];
        Arrays.fill(flat, 1800);
        util.parseEcgRawDataByInt(flat);
        // 40 flat samples and one high one: 41 in all.
        util.parseEcgRawDataByInt(new int[] {3000});

        // While started, each parsed sample reaches both the callback and the view's queue exactly
        // once.
        assertEquals(41, filtered.size());
        assertEquals(41, view.ECGdatadeque.size());

        draw(view);
        draw(view);
        // Two draws consumed 10 samples in total, reported at positions 0 to 9, which leaves 41 -
        // 10 = 31 queued.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), drawn);
        assertEquals(31, view.ECGdatadeque.size());

        // After stop, parsing no longer reaches the callback or the view, so both counts stay as
        // they were.
        util.stop(view);
        util.parseEcgRawDataByInt(flat);
        assertEquals(41, filtered.size());
        assertEquals(31, view.ECGdatadeque.size());
        util.setEcgCallback(null);
    }

    @Test
    public void reportIsSpreadOverTheViews() throws InterruptedException {
        EcgView[] views = {ecgView(null), ecgView(null), ecgView(null)};
        EcgGrid grid = layOut(new EcgGrid(context, Robolectric.buildAttributeSet().build()), 300, 300);
        int[] values = new int[1536];
        for (int i = 0; i < values.length; i++) {
            // A 10-sample pulse of +800 starts every 256 samples, on a base of 2048.
            values[i] = 2048 + (i % 256 < 10 ? 800 : 0);
        }

        EcgUtil.getInstance().drawReport(values, views, grid);
        // drawReport completes asynchronously. The loop idles the main looper for up to 5 s until
        // the grid's rate leaves its starting 256.
        for (int i = 0; i < 100 && grid.SAMPLINGRATE_256 == 256f; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        // 1536 samples at 256 per second over three views of 300 px: two seconds a view
        assertEquals(150f, grid.SAMPLINGRATE_256, 0.01f);
        for (EcgView view : views) {
            // 1536 samples over three views gives 512 each, and 300 px / 512 samples is the x step
            // per sample.
            assertEquals(512, view.ECGdatadeque.size());
            assertEquals(300f / 512f, view.offset, 1e-4f);
            view.stopThread();
        }
    }

    @Test
    public void viewsDrawInTheirStyledColours() {
        AttributeSet gridAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.grid_color_small, "#0000ff")
                .addAttribute(R.attr.grid_color_middle, "#00ff00")
                .addAttribute(R.attr.grid_color_large, "#ff0000").build();
        EcgGrid grid = layOut(new EcgGrid(context, gridAttrs), 300, 40);
        grid.setRate(250f); // a 10 px cell: thick line every 50 px, large colour every 250 px
        Bitmap g = draw(grid);
        // With a 10 px cell, x 10 falls on a thin line, x 50 on a thick one and x 250 on a large
        // one. (15, 15) falls inside a cell, so it stays transparent.
        int small = g.getPixel(10, 15), middle = g.getPixel(50, 15), large = g.getPixel(250, 15);
        assertTrue(Color.blue(small) > 200 && Color.red(small) == 0 && Color.green(small) == 0);
        assertTrue(Color.green(middle) > Color.blue(middle) && Color.red(middle) == 0);
        assertTrue(Color.red(large) > Color.green(large) && Color.red(large) > Color.blue(large));
        assertEquals(0, Color.alpha(g.getPixel(15, 15)));

        AttributeSet viewAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.line_color, "#ff0000")
                .addAttribute(R.attr.line_width, "8px")
                .addAttribute(R.attr.line_color_scan, "#0000ff").build();
        EcgView view = ecgView(viewAttrs);
        // 20 px per sample; five samples therefore span x 0 to 80 at height 30.
        view.offset = 20f;
        for (int i = 0; i < 5; i++) {
            view.setData(30.0);
        }
        Bitmap v = draw(view);
        assertEquals(Color.RED, v.getPixel(40, 33)); // inside the 8 px trace from x 0 to 80 at y 30
        assertEquals(0, Color.alpha(v.getPixel(90, 30)));
        int scan = v.getPixel(100, 80); // the scan line stands after the 5 samples, at 5 * 20 px
        assertTrue(Color.blue(scan) > 200 && Color.red(scan) == 0 && Color.alpha(scan) > 0);

        EcgView plain = layOut(new EcgView(context), 300, 100); // built in code: the default colours
        plain.offset = 20f;
        plain.setData(30.0);
        plain.setData(30.0);
        // Two samples at a 20 px step draw from x 0 to 20, so x 10 lies on the trace in the
        // default colour.
        assertEquals(0XFFF38340, draw(plain).getPixel(10, 30));
    }
}
