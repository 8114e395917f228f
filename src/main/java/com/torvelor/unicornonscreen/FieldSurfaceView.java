/*
 * Draws an animated unicorn on a transparent surface above other content, walking along one screen
 * edge or standing at it. A DrawThread started in surfaceCreated repeatedly locks the canvas and
 * calls draw. draw turns the time since cycleStart into a frame number for drawStanding or
 * drawWalking, which decode that drawable, build the transform in matrix and may play a sound.
 * resetCycle restarts timing after a pass and can flip direction or switch between standing and
 * walking. The start mode must be set before the surface exists, since surfaceCreated reads it.
 */
package com.torvelor.unicornonscreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder holder;
    Context context;
    private DrawThread drawThread;
    Resources resources;


    /**
     * Screen side used, 0 to 3; the mapping differs between landscape and portrait, and any other
     * value falls to default branches that leave the image unrotated at the top-left corner.
     */
    private int unicornEdge = 0;

    /**
     * Treated as a percentage of the span from 55% of the shorter canvas side up to the whole
     * shorter side.
     */
    private float unicornSize = 0;

    /**
     * Milliseconds per animation frame; it is static, so every instance shares the value last set
     * by setUnicornSpeed.
     */
    public static int frameDelay = 50;

    /**
     * Per-frame advance of the walking animation, one entry for each of the 49 walking frames;
     * drawWalking scales these to the on-screen image width and sums them into offsets.
     */
    private static final int[] frameWidths = {18,18,17,18,18,17,18,18,18,18,18,17,18,19,18,18,17,18,19,17,15,15,17,19,16,16,16,16,16,16,15,17,16,16,16,16,16,17,15,17,16,16,16,17,15,14,14,15,17};
    /**
     * Cumulative scaled advances, static and therefore shared by all instances; null means they
     * are rebuilt on the next walking frame.
     */
    private static float[] offsets;
    /**
     * Distance walked since the last resetCycle, in canvas pixels.
     */
    public float offset = 0;

    private int[] soundIds;
    private String imagePrefix = "unicorn_";
    private String standingPrefix = "unicorn_standing_";

    int maxSize;

    Random random = new Random();

    SoundPool soundPool = null;

    boolean needsRescale = false;
    int unicornMode = 0;
    Matrix matrix;
    /**
     * Walking cycles completed since the last resetCycle; each one adds a full pass of offsets to
     * the distance.
     */
    private int cycleCount = 0;
    /**
     * Start time of the current cycle; -1 until draw first runs after the start delay.
     */
    private long cycleStart = -1;
    private float scale = 1;
    private boolean mirrored = false;

    /**
     * Index whose bitmap and matrix are current; starting at -1 makes frame 0 count as a change.
     */
    int frame = -1;

    Bitmap frameBitmap = null;
    boolean landscape;
    int startMode;
    int delaySeconds;
    /**
     * Before this moment draw only clears the surface; surfaceCreated computes it from the start
     * mode.
     */
    private long startTime;
    /**
     * The first walking sound can play at once because this starts at 0; later gaps are chosen at
     * random after each successful play.
     */
    long lastSoundTime = 0;
    int nextSoundDelay = 5000;

    /**
     * Selects drawStanding over drawWalking; resetCycle toggles it when unicornMode is 1.
     */
    boolean useStandingMode = false;

    public FieldSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public FieldSurfaceView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
        resources = context.getResources();

        // Placing the surface on top with a translucent format lets the cleared areas of each
        // frame show what lies beneath.
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        matrix = new Matrix();

        maxSize = getResources().getInteger(R.integer.settings_unicorn_size_max);
    }

    public void setUnicornEdge(int unicornEdge) {
        this.unicornEdge = unicornEdge;
    }

    public void setUnicornSize(int unicornSize) {
        this.unicornSize = unicornSize;
        // Takes effect on the next decoded frame, where needsRescale triggers recomputing scale.
        needsRescale = true;
    }

    public void setUnicornSpeed(int unicornSpeed) {
        // Each speed step changes the delay by 5 ms: speed 4 gives 50 ms, speed 0 gives 70 ms and
        // speed 6 gives 40 ms.
        frameDelay = 50 + (4 - unicornSpeed) * 5;
    }

    public void setUnicornMode(int mode) {
        // Mode 2 forces standing and mode 1 alternates at each resetCycle; other modes leave
        // useStandingMode as it is, and it starts as walking.
        this.unicornMode = mode;
        if (unicornMode == 2) {
            useStandingMode = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // CLEAR mode wipes the canvas to full transparency, so no trace of the previous frame
        // remains.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        long now = System.currentTimeMillis();
        // Until the start delay has passed, frames are only cleared, so the surface stays empty.
        if (now >= startTime) {
            final float canvasWidth = getWidth();
            final float canvasHeight = getHeight();

            if (cycleStart == -1) {
                cycleStart = System.currentTimeMillis();
            }

            long elapsed = System.currentTimeMillis() - cycleStart;
            // The frame comes from elapsed time rather than a counter, so a slow loop skips frames
            // instead of slowing the animation; 1230 ms at 50 ms per frame gives frame 24.
            int frameToDraw = (int) elapsed / frameDelay;

            if (useStandingMode) {
                drawStanding(frameToDraw, canvasWidth, canvasHeight);
            } else {
                drawWalking(frameToDraw, canvasWidth, canvasHeight);
            }

            // Redraws whatever bitmap and matrix the last frame change produced, so an unchanged
            // frame is painted again as it was.
            if(frameBitmap != null) {
                canvas.drawBitmap(frameBitmap, matrix, null);
            }
        }
    }

    private void drawStanding(int frame, float canvasWidth, float canvasHeight) {
        // Standing uses frames 0 to 249; past 250 the cycle resets, but this call still holds the
        // old out-of-range number, so the last bitmap stays until the next draw computes frame 0
        // from the new cycleStart.
        if (frame > 250) {
            resetCycle();
        }

        if (frame < 0) {
            frame = 0;
        }

        // Work happens only when the frame number changes; the bitmap is decoded from resources
        // here, on the draw thread.
        if (frame != this.frame) {
            this.frame = frame;

            if (this.frame >= 0 && this.frame < 250) {
                int imageResId = resources.getIdentifier(standingPrefix + this.frame, "drawable", context.getPackageName());
                frameBitmap = BitmapFactory.decodeResource(resources, imageResId);

                if (soundPool != null) {
                    // A sound plays only if the loop lands exactly on frame 60 or 180, so a
                    // skipped frame means silence in that pass; nextInt(100) > 50 holds for 49 of
                    // 100 values, so the first choice wins slightly less than half the time.
                    if (this.frame == 60) {
                        boolean first = random.nextInt(100) > 50;
                        soundPool.play(soundIds[first ? 0 : 3], 1,1, 1, 0, 1);
                    } else if (this.frame == 180) {
                        boolean second = random.nextInt(100) > 50;
                        soundPool.play(soundIds[second ? 1 : 2], 1,1, 1, 0, 1);
                    }
                }

                if(frameBitmap != null) {
                    final float bitmapWidth = frameBitmap.getWidth();
                    final float bitmapHeight = frameBitmap.getHeight();
                    matrix.reset();

                    // Example: a portrait canvas 1080 wide at size 50 gives 594 + 486 × 0.5 = 837
                    // px of target height, and a 400 px frame gives a scale of about 2.09 before
                    // the standing factor. resetCycle sets needsRescale, so switching modes
                    // recomputes scale against the other frame set's height.
                    if (needsRescale) {
                        needsRescale = false;
                        final float imageMinSizePercent = 0.55f;
                        float minSize = (landscape ? canvasHeight : canvasWidth) * imageMinSizePercent;
                        float maxSize = (landscape ? canvasHeight : canvasWidth);

                        scale = (minSize + (maxSize - minSize) * unicornSize / 100) / bitmapHeight;

                        // standing frames are scaled up relative to the walking frames
                        scale *= 1.5522388f;
                    }

                    final int finalImageW = (int) (scale * bitmapWidth);
                    final int finalImageH = (int) (scale * bitmapHeight);

                    float xScaleMirror = 1;
                    // Vertical flipping is the default, so edges whose case keeps -1 draw the
                    // image upside down.
                    float yScaleMirror = -1;
                    int xTranslate = 0;
                    int yTranslate = 0;

                    // unicornEdge picks which screen side to stand on. Edges 2 and 3 in landscape, and
                    // 0 and 1 in portrait, are rotated 90 degrees so the feet face that edge.
                    if (landscape) {
                        // Landscape edges: 0 is bottom, 1 is top (flipped), and 2 is right and 3
                        // is left (rotated); edges 2 and 3 use the horizontal mirror opposite to
                        // mirrored.
                        if (mirrored) {
                            xScaleMirror = -1;
                        }

                        switch (unicornEdge) {
                            case 0:
                                // Centres horizontally, e.g. a 1920 px canvas and an 800 px image
                                // give 560.
                                xTranslate = (int) (canvasWidth - finalImageW) / 2;
                                yTranslate = (int) (canvasHeight - finalImageH);
                                yScaleMirror = 1;
                                break;
                            case 1:
                                xTranslate = (int) (canvasWidth - finalImageW) / 2;
                                yTranslate = 0;
                                break;
                            case 2:
                                // Rotating 90 degrees about the origin moves the image to x from
                                // -finalImageH to 0, so translating by the canvas width puts it
                                // flush right and by finalImageH flush left; its on-screen height
                                // becomes finalImageW, which is why that value centres it
                                // vertically.
                                xTranslate = (int) (canvasWidth);
                                yTranslate = (int) (canvasHeight - finalImageW) / 2;
                                if (mirrored) {
                                    xScaleMirror = 1;
                                } else {
                                    xScaleMirror = -1;
                                }
                                break;
                            case 3:
                                xTranslate = finalImageH;
                                yTranslate = (int) (canvasHeight - finalImageW) / 2;
                                if (mirrored) {
                                    xScaleMirror = 1;
                                } else {
                                    xScaleMirror = -1;
                                }
                                yScaleMirror = 1;
                                break;
                            default:
                                yScaleMirror = 1;
                                break;
                        }

                        if (xScaleMirror != 1 || yScaleMirror != 1) {
                            // Mirroring about the bitmap centre is applied first, in bitmap
                            // coordinates, so the image stays in place; scale, rotation and
                            // translation are then appended in that order.
                            matrix.preScale(xScaleMirror, yScaleMirror, bitmapWidth / 2, bitmapHeight / 2);
                        }
                        matrix.postScale(scale, scale);
                        if ((unicornEdge == 2) || (unicornEdge == 3)) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(xTranslate, yTranslate);
                    } else {
                        // Portrait edges: 0 is left and 1 is right (rotated), 2 is bottom, and 3
                        // is top (flipped).
                        if (mirrored) {
                            xScaleMirror = -1;
                        }

                        switch (unicornEdge) {
                            case 0:
                                xTranslate = finalImageH;
                                yTranslate = (int) (canvasHeight - finalImageW) / 2;
                                yScaleMirror = 1;
                                break;
                            case 1:
                                xTranslate = (int) canvasWidth;
                                yTranslate = (int) (canvasHeight - finalImageW) / 2;
                                break;
                            case 2:
                                xTranslate = (int) (canvasWidth - finalImageW) / 2;
                                DebugLog.log("finalImageW=" + finalImageW + " canvasW=" + canvasWidth + " translateX=" + xTranslate);
                                yTranslate = (int) canvasHeight - finalImageH;
                                yScaleMirror = 1;
                                break;
                            case 3:
                                xTranslate = (int) (canvasWidth - finalImageW) / 2;
                                yTranslate = 0;
                                break;
                            default:
                                yScaleMirror = 1;
                                break;
                        }

                        if (xScaleMirror != 1 || yScaleMirror != 1) {
                            matrix.preScale(xScaleMirror, yScaleMirror, bitmapWidth / 2, bitmapHeight / 2);
                        }
                        matrix.postScale(scale, scale);

                        if ((unicornEdge == 0) || (unicornEdge == 1)) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(xTranslate, yTranslate);
                    }
                }
            }
        }
    }

    private void drawWalking(int frame, float canvasWidth, float canvasHeight) {
        // Walking frames run from 0 to 48; frame 49 is out of range and holds the last image.
        // Beyond that the timer restarts and cycleCount grows, so distance keeps accumulating
        // until the figure leaves the screen.
        if (frame > frameWidths.length) {
            cycleStart = System.currentTimeMillis();
            cycleCount++;
            frame = 0;
        }

        if (frame < 0) {
            frame = 0;
        }

        if (frame != this.frame) {
            this.frame = frame;
            if (soundPool != null) {
                // SoundPool.play returns 0 on failure, for instance while a sample is still
                // loading; the time is recorded only on success, so a failed play is retried on
                // the next frame, and later gaps run from 1000 to 5999 ms.
                if ((System.currentTimeMillis() - lastSoundTime) > nextSoundDelay) {
                    int soundId = random.nextInt(soundIds.length);
                    int rc = soundPool.play(soundIds[soundId], 1,1, 1, 0, 1);
                    if (rc > 0) {
                        lastSoundTime = System.currentTimeMillis();
                        nextSoundDelay = 1000 + random.nextInt(5000);
                    }
                }
            }

            if (this.frame >= 0 && this.frame < frameWidths.length) {
                int imageResId = resources.getIdentifier(imagePrefix + this.frame, "drawable", context.getPackageName());
                frameBitmap = BitmapFactory.decodeResource(resources, imageResId);

                if(frameBitmap != null) {
                    final float bitmapWidth = frameBitmap.getWidth();
                    final float bitmapHeight = frameBitmap.getHeight();
                    matrix.reset();

                    if (needsRescale) {
                        needsRescale = false;
                        final float imageMinSizePercent = 0.55f;
                        float minSize = (landscape ? canvasHeight : canvasWidth) * imageMinSizePercent;
                        float maxSize = (landscape ? canvasHeight : canvasWidth);

                        scale = (minSize + (maxSize - minSize) * unicornSize / 100) / bitmapHeight;

                        // Clearing offsets makes the per-frame advances rebuild for the new image
                        // width.
                        offsets = null;
                    }

                    final int finalImageW = (int) (scale * bitmapWidth);
                    final int finalImageH = (int) (scale * bitmapHeight);

                    if (offsets == null) {
                        // Advances are proportional to on-screen width: finalImageW 785 gives
                        // scaleOffset of about 0.5, so frame 0 moves 9 px and a whole cycle moves
                        // about half the table total of 820.
                        float scaleOffset = finalImageW / 1571.0f;
                        DebugLog.log("Calculating offset bitmapSize=" + bitmapWidth + "x" + bitmapHeight + " finalImageW=" + finalImageW + " scale=" + scale + " scaleOffset=" + scaleOffset + " =[");

                        offsets = new float[frameWidths.length];
                        float off = 0;
                        for (int i = 0; i < frameWidths.length; i++) {
                            off += frameWidths[i] * scaleOffset;
                            offsets[i] = off;
                            DebugLog.log("" + off);
                        }
                        DebugLog.log("]");
                    }

                    // Full cycles times the last cumulative value plus progress in this cycle:
                    // offsets ending at 410 with cycleCount 2 and offsets[frame] 45 give 865.
                    offset = cycleCount * offsets[offsets.length - 1] + offsets[this.frame];
                    DebugLog.log("Offset=" + offset);

                    float xScaleMirror = 1;
                    float yScaleMirror = -1;
                    int yTranslate = 0;
                    int xTranslate = 0;
                    int till = 0;
                    if (landscape) {

                        // Moves the figure 2% of its height past the edge, e.g. 16 px for an 800
                        // px image, so it overlaps the screen edge slightly.
                        int smallOffset = (int) (finalImageH * 0.02f);
                        if (mirrored) {
                            xScaleMirror = -1;
                        }

                        switch (unicornEdge) {
                            case 0:
                                if (mirrored) {
                                    // Mirrored passes start one image width before zero and move
                                    // forward; unmirrored ones start with the image's left side at
                                    // the far edge and move back.
                                    xTranslate = (int) (-finalImageW + offset);
                                } else {
                                    xTranslate = (int) (canvasWidth - offset);
                                }

                                yTranslate = (int) (canvasHeight - finalImageH + smallOffset);
                                // The pass ends once the figure has crossed the whole span plus
                                // its own width and a 20% margin: a 1920 px canvas with an 800 px
                                // image gives 2880.
                                till = (int) (canvasWidth + finalImageW + finalImageW * 0.2f);
                                yScaleMirror = 1;
                                break;
                            case 1:
                                if (mirrored) {
                                    xTranslate = (int) (-finalImageW + offset);
                                } else {
                                    xTranslate = (int) (canvasWidth - offset);
                                }
                                yTranslate = -smallOffset;
                                till = (int) (canvasWidth + finalImageW + finalImageW * 0.2f);
                                break;
                            case 2:
                                xTranslate = (int) (canvasWidth + smallOffset);
                                if (mirrored) {
                                    yTranslate = (int) (canvasHeight - offset);
                                } else {
                                    yTranslate = (int) (-finalImageW + offset);
                                }

                                if (mirrored) {
                                    xScaleMirror = 1;
                                } else {
                                    xScaleMirror = -1;
                                }
                                till = (int) (canvasHeight + finalImageW + finalImageW * 0.2f);
                                break;
                            case 3:
                                xTranslate = finalImageH - smallOffset;
                                if (mirrored) {
                                    yTranslate = (int) (canvasHeight - offset);
                                } else {
                                    yTranslate = (int) (-finalImageW + offset);
                                }
                                if (mirrored) {
                                    xScaleMirror = 1;
                                } else {
                                    xScaleMirror = -1;
                                }
                                yScaleMirror = 1;
                                till = (int) (canvasHeight + finalImageW + finalImageW * 0.2f);
                                break;
                            default:
                                yScaleMirror = 1;
                                break;
                        }

                        if (xScaleMirror != 1 || yScaleMirror != 1) {
                            matrix.preScale(xScaleMirror, yScaleMirror, bitmapWidth / 2, bitmapHeight / 2);
                        }
                        matrix.postScale(scale, scale);
                        if ((unicornEdge == 2) || (unicornEdge == 3)) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(xTranslate, yTranslate);

                        if (offset > till) {
                            // resetCycle then flips mirrored, so the next walking pass goes back
                            // the other way.
                            resetCycle();
                        }

                    } else {
                        int smallOffset = (int) (finalImageH * 0.02f);

                        if (mirrored) {
                            xScaleMirror = -1;
                        } else {
                            xScaleMirror = 1;
                        }

                        // Same entry and exit rules as landscape: rotated edges 0 and 1 move along
                        // y, and edges 2 and 3 move along x.
                        switch (unicornEdge) {
                            case 0:
                                xTranslate = finalImageH - smallOffset;
                                if (mirrored) {
                                    yTranslate = (int) (-finalImageW + offset);
                                } else {
                                    yTranslate = (int) (canvasHeight - offset);
                                }

                                till = (int) (canvasHeight + finalImageW + finalImageW * 0.2f);
                                yScaleMirror = 1;
                                break;
                            case 1:
                                xTranslate = (int) canvasWidth + smallOffset;
                                if (mirrored) {
                                    yTranslate = (int) (-finalImageW + offset);
                                } else {
                                    yTranslate = (int) (canvasHeight - offset);
                                }

                                till = (int) (canvasHeight + finalImageW + finalImageW * 0.2f);
                                break;
                            case 2:
                                if (mirrored) {
                                    xTranslate = (int) (-finalImageW + offset);
                                } else {
                                    xTranslate = (int) (canvasWidth - offset);
                                }

                                till = (int) (canvasWidth + finalImageW + finalImageW * 0.2f);
                                yTranslate = (int) canvasHeight - finalImageH + smallOffset;
                                yScaleMirror = 1;
                                break;
                            case 3:
                                if (mirrored) {
                                    xTranslate = (int) (-finalImageW + offset);
                                } else {
                                    xTranslate = (int) (canvasWidth - offset);
                                }

                                till = (int) (canvasWidth + finalImageW + finalImageW * 0.2f);
                                yTranslate = -smallOffset;
                                break;
                            default:
                                yScaleMirror = 1;
                                break;
                        }

                        if (xScaleMirror != 1 || yScaleMirror != 1) {
                            matrix.preScale(xScaleMirror, yScaleMirror, bitmapWidth / 2, bitmapHeight / 2);
                        }
                        matrix.postScale(scale, scale);
                        if ((unicornEdge == 0) || (unicornEdge == 1)) {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(xTranslate, yTranslate);

                        if (offset > till) {
                            resetCycle();
                        }
                    }
                } else {
                    DebugLog.log("not found!");
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and waits for the thread to finish its current frame before the sound
        // pool is released; an interruption just ends the wait early.
        drawThread.setRunning(false);

        try {
            drawThread.join();
        } catch (InterruptedException e) {
        }
        drawThread = null;

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        System.gc();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Orientation decides which canvas side counts as shorter for scaling and which edge
        // mapping applies; the rescale happens on the next decoded frame.
        landscape = width > height;
        needsRescale = true;
    }

    public class DrawThread extends Thread {
        /**
         * volatile, so a setRunning(false) from another thread is seen by the loop.
         */
        private volatile boolean running = false;

        public void setRunning(boolean run) {
            /**
             * Changing boolean representing running status
             */
            running = run;
            DebugLog.log("FieldSurfaceView: BugThread.setRunnable() Run in thred is set to " + running);
        }

        @Override
        public void run() {
            Canvas canvas;
            while (running) {
                canvas = null;
                try {
                    // lockCanvas returns null while the surface is not ready; the loop then
                    // retries at once, and the finally block skips the unlock because nothing was
                    // locked.
                    canvas = holder.lockCanvas(null);
                    if (canvas == null) {
                        continue;
                    }
                    synchronized (holder) {
                        draw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        // Posting in finally releases the canvas even if draw throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    public void setStartMode(int startMode, int delaySeconds) {
        // Read only in surfaceCreated, so it must be set before the surface is created to take
        // effect.
        this.startMode = startMode;
        this.delaySeconds = delaySeconds;
    }

    public void setSound(boolean soundEnabled) {
        if (soundEnabled) {
            // From Lollipop on the builder is used, otherwise the older constructor; both allow
            // two simultaneous streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(2)
                        .build();
            } else {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
            }

            // drawWalking may pick any of the six sounds, while drawStanding uses only indexes 0
            // to 3.
            soundIds = new int[6];
            // Loading is asynchronous, so early play calls can fail until the samples are ready.
            soundIds[0] = soundPool.load(context, R.raw.sound1, 1);
            soundIds[1] = soundPool.load(context, R.raw.sound2, 1);
            soundIds[2] = soundPool.load(context, R.raw.sound3, 1);
            soundIds[3] = soundPool.load(context, R.raw.sound4, 1);
            soundIds[4] = soundPool.load(context, R.raw.sound5, 1);
            soundIds[5] = soundPool.load(context, R.raw.sound6, 1);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startTime = System.currentTimeMillis();
        // Start mode 1 delays by 5 s, 2 by 10 s and 3 by the configured seconds; any other value
        // starts at once.
        if (startMode == 1) {
            startTime += 5000;
        } else if (startMode == 2) {
            startTime += 10000;
        } else if (startMode == 3) {
            startTime += delaySeconds * 1000;
        }

        drawThread = new DrawThread();
        drawThread.setRunning(true);
        drawThread.start();
    }

    /**
     * Stops drawing thread
     */
    public void stopDrawingThread() {
        // Only clears the running flag and does not wait; surfaceDestroyed does the join.
        DebugLog.log("FieldSurfaceView: stopDrawingThread() thread == null " + (drawThread == null));
        if (drawThread != null) {
            drawThread.setRunning(false);
        }
    }

    private void resetCycle() {
        offset = 0;
        // Direction flips only after a walk, because the check sees the mode before it toggles; a
        // standing pass keeps the facing it had.
        if (!useStandingMode) {
            mirrored = !mirrored;
        }
        cycleCount = 0;
        cycleStart = System.currentTimeMillis();

        if (unicornMode == 1) {
            useStandingMode = !useStandingMode;
        }
        // Forces the next decoded frame to recompute scale and, when walking, the offsets.
        needsRescale = true;
    }
}
