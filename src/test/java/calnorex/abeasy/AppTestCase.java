package calnorex.abeasy;

import android.os.Looper;

import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import calnorex.server.ApiServer;
import io.underdark.Underdark;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric against the server stand-in on 127.0.0.1 (the "calnorex.host" setting), and clears
 * the in-process chat service, mesh and server data after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    // Each Robolectric sandbox (StartTest's graphics mode makes a second one) has its own copy of the app and the server.
    private static boolean sServerStarted;

    @BeforeClass
    public static void startServer() throws IOException {
        // The name Android's runtime reports: Retrofit then hands its callbacks to the main looper, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        if (!sServerStarted) {
            System.setProperty("calnorex.host", ApiServer.start(0));
            sServerStarted = true;
        }
    }

    @After
    public void resetStandIns() throws IOException {
        EMClient.reset();
        Underdark.reset();
        ApiServer.start(ApiServer.getPort());
    }

    /** Runs what the main looper holds, waiting up to five seconds for background work (network, chat) to post. */
    protected static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
