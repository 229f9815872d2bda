/*
 * Robolectric tests that choices made on the settings screen reach a running engine through the
 * shared "settings" file. In preview, a settings change shows an interstitial at most once per 15
 * seconds, counted by "Ads" log lines; a non-preview engine never shows one.
 */
package name.hex.wallpaper.fingerpaint1;

import static name.hex.wallpaper.fingerpaint1.AttachedEngine.settings;
import static name.hex.wallpaper.fingerpaint1.AttachedEngine.shapeAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** Sets a value as the list dialog does. */
    private static void choose(SettingsActivity activity, String key, String value) {
        ((ListPreference) activity.findPreference(key)).setValue(value);
    }

    /**
     * Each interstitial show writes one log line under the "Ads" tag, so the number of those lines
     * is the number of shows.
     */
    private static int interstitialsShown() {
        return ShadowLog.getLogsForTag("Ads").size();
    }

    @Test
    public void choicesChangeARunningEngine() throws Exception {
        AttachedEngine wallpaper = new AttachedEngine(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The running engine picks up point_type without being rebuilt; 3 gives rings.
        choose(activity, "point_type", "3");
        wallpaper.tap(240, 400);
        assertEquals(3, shapeAt(wallpaper.drawing(), 240, 400));

        // -16777148 is 0xff000044 read as a signed int: -16777216 + 68.
        choose(activity, "color_background", "-16777148");
        // Making the engine visible again redraws the screen, so the corner pixel shows the new
        // background.
        wallpaper.engine.onVisibilityChanged(true);
        assertEquals(0xff000044, wallpaper.screen.getPixel(10, 790));
    }

    @Test
    public void previewChangeShowsTheInterstitialAtMostOnceIn15Seconds() throws Exception {
        new AttachedEngine(true);
        SharedPreferences settings = settings();
        settings.edit().putString("point_type", "3").commit();
        // The first change in preview shows one interstitial and records ad_last_show_time.
        assertEquals(1, interstitialsShown());
        assertNotNull(settings.getString("ad_last_show_time", null));

        settings.edit().putString("point_type", "4").commit();
        // A second change right after falls within the 15 seconds, so there is no new show.
        assertEquals(1, interstitialsShown());

        // Writing ad_last_show_time is itself a settings change; with a time that cannot be
        // parsed, or one later than now, the engine shows again.
        settings.edit().putString("ad_last_show_time", "unreadable").commit();
        assertEquals(2, interstitialsShown());
        settings.edit().putString("ad_last_show_time", "20991231T000000").commit();
        assertEquals(3, interstitialsShown());
    }

    @Test
    public void nonPreviewChangeNeverShowsTheInterstitial() throws Exception {
        // The same change on a non-preview engine logs no show.
        new AttachedEngine(false);
        settings().edit().putString("point_type", "3").commit();
        assertEquals(0, interstitialsShown());
    }
}
