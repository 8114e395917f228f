/*
 * Drives FieldSurfaceView off screen to check which animation frame is drawn when and where it
 * lands on each edge. It also covers walking, standing and mixed modes, sound playback, and how
 * the surface callbacks start and stop the drawing thread. make() sets a view up and sizes it, and
 * draw(frame) rewinds the private cycleStart field by reflection so the next draw lands on that
 * frame. rect() maps the frame bitmap through the view's matrix to its bounds on the canvas.
 * frameDelay is static and shared across tests, so tearDown puts it back to 50 after make raises
 * it.
 */
package com.torvelor.unicornonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldSurfaceViewTest {
    /**
     * All six sound resources, so plays(ALL) counts any playback at all.
     */
    private static final int[] ALL = {R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4, R.raw.sound5, R.raw.sound6};
    private FieldSurfaceView v;
    private SurfaceHolder holder;

    @After
    public void tearDown() {
        FieldSurfaceView.frameDelay = 50;
    }

    /** Sets the view up as UnicornService.addOverlay does (immediate start), sized w x h. */
    private void make(boolean sound, int edge, int size, int mode, int w, int h) {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_unicorn, null);
        v = root.findViewById(R.id.view_Scan);
        v.setStartMode(0, 0);
        v.setSound(sound);
        v.setUnicornEdge(edge);
        v.setUnicornSize(size);
        v.setUnicornSpeed(4);
        v.setUnicornMode(mode);
        // Frames a second long: draw(frame) stays on its frame however slow the host runs.
        FieldSurfaceView.frameDelay = 1000;
        // Exact measure and layout make v.getWidth() and v.getHeight() equal w and h, which draw()
        // uses for its bitmap size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        holder = v.getHolder();
        // No real surface exists here, so the size is passed to surfaceChanged by hand.
        v.surfaceChanged(holder, PixelFormat.TRANSLUCENT, w, h);
    }

    private Field field(String name) throws Exception {
        Field f = FieldSurfaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Draws as the drawing thread does, at the given frame of the current cycle. */
    private Bitmap draw(int frame) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        field("cycleStart").setLong(v, System.currentTimeMillis() - frame * FieldSurfaceView.frameDelay - 1);
        v.draw(new Canvas(b));
        return b;
    }

    /** Where the frame lands on the canvas. */
    private RectF rect() {
        RectF r = new RectF(0, 0, v.frameBitmap.getWidth(), v.frameBitmap.getHeight());
        v.matrix.mapRect(r);
        return r;
    }

    private int plays(int... sounds) {
        ShadowSoundPool pool = shadowOf(v.soundPool);
        int n = 0;
        for (int s : sounds) n += pool.getResourcePlaybacks(s).size();
        return n;
    }

    /** surfaceDestroyed joins the drawing thread: fails instead of hanging when it never stops. */
    private void destroy() throws Exception {
        Thread t = new Thread(() -> v.surfaceDestroyed(holder));
        t.start();
        TestSupport.waitFor(() -> !t.isAlive(), 5000);
    }

    @Test
    public void unicornWalksOnTheChosenEdgeAfterTheDelay() throws Exception {
        make(true, 2, 0, 0, 480, 800);
        v.setStartMode(1, 0);
        for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        assertEquals(0, draw(20).getPixel(470, 700));
        // Moving startTime to now ends the delay: the figure shows at the bottom right, the centre
        // stays empty, and exactly one sound plays.
        field("startTime").setLong(v, System.currentTimeMillis());
        Bitmap b = draw(20);
        assertTrue(b.getPixel(470, 700) != 0);
        assertEquals(0, b.getPixel(240, 400));
        assertEquals(1, plays(ALL));
        destroy();
    }

    @Test
    public void walkingStepsFrameByFrameAndTurnsBackOnlyAfterLeavingTheCanvas() throws Exception {
        make(false, 2, 0, 0, 480, 800);
        assertNull(v.soundPool);
        // The figure starts at the canvas width, and its left edge must shrink on every frame, so
        // it walks leftwards.
        float last = 480;
        for (int k = 0; k < 49; k++) {
            draw(k);
            assertEquals(k, v.frame);
            assertEquals(805, rect().bottom, 1);
            assertTrue(rect().left < last);
            last = rect().left;
        }
        // The left edge after frame 48 should be 480 - 820 * 396 / 1571, about 273.3 px.
        assertEquals(480 - 820 * 396 / 1571f, last, 1);
        // Alternates frames 50 and 48 until the private mirrored flag turns on; the n < 20 check
        // fails the test instead of looping forever.
        for (int n = 0; !field("mirrored").getBoolean(v); n++) {
            assertTrue(n < 20);
            draw(n % 2 == 0 ? 50 : 48);
        }
        // The turn comes only once the whole figure has left the canvas on the left.
        assertTrue(rect().right < 0);
        draw(0);
        // Frame 0 after the turn starts just outside the left side, at about -396 + 4.5 = -391.5.
        assertEquals(-396 + 18 * 396 / 1571f, rect().left, 1);
        float[] m = new float[9];
        v.matrix.getValues(m);
        // A negative x scale means the frame is drawn flipped, facing the other way.
        assertTrue(m[Matrix.MSCALE_X] < 0);
        draw(10);
        assertTrue(rect().left > -380);
        assertFalse(v.useStandingMode);
    }

    @Test
    public void framePlaysAtTheSpeedsFrameDelay() throws Exception {
        for (int speed = 0; speed <= 4; speed += 4) {
            make(false, 2, 0, 2, 480, 800);
            // Setting the speed after make replaces the 1000 ms delay that make set: speed 0
            // expects 70 ms and speed 4 expects 50 ms.
            v.setUnicornSpeed(speed);
            long t = System.currentTimeMillis();
            field("cycleStart").setLong(v, t - 7000);
            v.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            int delay = speed == 0 ? 70 : 50;
            // After 7000 ms, speed 0 must be at frame 100 or later and speed 4 at frame 140 or
            // later. The upper bound allows for the time the draw itself took.
            assertTrue(v.frame >= 7000 / delay && v.frame <= (System.currentTimeMillis() - t + 7000) / delay);
        }
    }

    @Test
    public void figureSitsOnEachEdgeAtItsSizeInBothOrientations() throws Exception {
        for (int i = 0; i < 16; i++) {
            // The first 8 cases are 480x800 portrait and the rest 800x480 landscape. The edge
            // cycles 0..3, and the cases where i % 8 is 4 to 7 use standing mode.
            int w = i < 8 ? 480 : 800, h = 1280 - w, edge = i % 4;
            boolean stand = i % 8 > 3;
            make(false, edge, w < h ? 0 : 50, stand ? 2 : 0, w, h);
            draw(20);
            RectF a = rect();
            // Maps the edge setting to a canvas side: portrait edges 0..3 land on L, R, B, T, and
            // landscape ones on B, T, R, L. For example, i = 9 is landscape edge 1, giving 'T' and
            // s = 3.
            int s = "LRBT".indexOf("LRBTBTRL".charAt(i / 8 * 4 + edge));
            float[] gap = {a.left, w - a.right, h - a.bottom, a.top};
            float size = w < h ? 264 : 372;
            // A walker overlaps its side by 2% of its size, truncated: 264 gives 5 px and 372
            // gives 7 px. A standing figure touches its side exactly.
            assertEquals(stand ? 0 : -(int) (size * 0.02f), gap[s], 1);
            // Across its side, a walker measures the size exactly, while a standing figure
            // measures the size times 1.5522388.
            assertEquals(stand ? size * 1.5522388f : size, s < 2 ? a.width() : a.height(), 1);
            if (stand) {
                // A standing figure is centred along its side, within 2 px.
                assertEquals(0, s < 2 ? a.top + a.bottom - h : a.left + a.right - w, 2);
            } else {
                draw(30);
                RectF b = rect();
                // Between frames 20 and 30, a walker on the left or right side moves only
                // vertically, and one on the top or bottom moves only horizontally.
                assertEquals(s < 2, a.left == b.left && a.top != b.top);
                assertEquals(s > 1, a.top == b.top && a.left != b.left);
            }
        }
    }

    @Test
    public void mixTakesTurnsWhileStandStaysStanding() throws Exception {
        // Mode 1 at size 100: walking frames are 150 px wide and standing frames 100 px.
        // cycleCount is forced to 10, and then a draw goes back from frame 11 to frame 5.
        make(false, 2, 100, 1, 480, 800);
        draw(10);
        assertEquals(150, v.frameBitmap.getWidth());
        field("cycleCount").setInt(v, 10);
        draw(11);
        draw(5);
        assertEquals(100, v.frameBitmap.getWidth());
        // A standing figure at size 100 is 745 px tall on the 480x800 canvas.
        assertEquals(745, rect().height(), 1);
        draw(251);
        draw(3);
        assertEquals(150, v.frameBitmap.getWidth());
        // After the same step back from frame 251, mode 1 is walking again and starts off the left
        // side. In mode 2, the same steps still leave the standing frames.
        assertTrue(rect().left < 0);
        make(false, 2, 0, 2, 480, 800);
        draw(251);
        draw(3);
        assertEquals(100, v.frameBitmap.getWidth());
    }

    @Test
    public void soundsPlayWalkingSpacedAndStandingAtFrames60And180() throws Exception {
        make(true, 2, 0, 0, 480, 800);
        draw(0);
        draw(1);
        assertEquals(1, plays(ALL));
        // The second draw played nothing. Moving the last sound 6001 ms into the past lets the
        // next walking frame play again.
        v.lastSoundTime -= 6001;
        draw(2);
        assertEquals(2, plays(ALL));
        make(true, 2, 0, 2, 480, 800);
        // A standing figure plays nothing on frames 59 and 61. Frame 60 plays one of sound1 and
        // sound4, and frame 180 plays one of sound2 and sound3.
        draw(59);
        draw(61);
        assertEquals(0, plays(ALL));
        draw(60);
        assertEquals(1, plays(R.raw.sound1, R.raw.sound4));
        draw(180);
        assertEquals(1, plays(R.raw.sound2, R.raw.sound3));
        assertEquals(2, plays(ALL));
    }

    @Test
    public void surfaceCallbacksStartDelayAndStopTheDrawingThread() throws Exception {
        for (int i = 0; i < 4; i++) {
            make(true, 2, 0, 0, 480, 800);
            // Start modes 0 to 3 delay the start by 0, 5, 10 s, or the given 7 s, each checked to
            // within 1 s.
            v.setStartMode(i, 7);
            long t = System.currentTimeMillis();
            v.surfaceCreated(holder);
            assertEquals(new int[] {0, 5000, 10000, 7000}[i], field("startTime").getLong(v) - t, 1000);
            Thread thread = (Thread) field("drawThread").get(v);
            // The thread loops a while, as it does on screen, before it is stopped.
            TestSupport.waitFor(() -> thread.isAlive() && System.currentTimeMillis() > t + 300, 1000);
            // The first three cases stop through surfaceDestroyed, which also leaves soundPool
            // null. The last case stops the thread directly and waits up to 5 s for it to end.
            if (i < 3) {
                destroy();
                assertNull(v.soundPool);
            } else {
                v.stopDrawingThread();
                TestSupport.waitFor(() -> !thread.isAlive(), 5000);
            }
        }
    }
}
