/*
 * Runnable that PaintEngine posts on its Handler; each run calls drawFrame, which may post it
 * again.
 */
package name.hex.wallpaper.fingerpaint1;

final class FrameTask implements Runnable {
    FrameTask(PaintEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        engine.drawFrame();
    }

    final PaintEngine engine;
}
