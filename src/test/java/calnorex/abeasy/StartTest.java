/*
 * Builds MainActivity, lets startup settle, and checks the top fragment, the EaseUI profile
 * provider and ImageLoader before rendering anything. The checks come first, so a failed start
 * leaves no new screen.png behind. Rendering needs the class's NATIVE graphics mode for real
 * pixels.
 */
package calnorex.abeasy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyphenate.easeui.controller.EaseUI;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.MapFragment;

import static org.junit.Assert.assertTrue;

/** The app starts on its map screen; this is also the start command: prints the map screen's texts and writes it to target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void appStartsToTheMapScreen() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this waits as long as idleUntil allows, giving work queued
        // by startup time to run before the checks.
        idleUntil(() -> false);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof MapFragment);
        // Startup must have registered an EaseUI user profile provider and initialised the
        // ImageLoader singleton.
        assertTrue(EaseUI.getInstance().getUserProfileProvider() != null);
        assertTrue(ImageLoader.getInstance().isInited());

        View screen = main.getWindow().getDecorView();
        // Exact measure and layout give the decor view the bitmap's own 480 by 800 bounds, so draw
        // fills the bitmap at a known size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist; quality 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // Depth-first in child order, printing a TextView's text only when it is shown and
        // non-empty.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
