/*
 * Finds the one launcher activity the manifest declares, starts it with the server TestSupport
 * provides, and idles the main looper for about five seconds so start-up work and any dialog can
 * settle. It then draws the window's decor view, plus a showing dialog centred over it, into a PNG
 * under the screenshot.dir system property, or target/screenshots by default. Finally it prints
 * the started class, any activity that class started next, and the image path and size.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.belvaren.shoppinglist.TestSupport;

import server.StandInServer;

/**
 * The start: runs the stand-in server on a free loopback port, points the app at it, starts the
 * launcher activity the manifest names and writes a PNG of its window (with the dialog it shows).
 * Not part of the normal suite; run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            // Exactly one launcher is required so the class to start is unambiguous.
            assertEquals("launcher activities in the manifest", 1, launchers.size());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);

            Activity activity = Robolectric.buildActivity(cls, main).setup().get();
            // For five seconds of wall time the main looper is idled every 100 ms, so results that
            // background threads post to it get handled.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }

            View decor = activity.getWindow().getDecorView();
            // A zero-sized decor view would make createBitmap fail.
            assertTrue("window not laid out", decor.getWidth() > 0 && decor.getHeight() > 0);
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            decor.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                // The translation centres the dialog over the window. For example, a 720x1280
                // bitmap (360x640 dp at xhdpi) and a 600x400 dialog give an offset of (60, 440).
                canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }

            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            // The result of mkdirs is not checked, so a directory that cannot be made surfaces
            // when FileOutputStream opens the file.
            dir.mkdirs();
            File png = new File(dir, cls.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            // This reports an activity the launcher started in turn, if any.
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("STARTED " + cls.getName() + (next != null ? ", then " + next.getComponent().getClassName() : ""));
            System.out.println("SCREENSHOT " + png.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
        } finally {
            // The server is stopped even when an assertion above fails.
            TestSupport.stopServer(server);
        }
    }
}
