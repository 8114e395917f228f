/*
 * Renders the app's custom views with Robolectric's native graphics and reads back real pixels and
 * geometry. It checks the loading layout's gradient and splash icon, a GradientView with a zero
 * radius scale, and the settings preview's matrix as the size seek bar moves. The draw helper
 * paints a view into a fresh bitmap, and assertColor turns a distance along the gradient into the
 * colour expected there.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Bitmap draw(View v, int w, int h) {
        // OR-ing a size with EXACTLY matches makeMeasureSpec here, because the mode sits in the
        // top two bits and these sizes fit below them.
        v.measure(w | View.MeasureSpec.EXACTLY, h | View.MeasureSpec.EXACTLY);
        // Layout must follow measure, or the children keep zero bounds and nothing is painted.
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Colour at fraction t of the loading gradient's radius, ±4 a channel. */
    private static void assertColor(double t, int pixel) {
        int start = 0xFFE1BEE7, end = 0xFF4A148C;
        // s takes the values 0, 8, 16 and 24, reading blue, green, red and then alpha. Since >>
        // binds tighter than &, each byte is masked after the shift. Alpha is 255 at both ends, so
        // 255 is expected for any t.
        for (int s = 0; s < 32; s += 8) {
            int a = start >> s & 255;
            assertEquals(a + ((end >> s & 255) - a) * t, pixel >> s & 255, 4);
        }
    }

    @Test
    public void loadingScreenShowsGradientAndSplashIcon() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.activity_loading, null);
        // centre (200, 240), radius 480; icon at x 48..351, y 199..400
        Bitmap g = draw(root, 400, 600);
        // Pixel (200, 150) lies 90 px straight above the centre, and (0, 240) lies 200 px left of
        // it, giving t = 90/480 and t = 200/480.
        assertColor(90 / 480.0, g.getPixel(200, 150));
        assertColor(200 / 480.0, g.getPixel(0, 240));

        // 400 px less 2 x 48dp (mdpi); the icon is 300x200
        View icon = root.findViewById(R.id.splash_icon);
        // 400 - 96 leaves 304 px of width; keeping the 300:200 ratio gives 304 * 200 / 300 =
        // 202.67, so the height is 202 px.
        assertEquals(304, icon.getWidth());
        assertEquals(202, icon.getHeight());
        Bitmap splash = BitmapFactory.decodeResource(app.getResources(), R.drawable.splash_icon);
        assertTrue(((BitmapDrawable) icon.getBackground()).getBitmap().sameAs(splash));
    }

    @Test
    public void gradientWithoutRadiusIsSolidStartColour() {
        View v = new GradientView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radiusScale, "0").addAttribute(R.attr.startColor, "#FF336699").build());
        assertEquals(0xFF336699, draw(v, 50, 80).getPixel(0, 79));
    }

    @Test
    public void sizeSeekBarScalesPreviewCentred() throws Exception {
        MainActivity main = TestSupport.start(MainActivity.class, null);
        TestSupport.click(main, R.string.settings);
        AnimalZoomPreview p = main.findViewById(R.id.iv_zoomPreview);
        // The preview has no size until the settings page is laid out, so this polls for up to 5
        // s.
        TestSupport.waitFor(() -> p.getWidth() > 0, 5000);
        for (int zoom : new int[] {0, 100}) {
            ((SeekBar) main.findViewById(R.id.sb_animalZoom)).setProgress(zoom);
            // a 150x100 image on a 320x470 px screen
            RectF r = new RectF(0, 0, 150, 100);
            p.matrix.mapRect(r);
            // The height runs from 55% of the 320 px width at zoom 0 (176 px) to all of it at zoom
            // 100. 0.45f * zoom is already a float, so dividing by 100 does not truncate.
            assertEquals(320 * (0.55f + 0.45f * zoom / 100), r.height(), 0.5f);
            assertEquals(r.height() * 1.5f, r.width(), 1);
            // the view is tall enough for the image at every size
            assertTrue(r.height() <= p.getHeight());
            assertEquals(p.getWidth() / 2f, r.centerX(), 0.5f);
            assertEquals(p.getHeight() / 2f, r.centerY(), 0.5f);
        }
    }
}
