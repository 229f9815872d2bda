/*
 * Live wallpaper service that builds a new PaintEngine on each onCreateEngine call and gives it
 * the ten-color palette it picks stroke colors from. It also keeps an e instance in the public
 * interstitialAd field, which the engine reads whenever its settings change.
 */
package name.hex.wallpaper.fingerpaint1;

import android.service.wallpaper.WallpaperService;

import com.google.android.gms.ads.b;
import com.google.android.gms.ads.c;
import com.google.android.gms.ads.e;

public class FingerPaint extends WallpaperService {

	private PaintEngine engine;
	public e interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        // Should only be one engine at a time.
        if (engine != null) {
            engine = null;
        }

        engine = new PaintEngine(this);

        // PaintEngine picks palette[random * palette.length] on every new touch, so the array must
        // be set before any touch reaches the engine. Every entry has alpha 0xff.
        engine.palette = new int[10];
        engine.palette[0] = 0xff888888;
        engine.palette[1] = 0xff880000;
        engine.palette[2] = 0xff885500;
        engine.palette[3] = 0xff888800;
        engine.palette[4] = 0xff008800;
        engine.palette[5] = 0xff227a8f;
        engine.palette[6] = 0xff000088;
        engine.palette[7] = 0xff5b0088;
        engine.palette[8] = 0xff444444;
        engine.palette[9] = 0xff880088;

        interstitialAd = null;

        interstitialAd = new e(this);
        interstitialAd.a("ca-app-pub-0000000000000000/0000000000");

        b adRequest = new c().a();

        // Any exception from the load call is swallowed, so the engine is still returned.
        if (adRequest != null) {
            try {
                interstitialAd.a(adRequest);
            } catch (Exception ex) {
            }
        }

        return engine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
