/*
 * Exercises the RenvovioNative bridge module under Robolectric with native graphics, calling its
 * methods directly and collecting each callback's arguments into lists. Before each test a fresh
 * JsSide is set up and a local HTTP server on a free loopback port starts serving a font file from
 * the machine; it counts every request and cuts off the first /Broken.ttf response halfway. The
 * font tests check the fonts folder in the cache directory, the request count, and that the
 * registered typeface measures text like the file and unlike the default typeface. The other tests
 * cover constants, the debug host preference, soft input mode, start-up time and the install
 * referrer.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.facebook.react.views.text.ReactFontManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** RenvovioNative's constants, settings, start-up time, fonts and referrer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenvovioNativeTest {

    /**
     * This font must exist on the test machine; setUp reads it with readAllBytes, so every test
     * fails if it is absent.
     */
    private static final Path FONT = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private Application mApp;
    private JsSide mJs;
    private RenvovioNative mNative;
    private HttpServer mServer;
    /**
     * Incremented for every request, including 404s, so a count of zero proves a font came only
     * from the cache or was rejected before any download.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    /**
     * Starts true so that only the first /Broken.ttf request is cut off; getAndSet(false) lets
     * later requests through whole.
     */
    private final AtomicBoolean mDropNext = new AtomicBoolean(true);

    @Before
    public void setUp() throws Exception {
        JsSide.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mJs = new JsSide(mApp);
        mNative = mJs.module(RenvovioNative.class);
        // serves the machine's DejaVu Sans as /Dejavu.ttf and /Broken.ttf on this machine only,
        // 404 otherwise; the first /Broken.ttf breaks off halfway, as a dropped connection does
        byte[] font = Files.readAllBytes(FONT);
        // Port 0 lets the system pick a free port, which url() reads back from the running server.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/Broken.ttf") && mDropNext.getAndSet(false)) {
                // A length of 0 means a chunked body, so the client only notices the cut when the
                // stream ends early after the handler throws.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(font, 0, font.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("dropped");
            }
            boolean found = path.equals("/Dejavu.ttf") || path.equals("/Broken.ttf");
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? font.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(font);
                }
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** What loadFont calls back with: no argument on success, else the error text. */
    private Object loadFont(String name, String url) {
        List<Object[]> answers = new ArrayList<>();
        // Asserting exactly one answer straight after the call means loadFont must call back once
        // before it returns, so downloads finish synchronously in these tests.
        mNative.loadFont(name, url, args -> answers.add(args));
        assertEquals(1, answers.size());
        // An empty argument array maps to null, so assertNull means the load succeeded.
        return answers.get(0).length == 0 ? null : answers.get(0)[0];
    }

    private static float textWidth(Typeface typeface) {
        Paint paint = new Paint();
        // A fixed text size and sample string make the widths depend only on the typeface.
        paint.setTextSize(40);
        paint.setTypeface(typeface);
        return paint.measureText("Renvovio with love");
    }

    private void assertRegistered(String name, File file) {
        Typeface registered = ReactFontManager.getInstance()
                .getTypeface(name, Typeface.NORMAL, mApp.getAssets());
        // Matching the width of a typeface made from the file, and differing from the default's
        // width, shows the registered font is the loaded one and not a fallback.
        assertEquals(textWidth(Typeface.createFromFile(file)), textWidth(registered), 0.001f);
        assertNotEquals(textWidth(Typeface.DEFAULT), textWidth(registered), 0.001f);
    }

    @Test
    public void constantsDebugServerSoftInputModeAndStartUpTime() {
        assertEquals(false, mNative.getConstants().get("IS_GLOBAL_APP"));
        assertEquals(false, mNative.getConstants().get("IS_PREGNANCY_APP"));
        assertEquals("VN", mNative.getConstants().get("COUNTRY_CODE"));

        mNative.setDebugServer("localhost:8081");
        assertEquals("localhost:8081", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("debug_http_host", null));

        // Called before any activity is resumed, where it must not throw; the second call, after
        // onHostResume, is the one checked against the window.
        mNative.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // These times bracket the activity launch, so the reported start-up time must be recorded
        // during it.
        long before = System.currentTimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long after = System.currentTimeMillis();
        mJs.onHostResume(activity);
        mNative.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode);

        List<Object[]> answers = new ArrayList<>();
        mNative.getStartUpAt(args -> answers.add(args));
        // The start-up time comes back as a string of epoch milliseconds.
        long startUpAt = Long.parseLong((String) answers.get(0)[0]);
        assertTrue(startUpAt >= before && startUpAt <= after);
    }

    @Test
    public void loadFontDownloadsOnceIntoTheCacheAndRegistersIt() throws Exception {
        assertNull(loadFont("Dejavu", url("/Dejavu.ttf")));
        File cached = new File(mApp.getCacheDir(), "fonts/Dejavu.ttf");
        assertArrayEquals(Files.readAllBytes(FONT), Files.readAllBytes(cached.toPath()));
        assertRegistered("Dejavu", cached);

        // With the server stopped, this second load can only succeed from the cached file.
        mServer.stop(0);
        assertNull(loadFont("Dejavu", url("/Dejavu.ttf")));
    }

    @Test
    public void loadFontTakesACachedFontWithoutDownloading() throws Exception {
        File cached = new File(mApp.getCacheDir(), "fonts/Cached.ttf");
        // Places the font in the cache as an earlier download would have.
        cached.getParentFile().mkdirs();
        Files.copy(FONT, cached.toPath());

        assertNull(loadFont("Cached", url("/Cached.ttf")));
        assertEquals(0, mRequests.get());
        assertRegistered("Cached", cached);
    }

    @Test
    public void loadFontAnswersAnErrorForBadInputAndFailedDownloads() {
        // An empty name, an empty URL and a name containing ".." are each rejected in the form
        // Can't load font 'name' from 'url', and none sends a request.
        assertEquals("Can't load font '' from '" + url("/Dejavu.ttf") + "'", loadFont("", url("/Dejavu.ttf")));
        assertEquals("Can't load font 'Dejavu' from ''", loadFont("Dejavu", ""));
        assertEquals("Can't load font '../x' from '" + url("/x.ttf") + "'", loadFont("../x", url("/x.ttf")));
        assertEquals(0, mRequests.get());

        // A 404 answers with an error text and leaves no cached file.
        Object missing = loadFont("Missing", url("/Missing.ttf"));
        assertTrue(missing instanceof String);
        assertFalse(new File(mApp.getCacheDir(), "fonts/Missing.ttf").exists());
        String unreachable = url("/Dejavu.ttf");
        mServer.stop(0);
        assertTrue(loadFont("Unreachable", unreachable) instanceof String);
    }

    @Test
    public void aDroppedDownloadLeavesNoPartialFontAndIsTriedAgain() throws Exception {
        File cached = new File(mApp.getCacheDir(), "fonts/Broken.ttf");
        // The first attempt gets half the font, so it must answer an error and delete the partial
        // file; the retry then downloads the whole font.
        assertTrue(loadFont("Broken", url("/Broken.ttf")) instanceof String);
        assertFalse(cached.exists());

        assertNull(loadFont("Broken", url("/Broken.ttf")));
        assertRegistered("Broken", cached);
    }

    @Test
    public void inviterRefCodeIsTheInstallReferrer() {
        List<Object[]> answers = new ArrayList<>();
        mNative.getInviterUserRefCode(args -> answers.add(args));
        // Before any referrer arrives, the answer is null.
        assertNull(answers.get(0)[0]);

        // Scoped to the app's own package, so only its receiver gets the broadcast.
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(mApp.getPackageName())
                .putExtra("referrer", "utm_source=invite&ref=ABC123"));
        // Running the main looper delivers the broadcast before the ref code is asked for again.
        shadowOf(Looper.getMainLooper()).idle();
        mNative.getInviterUserRefCode(args -> answers.add(args));
        assertEquals("utm_source=invite&ref=ABC123", answers.get(1)[0]);
    }
}
