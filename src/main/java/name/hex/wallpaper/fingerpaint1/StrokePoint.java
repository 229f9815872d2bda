/*
 * TouchPoint that records a finger's track as a Path. It also holds the color, move threshold and
 * move count that PaintEngine uses to choose between a trail and a tap shape.
 */
package name.hex.wallpaper.fingerpaint1;

import android.graphics.Path;

final class StrokePoint
        extends TouchPoint {

    int color;
    public Path path = new Path();
    public int side;

    public int moves;
    public int threshold = 10;

    @Override
    public final void start() {
        super.start();

        // PaintEngine overwrites side right after start(), using its own toggle.
        side = (int) (Math.random() * 2);
        moves = 0;

        path.reset();
        path.moveTo(x, y);
    }

    /**
     * Far when x or y differs from lastX or lastY by at least threshold. With threshold 62, a step
     * of 61 px on both axes is not far.
     */
    @Override
    final boolean isFar(int x, int y) {
        int dx = Math.abs(x - this.lastX);
        int dy = Math.abs(y - this.lastY);

        if (dx >= threshold || dy >= threshold) {

            return true;
        } else return false;
    }

    @Override
    final void onMove() {
        path.lineTo(x, y);
        // Counts only far moves; PaintEngine treats more than three as a drawn trail.
        moves++;
    }

    @Override
    final void onEnd() {
        // Adds the final position even when the last step was not far, so the path ends where the
        // finger lifted.
        path.lineTo(x, y);
    }
}
