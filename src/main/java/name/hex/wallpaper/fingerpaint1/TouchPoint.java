/*
 * Base pointer state. updatePoint always stores the newest coordinates and pressure, but it shifts
 * lastX and lastY and calls onMove only when isFar accepts the new position. finish marks the
 * point released and calls onEnd. Subclasses supply start, isFar, onMove and onEnd; the base isFar
 * accepts every move.
 */
package name.hex.wallpaper.fingerpaint1;

import android.view.MotionEvent;

class TouchPoint {

    int x;
    int y;
    int lastX;
    int lastY;
    int action;
    int pointerId;
    int pressure;
    boolean released = false;
    boolean done = false;

    boolean moved;

    public void start() {
    }

    public final void updatePoint(MotionEvent event, int pointerIndex) {
        if (isFar((int) event.getX(pointerIndex), (int) event.getY(pointerIndex))) {
            // lastX and lastY take the old position only on far moves, so isFar measures from the
            // position before the last accepted move.
            lastX = x;
            lastY = y;
            x = (int) event.getX(pointerIndex);
            y = (int) event.getY(pointerIndex);
            moved = true;
            onMove();
        } else {
            x = (int) event.getX(pointerIndex);
            y = (int) event.getY(pointerIndex);
        }

        // Pressure is stored as a percentage and truncated, e.g. 0.57 becomes 57.
        pressure = (int) (event.getPressure(pointerIndex) * 100);
    }

    boolean isFar(int x, int y) {
        return true;
    }

    public void finish() {
        released = true;
        // done is cleared so the owner can still commit the released point before discarding it.
        done = false;
        onEnd();
    }

    void onMove() {
    }

    void onEnd() {
    }
}
