/*
 * Robolectric tests of what launching IconActivity does. When the live wallpaper chooser can be
 * started, the activity starts it in a new task, shows the set_wall_help toast and finishes. When
 * it cannot, the activity stays open with its layout and shows no toast, and its button starts the
 * chooser once one is registered.
 */
package name.hex.wallpaper.fingerpaint1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IconActivityTest {
    private static final String CHOOSER = "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER";

    @Test
    public void launchOpensTheChooserWithHelpAndCloses() {
        // Activity checking is off by default, so starting the chooser succeeds even though no
        // activity is registered for it.
        IconActivity activity = Robolectric.buildActivity(IconActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CHOOSER, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(activity.getString(R.string.set_wall_help), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAChooserTheLayoutShowsAndItsButtonTriesAgain() {
        // With checkActivities(true), starting an intent that nothing resolves fails, so the
        // fallback path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IconActivity activity = Robolectric.buildActivity(IconActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // Registering a resolvable chooser with the package manager lets the button's retry start
        // it and finish the activity.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(CHOOSER), chooser);
        activity.findViewById(R.id.btnSetWall).performClick();
        assertEquals(CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
