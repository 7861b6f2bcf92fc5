/*
 * Checks the launcher path end to end: the package's launch intent must name MainActivity, and the
 * started activity must show the home page in its not-connected state. It then renders the whole
 * decor view with native graphics into a PNG under target. Last, it destroys the activity and
 * checks that the main looper has nothing left scheduled.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app the way the launcher does and saves the screen to target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensHomePage() throws Exception {
        // Uses the manifest's launcher entry instead of naming the class, so a different launcher
        // activity fails the next assertion.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.bririfen.flumos");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = app.get();

        assertTrue(activity.getApplication() instanceof BririfenApplication);
        assertEquals("Home", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(activity.getString(R.string.not_connected_oneline),
                ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnectBT).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonConnectWlan).getVisibility());
        // Disconnect stays hidden while nothing is connected.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonDisconnect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_button_bar).getVisibility());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw produce real pixels. The bitmap takes the size of
        // the decor view as laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run, and the target directory
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // once the app ends, nothing of it stays scheduled
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time, a next task time of zero means no task is pending. A
        // leftover repeating post from the activity would fail here.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
