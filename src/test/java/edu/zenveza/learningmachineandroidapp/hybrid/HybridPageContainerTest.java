/*
 * Robolectric tests for the hybrid page container and the H5 bundle updater. Each test runs
 * against a stub server started in setUp and stopped in tearDown. The updater tests drive the
 * check, download, checksum and unzip steps and read the results from callback messages polled
 * with Backend.idleUntil. openIndex publishes and installs a bundle, opens the container on the
 * "index" page and returns the JavaScript interface registered as "AndroidBridge"; the other tests
 * call bridge methods on it and read the replies as JavaScript evaluated on the WebView's shadow.
 * Native screens started by the bridge are built from the recorded intent, and their results are
 * fed back to the container with receiveResult.
 */
package edu.zenveza.learningmachineandroidapp.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.h5.H5ResourceUpdater;
import app.h5.WebBridge;
import app.node.FormulaNode;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.H5Routes;
import edu.zenveza.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HybridPageContainerTest {
    private StubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs one update check and waits up to ten seconds for its callback, failing the test if none
     * arrives. The callback's boolean and message are joined with a space, so a result reads like
     * "true updated to 1.0.2".
     */
    private String update() throws Exception {
        AtomicReference<String> msg = new AtomicReference<>();
        H5ResourceUpdater.checkUpdate(ctx, (ok, m) -> msg.set(ok + " " + m));
        assertTrue(Backend.idleUntil(() -> msg.get() != null, 10000));
        return msg.get();
    }

    @Test
    public void updaterDownloadsChecksAndUnzipsTheBundle() throws Exception {
        // Before anything is published the check reports no update. After 1.0.2 is published, the
        // same check downloads it, records it as the local version and unzips it under
        // files/h5/<version>.
        assertEquals("false no update", update());
        H5Routes.of(server).publish("1.0.2");
        assertEquals("true updated to 1.0.2", update());
        assertEquals("1.0.2", H5ResourceUpdater.getLocalVersion(ctx));
        assertTrue(new File(ctx.getFilesDir(), "h5/1.0.2/pages/record/index.html").isFile());
        // Run again with 1.0.2 already installed, the check reports that it is the latest.
        assertEquals("false already latest", update());
        // a zip whose MD5 differs from the one announced is refused and not installed
        AtomicReference<String> msg = new AtomicReference<>();
        // Both direct installs write to the same msg, so the wait below only succeeds when the
        // last message is the mismatch and no 1.0.3 folder was created.
        H5ResourceUpdater.downloadAndInstall(ctx, server.baseUrl() + StubServer.PREFIX + "/h5",
                "00000000000000000000000000000000", "1.0.2", (ok, m) -> msg.set(ok + " " + m));
        H5Routes.of(server).publish("1.0.3");
        H5ResourceUpdater.downloadAndInstall(ctx, server.baseUrl() + StubServer.PREFIX + "/h5",
                "00000000000000000000000000000000", "1.0.3", (ok, m) -> msg.set(ok + " " + m));
        assertTrue(Backend.idleUntil(() -> "false md5 mismatch".equals(msg.get())
                && !new File(ctx.getFilesDir(), "h5/1.0.3").exists(), 10000));
        // The refused install leaves the recorded local version unchanged.
        assertEquals("1.0.2", H5ResourceUpdater.getLocalVersion(ctx));
    }

    /**
     * The Activity is handed back through a one-element array because the return value is already
     * taken by the bridge.
     */
    private WebBridge openIndex(Activity[] out) throws Exception {
        H5Routes.of(server).publish("2.0.0");
        update();
        HybridPageContainer a = Robolectric.buildActivity(HybridPageContainer.class,
                new Intent(ctx, HybridPageContainer.class).putExtra("page", "index")).setup().get();
        out[0] = a;
        // The WebView is expected as the first child of the content view. The asserted URL shows
        // that a page name maps to pages/<page>/index.html inside the installed version's folder,
        // here files/h5/2.0.0/pages/index/index.html.
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file://" + new File(ctx.getFilesDir(), "h5/2.0.0/pages/index/index.html").getAbsolutePath(),
                sw.getLastLoadedUrl());
        return (WebBridge) sw.getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void pageOpensFromBundleAndBridgeHttpAnswersThroughCallback() throws Exception {
        Activity[] a = new Activity[1];
        WebBridge bridge = openIndex(a);
        // The request JSON carries the server path and a callback id. The answer is recognised by
        // waiting until evaluated JavaScript contains that id in single quotes.
        bridge.httpAsync("{\"path\":\"/uni/v3/edu/h5-resource\",\"cbId\":\"cb_1\"}");
        ShadowWebView sw = shadowOf(bridge.webView);
        assertTrue(Backend.idleUntil(() -> sw.getLastEvaluatedJavascript() != null
                && sw.getLastEvaluatedJavascript().contains("'cb_1'"), 10000));
        assertTrue(sw.getLastEvaluatedJavascript().contains("\"h5ResourceVersion\":\"2.0.0\""));
        // an unknown endpoint reaches the page as the server's failure code
        bridge.httpAsync("{\"path\":\"/uni/v3/edu/nope\",\"cbId\":\"cb_2\"}");
        // Only the last evaluated script is inspected, so the wait looks for cb_2 together with
        // code 404 in that one script.
        assertTrue(Backend.idleUntil(() -> sw.getLastEvaluatedJavascript().contains("'cb_2', {\"code\":404"), 10000));
    }

    @Test
    public void openNativeAnswers4001ForScreensOfTheOtherModule() throws Exception {
        // kg / article_correct / fast_correct are started by class name from another module, absent here
        Activity[] a = new Activity[1];
        WebBridge bridge = openIndex(a);
        bridge.openNative("{\"key\":\"fast_correct\",\"cbId\":\"n1\"}");
        // idleUntil with a condition that is never true serves as a fixed 50 ms pause that lets
        // queued work run; its result is ignored.
        Backend.idleUntil(() -> false, 50);
        assertTrue(shadowOf(bridge.webView).getLastEvaluatedJavascript().contains("'n1', {\"code\":4001"));
        // The key only produces the 4001 answer, and no activity is started.
        assertNull(shadowOf(a[0]).getNextStartedActivity());
    }

    /**
     * Clicks the first keyboard button whose label equals text exactly, and fails the test if no
     * button matches. Every child of the key grid is cast to Button.
     */
    private static void key(Activity kb, String text) {
        GridLayout keys = kb.findViewById(R.id.math_keyboard_keys);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (text.equals(((Button) keys.getChildAt(i)).getText().toString())) {
                keys.getChildAt(i).performClick();
                return;
            }
        }
        fail("no key " + text);
    }

    @Test
    public void mathKeyboardReturnsTheTypedLatexToThePage() throws Exception {
        Activity[] a = new Activity[1];
        WebBridge bridge = openIndex(a);
        // origin is the starting formula, shown as the LaTeX text before any key is pressed.
        bridge.openMathKeyboard("{\"cbId\":\"k1\",\"origin\":\"x\"}");
        Intent start = shadowOf(a[0]).getNextStartedActivity();
        MathKeyboardHostActivity kb = Robolectric.buildActivity(MathKeyboardHostActivity.class, start).setup().get();
        TextView latex = kb.findViewById(R.id.math_keyboard_latex);
        assertEquals("x", latex.getText().toString());
        // The editor's first child is the root line. Its boxes are editable slots, and the
        // getChildAt indices below count items inside box 0: the fraction lands at 2 and the power
        // at 3, after x and +.
        FormulaNode line = (FormulaNode) ((ViewGroup) kb.findViewById(R.id.math_keyboard_editor)).getChildAt(0);
        // a fraction: the cursor goes into the numerator; tapping the denominator's box moves it there
        key(kb, "+");
        key(kb, "a/b");
        key(kb, "1");
        FormulaNode fraction = (FormulaNode) line.boxes.get(0).getChildAt(2);
        fraction.boxes.get(1).performClick();
        key(kb, "2");
        // a power typed after it, base then exponent; a wrong digit taken back
        line.boxes.get(0).performClick();
        key(kb, "xⁿ");
        key(kb, "y");
        ((FormulaNode) line.boxes.get(0).getChildAt(3)).boxes.get(1).performClick();
        key(kb, "3");
        // The backspace removes the 3 just typed, so the exponent ends up as 2.
        key(kb, "⌫");
        key(kb, "2");
        assertEquals("x+\\frac{1}{2}y^{2}", latex.getText().toString());
        kb.findViewById(R.id.math_keyboard_ok).performClick();
        assertTrue(kb.isFinishing());
        // Passes the keyboard's result code and intent to the container, as happens on return, so
        // that the container answers the page's k1 callback.
        shadowOf(a[0]).receiveResult(start, shadowOf(kb).getResultCode(), shadowOf(kb).getResultIntent());
        Backend.idleUntil(() -> false, 50);
        // In the evaluated script each LaTeX backslash appears doubled, as the JSON text carries
        // it.
        assertTrue(shadowOf(bridge.webView).getLastEvaluatedJavascript()
                .contains("'k1', {\"code\":200,\"data\":{\"latex\":\"x+\\\\frac{1}{2}y^{2}\"}}"));
    }

    @Test
    public void openCameraReturnsThePicturesPathToThePage() throws Exception {
        Activity[] a = new Activity[1];
        WebBridge bridge = openIndex(a);
        bridge.openCamera("{\"cbId\":\"c1\"}");
        Intent start = shadowOf(a[0]).getNextStartedActivity();
        SimpleCaptureActivity cap = Robolectric.buildActivity(SimpleCaptureActivity.class, start).setup().get();
        // SimpleCaptureActivity starts the system image-capture intent itself. That intent's
        // EXTRA_OUTPUT URI names the target file in files/h5_capture.
        Intent camera = shadowOf(cap).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes the picture where it was asked to (Robolectric's camera: the test writes it)
        java.io.File shot = new java.io.File(new java.io.File(ctx.getFilesDir(), "h5_capture"),
                ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        java.nio.file.Files.write(shot.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        // The capture screen finishes once the camera reports RESULT_OK, and its result is then
        // relayed to the container.
        shadowOf(cap).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(cap.isFinishing());
        shadowOf(a[0]).receiveResult(start, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
        Backend.idleUntil(() -> false, 50);
        // The expected path has every slash escaped as \/, which is how it appears in the JSON
        // sent to the page.
        assertTrue(shadowOf(bridge.webView).getLastEvaluatedJavascript()
                .contains("'c1', {\"code\":200,\"data\":{\"imagePath\":\"" + shot.getAbsolutePath().replace("/", "\\/") + "\"}}"));
    }

    @Test
    public void withoutBundleThePageSaysSo() {
        // The container is built without a page extra and without any update, so no bundle exists
        // and a TextView is shown in place of a WebView.
        HybridPageContainer a = Robolectric.buildActivity(HybridPageContainer.class).setup().get();
        TextView tv = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("H5 页面资源尚未下载", tv.getText().toString());
    }
}
