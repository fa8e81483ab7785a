/*
 * Runs the app from its first screen and follows it through up to four activities. Backend.start
 * brings up the backend server and points the app at it, and that server is stopped in finally
 * even if a screen fails. For each screen the activity is built and set up, then given up to 6 s
 * to start another activity. Its visible texts are printed and a 720x1280 picture is saved. The
 * activity it started, if any, becomes the next screen.
 */
package edu.zenveza.learningmachineandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.zenveza.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host. Robolectric creates App from the manifest; this starts the backend stand-in,
 * launches StartActivity (or the activity named by -Dlaunch=FQN), follows each activity a screen starts, prints the
 * texts each screen shows and writes a PNG of it to target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        StubServer server = Backend.start();
        try {
            // Without -Dlaunch the chain begins at StartActivity.
            String name = System.getProperty("launch", "edu.zenveza.learningmachineandroidapp.activity.StartActivity");
            Intent intent = new Intent().setClassName("edu.zenveza.learningmachineandroidapp", name);
            // The loop ends after four screens or at the first screen that starts nothing.
            for (int screen = 0; intent != null && screen < 4; screen++) {
                // asSubclass throws if the class named by the intent is not an Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                final Activity a = activity;
                // The result is ignored: a screen that starts nothing within 6 s is a normal end
                // of the chain.
                Backend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 6000);
                print(screen, activity);
                // Unlike peek above, this takes the intent off the shadow's queue.
                intent = shadowOf(activity).getNextStartedActivity();
                System.out.println(intent == null ? "-> stays on this screen" : "-> starts " + intent.getComponent().getClassName());
            }
        } finally {
            server.stop();
        }
    }

    private static void print(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        texts(root);
        // Measures and lays out the decor view at a fixed 720x1280 before drawing, so the picture
        // has that size whatever layout setup left.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void texts(View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only TextViews with non-empty text are printed, but every ViewGroup is still searched.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
