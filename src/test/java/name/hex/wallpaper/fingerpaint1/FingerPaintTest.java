/*
 * Robolectric tests that drive an attached PaintEngine through AttachedEngine and check its stored
 * drawing and its on-screen frames. They cover strokes in palette colours, the shape each
 * point_type value draws on a tap, two- and three-finger wipe and erase gestures chosen by
 * erase_method, the preview hint animation and when it stops, and rescaling on a new surface size.
 * Settings are committed to the shared "settings" file before an engine is built, so the engine
 * starts with them.
 */
package name.hex.wallpaper.fingerpaint1;

import static name.hex.wallpaper.fingerpaint1.AttachedEngine.settings;
import static name.hex.wallpaper.fingerpaint1.AttachedEngine.shapeAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerPaintTest {
    /**
     * Committed as color_background; cleared pixels must equal it exactly, alpha included.
     */
    private static final int BACKGROUND = 0xff000044;

    /** Whether the pixel holds, within rounding, the colour of one of the palette's strokes. */
    private static boolean fromPalette(int pixel, int[] palette) {
        // Allows a difference of up to 8 per channel, so blended stroke edges still match; a fully
        // transparent pixel never matches.
        for (int colour : palette) {
            if (Color.alpha(pixel) != 0
                    && Math.abs(Color.red(pixel) - Color.red(colour)) <= 8
                    && Math.abs(Color.green(pixel) - Color.green(colour)) <= 8
                    && Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the paused main looper by the given time and runs anything posted that falls due,
     * such as animation frames.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An engine with the given erase method and a trail along y = 100, from x = 40 to 440. */
    private static AttachedEngine paintedEngine(String eraseMethod) throws Exception {
        settings().edit().putString("erase_method", eraseMethod).putInt("color_background", BACKGROUND).commit();
        AttachedEngine wallpaper = new AttachedEngine(false);
        // Ten moves of 40 from x = 40 end at x = 440; the check at x = 240 confirms the trail is
        // in the drawing before the gesture under test.
        wallpaper.drag(40, 100, 40, 0, 10);
        assertTrue(fromPalette(wallpaper.drawing().getPixel(240, 100), wallpaper.engine.palette));
        return wallpaper;
    }

    @Test
    public void dragPaintsAStrokeInAPaletteColour() throws Exception {
        AttachedEngine wallpaper = new AttachedEngine(false);
        // Five moves of 40 from x = 100 reach x = 300, so x = 200 lies inside the stroke.
        wallpaper.drag(100, 400, 40, 0, 5);
        assertTrue(fromPalette(wallpaper.drawing().getPixel(200, 400), wallpaper.engine.palette));
    }

    @Test
    public void everyTapDrawsTheShapeThatPointTypeNames() throws Exception {
        // point_type values 0 to 4 must give exactly shapeAt's codes 0 to 4; each value gets a new
        // engine, built after the value is committed.
        for (int pointType = 0; pointType <= 4; pointType++) {
            settings().edit().putString("point_type", String.valueOf(pointType)).commit();
            AttachedEngine wallpaper = new AttachedEngine(false);
            // Both taps are far enough from every edge for shapeAt's 64-pixel scan, and their scan
            // squares do not overlap, so each tap must draw the same shape on its own.
            wallpaper.tap(240, 250);
            wallpaper.tap(240, 550);
            assertEquals(pointType, shapeAt(wallpaper.drawing(), 240, 250));
            assertEquals(pointType, shapeAt(wallpaper.drawing(), 240, 550));
        }
    }

    @Test
    public void wipeGestureClearsTheDrawingToTheBackground() throws Exception {
        // erase_method is the finger count followed by "0", which gives "20" and then "30".
        for (int fingers = 2; fingers <= 3; fingers++) {
            AttachedEngine wallpaper = paintedEngine(fingers + "0");
            // All but one finger go down first and the trail must still be there; only the finger
            // that completes the count clears the drawing.
            for (int finger = 1; finger < fingers; finger++) {
                wallpaper.down(finger, 240, 300 + 100 * finger);
            }
            assertTrue(fromPalette(wallpaper.drawing().getPixel(240, 100), wallpaper.engine.palette));
            wallpaper.down(0, 240, 300);
            Bitmap drawing = wallpaper.drawing();
            // After the wipe, every pixel of the stored drawing must equal BACKGROUND exactly.
            int[] pixels = new int[drawing.getWidth() * drawing.getHeight()];
            drawing.getPixels(pixels, 0, drawing.getWidth(), 0, 0, drawing.getWidth(), drawing.getHeight());
            for (int pixel : pixels) {
                assertEquals(BACKGROUND, pixel);
            }
        }
    }

    @Test
    public void eraseGestureClearsUnderTheFingersAndDropsItsStrokes() throws Exception {
        for (int fingers = 2; fingers <= 3; fingers++) {
            AttachedEngine wallpaper = paintedEngine(fingers + "1");
            // Finger 0 rests on the trail at (240, 100), and any extra fingers go well below it.
            wallpaper.down(0, 240, 100);
            for (int finger = 1; finger < fingers - 1; finger++) {
                wallpaper.down(finger, 240, 400 + 100 * finger);
            }
            assertTrue(fromPalette(wallpaper.drawing().getPixel(240, 100), wallpaper.engine.palette));
            // The last finger triggers the erase: the trail under finger 0 turns to background,
            // while x = 60, away from every finger, keeps its colour.
            wallpaper.down(fingers - 1, 240, 700);
            assertEquals(BACKGROUND, wallpaper.drawing().getPixel(240, 100));
            assertTrue(fromPalette(wallpaper.drawing().getPixel(60, 100), wallpaper.engine.palette));
            // Fingers lift in reverse order; afterwards the erased spot and the point 10 below it
            // are still background, so the erase fingers leave no stroke of their own.
            for (int finger = fingers - 1; finger >= 0; finger--) {
                wallpaper.up(finger);
            }
            assertEquals(BACKGROUND, wallpaper.drawing().getPixel(240, 100));
            assertEquals(BACKGROUND, wallpaper.drawing().getPixel(240, 110));
        }
    }

    @Test
    public void previewAnimatesTheHintUntilATrailIsCommitted() throws Exception {
        AttachedEngine wallpaper = new AttachedEngine(true);
        int frames = wallpaper.frames;
        idle(990);
        // 990 ms of looper time must give exactly 30 frames, one every 33 ms, with the hint
        // showing as strong red at (140, 285).
        assertEquals(frames + 30, wallpaper.frames);
        assertTrue(Color.red(wallpaper.screen.getPixel(140, 285)) > 0xc0);

        // While hidden, the engine must post no frames at all.
        wallpaper.engine.onVisibilityChanged(false);
        frames = wallpaper.frames;
        idle(330);
        assertEquals(frames, wallpaper.frames);

        wallpaper.engine.onVisibilityChanged(true);
        // A committed drag removes the hint: that pixel turns black and no further frames are
        // posted while idle.
        wallpaper.drag(40, 700, 40, 0, 5);
        assertEquals(Color.BLACK, wallpaper.screen.getPixel(140, 285));
        frames = wallpaper.frames;
        idle(330);
        assertEquals(frames, wallpaper.frames);
    }

    @Test
    public void newSurfaceSizeKeepsTheDrawingScaled() throws Exception {
        // Doubling both sides must scale the drawing: source pixel 60 covers x = 120 and 121 after
        // scaling, so (121, 201) lies inside the scaled copy of (60, 100).
        AttachedEngine wallpaper = new AttachedEngine(false);
        wallpaper.drag(40, 100, 40, 0, 10);
        int trail = wallpaper.drawing().getPixel(60, 100);
        wallpaper.resize(960, 1600);
        assertEquals(960, wallpaper.drawing().getWidth());
        assertEquals(1600, wallpaper.drawing().getHeight());
        assertEquals(trail, wallpaper.drawing().getPixel(121, 201));
    }
}
