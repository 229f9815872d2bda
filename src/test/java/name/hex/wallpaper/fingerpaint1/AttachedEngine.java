/*
 * Test harness that builds the wallpaper's PaintEngine through Robolectric. It fills in by
 * reflection the fields that attaching to a window would set, and swaps in a Surface whose canvas
 * draws into the in-memory screen bitmap and counts posted frames. Tests then drive the engine
 * with multi-touch events built from the list of fingers held down, resize its surface, read its
 * stored drawing, and use shapeAt to classify what a tap left there. The constructor has to run
 * before any other instance call, because it attaches the surface, sizes it and makes the engine
 * visible.
 */
package name.hex.wallpaper.fingerpaint1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sun.misc.Unsafe;

/**
 * Starts FingerPaint's engine as the system would and does the system's part of attaching it to a
 * window, which Robolectric leaves undone: the engine draws into {@link #screen}.
 */
final class AttachedEngine {
    /**
     * Default surface size, and also the size of screen, so the first resize matches the bitmap
     * the surface draws into.
     */
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    final PaintEngine engine;
    final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    /**
     * Counts unlockCanvasAndPost calls, meaning frames the engine posted; tests compare it before
     * and after idling the looper to tell whether the engine is animating.
     */
    int frames;
    /** Fingers down, each {id, x, y}, in the order they went down. */
    private final List<int[]> fingers = new ArrayList<>();

    AttachedEngine(boolean preview) throws Exception {
        engine = (PaintEngine) Robolectric.setupService(FingerPaint.class).onCreateEngine();
        // allocateInstance creates the wrapper without running its constructor, so only mIsPreview
        // is set on it; the engine's isPreview() reads that flag through mIWallpaperEngine.
        Object wrapper = unsafe().allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        // Every lockCanvas returns a fresh Canvas over screen, whatever dirty rect is asked for,
        // so each frame the engine draws lands in that bitmap.
        ReflectionHelpers.setField(engine.getSurfaceHolder(), "mSurface", new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames++;
            }
        });
        // onCreate runs once the holder already has its surface; then the surface is sized and
        // made visible, in the usual create, surface-changed, visible order.
        engine.onCreate(engine.getSurfaceHolder());
        resize(WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
    }

    /**
     * Reads the JVM's single Unsafe instance from its private static theUnsafe field, because the
     * public getter rejects callers that are not on the boot class path.
     */
    private static Unsafe unsafe() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (Unsafe) field.get(null);
    }

    /**
     * The same "settings" file the settings screen writes, so tests can set options before an
     * engine is built or change them while it runs.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * screen stays WIDTH by HEIGHT, so after a resize only the engine's own drawing follows the
     * new size.
     */
    void resize(int width, int height) {
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
    }

    /** The engine's stored drawing. */
    Bitmap drawing() {
        return ReflectionHelpers.getField(engine, "canvasBitmap");
    }

    /**
     * The new finger goes at the end of the list, so its pointer index is the last one. The first
     * finger down sends ACTION_DOWN and later ones send ACTION_POINTER_DOWN; for example, with
     * fingers 0 and 1 down, down(2, ...) sends POINTER_DOWN for index 2 carrying all three
     * pointers.
     */
    void down(int id, int x, int y) {
        fingers.add(new int[] {id, x, y});
        int index = fingers.size() - 1;
        send(index == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, index);
    }

    /**
     * Updates every entry with this id and sends one ACTION_MOVE carrying every finger's position;
     * an id that is not down still sends a move with nothing changed.
     */
    void move(int id, int x, int y) {
        for (int[] finger : fingers) {
            if (finger[0] == id) {
                finger[1] = x;
                finger[2] = y;
            }
        }
        send(MotionEvent.ACTION_MOVE, 0);
    }

    /**
     * The UP event is sent before the finger is removed, so it still carries that pointer at its
     * index; the last finger gives ACTION_UP. An id that is not down sends nothing.
     */
    void up(int id) {
        for (int index = 0; index < fingers.size(); index++) {
            if (fingers.get(index)[0] == id) {
                send(fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, index);
                fingers.remove(index);
                return;
            }
        }
    }

    void tap(int x, int y) {
        down(0, x, y);
        up(0);
    }

    /** Down at (x, y), then the given number of moves of (dx, dy) each, then up. */
    void drag(int x, int y, int dx, int dy, int moves) {
        down(0, x, y);
        // Example: drag(40, 100, 40, 0, 10) moves through x = 80, 120, up to 440 on y = 100.
        for (int i = 1; i <= moves; i++) {
            move(0, x + dx * i, y + dy * i);
        }
        up(0);
    }

    /**
     * Builds one event holding every finger currently down, in list order, so pointer indices
     * match list positions; down and event times are both 0, and pressure and size are 1.
     */
    private void send(int action, int index) {
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = fingers.get(i)[0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers.get(i)[1];
            coords[i].y = fingers.get(i)[2];
            coords[i].pressure = 1;
        }
        // The pointer index is packed into the action's upper bits; for example, POINTER_DOWN (5)
        // for index 1 becomes 0x105.
        MotionEvent event = MotionEvent.obtain(0, 0,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        engine.onTouchEvent(event);
        // The engine has to be done with the event when onTouchEvent returns, since recycle hands
        // the event back for reuse.
        event.recycle();
    }

    /**
     * Which shape a tap at (x, y) left in the drawing: 0 none, 1 blob (a filled disc), 2 fractal
     * (its main branch straight down), 3 rings (six outer rings, nothing beyond them), 4 anything
     * else, as the spiral, which reaches further than the rings.
     */
    static int shapeAt(Bitmap drawing, int x, int y) {
        // Scans the 129 by 129 square around (x, y), so (x, y) must be at least 64 pixels from
        // every edge or getPixel throws. Cases are tested in order: nothing painted, a fully
        // painted disc of radius 20, a painted column 5 to 28 below, then ring probes.
        boolean painted = false;
        boolean filled = true;
        boolean withinRings = true;
        for (int dx = -64; dx <= 64; dx++) {
            for (int dy = -64; dy <= 64; dy++) {
                boolean pixel = Color.alpha(drawing.getPixel(x + dx, y + dy)) != 0;
                int distance2 = dx * dx + dy * dy;
                painted |= pixel;
                // filled stays true only if every pixel at distance 20 or less is painted; pixels
                // further out never clear it.
                filled &= pixel || distance2 > 20 * 20;
                // Any painted pixel beyond radius 39 rules out rings; for example, (40, 0) gives
                // distance2 1600 > 1521.
                withinRings &= !pixel || distance2 <= 39 * 39;
            }
        }
        if (!painted) {
            return 0;
        }
        if (filled) {
            return 1;
        }
        boolean branchDown = true;
        for (int dy = 5; dy <= 28; dy++) {
            branchDown &= Color.alpha(drawing.getPixel(x, y + dy)) != 0;
        }
        if (branchDown) {
            return 2;
        }
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI / 3 * i;
            // Angle 0 probes straight below, at (x, y + 36), then every 60 degrees; the int casts
            // truncate, so 60 degrees probes (x + 31, y + 18).
            withinRings &= paintedNear(drawing, x + (int) (Math.sin(angle) * 36), y + (int) (Math.cos(angle) * 36));
        }
        return withinRings ? 3 : 4;
    }

    /**
     * True if any pixel in the 5 by 5 square centred on (x, y) has nonzero alpha, which absorbs a
     * pixel or two of offset in where a ring is drawn.
     */
    private static boolean paintedNear(Bitmap drawing, int x, int y) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (Color.alpha(drawing.getPixel(x + dx, y + dy)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
