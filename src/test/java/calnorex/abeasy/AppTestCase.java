package calnorex.abeasy;

import android.os.Looper;

import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;

import calnorex.server.ApiServer;
import io.underdark.Underdark;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric against the server stand-in at the "calnorex.host" setting (127.0.0.1, set by the
 * build), and clears the in-process chat service, mesh and server data after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws IOException {
        // The server listens on the port of the URI in the "calnorex.host" build property, so the
        // app and the server agree on one address.
        ApiServer.start(URI.create(System.getProperty("calnorex.host")).getPort());
    }

    @After
    public void resetStandIns() throws IOException {
        EMClient.reset();
        Underdark.reset();
        // The server restarts on the port it already holds, so its data is cleared but the address
        // the app uses stays valid.
        ApiServer.start(ApiServer.getPort());
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /** Runs what the main looper holds, waiting up to five seconds for background work (network, chat) to post. */
    protected static void idleUntil(java.util.function.BooleanSupplier done) {
        // The deadline is five seconds; do-while idles the looper at least once, even when the
        // condition already holds.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without the condition; the caller's assertions
                // then report the failure.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
