/*
 * Launcher activity that opens the system live-wallpaper chooser in a new task and shows a help
 * toast. When that launch succeeds the activity finishes at once. Its own layout is shown only
 * when no activity handles the chooser action, and its button retries the same launch.
 */
package name.hex.wallpaper.fingerpaint1;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class IconActivity
        extends Activity {
    /**
     * Returns false only when startActivity throws ActivityNotFoundException, in which case no
     * toast is shown. Callers keep this screen open as a fallback.
     */
    private boolean launchWallpaperChooser() {
        try {
            Intent i = new Intent();
            i.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Toast.makeText(this, getString(R.string.set_wall_help), Toast.LENGTH_LONG).show();
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    public void btnSetWall_Click(View view) {
        if (launchWallpaperChooser()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (launchWallpaperChooser()) {
            finish();
        } else {
            setContentView(R.layout.activity_icon);
        }
    }
}
