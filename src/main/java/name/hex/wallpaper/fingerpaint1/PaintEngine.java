/*
 * Finger-painting live wallpaper engine. Touch events become StrokePoint entries in touchPoints.
 * drawFrame commits released strokes as trails or tap shapes into the persistent canvasBitmap,
 * then clears the screen and copies that bitmap onto it. Line width, erase rule, background color
 * and tap shape come from the "settings" preferences and are reread on every change.
 * onSurfaceChanged sets scale and allocates canvasBitmap, which drawFrame draws into whenever it
 * gets a canvas. Redraws are rescheduled through handler while visible: every 60 s normally, or
 * every 33 ms while the preview hint animates.
 */
package name.hex.wallpaper.fingerpaint1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class PaintEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel whichever redraw is pending before a new
     * one is posted.
     */
    private final Runnable drawTask = new FrameTask(this);
    final FingerPaint owner;
    /**
     * Shared across frames: drawFrame and drawTrail overwrite its width and color before each use.
     */
    private final Paint strokePaint = new Paint();
    private boolean visible;
    /**
     * Live strokes are keyed by pointer id. On release a stroke moves to a random key of 1000 or
     * more, so the id can be reused; it stays there until drawFrame commits it and removeFinished
     * drops it.
     */
    private HashMap<Integer, StrokePoint> touchPoints = new HashMap<>();
    int backgroundColor = 0xff000000;

    /**
     * 20 and 21 erase when two unreleased fingers are down, 30 and 31 when three are. 20 and 30
     * clear the whole bitmap; 21 and 31 erase disks under the fingers. Any other value never
     * erases.
     */
    int eraseMethod;
    /**
     * 1 blob, 2 fractal, 3 rings, 4 spiral; any other value draws nothing for a tap.
     */
    int pointType;
    /**
     * Flips between 0 and 1 on every finger down and is copied to the new stroke's side.
     */
    int toggle;
    float lineWidth;
    int[] palette;

    /**
     * Set to 1 in onCreate and to 3 while the disk eraser runs. The first non-erasing frame
     * afterwards sets it back to 1 and discards all strokes.
     */
    int state;
    long startTime;
    boolean showHint;

    private Bitmap previewBitmap;
    private Bitmap canvasBitmap;
    /**
     * densityDpi * 0.39; for example 320 dpi gives 124.8. scaled() multiplies every drawing size
     * by it.
     */
    double scale;
    private SharedPreferences prefs;

    PaintEngine(FingerPaint fingerPaint) {
        fingerPaint.super();
        owner = fingerPaint;

        // Registers first, then calls the listener with a null key, so all settings are loaded
        // before the first frame.
        prefs = fingerPaint.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(prefs, null);

        strokePaint.setColor(0xFF00FF00);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Linear map of x from [x0, x1] onto [y0, y1]. For example, (0.8, 1, 255, 0, 0.9) gives 127.5.
     */
    private static double interpolate(double x0, double x1,
                                     double y0, double y1,
                                     double x) {
        return (y1 - y0) * ((x - x0) / (x1 - x0)) + y0;
    }

    /**
     * Multiplies by both scale and lineWidth and truncates toward zero. Example: scale 124.8,
     * lineWidth 1, pix 0.5 gives 62.
     */
    private int scaled(double pix) {
        return (int) (scale * pix * lineWidth);
    }

    @Override
    public final void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);

        // Start point of the hint animation phase in drawFrame.
        startTime = SystemClock.elapsedRealtime();
        if (isPreview()) {
            showHint = true;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Loaded only in preview, and drawFrame reads it only when isPreview() and showHint
            // are both true.
            previewBitmap = BitmapFactory.decodeResource(owner.getApplicationContext().getResources(), R.drawable.finger_for_preview, options);
        }

        // Touch delivery is switched on here; onTouchEvent also depends on palette having been set
        // by the service.
        state = 1;
        setTouchEventsEnabled(true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancels any pending FrameTask, so drawFrame does not run after the engine is destroyed.
        handler.removeCallbacks(drawTask);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onOffsetsChanged(float xOffset, float yOffset,
                                       float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    /**
     * Draws a disc of radius scaled(0.5), then tries 15 evenly spaced satellite dots. A dot is
     * drawn only when its random offset exceeds 0.3, at distance offset * scaled(0.8) with a
     * radius below scaled(0.2). The alpha of 223 replaces the palette color's own alpha.
     */
    private void drawBlob(Canvas canvas, int x, int y, int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAlpha(223);

        canvas.drawCircle(x, y,
                scaled(0.5), p);

        int sides = 15;
        for (int i = 0; i < sides; i++) {
            double angle = (Math.PI * 2 / sides) * i;
            double offset = Math.random();
            if (offset > 0.3) {
                double r = offset * (scaled(0.8));
                canvas.drawCircle(
                        (int) (Math.sin(angle) * r) + x,
                        (int) (Math.cos(angle) * r) + y,
                        (int) (Math.random() * scaled(0.2)), p);
            }
        }
    }

    /**
     * Draws a line of length size, with angle 0 pointing toward +y. While iter is at least 0 it
     * spawns two half-size branches from the midpoint, at angle - 45° and at the same angle, and
     * loops for a third at angle + 45°. Lines drawn: f(-1) = 1 and f(i) = 1 + 3·f(i-1), so depth 0
     * gives 4 and depth 2 gives 40.
     */
    private void drawBranch(Canvas canvas, int x, int y, Paint paint, double size,
                            double angle, int iter) {
        while (true) {
            canvas.drawLine(x, y,
                    x + (int) (Math.sin(angle) * size),
                    y + (int) (Math.cos(angle) * size),
                    paint);

            int nx = x + (int) (Math.sin(angle) * (size / 2.0));
            int ny = y + (int) (Math.cos(angle) * (size / 2.0));
            if (iter < 0) break;

            drawBranch(canvas, nx, ny, paint, size * 0.5, angle - Math.PI / 4, iter - 1);
            drawBranch(canvas, nx, ny, paint, size * 0.5, angle, iter - 1);

            x = nx;
            y = ny;
            size = size * 0.5;
            angle = angle + Math.PI / 4.0;
            iter = iter - 1;
        }
    }

    private static void drawTrail(StrokePoint stroke, Canvas canvas, Paint strokePaint) {
        // Keeps the stroke's RGB and forces alpha to 0x22 (34 of 255), so overlapping trails
        // darken where they cross.
        strokePaint.setColor((stroke.color & 0xFFFFFF) | 0x22000000);
        canvas.drawPath(stroke.path, strokePaint);
    }

    /**
     * Removes through the iterator, which is the only way to delete entries while walking a
     * HashMap without ConcurrentModificationException.
     */
    private void removeFinished() {
        Iterator<Map.Entry<Integer, StrokePoint>> iter = touchPoints.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, StrokePoint> entry = iter.next();
            StrokePoint stroke = entry.getValue();

            if (stroke.done) {
                stroke.path.reset();
                stroke.path = null;
                iter.remove();
            }
        }
    }

    /**
     * Draws six circles of radius scaled(0.3), centered at that same distance around (x, y) 60°
     * apart, plus one on the center. The stroke width of scaled(0.03) is 3 px at scale 124.8 and
     * lineWidth 1.
     */
    private void drawRings(Canvas canvas, int x, int y, int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setAlpha(255);
        p.setStrokeWidth(scaled(0.03));

        int sides = 6;
        double r = scaled(0.3);
        for (int i = 0; i < sides; i++) {
            double angle = (Math.PI * 2 / sides) * i;
            canvas.drawCircle(
                    (int) (Math.sin(angle) * r) + x,
                    (int) (Math.cos(angle) * r) + y,
                    (int) r, p);
        }
        canvas.drawCircle(x, y, (int) r, p);
    }


    /**
     * Counts fingers still down, meaning neither released nor done. Only the erase rule in
     * drawFrame uses it.
     */
    private int countActive() {
        int n = 0;
        for (StrokePoint stroke : touchPoints.values()) {
            if (!stroke.released) {
                if (!stroke.done) {
                    n++;
                }
            }
        }
        return n;
    }


    /**
     * Traces r = sin(kθ)·cos(kθ)·r0 over 360 steps of 6° each, covering three full turns. k =
     * kx/ky with kx and ky each from 1 to 6. The sentinel ox = -10000 skips the line for the first
     * step.
     */
    private void drawSpiral(Canvas canvas, int cx, int cy, int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setAlpha(255);
        p.setStrokeWidth(scaled(0.03));

        double r0 = scaled(1.5);
        double kx = (Math.round(Math.random() * 5) + 1);
        double ky = (Math.round(Math.random() * 5) + 1);
        double k = kx / ky;

        float ox = -10000;
        float oy = 0;

        for (int i = 0; i < 360; i++) {
            int angle = i - 180;
            double rad = angle * (2 * 3 * Math.PI) / 180;
            double r = Math.sin(k * rad) * Math.cos(k * rad);

            double x = Math.cos(rad) * r * r0;
            double y = Math.sin(rad) * r * r0;

            if (ox != -10000) {
                canvas.drawLine(ox, oy, (float) (cx + x), (float) (cy + y), p);
            }

            ox = cx + (int) x;
            oy = cy + (int) y;
        }
    }


    final void drawFrame() {
        // Reschedule the next redraw
        int frameTimeMS = 1000 * 60;
        Canvas canvas = null;
        SurfaceHolder surfaceHolder = getSurfaceHolder();
        if (surfaceHolder == null) {
            return;
        }

        // Holds the holder's lock from lockCanvas to unlockCanvasAndPost, so drawing from touch
        // callbacks and from FrameTask cannot interleave.
        synchronized (surfaceHolder) {
            try {
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    // bcanvas writes into the persistent canvasBitmap; canvas is only the current
                    // screen frame.
                    Canvas bcanvas = new Canvas(canvasBitmap);
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setStyle(Paint.Style.FILL);

                    strokePaint.setAntiAlias(true);
                    strokePaint.setDither(true);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeJoin(Paint.Join.ROUND);
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    // Trail width is scaled(0.6), about 74 px at scale 124.8 and lineWidth 1.
                    strokePaint.setStrokeWidth(scaled(0.6));

                    boolean erase = false;

                    switch (eraseMethod) {
                        case 20:
                            if (countActive() >= 2) {
                                erase = true;
                            }
                            break;
                        case 21:
                            if (countActive() >= 2) {
                                erase = true;
                            }
                            break;
                        case 30:
                            if (countActive() >= 3) {
                                erase = true;
                            }
                            break;
                        case 31:
                            if (countActive() >= 3) {
                                erase = true;
                            }
                            break;
                    }

                    if (erase) {
                        if (eraseMethod == 20 || eraseMethod == 30) {

                            Paint stp = new Paint();
                            stp.setColor(backgroundColor);
                            stp.setStyle(Paint.Style.FILL_AND_STROKE);

                            // Clears the whole bitmap with the background color. It then marks
                            // every stroke done, so no stroke in progress is committed after the
                            // wipe.
                            bcanvas.drawRect(canvas.getClipBounds(), stp);

                            for (StrokePoint sp : touchPoints.values()) {
                                sp.done = true;
                            }
                            removeFinished();

                        } else {
                            // Remembers that disk erasing happened, so that lifting the erasing
                            // fingers later does not leave trails.
                            state = 3;

                            p.setColor(backgroundColor);
                            for (StrokePoint sp : touchPoints.values()) {

                                // A disk of radius scaled(2) goes on both screen and bitmap. The
                                // screen is not cleared in this branch, so disks build up over the
                                // last shown frame.
                                canvas.drawCircle(sp.x, sp.y,
                                        scaled(2), p);
                                bcanvas.drawCircle(sp.x, sp.y,
                                        scaled(2), p);
                            }
                        }
                    } else {
                        // First frame after disk erasing: every stroke, including those just
                        // released by the erasing fingers, is discarded uncommitted.
                        if (state == 3) {
                            state = 1;

                            for (StrokePoint sp : touchPoints.values()) {
                                sp.done = true;
                            }

                            removeFinished();
                        } else {
                            for (StrokePoint stroke : touchPoints.values()) {
                                // Commits each released stroke once: as a trail if it moved more
                                // than three times, otherwise as the shape chosen by pointType.
                                // Setting done lets removeFinished drop it.
                                if (stroke.released && !stroke.done) {

                                    // moves counts only steps that passed StrokePoint.isFar, so a
                                    // tap that jitters within threshold still becomes a shape.
                                    if (stroke.moved && stroke.moves > 3) {
                                        showHint = false;
                                        drawTrail(stroke, bcanvas, strokePaint);
                                    } else {
                                        switch (pointType) {
                                            case 1:
                                                drawBlob(bcanvas, stroke.x, stroke.y, stroke.color);
                                                break;
                                            case 2:
                                                drawFractal(bcanvas, stroke.x, stroke.y, stroke.color);
                                                break;
                                            case 3:
                                                drawRings(bcanvas, stroke.x, stroke.y, stroke.color);
                                                break;
                                            case 4:
                                                drawSpiral(bcanvas, stroke.x, stroke.y, stroke.color);
                                                break;
                                        }
                                    }
                                    stroke.done = true;
                                }
                            }


                            Paint stp = new Paint();
                            stp.setColor(backgroundColor);

                            stp.setStyle(Paint.Style.FILL_AND_STROKE);
                            // Clears the screen frame to the background color before copying the
                            // committed bitmap over it.
                            canvas.drawRect(canvas.getClipBounds(), stp);

                            // Opaque white gives the paint full alpha, so the bitmap is copied
                            // without fading.
                            strokePaint.setColor(Color.WHITE);
                            canvas.drawBitmap(canvasBitmap, 0, 0, strokePaint);

                            for (StrokePoint sp : touchPoints.values()) {
                                if (!sp.released) {
                                    // Trails of fingers still down are painted into canvasBitmap,
                                    // not the screen, and they reach the screen on the next
                                    // frame's copy.
                                    drawTrail(sp, bcanvas, strokePaint);
                                }
                            }
                        }

                        // Animate the finger hint in preview mode
                        if (isPreview() && showHint) {
                            long stepMillis = 30;
                            double elapsed = SystemClock.elapsedRealtime() - startTime;
                            // phase cycles from 0 to 1 every 3 s (30 ms per step, 100 steps).
                            // Example: elapsed = 4500 gives 150 % 100 / 100 = 0.5.
                            double phase = (elapsed / stepMillis) % 100 / 100;
                            Paint paint = new Paint();

                            // fade in and fade out
                            if (phase > 0.8) {
                                // Fades out over the last fifth of the cycle; phase 0.9 gives
                                // alpha 127.
                                paint.setAlpha((int) interpolate(0.8, 1, 255, 0, phase));
                            } else if (phase < 0.1) {
                                // Fades in over the first tenth; phase 0.05 gives alpha 127.
                                paint.setAlpha((int) interpolate(0, 0.1, 0, 255, phase));
                            } else {
                                paint.setAlpha(255);
                            }

                            int x = scaled(1);
                            // The finger slides down from scaled(2) by up to scaled(4) as phase
                            // goes from 0 to 1.
                            int y = scaled(2) + (int) (scaled(4) * phase);
                            Rect sourceRect = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
                            Rect dstRect = new Rect(x, y, scaled(2.5) + x, scaled(2.5) + y);
                            canvas.drawBitmap(previewBitmap, sourceRect, dstRect, paint);
                            // About 30 frames a second while the hint shows. The hint stops once a
                            // trail is committed and showHint is cleared.
                            frameTimeMS = 1000 / 30;
                        }
                    }
                }
            } finally {
                if (canvas != null) {
                    // Posts the frame even if drawing threw, so the surface is never left locked.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        // Removing before posting keeps at most one redraw pending. When the engine is not
        // visible, nothing is posted and the loop stops until onVisibilityChanged.
        handler.removeCallbacks(drawTask);
        if (visible && frameTimeMS != 0) {
            handler.postDelayed(drawTask, frameTimeMS);
        }
    }

    /**
     * Draws six main branches 60° apart with length r = pr * scaled(1), where pr is uniform in
     * [0.5, 1). It then draws six shorter depth-0 branches of 0.6r or 0.3r, rotated 30° half the
     * time. Stroke width is 1 px or 3 px depending on scale, not on lineWidth.
     */
    private void drawFractal(Canvas canvas, int x, int y, int color) {
        int centerX = x;
        int centerY = y;
        int mainDepth = Math.random() > 0.5 ? 1 : 2;
        Paint paint = new Paint();
        paint.setAntiAlias(false);

        if (scale < 40) {
            paint.setStrokeWidth(1);
        } else {
            paint.setStrokeWidth(3);
        }
        paint.setColor(color);


        double pr = (Math.random() / 2) + 0.5;

        // pr below 0.6 (a 20% chance) forces the main branches to depth 0, so small stars stay
        // simple.
        if (pr < 0.6) {
            mainDepth = 0;
        }


        double r = pr * scaled(1);

        double angle = 0;

        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 0, mainDepth);
        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 1, mainDepth);
        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 2, mainDepth);
        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 3, mainDepth);
        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 4, mainDepth);
        drawBranch(canvas, centerX, centerY, paint, 1 * r,
                angle + (Math.PI / 3) * 5, mainDepth);

        double factor = 1;

        if (Math.random() > 0.5) {
            factor = 0.6;
        } else {
            factor = 0.3;
        }

        int sideDepth = 0;

        if (Math.random() > 0.5) {
            angle = Math.PI / 6;
        }

        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 0, sideDepth);
        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 1, sideDepth);
        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 2, sideDepth);
        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 3, sideDepth);
        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 4, sideDepth);
        drawBranch(canvas, centerX, centerY, paint, factor * r,
                angle + (Math.PI / 3) * 5, sideDepth);
    }

    /**
     * Rereads every setting on any key change, including its own write of ad_last_show_time. A
     * stored value that is not numeric makes parseFloat or parseInt throw out of this listener.
     */
    @Override
    public final void onSharedPreferenceChanged(
            SharedPreferences settings, String key) {
        if (settings != null) {
            lineWidth = Float.parseFloat(settings.getString("line_thickness", "1"));
            eraseMethod = Integer.parseInt(settings.getString("erase_method", "21"));

            backgroundColor = settings.getInt("color_background", 0xff000000);
            pointType = Integer.parseInt(settings.getString("point_type", "2"));

            // update ad show time
            boolean hasAd = false;
            try {
                // Exceptions from the check count as false.
                hasAd = owner.interstitialAd != null && owner.interstitialAd.a();
            } catch (Exception ex) {
            }

            boolean isPreviewMode = false;
            try {
                // Exceptions here are treated as not being in preview.
                isPreviewMode = isPreview();
            } catch (NullPointerException ex) {
            }

            // Runs only when interstitialAd is non-null, its a() returns true, and the engine is a
            // preview.
            if (hasAd && isPreviewMode) {
                Calendar now = Calendar.getInstance();
                Calendar old = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                try {
                    old.setTime(format.parse(settings.getString("ad_last_show_time", "19830316T080000")));
                    // A stored time in the future, or one that fails to parse, is replaced by a
                    // fixed past time, so the 15 s check below passes.
                    if (old.after(now)) {
                        old.set(2012, 1, 1);
                    }
                } catch (ParseException pe) {
                    old.set(2012, 1, 1);
                }

                old.add(Calendar.SECOND, 15);

                // Example: stored time 12:00:00 and now 12:00:20 give old = 12:00:15; now is
                // later, so b() is called and 12:00:20 is stored. When the listener reruns for
                // that write, less than 15 s have passed and it stops.
                if (now.after(old)) {
                    owner.interstitialAd.b();

                    try {
                        SharedPreferences.Editor editor = settings.edit();
                        if (editor != null) {
                            editor.putString("ad_last_show_time", format.format(now.getTime()));

                            editor.commit();
                        }

                    } catch (NullPointerException ex) {
                    }
                }
            }
        }
    }

    @Override
    public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);

        DisplayMetrics dm = owner.getResources().getDisplayMetrics();
        // Recomputed on every surface change, so scaled sizes follow the display density.
        scale = dm.densityDpi * 0.39;

        try {
            if (canvasBitmap == null) {
                canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                // Resizes the existing drawing without filtering, so strokes survive a change in
                // surface size but are stretched.
                canvasBitmap = Bitmap.createScaledBitmap(canvasBitmap, width, height, false);
            }
        } catch (OutOfMemoryError ex) {
            // Fallback only when no bitmap existed: RGB_565 uses 2 bytes per pixel instead of 4.
            // If a resize fails, the old bitmap is kept at its old size; if both allocations fail,
            // canvasBitmap stays null.
            if (canvasBitmap == null) {
                try {
                    canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError ex2) {
                    canvasBitmap = null;
                }
            }
        }

        // Repaints at once with the new scale and bitmap.
        drawFrame();
    }

    @Override
    public final void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
    }

    @Override
    public final void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        // With visible false, drawFrame will not post another FrameTask.
        visible = false;
        handler.removeCallbacks(drawTask);
    }

    @Override
    public final void onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        StrokePoint stroke = touchPoints.get(pointerId);

        int eventActionKey = action;

        // Second and later fingers are handled like the first; cancel is treated like a lift, so
        // the stroke is still committed.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            eventActionKey = MotionEvent.ACTION_DOWN;
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            eventActionKey = MotionEvent.ACTION_UP;
        }

        switch (eventActionKey) {
            case MotionEvent.ACTION_DOWN:


                // Replaces any entry left under this pointer id.
                stroke = new StrokePoint();
                stroke.pointerId = pointerId;
                stroke.action = eventActionKey;
                stroke.updatePoint(event, pointerIndex);
                touchPoints.put(pointerId, stroke);
                // Runs after updatePoint, so the path starts at the touch position. The random
                // side start() sets is then overwritten from toggle.
                stroke.start();

                if (toggle == 1) {
                    toggle = 0;
                } else {
                    toggle = 1;
                }

                stroke.side = toggle;

                // A move must change x or y by scaled(0.5) to count, e.g. 62 px at scale 124.8 and
                // lineWidth 1.
                stroke.threshold = scaled(0.5);

                // Math.random() is below 1, so ci always lies in 0 to palette.length - 1.
                int ci = (int) (Math.random() * palette.length);
                stroke.color = palette[ci];

                break;

            case MotionEvent.ACTION_MOVE:
                int count = event.getPointerCount();
                // One MOVE event carries every pointer, so each finger with a stroke is updated
                // here.
                for (int i = 0; i < count; i++) {
                    pointerId = event.getPointerId(i);
                    stroke = touchPoints.get(pointerId);
                    if (stroke != null) {
                        stroke.action = eventActionKey;
                        stroke.updatePoint(event, i);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (stroke != null) {
                    stroke.action = eventActionKey;
                    stroke.updatePoint(event, pointerIndex);

                    // Move the finished stroke to a random key so the pointer id can be reused
                    int oldKey = stroke.pointerId;
                    // New key in 1000 to 1000999. Only one collision check is made, which bumps
                    // the key by one.
                    int newKey = ((int) (Math.random() * 1000000)) + 1000;

                    if (touchPoints.get(newKey) != null) {
                        newKey = newKey + 1;
                    }

                    touchPoints.put(newKey, stroke);
                    touchPoints.remove(oldKey);

                    // finish() marks it released with done cleared, which keeps the stroke until
                    // drawFrame commits it.
                    stroke.finish();
                }
                break;
        }
        // drawFrame commits released strokes and marks them done; removeFinished then drops them
        // from touchPoints.
        drawFrame();
        removeFinished();
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        if (visible) {
            // Drawing restarts the redraw loop, since drawFrame reposts while visible.
            drawFrame();
        } else {
            handler.removeCallbacks(drawTask);
        }
    }
}
