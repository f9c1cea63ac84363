/*
 * Runs the README example end to end in one test. It starts the local server, prepares the host,
 * resolves the launcher intent from the manifest, and drives the activity it names through Init,
 * Login, LogEvent and LoginOut. The activity that Login starts is rendered to
 * target/demo-screen.png; NATIVE graphics mode makes the drawing produce real pixels. It uses
 * TestSupport's static helpers but not its lifecycle, so no reset runs afterwards.
 */
package com.valnero.socen;

import static com.dropbox.mfsdk.TestSupport.unityMessages;
import static com.dropbox.mfsdk.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dropbox.mfsdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import accountserver.AccountServer;

/**
 * The README's example: the stand-in server, then the demo as launched from the manifest, with the Unity
 * game's part (DoAndroidAction calls). Every UnitySendMessage is printed; the SDK's screen is saved as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoExample {

    @Test
    public void run() throws Exception {
        AccountServer server = TestSupport.startServer();
        // The server is started before the try block, so a failed start leaves nothing to stop.
        try {
            TestSupport.prepareHost();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The cast fails unless the manifest's launcher activity is MainActivity.
            MainActivity game = (MainActivity) start(launch);

            game.DoAndroidAction("Init", "");
            waitFor(() -> unityMessages().stream().anyMatch(m -> m.endsWith("InitBackInfo^")));
            game.DoAndroidAction("Login", "");
            waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
            Activity screen = start(shadowOf(game).getNextStartedActivity());
            save(screen.getWindow().getDecorView(), "target/demo-screen.png");
            // Neither LogEvent nor LoginOut is awaited by itself; only the LoginOutBackInfo
            // message is.
            game.DoAndroidAction("LogEvent", "tutorial_done");
            game.DoAndroidAction("LoginOut", "");
            waitFor(() -> unityMessages().stream().anyMatch(m -> m.endsWith("LoginOutBackInfo^")));
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the intent passes its extras to the activity; asSubclass throws
        // ClassCastException for a class that is not an Activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(View view, String path) throws Exception {
        // Without an exact measure and layout, the views keep zero size and draw nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // PNG ignores the quality 100, and the stream fails if target/ does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + path);
    }
}
